/*
 * Deletes the login token kept under Const.PREF_KEY_LOGIN_TOKEN. Later reads of that key return
 * their default, and nothing is sent back to the page.
 */
package com.lormenix.smartdiaper_user.native_bridge

import android.app.Activity
import android.webkit.WebView
import com.lormenix.smartdiaper_user.Const
import com.lormenix.smartdiaper_user.util.PrefUtil

class RemoveLoginToken : _BaseBridge() {
    override fun startAction(activity: Activity, webview: WebView, data: String?, callback: String?) {
        PrefUtil.getInstance(activity).remove(Const.PREF_KEY_LOGIN_TOKEN)
    }
}
