/*
 * Turns photographed pages into a Word or Excel file. start stores the image paths and runs
 * recognize, which sends the first image to the OCR service, polls the task until it finishes,
 * downloads the resulting document, and records it in saveResult, filePath and fileType before
 * calling save() and the callback. restore rebuilds the same state from the stored document's JSON
 * when none is held. createContentView hosts a WebFragment, and previewOnline needs that fragment
 * and a saveResult before it uploads the file and loads the preview URL.
 */
package com.tools.app.factory

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import databinding.ActionBarBinding
import databinding.ContentBinding

import com.tools.app.R
import com.google.gson.Gson
import com.tools.app.base.BaseActivity
import com.tools.app.common.FileConverter
import com.tools.app.common.FileUtils
import com.tools.app.common.ToastUtils
import com.tools.app.common.encodeBase64
import com.tools.app.common.ocrApi
import com.tools.app.net.awaitBody
import com.tools.app.net.awaitResult
import com.tools.app.net.formBody
import com.tools.app.net.previewApi
import com.tools.app.ui.WebFragment
import com.tools.app.utils.LogUtils
import model.OcrTask

import java.io.File

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.startCoroutine

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class OcrConvertModule(tag: String, context: Context) : OcrModule(tag, context) {
    /**
     * Set by a finished download, by setSaveResult or by restore, and serialized as it stands by
     * getSaveResultJsonString.
     */
    private var saveResult: SaveResult? = null
    private lateinit var previewBinding: ContentBinding
    /**
     * Assigned only when polling reaches status 3; recognize reads its output URLs to pick the
     * document type and link.
     */
    private var task: OcrTask? = null
    private var webFragment: WebFragment? = null
    fun getTask():OcrTask?{
        return task
    }
    fun getWebFragment(): WebFragment? {
        return webFragment
    }
    fun setSaveResult(result: SaveResult?) {
        saveResult = result
    }
    override fun start(image: ArrayList<String>) {
        images = image
        recognize()
    }

    /**
     * Each call adds a new WebFragment into R.id.content through the hosting activity's fragment
     * manager, so context must be a BaseActivity or the cast throws ClassCastException.
     */
    override fun createContentView(): android.view.View {
        previewBinding =
            ContentBinding.inflate(LayoutInflater.from(context), null, false)

            val fragment = WebFragment()
            val fm = (context as BaseActivity).supportFragmentManager
            val transaction = fm.beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.content, fragment, "fragment")
            transaction.show(fragment).commit()
            webFragment = fragment
            return previewBinding.root
    }
    /**
     * Does nothing unless both webFragment and saveResult are present; the upload coroutine runs
     * in the fragment host's lifecycleScope, so that host must be a LifecycleOwner.
     */
    override fun previewOnline(){
        webFragment?.let { fragment ->

            val context = fragment.requireContext()
            saveResult?.also {
                val filePath = it.path
                webFragment?.showLoading()
                val file = File(filePath)
                val bodyBuilder = MultipartBody.Builder()
                val requestBody = file.asRequestBody("application/otcet-stream".toMediaType())
                bodyBuilder.addFormDataPart("file", file.name, requestBody)
                bodyBuilder.setType(MultipartBody.FORM)
                (context as LifecycleOwner).lifecycleScope.launch {
                    val response = awaitBody(previewApi().upload(bodyBuilder.build()))
                    // A missing response, data or url becomes an empty string, which shows the
                    // failure toast instead of loading a page.
                    val previewUrl = response?.data?.url ?: ""

                    webFragment!!.hideLoading()
                    if (previewUrl.isEmpty()){
                        ToastUtils.show("预览失败，请退出重试")
                    }else {
                        webFragment!!.loadUrl(previewUrl)
                    }

                }
            }

        }

    }
    /**
     * Returns early on a null or blank path; only "docx" goes through wordToPdf, and every other
     * type, "xlsx" included, goes through excelToPdf.
     */
    override fun exportPdf(){

        val path = filePath
        if (path == null || path.isBlank()) return

        val pdfPath = if (fileType == "docx"){
            FileConverter().wordToPdf(context, filePath)
        }else {
            FileConverter().excelToPdf(context, filePath)
        }
        onPdfExported(File(pdfPath))
    }


    /**
     * The list argument is ignored; the current file itself is exported when filePath is
     * non-blank.
     */
    override fun exportFile(list: List<String>) {
        if (!filePath.isBlank()){
            onFileExported(File(filePath))
        }

    }

    override fun createFooterView(): android.view.View {
        val actionBar = ActionBarBinding.inflate(LayoutInflater.from(context), null, false)
        // Translate, split and copy actions are hidden for converted documents.
        actionBar.actionTranslate.setVisibility(View.GONE)
        actionBar.actionSplit.setVisibility(View.GONE)
        actionBar.actionCopy.setVisibility(View.GONE)

        setupFooter(actionBar)
        return actionBar.root
    }

    override fun createTipsView(): android.view.View {
        val tips = inflateTips()

        setupTips(tips)
        // INVISIBLE hides the tips while keeping their space in the layout.
        tips.tips.setVisibility(View.INVISIBLE)

        return tips.root
    }
    override fun restore() {

        // Runs only when nothing is held yet, so a fresh result or one given to setSaveResult is
        // not overwritten. If the stored data parses to nothing, filePath becomes "" and the type
        // falls back to "docx".
        if (saveResult == null){
            saveResult = Gson().fromJson(document?.data, SaveResult::class.java)
            val path = saveResult?.path ?: ""
            filePath = path
            fileType = saveResult?.type ?: "docx"
            fileListener?.onFileChanged(filePath, fileType)
            showActionButtons(saveResult?.type ?: "docx")
        }
    }

    private fun showActionButtons(fileType: String) {
        // Example: "xlsx" shows actionExcel and hides actionWord, while "docx" or any other
        // non-empty type shows actionWord; only the shown button gets a click listener.
        if (footerBinding == null || fileType.isEmpty()) return
        val showButton = if (fileType == "xlsx") footerBinding!!.actionExcel else footerBinding!!.actionWord
        val hideButton = if (fileType == "xlsx") footerBinding!!.actionWord else footerBinding!!.actionExcel
        showButton.visibility = View.VISIBLE
        hideButton.visibility = View.GONE
        showButton.setOnClickListener { view: View -> onActionClicked(this, view) }
    }

    /**
     * Exports the module's current file in the same way as exportFile, and only when its path is
     * non-blank.
     */
    private fun onActionClicked(module: OcrConvertModule, view: View) {
        if (!(module.filePath.isBlank())){
            module.onFileExported(File(module.filePath))
        }
    }

    /**
     * Returns false when images is null, when submission yields no result, or when polling stops
     * without status 3. Only the first image is sent, as base64 in a form field, so an empty list
     * throws.
     */
    private suspend fun submitAndPoll(): Boolean {
        val path = images ?: return false

        val params = "image=${path[0].encodeBase64()}"

        LogUtils.log("filesize:${FileUtils.fileSize(File(path[0]))}")
         val submitResp = ocrApi().submit(formBody(params))
         val submitTask = awaitResult(submitResp) ?: return false
         val taskId = submitTask.taskId
        LogUtils.log("taskid:$taskId")
        // One second passes before the first poll and between later polls. The loop ends only at
        // a status outside 0 to 3,
        // status 3 or when a poll yields no result.
        delay(1000L)

        while (true) {

            val pollResp = ocrApi().query(formBody("task_id=$taskId"))
            val task = awaitResult(pollResp) ?: break
            if (task.status == 3){
                this.task = task
                return true
            }
            // Statuses 0 to 2 mean the task is still running and keep polling after another
            // second.
            if (task.status !in 0..2) break

            delay(1000L)
        }
        return false

    }

    override fun getSaveResultJsonString(): String{
        return  Gson().toJson(saveResult)
    }

    /**
     * submitAndPoll runs as a bare coroutine with no Job, resumed on Dispatchers.Main, so no
     * lifecycle cancels it. A successful result still enters the download branch when the value is
     * false; if task is null, both URLs are empty and the callback receives false.
     */
    private fun recognize() {
        val work: suspend () -> Boolean = {
            submitAndPoll()
        }

        work.startCoroutine(object : Continuation<Boolean> {
            override val context: CoroutineContext = Dispatchers.Main

            override fun resumeWith(result: Result<Boolean>) {
                if (result.isSuccess){
                    // The type follows the Excel URL alone: a null or empty excelUrl means "docx",
                    // anything else means "xlsx".
                    val actualType = when {
                        task?.output?.excelUrl.isNullOrEmpty() -> {
                            "docx" // 实际是 Word
                        }
                        else -> {
                            "xlsx" // 实际是 Excel
                        }
                    }
                    val downloadLink = if (actualType == "xlsx") {
                        task?.output?.excelUrl ?: ""
                    } else if (actualType == "docx") {
                        task?.output?.wordUrl ?: ""
                    }else ""


                    val dlPath  = if (actualType == "xlsx") FileUtils.excelPath(this@OcrConvertModule.context, tag) else FileUtils.wordPath(
                        this@OcrConvertModule.context,
                        tag
                    )
                    // A link that is empty or does not start with "http" ends the run with
                    // onResult(false) and downloads nothing.
                    if (downloadLink.isEmpty() || !downloadLink.startsWith("http")){
                        LogUtils.log("dl Link:${downloadLink}")
                        callback?.onResult(false)
                    }else {
                        LogUtils.log("dl Link:${downloadLink}")
                        // Once the download finishes, the state is stored and saved before the
                        // callback, which gets true only for a non-empty path.
                        FileUtils.download(downloadLink, File(dlPath)){ path ->
                            saveResult = SaveResult(path,actualType,downloadLink)
                            filePath = path
                            fileType = actualType // 保存实际类型
                            save()
                            callback?.onResult(path.isNotEmpty())

                        }
                    }


                } else {
                    // 错误处理
                    callback?.onResult(false)
                }
            }
        })
    }
    /**
     * The output here is a downloaded file rather than text, so getResultTexts returns an empty
     * list.
     */
    override fun isConvertModule(): Boolean =true

    override fun getResultTexts(): List<String> {
        return emptyList()
    }

}
