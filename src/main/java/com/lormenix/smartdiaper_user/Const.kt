/*
 * Holds app-wide constants: an API path, the local URL of the hybrid web page, preference keys,
 * the beacon UUID list, and the bridge handlers the app registers. Because Const is an object, its
 * values, including every bridge instance, are created once when Const is first accessed.
 */
package com.lormenix.smartdiaper_user

import com.lormenix.smartdiaper_user.native_bridge.APIController
import com.lormenix.smartdiaper_user.native_bridge.BeaconFindStart
import com.lormenix.smartdiaper_user.native_bridge.BeaconFindStop
import com.lormenix.smartdiaper_user.native_bridge.ExitApp
import com.lormenix.smartdiaper_user.native_bridge.GetAppVersion
import com.lormenix.smartdiaper_user.native_bridge.GetPrefData
import com.lormenix.smartdiaper_user.native_bridge.GoUpdatePage
import com.lormenix.smartdiaper_user.native_bridge.HideIntro
import com.lormenix.smartdiaper_user.native_bridge.HideProgress
import com.lormenix.smartdiaper_user.native_bridge.RemoveLoginToken
import com.lormenix.smartdiaper_user.native_bridge.RemovePrefData
import com.lormenix.smartdiaper_user.native_bridge.SaveLoginToken
import com.lormenix.smartdiaper_user.native_bridge.SetPrefData
import com.lormenix.smartdiaper_user.native_bridge.ShowProgress
import com.lormenix.smartdiaper_user.native_bridge.StatusBarChange
import com.lormenix.smartdiaper_user.native_bridge._BaseBridge

object Const {
    /**
     * This is a relative path with no host.
     */
    val API_SET_HISTORY = "/api/history/set"
    val HYBRID_WEB_LINK = "file:///android_asset/www/dist/index.html"

    /**
     * Each key's text is the same as its constant name.
     */
    val PREF_KEY_BEACON_TRACKING_UUIDS = "PREF_KEY_BEACON_TRACKING_UUIDS"
    val PREF_KEY_LOGIN_TOKEN = "PREF_KEY_LOGIN_TOKEN"

    /**
     * This array holds one UUID.
     */
    val BEACON_UUIDS: Array<String> = arrayOf(
        "1DBC3500-0065-478F-EFFF-911D0C0000F8"
    )

    /**
     * Because this is a var, code can replace the whole array at runtime.
     */
    var APP_BRIDGE_LIST: Array<_BaseBridge> = arrayOf(
        BeaconFindStart(),
        BeaconFindStop(),

        GetPrefData(),
        GetAppVersion(),
        HideIntro(),

        RemoveLoginToken(),
        RemovePrefData(),

        SaveLoginToken(),
        SetPrefData(),

        StatusBarChange(),
        GoUpdatePage(),
        ExitApp(),

        ShowProgress(),
        HideProgress(),

        APIController()
    )
}
