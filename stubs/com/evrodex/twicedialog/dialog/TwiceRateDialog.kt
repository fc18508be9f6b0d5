// Stand-in for the maker's rating-dialog library (com.evrodex.twicedialog, not served): a rating prompt that shows on
// the promptAfter-th call of show(), or on the postponedPromptAfter-th call after "later". The user rates with stars;
// on the positive action a rating of at least acceptedRating opens the store page, a lower one an e-mail to the
// support address. The positive and negative actions end the prompting. Each action also goes to its callback.
package com.evrodex.twicedialog.dialog

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import com.evrodex.commonutils.Composer
import com.evrodex.commonutils.IntentUtil

class TwiceRateDialog private constructor(private val builder: Builder) {
    private val activity = builder.activity
    private val prefs = activity.getSharedPreferences("twice_rate_dialog", Context.MODE_PRIVATE)

    /** Counts this call; shows the prompt when the count reaches its threshold and prompting has not ended. */
    fun show() {
        if (prefs.getBoolean(KEY_DONE, false)) return
        val count = prefs.getInt(KEY_COUNT, 0) + 1
        prefs.edit().putInt(KEY_COUNT, count).apply()
        if (count < prefs.getInt(KEY_THRESHOLD, builder.promptAfter)) return

        val rating = RatingBar(activity).apply {
            numStars = 5
            stepSize = 1f
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(TextView(activity).apply { text = builder.message })
            addView(rating, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        AlertDialog.Builder(activity)
            .setTitle(builder.title)
            .setIcon(builder.icon)
            .setView(content)
            .setPositiveButton(builder.positive.first) { _, _ ->
                val stars = rating.rating.toInt()
                end()
                if (stars >= builder.acceptedRating) IntentUtil.openAppPlayStore(activity)
                else IntentUtil.composeEmail(activity, Composer().setAddresses(builder.supportMail).setSubject(builder.title))
                builder.positive.second(this, stars)
            }
            .setNeutralButton(builder.neutral.first) { _, _ ->
                prefs.edit().putInt(KEY_COUNT, 0).putInt(KEY_THRESHOLD, builder.postponedPromptAfter).apply()
                builder.neutral.second(this, rating.rating.toInt())
            }
            .setNegativeButton(builder.negative.first) { _, _ ->
                end()
                builder.negative.second(this, rating.rating.toInt())
            }
            .show()
    }

    private fun end() = prefs.edit().putBoolean(KEY_DONE, true).apply()

    class Builder(internal val activity: Activity) {
        internal var promptAfter = 1
        internal var postponedPromptAfter = 1
        internal var acceptedRating = 4
        internal var supportMail = ""
        internal var icon = 0
        internal var title = ""
        internal var message = ""
        internal var positive: Pair<String, (TwiceRateDialog, Int) -> Unit> = "" to { _, _ -> }
        internal var neutral = positive
        internal var negative = positive

        fun promptAfter(count: Int) = apply { promptAfter = count }

        fun postponedPromptAfter(count: Int) = apply { postponedPromptAfter = count }

        fun acceptedRating(stars: Int) = apply { acceptedRating = stars }

        fun supportMail(address: String) = apply { supportMail = address }

        fun iconDrawable(@DrawableRes drawable: Int) = apply { icon = drawable }

        fun title(title: String) = apply { this.title = title }

        fun message(message: String) = apply { this.message = message }

        fun positiveAction(label: String, action: (TwiceRateDialog, Int) -> Unit) = apply { positive = label to action }

        fun neutralAction(label: String, action: (TwiceRateDialog, Int) -> Unit) = apply { neutral = label to action }

        fun negativeAction(label: String, action: (TwiceRateDialog, Int) -> Unit) = apply { negative = label to action }

        fun build() = TwiceRateDialog(this)
    }

    private companion object {
        const val KEY_COUNT = "count"
        const val KEY_THRESHOLD = "threshold"
        const val KEY_DONE = "done"
    }
}
