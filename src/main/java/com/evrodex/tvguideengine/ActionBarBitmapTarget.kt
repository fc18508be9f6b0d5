/*
 * Paints the app bar, the collapsing toolbar's scrims and the status bar with a colour taken from
 * the loaded image, but only when the action bar state has no primary colour yet. In every case
 * the bitmap then reaches the ImageView through the base target. Palette generation is
 * asynchronous, so the bar colours usually change after the image is already shown.
 */
package com.evrodex.tvguideengine

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.helper.ColorHelper

class ActionBarBitmapTarget constructor(
    private val state: ActionBarState, private val activity: MainActivity, view: View
) : BitmapImageViewTarget(view as ImageView) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // When a primary colour is already set, the bar colours are not touched here and the
        // bitmap is only displayed.
        if (state.primaryColor == null) {
            // Samples a single pixel at (width/4, height/4); 400 x 100 gives left 100, top 25,
            // right 101, bottom 26.
            val left = resource.width / 4
            val top = resource.height / 4
            val right = left + 1
            val bottom = top + 1
            Palette
                .from(resource)
                .setRegion(left, top, right, bottom)
                .generate { p ->
                    val primaryColor = p!!.getDominantColor(
                        ContextCompat.getColor(activity.baseContext, R.color.colorPrimary)
                    )
                    activity.findViewById<AppBarLayout>(R.id.appBar)
                        .setBackgroundColor(primaryColor)
                    // The content scrim gets the colour as is, while both status bar colours below
                    // use the darker variant.
                    activity.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
                        .setContentScrimColor(primaryColor)
                    activity.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
                        .setStatusBarScrimColor(ColorHelper.darker(primaryColor))
                    activity.window.statusBarColor =
                        ColorHelper.darker(primaryColor)
                }
        }
        // This runs on both branches and before the Palette callback fires.
        super.onResourceReady(resource, transition)
    }

}
