// Stand-in for the maker's onboarding-dialog library (com.evrodex.onboardingdialog, not served): the header of an
// onboarding page.
package com.evrodex.onboardingdialog.model

import androidx.annotation.DrawableRes

class InterfaceData(val title: String, val subtitle: String, @DrawableRes val icon: Int)
