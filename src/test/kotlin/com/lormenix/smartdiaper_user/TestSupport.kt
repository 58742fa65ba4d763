package com.lormenix.smartdiaper_user

import android.Manifest
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

fun grantPermissions() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

/** MainActivity started from the launcher intent, as the launcher starts it. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
    app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.web: WebView get() = findViewById<WebView>(R.id.webview)!!

/** Calls the page's Android.nativeBridge and returns the last URL the WebView loaded. */
fun MainActivity.bridge(cmd: String, data: String = "{}", callback: String? = "cb"): String? {
    (shadowOf(web).getJavascriptInterface("Android") as MainActivity.WebAppInterface).nativeBridge(cmd, data, callback)
    idle()
    return shadowOf(web).lastLoadedUrl
}

/** The JSON a `javascript:cb(json);` reply hands to the page. */
fun replyOf(url: String?): String = url!!.removePrefix("javascript:cb(").removeSuffix(");")

fun MainActivity.api(url: String, params: String = "{}"): String =
    replyOf(bridge("APIController", JSONObject().put("url", url).put("params", JSONObject(params)).toString()))
