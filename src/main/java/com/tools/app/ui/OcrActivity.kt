/*
 * Builds the OCR screen around a module chosen by the tag extra, stacking its tips, content and
 * footer views vertically. When recognition succeeds or a non-empty result file arrives, the
 * module previews online. A failed recognition shows a toast. Once the activity has started, it
 * either restores a saved record by id or starts on the given images.
 */
package com.tools.app.ui

import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.tools.app.base.BaseActivity
import com.tools.app.common.DocumentDb
import com.tools.app.common.ToastUtils
import com.tools.app.factory.OcrConvertModule
import com.tools.app.factory.OcrModule
import com.tools.app.factory.OcrTableModule

/** The start: extras "tag" (convert or table), "images" (image paths) or "document" (a saved record's id). */
class OcrActivity : BaseActivity() {
    lateinit var module: OcrModule

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing tag counts as convert, and any tag but table gets the convert module.
        val tag = intent.getStringExtra("tag") ?: "convert"
        val module = if (tag == "table") OcrTableModule(tag, this) else OcrConvertModule(tag, this)
        this.module = module
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(module.createTipsView())
        // Height 0 with weight 1 gives the content all the height the tips and footer leave.
        layout.addView(module.createContentView(), LinearLayout.LayoutParams(-1, 0, 1f))
        layout.addView(module.createFooterView())
        setContentView(layout)
        module.callback = OcrModule.Callback { if (it) module.previewOnline() else ToastUtils.show("识别失败") }
        module.fileListener = OcrModule.FileListener { path, _ -> if (path.isNotEmpty()) module.previewOnline() }
        // Once started, the WebFragment's view exists.
        lifecycleScope.launchWhenStarted {
            // The default of 0, or any id at or below 0, means there is no record, so the module
            // starts fresh, with an empty list if no images extra was sent.
            val id = intent.getLongExtra("document", 0)
            if (id > 0) {
                module.document = DocumentDb(this@OcrActivity).get(id)
                module.restore()
            } else {
                module.start(intent.getStringArrayListExtra("images") ?: arrayListOf())
            }
        }
    }
}
