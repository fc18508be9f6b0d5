/*
 * Builds a shareable link to a show's details page through Firebase Dynamic Links. One builder
 * lambda configures both a short-link request and, if that request fails, a locally built long
 * link. The caller gets the resulting string through a callback.
 */
package com.evrodex.tvguideengine.helper

import android.content.Context
import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.google.firebase.ktx.Firebase
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.Show

const val DL_URI_PREFIX = "https://links.example"
const val DL_HOST       = "tvguide.example"
const val DL_SCHEME     = "http"

const val DL_PATH_SHOW_DETAILS       = "/nav/show"
const val DL_QUERY_SHOW_ID           = "showId"
const val DL_QUERY_CHANNEL_NAME      = "channelName"
val       DL_SHOW_DETAILS_LINK       = "$DL_SCHEME://$DL_HOST$DL_PATH_SHOW_DETAILS?${'$'}"

fun createShowDetailsLink(
    context: Context,
    show: Show,
    onFinish: (String) -> Unit
) {
    val domainUriPrefix = context.getString(R.string.dl_prefix_uri)
    val task = Firebase.dynamicLinks.shortLinkAsync {
        prepareShowLink(show, domainUriPrefix)(this)
    }
    task.addOnSuccessListener { result ->
        onFinish("${result.shortLink}")
    }.addOnFailureListener {
        // On failure, the long link is built synchronously from the same settings, so the caller
        // still gets a usable link without the shortening service.
        val uri = Firebase.dynamicLinks.dynamicLink {
            prepareShowLink(show, domainUriPrefix)(this)
        }.uri
        onFinish(uri.toString())
    }
}

/**
 * Returns an extension lambda rather than a Builder, so the short-link and long-link DSL calls
 * apply identical settings. show.channel must be non-null or !! throws.
 */
private fun prepareShowLink(show: Show, domainUriPrefix: String): DynamicLink.Builder.() -> Unit =
    {
        this.link = Uri.parse("$DL_SCHEME://$DL_HOST$DL_PATH_SHOW_DETAILS?$DL_QUERY_SHOW_ID=${Uri.encode(show.showId)}&$DL_QUERY_CHANNEL_NAME=${Uri.encode(show.channel!!.name)}")
        this.domainUriPrefix = domainUriPrefix
        // Open links with this app on Android
        androidParameters {
            minimumVersion = 1
        }
        socialMetaTagParameters {
            val description = show.description
            this.title = show.title
            // Descriptions over 70 characters are cut to their first 70 plus "...", so a
            // 100-character text becomes 73 characters.
            this.description = if (description.length > 70)
                description.substring(0 until 70) + "..."
            else
                description
            this.imageUrl = Uri.parse(show.image)
        }
    }
