/*
 * Reads "color" and the optional "opacity" (default "1") on the calling thread, so a missing
 * "color" throws there. It then passes both strings to MainActivity.statusChange on the UI thread.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView

class StatusBarChange : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        val obj = params(data)
        onUiThread(activity) { statusChange(obj.getString("color"), obj.optString("opacity", "1")) }
    }
}
