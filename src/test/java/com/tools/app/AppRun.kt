/*
 * Runs one recognition from the command line, taking the tag and image from system properties. It
 * waits until a preview loads or a toast appears, then prints the result file, the saved id, and
 * the preview URL or toast.
 */
package com.tools.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

/** The host's part: mvn -q test -Dtest=AppRun -Dtag=convert|table -Dimage=/path/photo.png */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val activity = launch("tag" to System.getProperty("tag", "convert"), "images" to arrayListOf(System.getProperty("image")))
        idleUntil { previewUrl(activity) != null || getTextOfLatestToast() != null }
        val module = activity.module
        println("file: ${module.filePath}\ndocument: ${module.document?.id}\npreview: ${previewUrl(activity) ?: getTextOfLatestToast()}")
    }
}
