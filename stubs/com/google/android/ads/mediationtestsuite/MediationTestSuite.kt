// Stand-in for Google's mediation test suite (com.google.android.ads:mediation-test-suite, not served): there are
// no mediation adapters to test here, so launching it only logs.
package com.google.android.ads.mediationtestsuite

import android.app.Activity
import android.util.Log

object MediationTestSuite {
    @JvmStatic
    fun launch(activity: Activity) {
        Log.d("MediationTestSuite", "no mediation adapters to test")
    }
}
