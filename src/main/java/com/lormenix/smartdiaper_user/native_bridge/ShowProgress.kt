/*
 * Shows MainActivity's progress layer on the UI thread. The payload and callback are not read.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView

class ShowProgress : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        onUiThread(activity) { showProgress() }
    }
}
