/*
 * Routes requests from a WebView page to the history and transmitter controllers by checking which
 * url fragment the request url contains, then answers by running JavaScript in that WebView. Each
 * branch passes the raw params string to one controller method. Most branches load
 * "javascript:<successCallback>(<json>);", so the page's named function receives the result. The
 * transmitter uuid branch instead saves the uuid list in preferences and starts TrackingService if
 * it is not running. Deletion chains into that branch so the saved list is rewritten after a
 * transmitter is removed.
 */
package com.lormenix.smartdiaper_user.controller

import android.content.Context
import android.content.Intent
import android.os.Build
import android.webkit.WebView
import com.lormenix.smartdiaper_user.Const
import com.lormenix.smartdiaper_user.TrackingService
import com.lormenix.smartdiaper_user.util.PrefUtil
import org.json.JSONObject

object API_Controller {

    /**
     * Branches are tested in order, and only the first fragment found anywhere in url runs, so a
     * url holding two fragments goes to the earlier branch. Branches that reply need a non-null
     * webview. The history set and uuid get branches send nothing back to the page.
     */
    fun action(activity: Context? = null, webview: WebView? = null, url : String, params : String?, successCallback : String?, errorCallback: String?) {
        when {
            url.indexOf("/api/history/set") != -1 -> {
                HistoryController.sethistory(activity, params)
            }
            url.indexOf("/api/transmitter/uuid/get") != -1 ->{
                val result = TransmiterController.getTransmitterUUID(activity, params)
                // The list is saved as its JSON text before any service start, so it is already in
                // place when TrackingService is launched.
                PrefUtil.getInstance(activity).put(Const.PREF_KEY_BEACON_TRACKING_UUIDS, result.toString())//list json
                if(!TrackingService.isServiceRunning(activity!!)) {
                    // From Android 8.0 (API 26) an app must use startForegroundService to launch
                    // this service from the background; earlier versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity?.startForegroundService(Intent(activity, TrackingService::class.java))
                    else activity?.startService(Intent(activity, TrackingService::class.java))
                }
            }
            url.indexOf("/api/getDiaperHistory") != -1 -> {
                val jsonResult = JSONObject()
                // The result is wrapped as {"data": ...}, so the callback receives an object
                // rather than a bare array. The avg, change, delete and alarm branches below pass
                // the controller's JSONObject through unwrapped.
                jsonResult.put("data",HistoryController.historyTodayList(activity,params))
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            url.indexOf("/api/diaperRegister") != -1 -> {
                val jsonResult = JSONObject()
                jsonResult.put("data",TransmiterController.transmiterRegister(activity,params))
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            url.indexOf("/api/diaperlist") != -1 -> {
                val jsonResult = JSONObject()
                jsonResult.put("data",TransmiterController.transmiterList(activity))
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            url.indexOf("/api/getTransmitterinfo") != -1 -> {
                val jsonResult = JSONObject()
                jsonResult.put("data",TransmiterController.transmitergetList(activity,params))
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            url.indexOf("/api/getTransmitteravg") != -1 -> {
                val jsonResult = HistoryController.historyAvgList(activity,params)
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            url.indexOf("/api/changeDiaperInfo") != -1 -> {
                val jsonResult = TransmiterController.changeInfo(activity,params)
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            url.indexOf("/api/deletetransmitter") != -1 -> {
                val jsonResult = TransmiterController.transmiterdelete(activity, params)
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
                // After replying, this re-runs the uuid branch with the same params, which
                // rewrites the stored tracking list after the deletion. That nested call loads
                // nothing into the WebView, so the page gets only one callback.
                action(activity, webview,"/api/transmitter/uuid/get", params, successCallback, errorCallback)
            }
            url.indexOf("/api/allalarmswitch") != -1 -> {
                val jsonResult = TransmiterController.transmiterAllalarm(activity,params)
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            url.indexOf("/api/eachalarmswitch") != -1 -> {
                val jsonResult = TransmiterController.transmiterEachalarm(activity,params)
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            url.indexOf("/api/getAlldateinfo") != -1 -> {
                val jsonResult = JSONObject()
                jsonResult.put("data",HistoryController.transmiteAlldateinfo(activity,params))
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
            // This does the same uuid lookup as the uuid/get branch, but returns the list to the
            // page instead of storing it, and it does not touch TrackingService.
            url.indexOf("/api/gettransmitteruuid") != -1 -> {
                val jsonResult = JSONObject()
                jsonResult.put("data",TransmiterController.getTransmitterUUID(activity, params))
                webview!!.loadUrl("javascript:$successCallback($jsonResult);")
            }
        }
    }

}
