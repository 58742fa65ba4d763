/*
 * Sends bridge commands from a launched MainActivity, as the page would, and checks each effect.
 * It covers stored preferences, replies to the callback, layer visibility, status bar colour,
 * started activities and finishing. Permissions are granted before every launch so the page is
 * loaded.
 */
package com.lormenix.smartdiaper_user

import android.content.Intent
import android.graphics.Color
import android.view.View
import com.lormenix.smartdiaper_user.util.PrefUtil
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bridge commands as the page calls them through the Android interface. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        grantPermissions()
        activity = launch()
    }

    @Test
    fun prefDataIsSetReadAndRemoved() {
        val push = """{"isPush":"1","isHangePush":"0","isWetPush":"1","isStatePush":"0"}"""
        // The value is a nested JSON object, yet GetPrefData returns exactly the same text.
        activity.bridge("SetPrefData", """{"key":"PUSH_ITMES","value":$push}""")
        val read = replyOf(activity.bridge("GetPrefData", """{"key":"PUSH_ITMES"}"""))
        assertEquals(push, JSONObject(read).getString("data"))
        // The lower-case name still reaches RemovePrefData, since command names match ignoring
        // case. Reading the removed key answers an empty string.
        activity.bridge("removeprefdata", """{"key":"PUSH_ITMES"}""")
        assertEquals("""{"data":""}""", replyOf(activity.bridge("GetPrefData", """{"key":"PUSH_ITMES"}""")))
    }

    @Test
    fun loginTokenIsSavedAndRemoved() {
        val pref = PrefUtil.getInstance(app)
        // A null callback shows these commands work without one.
        activity.bridge("SaveLoginToken", """{"token":"abc"}""", null)
        assertEquals("abc", pref.getString(Const.PREF_KEY_LOGIN_TOKEN, ""))
        activity.bridge("RemoveLoginToken", "{}", null)
        // A default of "none" proves the key is gone, not merely set to an empty string.
        assertEquals("none", pref.getString(Const.PREF_KEY_LOGIN_TOKEN, "none"))
    }

    @Test
    fun appVersionIsAnswered() {
        // The reply carries the installed versionName, which is 1.0.0 in this build.
        assertEquals("""{"data":"1.0.0"}""", replyOf(activity.bridge("GetAppVersion")))
    }

    @Test
    fun introAndProgressLayersFollowTheirCommands() {
        activity.bridge("HideIntro")
        // HideIntro animates, so one second of looper time passes before the layer is checked as
        // GONE.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lay_intro).visibility)

        val progress = activity.findViewById<View>(R.id.progress_layout)
        // Both progress commands take effect right after the call.
        activity.bridge("ShowProgress")
        assertEquals(View.VISIBLE, progress.visibility)
        activity.bridge("HideProgress")
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun statusBarTakesColorAndOpacity() {
        activity.bridge("StatusBarChange", """{"color":"336699","opacity":"0.5"}""")
        // Opacity scales the alpha byte: 0.5 gives 7f (127), 0 gives 00, and 2 is held at ff.
        assertEquals(Color.parseColor("#7f336699"), activity.window.statusBarColor)
        activity.bridge("StatusBarChange", """{"color":"336699","opacity":"0"}""")
        assertEquals(Color.parseColor("#00336699"), activity.window.statusBarColor)
        activity.bridge("StatusBarChange", """{"color":"336699","opacity":"2"}""")
        assertEquals(Color.parseColor("#ff336699"), activity.window.statusBarColor)
    }

    @Test
    fun updatePageOpensTheStoreAndExitFinishes() {
        activity.bridge("GoUpdatePage")
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link is built from the package name.
        assertEquals("market://details?id=com.lormenix.smartdiaper_user", store.dataString)

        activity.bridge("ExitApp")
        assertTrue(activity.isFinishing)
    }
}
