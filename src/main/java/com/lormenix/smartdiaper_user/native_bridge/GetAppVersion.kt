/*
 * Reads the installed package's versionName and replies {"data": version} to the page's callback.
 * With a null or empty callback, no reply is sent.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView
import org.json.JSONObject

class GetAppVersion : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        reply(activity, webview, callback, JSONObject().put("data", version))
    }
}
