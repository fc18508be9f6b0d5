// Stand-in for Firebase In-App Messaging (firebase-inappmessaging, not served): listeners are kept, but no
// campaign reaches this app, so none is ever called and nothing is sent.
package com.google.firebase.inappmessaging

import com.google.firebase.inappmessaging.model.Action
import com.google.firebase.inappmessaging.model.InAppMessage

fun interface FirebaseInAppMessagingImpressionListener {
    fun impressionDetected(inAppMessage: InAppMessage)
}

fun interface FirebaseInAppMessagingClickListener {
    fun messageClicked(inAppMessage: InAppMessage, action: Action)
}

class FirebaseInAppMessaging private constructor() {
    private val impressionListeners = ArrayList<FirebaseInAppMessagingImpressionListener>()
    private val clickListeners = ArrayList<FirebaseInAppMessagingClickListener>()

    fun addImpressionListener(listener: FirebaseInAppMessagingImpressionListener) {
        impressionListeners.add(listener)
    }

    fun addClickListener(listener: FirebaseInAppMessagingClickListener) {
        clickListeners.add(listener)
    }

    companion object {
        private val instance = FirebaseInAppMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
