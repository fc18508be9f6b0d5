package com.evrodex.tvguideengine.extentions

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

/**
 * Shared by every view using setOnMultiClickListener, so clicks on different views add to one
 * count and one window.
 */
private var clicks = 0
private var toast: Toast? = null
private var validTimeWindow = false

fun View.setOnMultiClickListener(clickCount: Int, timeWindowMillis: Long, block: () -> Unit) { // runs block once the view is clicked clickCount times within timeWindowMillis

        setOnClickListener {

            ++clicks  // increment clicks

            if (validTimeWindow) { // a time window is already running
                toast?.cancel()
                when {
                    clicks >= clickCount -> {  // if it's the last click within the series ...
                        block()
                        clicks =  0
                    }
                    // With clickCount 7, the third click shows "4 remaining"; the first two clicks
                    // show nothing.
                    clicks > 2 -> {
                        toast = Toast.makeText(context, "${clickCount - clicks} remaining", Toast.LENGTH_SHORT)
                        toast?.show()
                    }
                }
            } else {
                // This opening click counts toward the total but never runs block itself.
                validTimeWindow = true  // a valid click has occurred, start the counter for the new batch
                Handler(Looper.getMainLooper()).postDelayed({
                    validTimeWindow = false  // time's up, you need to start clicking again from scratch
                    clicks = 0
                }, timeWindowMillis)
            }

        }


}
