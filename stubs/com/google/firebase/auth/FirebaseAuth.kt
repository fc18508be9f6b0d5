// Stand-in for Firebase Authentication (firebase-auth is not served; the sign-in service is not rebuilt): anonymous
// sign-in gives a local user at once, an anonymous one, so with no email.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser ?: FirebaseUser(null).also { currentUser = it }
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val single by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance() = single
    }
}

class FirebaseUser internal constructor(val email: String?)

class AuthResult internal constructor(val user: FirebaseUser)
