/*
 * Deletes the preference named by the payload's "key" without replying. A payload lacking "key"
 * throws JSONException before anything is removed.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView
import com.lormenix.smartdiaper_user.util.PrefUtil

class RemovePrefData : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        PrefUtil.getInstance(activity).remove(params(data).getString("key"))
    }
}
