/*
 * A fragment around a WebView and a progress view from its layout. Every method calls requireView,
 * so each one throws until the view is created.
 */
package com.tools.app.ui

import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.tools.app.R

/** Shows the online preview page. */
class WebFragment : Fragment(R.layout.fragment_web) {
    private fun progress(): View = requireView().findViewById(R.id.progress)!!

    fun showLoading() {
        progress().visibility = View.VISIBLE
    }

    fun hideLoading() {
        progress().visibility = View.GONE
    }

    fun loadUrl(url: String) {
        requireView().findViewById<WebView>(R.id.web)!!.loadUrl(url)
    }
}
