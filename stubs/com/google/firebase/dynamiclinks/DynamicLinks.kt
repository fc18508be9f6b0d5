// Stand-in for Firebase Dynamic Links (firebase-dynamic-links). The served 18.0.0 lacks what the app's code calls
// (its builders have setters only, so the Kotlin property form `link = ...` does not compile against it), and the
// service itself was shut down in 2025. Long links are built and read locally; short links need the service, so
// shortening fails and the app falls back to the long link.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    /**
     * The deep link of an opened link: the one a long dynamic link carries in its `link` parameter, or the link itself
     * (the service hands the app the deep link it resolved); null for an intent without a link.
     */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> {
        val link = intent.data?.takeIf { it.isHierarchical }?.let { it.getQueryParameter("link")?.let(Uri::parse) ?: it }
        return Tasks.forResult(link?.let { PendingDynamicLinkData(it) })
    }

    fun createDynamicLink() = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = instance
    }
}

class PendingDynamicLinkData(val link: Uri?)

interface ShortDynamicLink {
    val shortLink: Uri?
}

class DynamicLink private constructor(val uri: Uri) {

    class Builder internal constructor() {
        var link: Uri? = null
        var domainUriPrefix: String? = null
        private var androidParameters: AndroidParameters? = null
        private var socialMetaTagParameters: SocialMetaTagParameters? = null

        fun setAndroidParameters(parameters: AndroidParameters) = apply { androidParameters = parameters }

        fun setSocialMetaTagParameters(parameters: SocialMetaTagParameters) =
            apply { socialMetaTagParameters = parameters }

        /** The long link: the prefix with the deep link and the parameters as its query. */
        fun buildDynamicLink(): DynamicLink {
            val uri = Uri.parse(domainUriPrefix ?: "").buildUpon().appendQueryParameter("link", link?.toString())
            androidParameters?.let { uri.appendQueryParameter("amv", it.minimumVersion.toString()) }
            socialMetaTagParameters?.let { social ->
                social.title?.let { uri.appendQueryParameter("st", it) }
                social.description?.let { uri.appendQueryParameter("sd", it) }
                social.imageUrl?.let { uri.appendQueryParameter("si", it.toString()) }
            }
            return DynamicLink(uri.build())
        }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> =
            Tasks.forException(IllegalStateException("the Dynamic Links service is not available"))
    }

    class AndroidParameters private constructor(val minimumVersion: Int) {
        class Builder {
            var minimumVersion = 0

            fun build() = AndroidParameters(minimumVersion)
        }
    }

    class SocialMetaTagParameters private constructor(val title: String?, val description: String?, val imageUrl: Uri?) {
        class Builder {
            var title: String? = null
            var description: String? = null
            var imageUrl: Uri? = null

            fun build() = SocialMetaTagParameters(title, description, imageUrl)
        }
    }
}
