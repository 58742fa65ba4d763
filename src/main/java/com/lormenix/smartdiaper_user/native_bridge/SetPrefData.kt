/*
 * Writes the payload's "value" under its "key", and both must be present. A nested JSON object
 * value is stored as its JSON text.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView
import com.lormenix.smartdiaper_user.util.PrefUtil

class SetPrefData : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        val obj = params(data)
        PrefUtil.getInstance(activity).put(obj.getString("key"), obj.getString("value"))
    }
}
