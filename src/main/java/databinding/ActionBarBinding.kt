/*
 * Binds the six action bar buttons by id, throwing at construction if any is missing.
 * OcrModule.setupFooter keeps the binding and wires the PDF and Word buttons. The tests click the
 * Excel button and check its visibility.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tools.app.R

class ActionBarBinding(val root: View) {
    val actionTranslate: View = root.findViewById(R.id.action_translate)!!
    val actionSplit: View = root.findViewById(R.id.action_split)!!
    val actionCopy: View = root.findViewById(R.id.action_copy)!!
    val actionWord: View = root.findViewById(R.id.action_word)!!
    val actionPdf: View = root.findViewById(R.id.action_pdf)!!
    val actionExcel: View = root.findViewById(R.id.action_excel)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ActionBarBinding(inflater.inflate(R.layout.action_bar, parent, attach))
    }
}
