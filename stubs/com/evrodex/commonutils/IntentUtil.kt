// Stand-in for the maker's commonutils library (com.evrodex.commonutils, not served): intents for the app's store page,
// sharing the app, and an e-mail to compose.
package com.evrodex.commonutils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** What an e-mail starts with: addresses, subject, and whether the user picks the mail app from a chooser. */
class Composer {
    internal var addresses = arrayOf<String>()
    internal var subject: String? = null
    internal var chooser = false
    internal var chooserTitle: String? = null

    fun setAddresses(vararg addresses: String) = apply { this.addresses = arrayOf(*addresses) }

    fun setSubject(subject: String) = apply { this.subject = subject }

    fun showChooser(show: Boolean) = apply { chooser = show }

    fun setChooserTitle(title: String) = apply { chooserTitle = title }
}

object IntentUtil {
    private fun storePage(activity: Activity) = "https://play.google.com/store/apps/details?id=${activity.packageName}"

    /** The app's page in the Play Store app, or on the web when no store app is installed. */
    fun openAppPlayStore(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storePage(activity))))
        }
    }

    /** Shares the app's name and store link as plain text, through a chooser titled [title]. */
    fun shareApplication(activity: Activity, title: String) {
        val text = "${activity.applicationInfo.loadLabel(activity.packageManager)}: ${storePage(activity)}"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, title))
    }

    fun composeEmail(activity: Activity, composer: Composer) {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, composer.addresses)
            .putExtra(Intent.EXTRA_SUBJECT, composer.subject)
        activity.startActivity(if (composer.chooser) Intent.createChooser(mail, composer.chooserTitle) else mail)
    }
}
