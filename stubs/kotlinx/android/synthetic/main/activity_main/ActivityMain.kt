/*
 * Stand-in for the view properties that the Kotlin Android Extensions compiler plugin generates
 * from res/layout/activity_main.xml; that plugin can't load into the Maven Kotlin compiler.
 * One property for each view MainActivity names, looked up by its id.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.lormenix.smartdiaper_user.R

val Activity.webview: WebView get() = findViewById<WebView>(R.id.webview)!!
val Activity.progress_layout: FrameLayout get() = findViewById<FrameLayout>(R.id.progress_layout)!!
val Activity.lay_webview_error: LinearLayout get() = findViewById<LinearLayout>(R.id.lay_webview_error)!!
val Activity.lay_intro: FrameLayout get() = findViewById<FrameLayout>(R.id.lay_intro)!!
