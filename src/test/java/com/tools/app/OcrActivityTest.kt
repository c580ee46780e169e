/*
 * Drives OcrActivity under Robolectric against the services it calls over the network. launch
 * builds an activity from extras. idleUntil pumps the main looper so coroutine and download
 * callbacks run. previewUrl reads the last URL loaded into the WebView. Helpers draw text into
 * PNGs, write small docx and xlsx files, and save records so that an activity starts by restoring
 * one. shared reads the exported file back out of the chooser intent.
 */
package com.tools.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.tools.app.common.DocumentDb
import com.tools.app.factory.SaveResult
import com.tools.app.ui.OcrActivity
import model.Document
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.*
import java.awt.image.BufferedImage
import java.io.File
import java.io.Serializable
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

fun launch(vararg extras: Pair<String, Serializable>): OcrActivity {
    // FileProvider keeps the first test's files folder in a static cache; each test has its own folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val intent = Intent(RuntimeEnvironment.getApplication(), OcrActivity::class.java)
    extras.forEach { intent.putExtra(it.first, it.second) }
    // setup takes the activity through create, start and resume, reaching the started state that
    // OcrActivity waits on.
    return Robolectric.buildActivity(OcrActivity::class.java, intent).setup().get()
}

/** Runs the main looper until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        // Fails with IllegalStateException once 60 seconds pass without the condition holding.
        check(System.currentTimeMillis() < end)
        // Runs the main-thread tasks due within 200 ms, such as posted download results. The short
        // sleep gives background threads time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }
}

/**
 * Null until the WebView in the fragment tagged fragment has loaded a URL.
 */
fun previewUrl(activity: OcrActivity): String? = shadowOf(
    activity.supportFragmentManager.findFragmentByTag("fragment")!!.requireView().findViewById<WebView>(R.id.web)
).lastLoadedUrl

@RunWith(RobolectricTestRunner::class)
class OcrActivityTest {
    /**
     * The app's files folder. Photos and made files are written here, and shared looks for
     * exported files here.
     */
    private val files = RuntimeEnvironment.getApplication().filesDir

    /** A PNG of the rows, cells far apart. */
    private fun image(vararg rows: List<String>): String {
        // Each row gets 100 pixels plus a 100-pixel margin, so two rows make a 300-pixel-high
        // image. A width of 1600 fits cells 550 apart.
        val picture = BufferedImage(1600, 100 * rows.size + 100, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().run {
            // Paints the background in the starting color, white, before switching to black for
            // the text.
            fillRect(0, 0, picture.width, picture.height)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
            // Cell x of row y is drawn at (60 + 550x, 120 + 100y), so Pear in the first row lands
            // at (610, 120).
            rows.forEachIndexed { y, cells -> cells.forEachIndexed { x, cell -> drawString(cell, 60 + 550 * x, 120 + 100 * y) } }
        }
        // Every call overwrites the same photo.png.
        return File(files, "photo.png").also { ImageIO.write(picture, "png", it) }.path
    }

    private fun awaitPreview(activity: OcrActivity): String {
        idleUntil { previewUrl(activity) != null || ShadowToast.getTextOfLatestToast() != null }
        // Fails with the toast text when a failure toast came first.
        return previewUrl(activity) ?: error(ShadowToast.getTextOfLatestToast())
    }

    private fun restored(tag: String, file: File): OcrActivity {
        // The type is the file's extension, such as docx, and the url is left empty.
        val document = Document(0, tag, Gson().toJson(SaveResult(file.path, file.extension, "")))
        DocumentDb(RuntimeEnvironment.getApplication()).save(document)
        // The saved id makes the activity restore instead of starting.
        return launch("tag" to tag, "document" to document.id)
    }

    /**
     * Writes one paragraph into made.docx, replacing any earlier file.
     */
    private fun docx(text: String) = File(files, "made.docx").also { file ->
        XWPFDocument().use { it.createParagraph().createRun().setText(text); file.outputStream().use(it::write) }
    }

    /**
     * Writes the cells across the first row of made.xlsx.
     */
    private fun xlsx(vararg cells: String) = File(files, "made.xlsx").also { file ->
        XSSFWorkbook().use { book ->
            val row = book.createSheet().createRow(0)
            cells.forEachIndexed { i, cell -> row.createCell(i).setCellValue(cell) }
            file.outputStream().use(book::write)
        }
    }

    private fun shared(activity: OcrActivity): File {
        // The started activity is the chooser, whose EXTRA_INTENT holds the send intent.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The stream URI's last segment is the file name, resolved against files.
        return File(files, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment!!)
    }

    @Test
    fun convertSavesTheFileAndPreviewsIt() {
        // A single line of prose is expected to come back as a Word result.
        val activity = launch("tag" to "convert", "images" to arrayListOf(image(listOf("Invoice paid in full"))))
        val url = awaitPreview(activity)
        val module = activity.module
        assertEquals("docx", module.fileType)
        // The stored record must point at the same file the module holds.
        val saved = Gson().fromJson(DocumentDb(activity).get(module.document.id)!!.data, SaveResult::class.java)
        assertEquals(module.filePath, saved.path)
        // The preview page must contain the recognized words.
        assertTrue(URL(url).readText().contains("Invoice paid in full"))
        // Two cells far apart on one row are expected to produce an Excel result instead.
        val excel = launch("tag" to "convert", "images" to arrayListOf(image(listOf("Apple", "Pear"))))
        awaitPreview(excel)
        assertTrue(excel.module.filePath.endsWith(".xlsx"))
    }

    @Test
    fun tableSavesExcelFileWithTheCells() {
        // Two rows of two cells must come back as the same rows and columns, in order.
        val activity = launch("tag" to "table", "images" to arrayListOf(image(listOf("Apple", "Pear"), listOf("Seven", "Nine"))))
        awaitPreview(activity)
        // Reads the string value of every cell in the first sheet, row by row.
        val cells = XSSFWorkbook(File(activity.module.filePath)).use { it.getSheetAt(0).map { row -> row.map { it.stringCellValue } } }
        assertEquals(listOf(listOf("Apple", "Pear"), listOf("Seven", "Nine")), cells)
    }

    @Test
    fun pdfExportSharesPdfOfTheText() {
        // One restored Word result and one restored Excel result, each paired with text its PDF
        // must contain.
        for ((activity, text) in listOf(restored("convert", docx("Quarterly report")) to "Quarterly report",
                restored("table", xlsx("Apple", "Pear")) to "Apple")) {
            // Clicking PDF runs exportPdf, which must share a PDF through the chooser.
            activity.module.footerBinding.actionPdf.performClick()
            assertTrue(PDDocument.load(shared(activity)).use { PDFTextStripper().getText(it) }.contains(text))
        }
    }

    @Test
    fun fileExportSharesTheFile() {
        // The Word button must share the result file itself.
        val word = restored("convert", docx("Quarterly report"))
        word.module.footerBinding.actionWord.performClick()
        assertEquals(File(word.module.filePath), shared(word))
        val excel = restored("table", xlsx("Apple"))
        // The Excel button must likewise share the table result file.
        excel.module.footerBinding.actionExcel.performClick()
        assertEquals(File(excel.module.filePath), shared(excel))
    }

    @Test
    fun restoreBringsBackFileTypeButtonAndPreview() {
        val word = restored("convert", docx("Quarterly report"))
        // Restore must bring back the saved type before any preview.
        assertEquals("docx", word.module.fileType)
        assertTrue(URL(awaitPreview(word)).readText().contains("Quarterly report"))
        // A convert record holding an xlsx file must show the Excel button and hide the Word one.
        val excel = restored("convert", xlsx("Apple"))
        assertEquals(File(files, "made.xlsx").path, excel.module.filePath)
        assertEquals(View.VISIBLE, excel.module.footerBinding.actionExcel.visibility)
        assertEquals(View.GONE, excel.module.footerBinding.actionWord.visibility)
    }

    @Test
    fun failuresShowToasts() {
        // A file named .png that holds text only.
        val unreadable = File(files, "bad.png").apply { writeText("?") }.path
        // A blank photo; an unreadable one fails the service's task.
        for ((tag, photo) in listOf("convert" to image(), "convert" to unreadable, "table" to unreadable)) {
            val activity = launch("tag" to tag, "images" to arrayListOf(photo))
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            // Each failure must show the toast and leave no saved document.
            assertEquals("识别失败" to null, ShadowToast.getTextOfLatestToast() to activity.module.document)
            // Cleared so the next case waits for its own toast.
            ShadowToast.reset()
        }
        // A text file restored as a result, whose preview must fail with the other toast.
        restored("convert", File(files, "notes.txt").apply { writeText("not a document") })
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("预览失败，请退出重试", ShadowToast.getTextOfLatestToast())
    }
}
