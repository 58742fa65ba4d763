/*
 * Stops MainActivity's beacon search on the UI thread for the named callback. A null callback
 * makes the command a no-op.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView

class BeaconFindStop : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        if (callback != null) onUiThread(activity) { stopBeaconFind(callback) }
    }
}
