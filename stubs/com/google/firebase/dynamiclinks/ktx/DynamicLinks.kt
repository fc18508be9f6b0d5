// Stand-in for the Firebase Dynamic Links KTX extensions (firebase-dynamic-links-ktx, not served): the accessor and
// builder DSL the app calls, over the dynamic-links stand-in beside it.
package com.google.firebase.dynamiclinks.ktx

import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()

fun FirebaseDynamicLinks.dynamicLink(init: DynamicLink.Builder.() -> Unit): DynamicLink =
    createDynamicLink().apply(init).buildDynamicLink()

fun FirebaseDynamicLinks.shortLinkAsync(init: DynamicLink.Builder.() -> Unit): Task<ShortDynamicLink> =
    createDynamicLink().apply(init).buildShortDynamicLink()

fun DynamicLink.Builder.androidParameters(init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    setAndroidParameters(DynamicLink.AndroidParameters.Builder().apply(init).build())
}

fun DynamicLink.Builder.socialMetaTagParameters(init: DynamicLink.SocialMetaTagParameters.Builder.() -> Unit) {
    setSocialMetaTagParameters(DynamicLink.SocialMetaTagParameters.Builder().apply(init).build())
}
