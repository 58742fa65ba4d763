/*
 * Reads the page's JSON payload and, on the UI thread, passes its "url", its "params" (default
 * "{}"), the callback and the optional "errorCallback" to API_Controller.action. A missing "url"
 * throws JSONException.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView
import com.lormenix.smartdiaper_user.controller.API_Controller

class APIController : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        val obj = params(data)
        activity.runOnUiThread {
            API_Controller.action(activity, webview, obj.getString("url"), obj.optString("params", "{}"), callback, obj.optString("errorCallback"))
        }
    }
}
