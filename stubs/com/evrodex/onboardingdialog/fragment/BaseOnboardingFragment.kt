// Stand-in for the maker's onboarding-dialog library (com.evrodex.onboardingdialog, not served): a page of the
// onboarding dialog that the app writes itself as a Fragment.
package com.evrodex.onboardingdialog.fragment

import androidx.fragment.app.Fragment

abstract class BaseOnboardingFragment : Fragment() {
    /** Called when the onboarding finishes: the page stores what the user chose. */
    abstract fun onPersistChoice()

    /** Whether the dialog shows the page's title, subtitle and icon above the fragment's view. */
    abstract fun requireHeader(): Boolean
}
