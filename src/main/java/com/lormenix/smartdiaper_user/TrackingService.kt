/*
 * A foreground service that scans for BLE advertisements and keeps only readings whose UUID is in
 * Const.BEACON_UUIDS and whose serial number is in the tracking list stored in preferences. For
 * each such reading it sends a history record through API_Controller when the device is new within
 * the last minute or its minor value changed. A handler task repeats every minute, reads the same
 * stored list and reports each listed serial not heard for over five minutes with state and
 * battery 0. onCreate starts everything: the notification, the receiver, the permission and
 * Bluetooth check, and the first disconnect check. The service stops itself when permissions are
 * missing, Bluetooth is off or the stored list is empty.
 */
package com.lormenix.smartdiaper_user

import android.Manifest
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.lormenix.smartdiaper_user.controller.API_Controller
import com.lormenix.smartdiaper_user.util.AppUtil
import com.lormenix.smartdiaper_user.util.BeaconData
import com.lormenix.smartdiaper_user.util.PrefUtil

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class TrackingService : Service() {

    private var mContext: Context? = null
    /**
     * Pads serial numbers to nine digits; serial 1234 becomes "000001234", so the sent tag is
     * "F000001234".
     */
    private val mDF = DecimalFormat("000000000")
    private var mPrefUtil: PrefUtil? = null
    private val TAG = javaClass.simpleName

    /**
     * Created while the service is constructed on the main thread, so posted readings and the
     * disconnect check share that thread and the two collections below.
     */
    private val mHandler = Handler()

    /**
     * Recent readings, matched with equals through contains and indexOf; entries older than a
     * minute are dropped on each new reading, so a device heard again after that counts as new and
     * triggers a push.
     */
    private val mDatas = ArrayList<BeaconData>()
    /**
     * Latest reading per serial number, never cleared; the disconnect check uses each entry's
     * parsingTime as the last time that transmitter was heard.
     */
    private val mDisconnectCheckDatas = HashMap<Int, BeaconData>()

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeScanner: BluetoothLeScanner? = null

    /**
     * Set by startScan so a repeated ACTION_TRACKING_START does not start a second scan; stopScan
     * clears it.
     */
    private var mIsTrackingRun: Boolean = false

    /**
     * ACTION_TRACKING_START re-runs the permission and Bluetooth check; Bluetooth turning off
     * stops the service, and onDestroy then ends the scan.
     */
    private val mBeaconReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                if (it.action != null) {
                    when (it.action) {
                        ACTION_TRACKING_START -> {
                            btOnOffCheck()
                        }
                        BluetoothAdapter.ACTION_STATE_CHANGED -> {
                            val state = it.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                                stopSelf()
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Null below API 21, where startScan and stopScan use mLeScanCallback instead.
     */
    private val mBleScanCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        object : ScanCallback() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                addBleDevice(result.device, result.rssi, result.scanRecord.bytes)
            }
        }
    } else {
        null
    }

    // The legacy callback runs on a binder thread; posting keeps the readings on the main thread
    // with the disconnect check, as the API 21 callback already is.
    private val mLeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        mHandler.post { addBleDevice(device, rssi, scanRecord) } }

    override fun onCreate() {
        super.onCreate()
        mContext = this
        mPrefUtil = PrefUtil.getInstance(mContext)

        Log.i(TAG, "onCreate")

        val title: String = mContext!!.getString(R.string.app_name)
        val content: String = mContext!!.getString(R.string.service_noti_content)

        val contentIntent = Intent(mContext, MainActivity::class.java)
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        val pendingIntent = PendingIntent.getActivity(mContext, FOREGROUND_SERVICE_ID + 1, contentIntent, 0)
        val notification = NotificationCompat.Builder(mContext).setOngoing(true)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.icon_192)
            .setTicker(content)
            .setContentIntent(pendingIntent)
            .build()

        // Keeps the service in the foreground with an ongoing notification that reopens
        // MainActivity.
        startForeground(FOREGROUND_SERVICE_ID, notification)

        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ACTION_TRACKING_START)
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            mContext!!.registerReceiver(mBeaconReceiver, intentFilter)
        } catch (ex: Exception) {

        }

        // If this check calls stopSelf, onDestroy still runs later and removes the task posted
        // below.
        btOnOffCheck()

        // Removing first leaves at most one pending copy; the first check runs one minute after
        // creation.
        mHandler.removeCallbacks(mDisconnectTransmitterRun)
        mHandler.postDelayed(mDisconnectTransmitterRun, 60000)
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        try {
            mContext!!.unregisterReceiver(mBeaconReceiver)
        } catch (ex: Exception) {

        }

        mHandler.removeCallbacks(mDisconnectTransmitterRun)
        // The scanner and adapter are used null-safely because they stay null when permissions
        // were missing at creation.
        stopScan()
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.i(TAG, "onStartCommand")
        // START_STICKY lets the system recreate the service after it is killed, which repeats the
        // checks in onCreate.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * 블루투스 온오프여부 체크
     */
    private fun btOnOffCheck() {
        // On API 23 and later, both coarse and fine location must be granted; if either is missing
        // the service stops itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(mContext!!.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(mContext!!.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    checkBtAndStart()
                } else {
                    stopSelf()
                }
            } else {
                stopSelf()
            }
        } else {
            checkBtAndStart()
        }
    }

    /**
     * Fetches the default adapter and, on API 21 and later, its LE scanner only on the first call;
     * later calls reuse them.
     */
    fun checkBtAndStart(){
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.mBluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner
            }
        }
        if (!mBluetoothAdapter!!.isEnabled) {
            stopSelf()
        }else {
            startScan()
        }
    }

    /**
     * 스캔 시작
     */
    private fun startScan() {
        if (!mIsTrackingRun) {
            mIsTrackingRun = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothLeScanner!!.startScan(this.mBleScanCallback)
            } else {
                mBluetoothAdapter!!.startLeScan(this.mLeScanCallback)
            }
        }
    }

    /**
     * 스캔 종료
     */
    private fun stopScan() {
        mIsTrackingRun = false
        // Greater than KITKAT_WATCH is the same as API 21 or later, matching the branch in
        // startScan.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            mBluetoothLeScanner?.stopScan(this.mBleScanCallback)
        } else {
            mBluetoothAdapter?.stopLeScan(this.mLeScanCallback)
        }
    }

    /**
     * Parses one advertisement, drops it unless it is a tracked beacon, stores it for the
     * disconnect check, and decides whether to send a history record.
     */
    private fun addBleDevice(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        val bleData = BeaconData.parsingBeaconData(device, rssi, scanRecord)

        //비콘데이터가 아닌 경우 패스
        if (bleData == null || bleData.isSearch) return

        //사용중인 비콘인지 체크
        var isBeaconUseCheck = false
        // The loop does not stop at a match; it only sets the flag.
        for(uuid : String in Const.BEACON_UUIDS) {
            if (uuid == bleData.uuid) isBeaconUseCheck = true
        }
        if (!isBeaconUseCheck) return

        //비콘트래킹이 설정되어 있는지 체크
        var isBeaconTrackCheck = false
        // The list is a JSON array of serial numbers as strings. An empty array stops the service.
        // A parse error leaves the flag false, so the reading is dropped.
        val jsonStr = PrefUtil.getInstance(mContext).getString(Const.PREF_KEY_BEACON_TRACKING_UUIDS, "[]")
        try {
            val jarray = JSONArray(jsonStr)
            val size = jarray.length()
            if (size < 1) {
                stopSelf()
                return
            }
            for (i in 0 until size) {
                if (AppUtil.stringToInt(jarray.getString(i)) == bleData.serialNo) {
                    isBeaconTrackCheck = true
                    break
                }
            }
        }catch (e: Exception){
        }
        if (!isBeaconTrackCheck) return

        //접속끊김 체크용 데이터 저장
        mDisconnectCheckDatas[bleData.serialNo] = bleData

        val curTime = System.currentTimeMillis()
        val expiredDatas = ArrayList<BeaconData>()

        // Expired readings are collected first and removed afterwards, so mDatas is not changed
        // during iteration; a reading parsed at time t expires once the current time passes t +
        // 60000.
        for (data : BeaconData in mDatas) {
            if (data.parsingTime + 60 * 1000 < curTime) {
                expiredDatas.add(data)
            }
        }
        for (expired: BeaconData in expiredDatas){
            mDatas.remove(expired)
        }

        var isPushRun = false
        // For a known device a push happens only when minor changed, and the stored entry is
        // updated with setBeaconData; a device not in the list is added and always pushed.
        if(mDatas.contains(bleData)){
            val indexId = mDatas.indexOf(bleData)
            val prevBleData = mDatas[indexId]

            isPushRun = prevBleData.minor != bleData.minor

            mDatas[indexId].setBeaconData(bleData)
        }else {
            mDatas.add(bleData)
            isPushRun = true
        }

        if(isPushRun){

            val tagStr = "F" + mDF.format(bleData.serialNo)

            // Bit 2 set gives 0; otherwise bit 1 set gives 1 and clear gives 2.
            val state = if (!AppUtil.bitCheck(bleData.status, 2)) {
                if (AppUtil.bitCheck(bleData.status, 1)) {
                    1
                } else {
                    2
                }
            } else {
                0
            }
            // Bit 4 set gives 1, clear gives 2.
            val battery = if (AppUtil.bitCheck(bleData.status, 4)) {
                1
            } else {
                2
            }

            // The same three keys are sent by the disconnect check, which uses 0 for both state
            // and battery.
            val jsonData = JSONObject()
            jsonData.put("transmitter_uuid", tagStr)
            jsonData.put("state", state)
            jsonData.put("battery", battery)

            API_Controller.action(mContext, null, Const.API_SET_HISTORY, jsonData.toString(), null, null)
        }
    }

    //접속 끊김 체크
    private val mDisconnectTransmitterRun = object : Runnable {
        // Starts every tracked serial at time 0, so a serial that was never heard counts as
        // offline on the first run: 0 + 300000 is below any current time.
        override fun run() {
            val offlineTrs = HashMap<Int, Long>()

            //비콘트래킹이 설정되어 있는지 체크
            val jsonStr = PrefUtil.getInstance(mContext).getString(Const.PREF_KEY_BEACON_TRACKING_UUIDS, "[]")
            try {
                val jarray = JSONArray(jsonStr)
                val size = jarray.length()
                if (size < 1) {
                    stopSelf()
                    return
                }
                for (i in 0 until size) {
                    val serialNo = AppUtil.stringToInt(jarray.getString(i))
                    offlineTrs.put(serialNo, 0L)
                }
            }catch (e: Exception){
            }
            // Empty only when the stored list could not be parsed.
            if (offlineTrs.size > 0) {
                val curTime = System.currentTimeMillis()

                //접속이 끊긴 트랜스미터 정리
                if(mDisconnectCheckDatas.size > 0){
                    for (serialNo : Int in mDisconnectCheckDatas.keys){
                        // Only serials still on the tracking list take a real time; readings for
                        // serials removed from the list are ignored.
                        if (offlineTrs.containsKey(serialNo)) offlineTrs[serialNo] = mDisconnectCheckDatas[serialNo]!!.parsingTime
                    }
                }
                // A silent transmitter is reported again on every run, once a minute, until it is
                // heard.
                val serialNos = offlineTrs.keys.iterator()
                while (serialNos.hasNext()){
                    val key = serialNos.next()
                    val parsingTime = offlineTrs[key]

                    if (parsingTime!! + 5 * 60 * 1000 < curTime) { //5분이상 신호가 감지되지 않은 트래스미터는 배터리 0 표기 설정
                        val tagStr = "F"+mDF.format(key)

                        val jsonData = JSONObject()
                        jsonData.put("transmitter_uuid", tagStr)
                        jsonData.put("state", 0)
                        jsonData.put("battery", 0)

                        API_Controller.action(mContext, null, Const.API_SET_HISTORY, jsonData.toString(), null, null)
                    }
                }
            }

            // Reschedules even after a parse error; only the empty-list path returns early and
            // does not reschedule.
            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, 60 * 1000)
        }
    }

    companion object {
        val ACTION_TRACKING_START = "com.lormenix.androidvuetest.intent.action.ACTION_TRACKING_START"
        private const val FOREGROUND_SERVICE_ID = 10103

        /**
         * Compares the running services' class names with this class's name and stops at the first
         * match.
         */
        fun isServiceRunning(ctx: Context): Boolean {
            var serviceRunning = false
            val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TrackingService::class.java.name == service.service.className) {
                    serviceRunning = true
                    break
                }
            }
            return serviceRunning
        }
    }

}
