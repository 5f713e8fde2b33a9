/*
 * Shows a Presentation dialog on the given display holding a single WebView from
 * presentation_webview. onCreate, which Dialog runs on first show, inflates and configures the
 * WebView, so callers must show before loadHtml or loadUrl. The WebViewClient reports finished
 * pages and main-frame errors through PresentationCallbacks. onStop destroys the WebView and drops
 * the reference, after which loads do nothing.
 */
package com.cyleto.capacitor.customerdisplay

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A [Presentation] backed by a single [WebView] that loads HTML on a secondary display.
 *
 * Base usage notes:
 *  - JavaScript is enabled with DOM storage. Local file and content access
 *    are enabled, and caching is disabled.
 */
class HtmlPresentation(
    outerContext: Context,
    display: Display,
    private val callbacks: PresentationCallbacks,
) : Presentation(outerContext, display) {
    interface PresentationCallbacks {
        fun onLoadFinished(url: String?)

        fun onLoadError(
            errorCode: Int,
            description: String?,
        )
    }

    /**
     * Null before onCreate and after onStop; every use goes through a null-safe call, so calls
     * outside that window do nothing.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presentation_webview)
        webView = findViewById(R.id.presentation_webview)
        configureWebView()
    }

    private fun configureWebView() {
        val view = webView ?: return
        val settings = view.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        settings.mediaPlaybackRequiresUserGesture = false

        view.webViewClient =
            object : WebViewClient() {
                override fun onPageFinished(
                    view: WebView?,
                    url: String?,
                ) {
                    callbacks.onLoadFinished(url)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // Only main-frame failures are reported; failed subresources such as images or
                    // scripts are ignored.
                    if (request == null) return
                    if (!request.isForMainFrame) return
                    // Falls back to ERROR_UNKNOWN when no error object is supplied.
                    val code = error?.errorCode ?: WebViewClient.ERROR_UNKNOWN
                    val description = error?.description?.toString()
                    callbacks.onLoadError(code, description)
                }
            }
    }

    fun loadHtml(
        html: String,
        baseUrl: String?,
    ) {
        // baseUrl is used to resolve relative links in the HTML; the history URL is left null.
        webView?.loadDataWithBaseURL(
            baseUrl,
            html,
            "text/html",
            "UTF-8",
            null,
        )
    }

    fun loadUrl(url: String) {
        webView?.loadUrl(url)
    }

    override fun onStop() {
        webView?.let {
            // The view is destroyed before the field is cleared, so no later load reaches a
            // destroyed WebView.
            it.destroy()
        }
        webView = null
        super.onStop()
    }
}
