/*
 * Reads the preference named by the payload's "key", defaulting to "", and replies {"data":
 * value}. A payload without "key" throws JSONException before any reply is sent.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView
import com.lormenix.smartdiaper_user.util.PrefUtil
import org.json.JSONObject

class GetPrefData : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        val value = PrefUtil.getInstance(activity).getString(params(data).getString("key"), "")
        reply(activity, webview, callback, JSONObject().put("data", value))
    }
}
