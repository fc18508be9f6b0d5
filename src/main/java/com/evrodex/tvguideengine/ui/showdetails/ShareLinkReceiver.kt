/*
 * Receives a generated share link and clears the adapter's loading flag. It then opens a system
 * share chooser with the link as plain text or, when no link was produced, shows a toast asking
 * the user to retry.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast

internal class ShareLinkReceiver(
    private val adapter: ShowDetailsAdapter,
    private val view: View
) : (String?) -> Unit {
    override fun invoke(link: String?) {
        // The loading flag is cleared first, so it is reset even when the method returns early
        // below.
        adapter.uiViewModel.isLoading.value = false
        if (view.context == null) return

        Log.d("ShowDetailsAdapter", link.toString())

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, link)
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, null)
        if (link != null) {
            view.context.startActivity(shareIntent)
        } else {
            Toast.makeText(
                view.context,
                "Couldn't create a link for the show, try to share again.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
