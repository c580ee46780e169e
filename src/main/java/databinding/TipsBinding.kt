/*
 * Inflates the tips layout and binds its text view by id. JvmStatic lets OcrModule call inflate
 * from Java as a static method.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tools.app.R

class TipsBinding(val root: View) {
    val tips: TextView = root.findViewById(R.id.tips)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            TipsBinding(inflater.inflate(R.layout.tips, parent, attach))
    }
}
