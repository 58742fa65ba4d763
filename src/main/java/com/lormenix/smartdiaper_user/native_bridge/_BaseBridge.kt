package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView
import com.lormenix.smartdiaper_user.MainActivity
import org.json.JSONObject

/**
 * A command the page sends through Android.nativeBridge(cmd, data, callback). [cmd] is the class
 * name, which MainActivity matches ignoring case; data is a JSON object string.
 */
abstract class _BaseBridge {
    val cmd: String = javaClass.simpleName

    abstract fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?)

    protected fun params(data: String?): JSONObject = if (data.isNullOrEmpty()) JSONObject() else JSONObject(data)

    /**
     * Runs [action] on MainActivity's UI thread, as the page may call from another thread.
     */
    protected fun onUiThread(activity: Activity, action: MainActivity.() -> Unit) {
        val mainActivity = activity as MainActivity
        mainActivity.runOnUiThread { mainActivity.action() }
    }

    /**
     * Hands [json] to the page's callback, on the UI thread as the page may call from another.
     */
    protected fun reply(activity: Activity, webview: WebView, callback: String?, json: JSONObject) {
        if (callback.isNullOrEmpty()) return
        activity.runOnUiThread { webview.loadUrl("javascript:$callback($json);") }
    }
}
