/*
 * Shows one web page inside a back button, a progress bar and a title line. onCreate wires the
 * views, enables JavaScript and DOM storage, and installs two clients that share the progress bar:
 * the page client shows it on start and hides it on finish, and the chrome client tracks the
 * percentage. An empty address closes the screen before any load. Back walks the WebView history,
 * and onDestroy tears down the WebView only if onCreate assigned it.
 */
package com.brametra.wanflow

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * 全屏网页页面
 * 用于显示用户协议、隐私政策等链接，标题和地址由 Intent 传入
 */
class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "WebViewActivity"
        // PrivacyPolicyHelper puts these same keys on the Intent.
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"
    }

    /**
     * These are fields so that onBackPressed and onDestroy can reach them; reading one before
     * onCreate assigns it throws.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        supportActionBar?.hide()

        webView = findViewById<WebView>(R.id.webView)!!
        progressBar = findViewById<ProgressBar>(R.id.progressBar)!!
        val titleText = findViewById<TextView>(R.id.title_text)

        // A missing extra becomes empty. For the URL this ends the screen below; for the title it
        // lets the page title fill in.
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // titleText is nullable, so a layout without title_text skips every title write.
        titleText?.text = title

        // 返回按钮关闭页面
        findViewById<View>(R.id.btn_back)?.setOnClickListener {
            finish()
        }

        // loadWithOverviewMode together with useWideViewPort fits wide pages to the screen width.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // For example, 40 sets the bar to 40 and keeps it visible, while 100 hides it even
                // before onPageFinished arrives.
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onReceivedTitle(view: WebView?, pageTitle: String?) {
                super.onReceivedTitle(view, pageTitle)
                // The title passed in wins; the page title is only a fallback.
                if (title.isEmpty() && !pageTitle.isNullOrEmpty()) {
                    titleText?.text = pageTitle
                }
            }
        }

        // Checked after the clients are set, and before loadUrl, so nothing is loaded for an empty
        // address.
        if (url.isEmpty()) {
            Log.w(TAG, "链接为空，无法加载")
            Toast.makeText(this, "链接暂未设置", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        Log.i(TAG, "加载页面: $title - $url")
        webView.loadUrl(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the page history first, then closes the screen.
        if (this::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // If onCreate threw before webView was assigned, this guard keeps the access from throwing
        // UninitializedPropertyAccessException.
        if (this::webView.isInitialized) {
            webView.stopLoading()
            // stopLoading runs first, and the WebView must not be used after destroy.
            webView.destroy()
        }
        super.onDestroy()
    }
}
