/*
 * Shared helpers: toasts, Base64 form encoding of image files, a lazily built OCR service,
 * timestamped output paths and a background download. ToastUtils and the OCR service both read
 * App.app, so they work only after App.onCreate has run. download does its work on a new thread
 * and answers on the main looper, so its callback may touch views.
 */
package com.tools.app.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.tools.app.App
import com.tools.app.R
import com.tools.app.net.OcrApi
import com.tools.app.net.client
import com.tools.app.net.retrofit
import okhttp3.Request
import java.io.File
import java.net.URLEncoder
import java.util.Base64
import kotlin.concurrent.thread

object ToastUtils {
    fun show(msg: String) {
        Toast.makeText(App.app, msg, Toast.LENGTH_SHORT).show()
    }
}

/** The image file at this path as Base64, URL-encoded for a form body. */
fun String.encodeBase64(): String =
    URLEncoder.encode(Base64.getEncoder().encodeToString(File(this).readBytes()), "UTF-8")

/**
 * Built on the first ocrApi call, and the base URL resource is read only then.
 */
private val ocr by lazy { retrofit(R.string.ocr_url).create(OcrApi::class.java) }

fun ocrApi(): OcrApi = ocr

object FileUtils {
    fun fileSize(file: File): Long = file.length()

    fun excelPath(context: Context, tag: String): String = newPath(context, tag, "xlsx")

    fun wordPath(context: Context, tag: String): String = newPath(context, tag, "docx")

    /**
     * The name joins the tag and the current milliseconds, so tag table at millis 5000 with ext
     * xlsx gives table_5000.xlsx inside filesDir.
     */
    private fun newPath(context: Context, tag: String, ext: String) =
        File(context.filesDir, "${tag}_${System.currentTimeMillis()}.$ext").path

    /** Saves the URL's body to the file; hands on its path on the main thread, or "" on any failure. */
    fun download(url: String, file: File, done: (String) -> Unit) {
        thread {
            val path = runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use {
                    // A non-2xx status throws here, before anything is written to the file.
                    check(it.isSuccessful)
                    file.writeBytes(it.body!!.bytes())
                    file.path
                }
            }.getOrDefault("")
            // Both the success and failure paths reach done through this post, so the callback
            // always runs on the main thread.
            Handler(Looper.getMainLooper()).post { done(path) }
        }
    }
}
