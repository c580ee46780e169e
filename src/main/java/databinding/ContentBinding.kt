/*
 * Inflates the content layout and keeps its root; it binds no child views.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tools.app.R

class ContentBinding(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ContentBinding(inflater.inflate(R.layout.content, parent, attach))
    }
}
