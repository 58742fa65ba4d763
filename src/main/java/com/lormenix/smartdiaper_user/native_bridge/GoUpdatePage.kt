/*
 * Opens this package's store listing with an ACTION_VIEW intent on a market details URI built from
 * the package name. The payload and callback are unused.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView
import android.content.Intent
import android.net.Uri

class GoUpdatePage : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
    }
}
