/*
 * Launches MainActivity under Robolectric and checks several behaviours. These are the page URL
 * and user agent, the permission request, the load error layer, link handling, back navigation,
 * and the foreground flag with tracking restarting on resume. Most tests grant permissions before
 * launch, while the permission test leaves them ungranted to see the request.
 */
package com.lormenix.smartdiaper_user

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.lormenix.smartdiaper_user.util.AppUtil
import com.lormenix.smartdiaper_user.util.NotiUtil
import com.lormenix.smartdiaper_user.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchLoadsThePageWithTheUserAgent() {
        grantPermissions()
        // A saved login token must show up at the end of the user agent.
        PrefUtil.getInstance(app).put(Const.PREF_KEY_LOGIN_TOKEN, "tok123")
        val activity = launch()

        assertEquals(Const.HYBRID_WEB_LINK, shadowOf(activity.web).lastLoadedUrl)
        val agent = activity.web.settings.userAgentString
        // The user agent carries comma-separated key:value fields: os, version, langs, the device
        // UUID kept in the preferences, and finally the token followed by :end:.
        assertTrue(agent, agent.contains(",os:android,version:1,langs:en,device_uuid:"))
        assertTrue(agent, agent.endsWith(",token:tok123:end:"))
        assertTrue(agent.contains(",device_uuid:${AppUtil.getDeviceUuid(app)},"))
    }

    @Test
    fun missingPermissionsAreAskedThenGrantedOrRefused() {
        // Without granting first, launching asks for permissions including fine location and loads
        // no page yet.
        val granted = launch()
        val request = shadowOf(granted).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertNull(shadowOf(granted.web).lastLoadedUrl)
        // Three grants load the page. A second launch, given the same answer with the second
        // result denied, shows the permission error toast and finishes.
        val all = IntArray(3) { PackageManager.PERMISSION_GRANTED }
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, all)
        assertEquals(Const.HYBRID_WEB_LINK, shadowOf(granted.web).lastLoadedUrl)

        val refused = launch()
        all[1] = PackageManager.PERMISSION_DENIED
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, all)
        assertEquals(app.getString(R.string.toast_permission_error), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
    }

    @Test
    fun loadErrorShowsTheErrorLayerWhoseButtonReloads() {
        grantPermissions()
        val activity = launch()
        val client = shadowOf(activity.web).webViewClient
        val error = activity.findViewById<View>(R.id.lay_webview_error)

        // Error code -2 shows the error layer and hides the intro.
        client.onReceivedError(activity.web, -2, "offline", Const.HYBRID_WEB_LINK)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lay_intro).visibility)

        client.onPageFinished(activity.web, Const.HYBRID_WEB_LINK)
        assertEquals("the failed page finishing keeps the layer", View.VISIBLE, error.visibility)

        // The reload button reloads the WebView once. The layer hides one second after a clean
        // finish.
        activity.findViewById<View>(R.id.btn_webview_reload).performClick()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        client.onPageFinished(activity.web, Const.HYBRID_WEB_LINK)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun telAndMailtoLinksOpenTheirAppsAndBackCallsTheRouter() {
        grantPermissions()
        val activity = launch()
        val client = shadowOf(activity.web).webViewClient

        // tel: and mailto: links open dial and send activities. The app's own file page stays in
        // the WebView, and another host opens outside it with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "tel:0212345678"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "mailto:care@example.com"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        assertFalse(client.shouldOverrideUrlLoading(activity.web, "file:///android_asset/www/dist/index.html#/list"))
        assertTrue("another host opens outside, away from the token", client.shouldOverrideUrlLoading(activity.web, "https://example.com/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // When the WebView can go back, back calls backRouter() in the page. Otherwise the
        // activity finishes.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals("javascript:backRouter()", shadowOf(activity.web).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeSetsTheForegroundFlagAndRestartsTracking() {
        grantPermissions()
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Resume sets the foreground flag. With an empty tracking list no service starts.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(NotiUtil.mIsForeground)
        assertNull("no tracking list, no service", shadowOf(app).nextStartedService)

        // Pause clears the flag. After a UUID is listed, resume sets it again and starts
        // TrackingService.
        controller.pause()
        assertFalse(NotiUtil.mIsForeground)
        PrefUtil.getInstance(app).put(Const.PREF_KEY_BEACON_TRACKING_UUIDS, "[\"F000000123\"]")
        controller.resume()
        assertTrue(NotiUtil.mIsForeground)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
