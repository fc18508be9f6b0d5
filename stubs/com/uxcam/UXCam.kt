// Stand-in for the UXCam session-recording SDK (com.uxcam:uxcam, not served): nothing is recorded or sent.
package com.uxcam

import android.util.Log

object UXCam {
    @JvmStatic
    fun startWithKey(key: String) {
        Log.d("UXCam", "session recording is not available here")
    }
}
