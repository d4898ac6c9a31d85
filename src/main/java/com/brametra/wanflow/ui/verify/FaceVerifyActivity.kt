/*
 * Shows the verification page from the qr_content extra in a WebView and turns how it ends into an
 * activity result. Either start overload puts the link in the intent, and onCreate sets up the
 * WebView and loads the link. Two paths watch for the redirect prefix: shouldOverrideUrlLoading
 * through handleUrl, and onPageStarted. Those paths and every cancel path (the back button, system
 * back, an empty link) end in finishVerified or cancelVerify. Both of these check and set
 * isFinished, so setResult and finish run only once.
 */
package com.brametra.wanflow.ui.verify

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.brametra.wanflow.R
import com.brametra.wanflow.utils.FaceVerifyManager

/**
 * 实名认证页面
 * 加载后端返回的 qr_content 认证页，页面跳转到 FaceVerifyManager.REDIRECT_URL 时以 RESULT_OK 结束；
 * 用户返回则以 RESULT_CANCELED 结束。调用方在 onActivityResult 中交给 FaceVerifyFlow 处理。
 */
class FaceVerifyActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "FaceVerifyActivity"
        const val EXTRA_QR_CONTENT = "qr_content"

        /**
         * The result comes back to this activity's onActivityResult under requestCode.
         */
        fun start(activity: Activity, qrContent: String, requestCode: Int) {
            val intent = Intent(activity, FaceVerifyActivity::class.java).apply {
                putExtra(EXTRA_QR_CONTENT, qrContent)
            }
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * The result goes to the fragment's own onActivityResult.
         */
        fun start(fragment: Fragment, qrContent: String, requestCode: Int) {
            // A fragment with no context makes this return without starting anything, so no result
            // will ever arrive for requestCode.
            val context = fragment.context ?: return
            val intent = Intent(context, FaceVerifyActivity::class.java).apply {
                putExtra(EXTRA_QR_CONTENT, qrContent)
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var webView: WebView
    private var progressBar: ProgressBar? = null

    // Set once the redirect is seen, so the result is delivered only once.
    private var isFinished = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_verify)
        supportActionBar?.hide()

        // The !! makes a layout without R.id.webView fail here at once; the progress bar, title
        // and back button lookups are null-safe and optional.
        webView = findViewById<WebView>(R.id.webView)!!
        progressBar = findViewById(R.id.progressBar)
        findViewById<TextView>(R.id.tv_title)?.text = "实名认证"

        // 返回按钮：取消认证
        findViewById<View>(R.id.btn_back)?.setOnClickListener {
            cancelVerify()
        }

        // A missing extra becomes "", so a missing link and an empty link both take the cancel
        // path below.
        val qrContent = intent.getStringExtra(EXTRA_QR_CONTENT) ?: ""
        if (qrContent.isEmpty()) {
            Log.e(TAG, "认证链接为空")
            Toast.makeText(this, "认证链接为空", Toast.LENGTH_SHORT).show()
            // The return keeps the unconfigured WebView from loading; webView is already assigned,
            // so onDestroy still destroys it.
            cancelVerify()
            return
        }

        // Wide viewport with overview mode fits the page to the screen width.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        webView.webViewClient = object : WebViewClient() {
            // minSdk is 24, so this overload is the one WebView calls.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // True from handleUrl keeps the WebView from loading the URL; false lets it
                // navigate as usual.
                return handleUrl(request?.url?.toString())
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Some pages reach the redirect without a navigation the client can intercept
                // (e.g. a server-side redirect), so the page start is checked as well.
                if (isRedirectUrl(url)) {
                    // Loading stops before finishing so the redirect target is not rendered; the
                    // early return also skips showing the progress bar.
                    view?.stopLoading()
                    finishVerified(url ?: "")
                    return
                }
                super.onPageStarted(view, url, favicon)
                progressBar?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar?.visibility = View.GONE
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                // The bar is hidden once progress reaches 100, separately from onPageFinished,
                // which also hides it.
                progressBar?.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // 认证页需要使用摄像头进行人脸识别
                Log.d(TAG, "网页请求权限: ${request?.resources?.joinToString()}")
                // Grants back exactly the resources array the page asked for.
                request?.grant(request.resources)
            }
        }

        Log.i(TAG, "加载认证页面: $qrContent")
        // The link is loaded as given, so qr_content must be a complete URL.
        webView.loadUrl(qrContent)
    }

    private fun isRedirectUrl(url: String?): Boolean {
        // A prefix match, so the redirect URL with any query or path appended still counts as the
        // callback.
        return !url.isNullOrEmpty() && url.startsWith(FaceVerifyManager.REDIRECT_URL)
    }

    /**
     * Returns true when the WebView must not load the url itself.
     */
    private fun handleUrl(url: String?): Boolean {
        // False lets the WebView deal with a null or empty URL itself.
        if (url.isNullOrEmpty()) return false
        if (isRedirectUrl(url)) {
            finishVerified(url)
            return true
        }
        // 非 http(s) 链接交给系统处理（如拉起其他应用）
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // A custom-scheme link goes to whichever app handles it; if none does, startActivity
            // throws and the link is only logged.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Log.w(TAG, "无法打开链接: $url", e)
            }
            // True in both branches, so the WebView never tries to load a non-http(s) URL itself.
            return true
        }
        // Ordinary http and https pages, other than the redirect, load inside the WebView.
        return false
    }

    private fun finishVerified(url: String) {
        // Both onPageStarted and shouldOverrideUrlLoading may report the same redirect, and the
        // flag makes the second call do nothing. It also stops a later back press from replacing
        // RESULT_OK.
        if (isFinished) return
        isFinished = true
        Log.i(TAG, "认证页面已跳转到回调地址: $url")
        // The whole redirect URL goes back in the "redirect_url" extra, so the caller can read any
        // parameters on it.
        setResult(Activity.RESULT_OK, Intent().apply { putExtra("redirect_url", url) })
        finish()
    }

    private fun cancelVerify() {
        // Shares the flag with finishVerified, so a result that is already set stays set.
        if (isFinished) return
        isFinished = true
        Log.i(TAG, "用户取消认证")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so back never steps through the WebView's history and always ends
        // verification as cancelled.
        cancelVerify()
    }

    override fun onDestroy() {
        // webView is lateinit and stays unassigned if onCreate threw before setting it; reading it
        // then would throw.
        if (this::webView.isInitialized) {
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }
}
