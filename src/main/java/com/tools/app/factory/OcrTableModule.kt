package com.tools.app.factory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import databinding.ActionBarBinding
import databinding.ContentBinding
import databinding.TipsBinding
import com.google.ar.sceneform.R
import com.google.gson.Gson
import com.tools.app.base.BaseActivity
import com.tools.app.common.FileConverter
import com.tools.app.common.FileUtils
import com.tools.app.common.ToastUtils
import com.tools.app.common.apiService
import com.tools.app.common.encodeImage
import com.tools.app.net.awaitBody
import com.tools.app.net.awaitResult
import com.tools.app.net.buildRequestBody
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
import kotlinx.coroutines.t0_2
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class OcrTableModule(tag: String, context: Context) : OcrModule(tag, context) {

    var saveResult: SaveResult? = null
    var task: OcrTask? = null
        private set
    private var binding: ContentBinding? = null
    var fragment: WebFragment? = null
        private set

    private suspend fun requestAndPoll(): Boolean {
        // Without images, recognition fails with false. Only the first path is encoded and sent.
        val filePaths = getImages() ?: return false
        val firstPath = filePaths[0]
        val value = "request_type=excel&&image=${encodeImage(firstPath)}"
        LogUtils.e("filesize:${FileUtils.getFileSize(File(filePaths[0]))}")
        val task = apiService().submitTask(buildRequestBody(value))
        val google = task.awaitResult() ?: return false
        if (google.isEmpty()) return false
        val taskId = google[0].taskId
        LogUtils.e("taskid:$taskId")
        // Poll once per second until the task reports status 3
        var statusCode = 0
        // The loop ends only when a query returns status 3, or when a query yields null, which
        // returns false. Every query waits one second first.
        while (statusCode != 3) {
            delay(1000)
            val queryValue = "request_type=excel&&request_id=$taskId"
            val statusTask = apiService().queryTask(buildRequestBody(queryValue))
            val status = statusTask.awaitResult() ?: return false
            statusCode = status.status
            if (statusCode == 3) {
                // The status-3 response is wrapped into a new OcrTask so that the result data can
                // be read later as task.result.data.
                this.task = OcrTask().also {
                    it.result = OcrTask.TaskResult()
                    it.result?.data = status.data
                }
                notifyResultChanged()
            }
        }
        return this.task != null
    }

    override fun createPreviewView(): View {
        val binding = ContentBinding.inflate(LayoutInflater.from(getContext()), null, false)
        this.binding = binding

        val fragment = WebFragment()
        val activity = getContext() as BaseActivity
        activity.supportFragmentManager.beginTransaction().setReorderingAllowed(true)
            .b(R.id.content, fragment, "fragment").s(fragment).i()
        this.fragment = fragment

        return binding.root
    }

    override fun createActionView(): View {
        val binding = ActionBarBinding.inflate(LayoutInflater.from(getContext()), null, false)
        binding.actionTranslate.visibility = View.GONE
        binding.actionSplit.visibility = View.GONE
        binding.actionCopy.visibility = View.GONE
        binding.actionWord.visibility = View.GONE
        binding.actionPdf.visibility = View.VISIBLE
        binding.actionExcel.visibility = View.VISIBLE
        // Only the Excel action gets this module's click handler. PDF is shown but wired
        // elsewhere, if at all.
        binding.actionExcel.setOnClickListener(::onActionClick)
        bindActionBar(binding)
        return binding.root
    }

    override fun createTipsView(): View {
        val binding = getTipsBinding()
        bindTips(binding)
        // INVISIBLE keeps the tips' layout space, unlike GONE.
        binding.tips.visibility = View.INVISIBLE
        return binding.root
    }

    override fun onImageSelected(image: ArrayList<String>) {
        setImages(image)
        startRecognition()
    }

    private fun onActionClick(view: View) {
        val fileSavePath = getFilePath()
        if (fileSavePath.isNotBlank()) {
            exportFile(File(fileSavePath))
        }

    }

    fun previewOnline() {
        val fragment = fragment ?: return
        val context = fragment.requireContext()
        // Without a saved result, loading is never shown.
        val result = saveResult ?: return

        val fileSavePath = result.path
        this.fragment?.showLoading()
        val file = File(fileSavePath)
        val builder = MultipartBody.Builder()
        val body = file.asRequestBody("application/otcet-stream".toMediaType())
        builder.addFormDataPart("file", file.name, body)
        builder.setType(MultipartBody.FORM)

        (context as LifecycleOwner).lifecycleScope.launch {
            val apiResponse = previewApi().upload(builder.build()).awaitBody()
            val body1 = apiResponse?.data
            // A null response, null data or null url all become an empty URL, which shows the
            // failure toast.
            val js = body1?.url ?: ""
            this@OcrTableModule.fragment!!.hideLoading()
            if (js.isEmpty()) ToastUtils.show("预览失败，请退出重试")
            else
                this@OcrTableModule.fragment!!.loadUrl(js)
        }

    }

    override val acceptedTypes: List<String> = emptyList()

    override val isSupportConvert: Boolean = true

    override fun convertAndShare() {
        val outputPath = getFilePath()
        if (outputPath.isNullOrBlank()) {
            return
        }
        val context = getContext()
        val toShare = if (getFileType() == "docx") {
            FileConverter().convertDocx(context, outputPath)
        } else {
            FileConverter().convertXlsx(context, outputPath)
        }
        shareFile(File(toShare))
    }

    override fun serializeResult(): String {
        return Gson().toJson(saveResult)
    }

    override fun restoreState() {
        // State is restored only once, while saveResult is still null. The document content is the
        // JSON written by serializeResult.
        if (saveResult == null) {
            val gson = Gson()
            val document = getDocument()
            saveResult = gson.fromJson(document?.content, SaveResult::class.java)
            val fileSavePath = saveResult?.path ?: ""
            setFilePath(fileSavePath)
            // With no stored result, the path is empty and the type defaults to "docx", while
            // fresh recognitions always save as "xlsx".
            val type = saveResult?.type ?: "docx"
            setFileType(type)
            getFileListener()?.onFileLoaded(getFilePath(), getFileType())
        }
    }

    private fun startRecognition() {
        // resumeWith sees success whenever requestAndPoll returns, even with false. Only a thrown
        // exception takes the else branch, and there getOrDefault always gives false.
        suspend { requestAndPoll() }.startCoroutine(object : Continuation<Boolean> {
            override val context: CoroutineContext
                get() = t0_2.b()

            override fun resumeWith(result: Result<Boolean>) {
                if (result.isSuccess) {
                    // If no task was stored, the saved content falls back to an empty string.
                    val result1 = task?.result?.data ?: ""
                    val fileDirectory = FileUtils.getOutputDir(getContext(), getTag())
                    FileUtils.saveFile(result1, File(fileDirectory)) {
                        saveResult = SaveResult(it, "xlsx", result1)
                        setFilePath(it)
                        setFileType("xlsx")
                        notifyResultChanged()
                        // Recognition counts as successful only when saveFile handed back a
                        // non-empty path.
                        getCallback()?.onRecognized(it.isNotEmpty())
                    }
                } else {
                    getCallback()?.onRecognized(result.getOrDefault(false))
                }
            }
        })
    }

}
