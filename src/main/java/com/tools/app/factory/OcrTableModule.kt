/*
 * Turns the first chosen image into a spreadsheet. The image is base64-encoded and submitted as an
 * excel request, then the task is polled once a second until it reaches status 3. The returned
 * data is downloaded into an xlsx file, which is recorded as a SaveResult plus file path and type,
 * then saved, and the callback is told whether this worked. The content view hosts a WebFragment,
 * and previewOnline uploads the saved file and loads the returned URL into it. restore reads the
 * SaveResult back from the stored document JSON.
 */
package com.tools.app.factory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import databinding.ActionBarBinding
import databinding.ContentBinding
import databinding.TipsBinding
import com.tools.app.R
import com.google.gson.Gson
import com.tools.app.base.BaseActivity
import com.tools.app.common.FileConverter
import com.tools.app.common.FileUtils
import com.tools.app.common.ToastUtils
import com.tools.app.common.ocrApi
import com.tools.app.common.encodeBase64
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

class OcrTableModule(tag: String, context: Context) : OcrModule(tag, context) {

    /**
     * Holds the downloaded file's path, its type and the source data. It is serialized by
     * getSaveResultJsonString and rebuilt by restore.
     */
    var saveResult: SaveResult? = null
    /**
     * Set only when polling reaches status 3; its result data is what startRecognition downloads.
     */
    var task: OcrTask? = null
        private set
    private var binding: ContentBinding? = null
    /**
     * Created in createContentView; previewOnline does nothing while it is null.
     */
    var fragment: WebFragment? = null
        private set

    private suspend fun requestAndPoll(): Boolean {
        val filePaths = getImages() ?: return false
        // Only the first image is recognized, even when several paths were set.
        val firstPath = filePaths[0]
        val value = "request_type=excel&&image=${firstPath.encodeBase64()}"
        LogUtils.log("filesize:${FileUtils.fileSize(File(filePaths[0]))}")
        val submitResp = ocrApi().submitTask(formBody(value))
        // A null result or an empty task list ends recognition as a failure.
        val tasks = awaitResult(submitResp) ?: return false
        if (tasks.isEmpty()) return false
        val taskId = tasks[0].taskId
        LogUtils.log("taskid:$taskId")
        // Poll once per second until the task reports status 3
        var statusCode = 0
        // The loop ends only at status 3, or when a query yields null or a failure status, which
        // returns false. Every query waits one second first.
        while (statusCode != 3) {
            delay(1000)
            val queryValue = "request_type=excel&&request_id=$taskId"
            val statusTask = ocrApi().queryTask(formBody(queryValue))
            val status = awaitResult(statusTask) ?: return false
            statusCode = status.status
            // Any status outside 0..3 is a failure; for example, 1 keeps polling and 4 returns
            // false.
            if (statusCode !in 0..3) return false
            if (statusCode == 3) {
                this.task = OcrTask().also {
                    it.result = OcrTask.TaskResult()
                    it.result?.data = status.data
                }
                // This save runs before any file exists, and startRecognition saves again once the
                // download yields a path.
                save()
            }
        }
        return this.task != null
    }

    override fun createContentView(): View {
        val binding = ContentBinding.inflate(LayoutInflater.from(getContext()), null, false)
        this.binding = binding

        val fragment = WebFragment()
        // The module's context must be a BaseActivity, or this cast throws.
        val activity = getContext() as BaseActivity
        activity.supportFragmentManager.beginTransaction().setReorderingAllowed(true)
            .add(R.id.content, fragment, "fragment").show(fragment).commit()
        this.fragment = fragment

        return binding.root
    }

    override fun createFooterView(): View {
        val binding = ActionBarBinding.inflate(LayoutInflater.from(getContext()), null, false)
        // Only the PDF and Excel actions stay visible, and only Excel gets a click handler here.
        binding.actionTranslate.visibility = View.GONE
        binding.actionSplit.visibility = View.GONE
        binding.actionCopy.visibility = View.GONE
        binding.actionWord.visibility = View.GONE
        binding.actionPdf.visibility = View.VISIBLE
        binding.actionExcel.visibility = View.VISIBLE
        binding.actionExcel.setOnClickListener(::onActionClick)
        setupFooter(binding)
        return binding.root
    }

    override fun createTipsView(): View {
        val binding = inflateTips()
        setupTips(binding)
        // The tips are set up but kept INVISIBLE, so they still take their layout space.
        binding.tips.visibility = View.INVISIBLE
        return binding.root
    }

    /**
     * Images must be stored first, because requestAndPoll reads them through getImages.
     */
    override fun start(image: ArrayList<String>) {
        setImages(image)
        startRecognition()
    }

    private fun onActionClick(view: View) {
        val fileSavePath = getFilePath()
        // A blank path means no file has been saved or restored yet, so nothing is exported.
        if (fileSavePath.isNotBlank()) {
            onFileExported(File(fileSavePath))
        }

    }

    override fun previewOnline() {
        val fragment = fragment ?: return
        val context = fragment.requireContext()
        val result = saveResult ?: return

        val fileSavePath = result.path
        this.fragment?.showLoading()
        val file = File(fileSavePath)
        // The saved file is uploaded as a multipart form part named "file".
        val builder = MultipartBody.Builder()
        val body = file.asRequestBody("application/otcet-stream".toMediaType())
        builder.addFormDataPart("file", file.name, body)
        builder.setType(MultipartBody.FORM)

        (context as LifecycleOwner).lifecycleScope.launch {
            val apiResponse = awaitBody(previewApi().upload(builder.build()))
            val body1 = apiResponse?.data
            // A missing response, data or url all collapse to an empty string, which leads to the
            // failure toast.
            val js = body1?.url ?: ""
            // Loading is hidden before either outcome is shown.
            this@OcrTableModule.fragment!!.hideLoading()
            if (js.isEmpty()) ToastUtils.show("预览失败，请退出重试")
            else
                this@OcrTableModule.fragment!!.loadUrl(js)
        }

    }

    /**
     * The output is a file, not text, so there are no result texts.
     */
    override fun getResultTexts(): List<String> = emptyList()

    override fun isConvertModule(): Boolean = true

    override fun exportPdf() {
        val outputPath = getFilePath()
        if (outputPath.isNullOrBlank()) {
            return
        }
        val context = getContext()
        // Type "docx" goes through the word converter; anything else, such as "xlsx" from
        // recognition, goes through the excel converter.
        val toShare = if (getFileType() == "docx") {
            FileConverter().wordToPdf(context, outputPath)
        } else {
            FileConverter().excelToPdf(context, outputPath)
        }
        onPdfExported(File(toShare))
    }

    override fun getSaveResultJsonString(): String {
        return Gson().toJson(saveResult)
    }

    override fun restore() {
        // State is restored only once, while saveResult is still null. The document content is the
        // JSON written by getSaveResultJsonString.
        if (saveResult == null) {
            val gson = Gson()
            val document = getDocument()
            // With no stored document data, saveResult stays null, so the path falls back to ""
            // and the type to "docx" below.
            saveResult = gson.fromJson(document?.data, SaveResult::class.java)
            val fileSavePath = saveResult?.path ?: ""
            setFilePath(fileSavePath)
            val type = saveResult?.type ?: "docx"
            setFileType(type)
            // The listener is notified with the restored path and type, even when these are the
            // defaults.
            getFileListener()?.onFileChanged(getFilePath(), getFileType())
        }
    }

    private fun startRecognition() {
        // Only a true result from requestAndPoll is saved; false or a thrown
        // exception takes the else branch, and there getOrDefault always gives false.
        suspend { requestAndPoll() }.startCoroutine(object : Continuation<Boolean> {
            // resumeWith is dispatched on the main thread, so the download call and the callback
            // start there.
            override val context: CoroutineContext
                get() = Dispatchers.Main

            override fun resumeWith(result: Result<Boolean>) {
                if (result.getOrDefault(false)) {
                    // An empty string is passed to download if the task has no data.
                    val result1 = task?.result?.data ?: ""
                    val fileDirectory = FileUtils.excelPath(getContext(), getTag())
                    FileUtils.download(result1, File(fileDirectory)) {
                        // The path handed back by download becomes both the saved result path and
                        // the module's file path.
                        saveResult = SaveResult(it, "xlsx", result1)
                        setFilePath(it)
                        setFileType("xlsx")
                        save()
                        // Recognition counts as successful only when download handed back a
                        // non-empty path.
                        getCallback()?.onResult(it.isNotEmpty())
                    }
                } else {
                    getCallback()?.onResult(result.getOrDefault(false))
                }
            }
        })
    }

}
