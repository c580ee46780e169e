/*
 * Writes debug messages to Logcat under the OCR tag.
 */
package com.tools.app.utils

import android.util.Log

object LogUtils {
    fun log(msg: String) {
        Log.d("OCR", msg)
    }
}
