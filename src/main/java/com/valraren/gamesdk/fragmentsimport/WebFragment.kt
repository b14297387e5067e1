/*
 * Shows a bundled HTML page, either terms of service or privacy policy, from the app assets in a
 * WebView. The "link" argument picks both the page and the title set in initActions. The asset
 * file name is suffixed with the language string resource, so each locale loads its own file. The
 * close button pops the fragment back stack.
 */
package com.valraren.gamesdk.fragmentsimport

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton

import com.valraren.splay.R

class WebFragment : BaseFragment() {
    /**
     * Only "tos" and "privacy" are recognised; any other value, including this empty default,
     * loads the privacy page and sets no title.
     */
    private var type = ""

    override fun initVariables() {}

    override fun initActions() {
        if (TextUtils.equals("tos", type)) {
            setTitle(getString(R.string.lbl_title_tos))
        } else if (TextUtils.equals("privacy", type)) {
            setTitle(getString(R.string.lbl_pivacy_policy))
        }
    }

    private fun processArguments() {
        if (arguments != null) {
            if (requireArguments().containsKey("link")) {
                // The !! throws if the key is present but holds null.
                type = requireArguments().getString("link")!!
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parent = inflater.inflate(R.layout.fragment_web, container, false)

        // Back button
        val btnClose = parent.findViewById<ImageButton>(R.id.btn_close)
        // Must run before the URL is chosen below so that type is already set.
        processArguments()
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick( view: View ) {
                requireFragmentManager().popBackStack()
            }
        })

        // Webview
        val webView = parent.findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        var link = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))
        if (TextUtils.equals("tos", type)) {
            link = String.format("file:///android_asset/tos_%s.html", getString(R.string.language))
        } else if (TextUtils.equals("privacy", type)) {
            link = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))
        }
        webView.loadUrl(link)
        return parent
    }
}
