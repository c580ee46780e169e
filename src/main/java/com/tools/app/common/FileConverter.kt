/*
 * Turns a Word or Excel file into a plain-text PDF in the app's files folder and returns the PDF's
 * path. wordToPdf takes each paragraph's text. excelToPdf takes only the first sheet, formatting
 * each cell as displayed and joining the cells of a row with four spaces. toPdf drops characters
 * that Helvetica cannot encode, wraps at 80 characters, and lays out 45 lines per page.
 */
package com.tools.app.common

import android.content.Context
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.File

class FileConverter {
    fun wordToPdf(context: Context, path: String): String =
        XWPFDocument(File(path).inputStream()).use { doc -> toPdf(context, path, doc.paragraphs.map { it.text }) }

    fun excelToPdf(context: Context, path: String): String = XSSFWorkbook(File(path).inputStream()).use { book ->
        val format = DataFormatter()
        toPdf(context, path, book.getSheetAt(0).map { row -> row.joinToString("    ") { format.formatCellValue(it) } })
    }

    private fun toPdf(context: Context, path: String, lines: List<String>): String {
        val font = PDType1Font.HELVETICA
        // The font writes only what its encoding holds; lines too long for the page are wrapped.
        val printable = lines.flatMap { line ->
            line.filter { c -> runCatching { font.encode(c.toString()) }.isSuccess }.chunked(80).ifEmpty { listOf("") }
        }
        // Named after the source file, so a.docx becomes a.pdf in filesDir, and a later export of
        // the same file overwrites it.
        val out = File(context.filesDir, File(path).nameWithoutExtension + ".pdf")
        PDDocument().use { pdf ->
            printable.chunked(45).ifEmpty { listOf(emptyList()) }.forEach { pageLines ->
                val page = PDPage()
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use { stream ->
                    stream.beginText()
                    stream.setFont(font, 12f)
                    stream.setLeading(15f)
                    // Text starts at x 50 and y 740. With a 15-point leading, the 45th line sits
                    // at 740 - 44×15 = 80.
                    stream.newLineAtOffset(50f, 740f)
                    pageLines.forEach { stream.showText(it); stream.newLine() }
                    stream.endText()
                }
            }
            pdf.save(out)
        }
        return out.path
    }
}
