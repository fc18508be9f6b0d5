// Stand-in for the maker's onboarding-dialog library (com.evrodex.onboardingdialog, not served): an onboarding page
// where the user picks one of the given values, handed to onPersistChoice when the onboarding finishes.
package com.evrodex.onboardingdialog.builder

import androidx.annotation.DrawableRes

class SingleChoiceBuilder {
    internal var title = ""
    internal var subtitle = ""
    internal var drawable = 0
    internal var values = ArrayList<String>()
    internal var persistChoice: ((String) -> Unit)? = null

    fun setTitle(title: String) = apply { this.title = title }

    fun setSubtitle(subtitle: String) = apply { this.subtitle = subtitle }

    fun setDrawable(@DrawableRes drawable: Int) = apply { this.drawable = drawable }

    fun setValues(values: ArrayList<String>) = apply { this.values = values }

    fun onPersistChoice(block: (String) -> Unit) = apply { persistChoice = block }
}
