// Stand-in for the maker's onboarding-dialog library (com.evrodex.onboardingdialog, not served): a dialog that pages
// through welcome, single-choice and custom (Fragment) pages with Back and Next, and on Finish hands every page's
// choice to its listener, then calls the finish listeners. Its views are built in code.
package com.evrodex.onboardingdialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentActivity
import com.evrodex.onboardingdialog.builder.SingleChoiceBuilder
import com.evrodex.onboardingdialog.fragment.BaseOnboardingFragment
import com.evrodex.onboardingdialog.model.InterfaceData

class OnboardingDialog(private val host: Activity) {
    private val pages = ArrayList<Page>()
    private var welcomePages = 0
    private val finishListeners = ArrayList<() -> Unit>()
    private var dismissOnTouchOutside = true
    private var cancelable = true

    /** Welcome pages open the dialog, in the order they were added; the other pages follow in theirs. */
    fun addWelcomeInterface(title: String, message: String, @DrawableRes icon: Int) =
        apply { pages.add(welcomePages++, Page(InterfaceData(title, message, icon))) }

    fun addSingleChoiceInterface(builder: SingleChoiceBuilder) = apply { pages.add(SingleChoicePage(builder)) }

    fun addCustomInterface(fragment: BaseOnboardingFragment, data: InterfaceData) =
        apply { pages.add(CustomPage(fragment, data)) }

    fun addOnFinishListener(listener: () -> Unit) = apply { finishListeners.add(listener) }

    fun setDismissOnTouchOutside(dismiss: Boolean) = apply { dismissOnTouchOutside = dismiss }

    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun create(): Dialog {
        val dp = host.resources.displayMetrics.density
        val icon = ImageView(host)
        val title = TextView(host).apply {
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
        }
        val subtitle = TextView(host)
        val content = FrameLayout(host)
        val back = Button(host).apply { text = "Back" }
        val next = Button(host)
        val buttons = LinearLayout(host).apply {
            addView(back)
            addView(next)
        }
        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (24 * dp).toInt()
            setPadding(padding, padding, padding, padding / 2)
            addView(icon, LinearLayout.LayoutParams((48 * dp).toInt(), (48 * dp).toInt()))
            addView(title)
            addView(subtitle)
            addView(ScrollView(host).apply { addView(content) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { gravity = android.view.Gravity.END })
        }
        val dialog = Dialog(host)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(dismissOnTouchOutside)

        var current = 0
        fun render() {
            val page = pages[current]
            val header = page.header()
            for (view in listOf(icon, title, subtitle)) view.visibility = if (header == null) View.GONE else View.VISIBLE
            if (header != null) {
                if (header.icon != 0) icon.setImageResource(header.icon) else icon.visibility = View.GONE
                title.text = header.title
                subtitle.text = header.subtitle
            }
            content.removeAllViews()
            page.content(host)?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                content.addView(view)
            }
            back.visibility = if (current > 0) View.VISIBLE else View.INVISIBLE
            next.text = if (current == pages.lastIndex) "Finish" else "Next"
        }
        back.setOnClickListener {
            current--
            render()
        }
        next.setOnClickListener {
            if (current < pages.lastIndex) {
                current++
                render()
            } else {
                pages.forEach { it.persist() }
                dialog.dismiss()
                finishListeners.forEach { it() }
            }
        }

        // Custom pages are the app's own fragments: they live in the activity, without a container, and their views
        // are shown in the dialog once created.
        val fragments = (host as FragmentActivity).supportFragmentManager
        val custom = pages.filterIsInstance<CustomPage>()
        fragments.beginTransaction().apply { custom.forEach { add(it.fragment, "onboarding_page_${pages.indexOf(it)}") } }
            .commitNowAllowingStateLoss()
        for (page in custom) {
            page.fragment.viewLifecycleOwnerLiveData.observeForever { if (it != null && pages[current] === page) render() }
        }
        dialog.setOnDismissListener {
            fragments.beginTransaction().apply { custom.forEach { remove(it.fragment) } }.commitAllowingStateLoss()
        }
        if (pages.isNotEmpty()) render()
        return dialog
    }

    private open class Page(private val data: InterfaceData?) {
        open fun header() = data

        open fun content(context: Context): View? = null

        open fun persist() {
        }
    }

    private class SingleChoicePage(private val builder: SingleChoiceBuilder) :
        Page(InterfaceData(builder.title, builder.subtitle, builder.drawable)) {
        private var choice = 0

        override fun content(context: Context) = RadioGroup(context).apply {
            builder.values.forEachIndexed { index, value ->
                addView(RadioButton(context).apply {
                    text = value
                    isChecked = index == choice
                    setOnClickListener { choice = index }
                })
            }
        }

        override fun persist() {
            builder.values.getOrNull(choice)?.let { builder.persistChoice?.invoke(it) }
        }
    }

    private class CustomPage(val fragment: BaseOnboardingFragment, data: InterfaceData) : Page(data) {
        override fun header() = if (fragment.requireHeader()) super.header() else null

        override fun content(context: Context) = fragment.view

        override fun persist() = fragment.onPersistChoice()
    }
}
