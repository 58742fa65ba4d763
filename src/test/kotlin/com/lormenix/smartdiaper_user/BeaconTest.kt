/*
 * Feeds hand-built BLE advertisements to the scan callbacks registered on the shadow LE scanner.
 * It checks how the beacon search, TrackingService and AppReceiver react: page callbacks, stored
 * rows, history counts, notifications, self-stops and alarms. Tracked transmitters are registered
 * through TransmiterController and listed as a JSON array in the tracking preference before the
 * service is built. Each scan is followed by idling the main looper, so work the callbacks post
 * has run before the assertions.
 */
package com.lormenix.smartdiaper_user

import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import com.lormenix.smartdiaper_user.controller.HistoryController
import com.lormenix.smartdiaper_user.data.History
import com.lormenix.smartdiaper_user.controller.TransmiterController
import com.lormenix.smartdiaper_user.util.NotiUtil
import com.lormenix.smartdiaper_user.util.PrefUtil
import com.lormenix.smartdiaper_user.util.RealmUtil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's beacon search, TrackingService and AppReceiver, fed scan results made from bytes. */
@RunWith(RobolectricTestRunner::class)
class BeaconTest {
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * The beacon UUID that the search accepts. The search test shows beacons carrying it are
     * reported and one carrying another UUID is not.
     */
    private val listedUuid = "1DBC35000065478FEFFF911D0C0000F8"

    @Before
    fun setUp() {
        grantPermissions()
        // Bluetooth is switched on in the shadow adapter for every test; the service-stop test
        // later turns it off by broadcast.
        shadowOf(adapter).setEnabled(true)
    }

    /** An iBeacon advertisement after a flags structure. */
    private fun advertisement(uuid: String, major: Int, minor: Int): ByteArray {
        // The hex has four parts. First comes the flags structure 02 01 06. Then a 0x1A (26) byte
        // manufacturer structure of type FF: 4C 00 02 15, the 16-byte UUID, major and minor as
        // four hex digits each, and tx power C5. For major 123 and minor 1 the tail reads
        // 007B0001C5.
        val hex = "020106" + "1AFF4C000215" + uuid + "%04X%04X".format(major, minor) + "C5"
        // Each pair of hex digits becomes one byte, so the 60 digits give a 30-byte record.
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private fun scan(record: ByteArray) {
        // Wraps the bytes in a ScanResult from a fixed device address with rssi -60 and timestamp
        // 0.
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0L)
        // The callback set is copied first, so a callback that stops scanning while it handles the
        // result does not change the set being walked.
        scanCallbacks().toList().forEach { it.onScanResult(0, result) }
        idle()
    }

    /**
     * Every callback registered with the shadow LE scanner; its size shows whether a scan is
     * running.
     */
    private fun scanCallbacks(): Set<ScanCallback> = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    private fun track(vararg uuids: String) {
        // Registers each UUID under its own name, then writes the list as a JSON array string:
        // "F000000123" becomes ["F000000123"].
        uuids.forEach { TransmiterController.transmiterRegister(app, """{"transmitter_uuid":"$it","name":"$it"}""") }
        PrefUtil.getInstance(app).put(Const.PREF_KEY_BEACON_TRACKING_UUIDS, uuids.joinToString("\",\"", "[\"", "\"]"))
    }

    /**
     * The first stored row for a transmitter, read straight from TransmiterController.
     */
    private fun stored(uuid: String) = TransmiterController.transmitergetList(app, """{"tranId":"$uuid"}""").getJSONObject(0)

    /**
     * Counts a transmitter's history rows in Realm, the registration row included.
     */
    private fun historyCount(uuid: String) =
        RealmUtil.getInstance(app).realm.where(History::class.java).equalTo("transmitter_uuid", uuid).findAll().size

    @Test
    fun searchReportsSearchModeBeaconsWithAListedUuid() {
        val activity = launch()
        // Starting the search must register exactly one scan callback.
        activity.bridge("BeaconFindStart", callback = "onFound")
        assertEquals(1, scanCallbacks().size)

        // Serial 123 with minor bit 0 set is in search mode, so it is reported to onFound by the
        // name F000000123, built from the major.
        scan(advertisement(listedUuid, 123, 0x01))
        val found = "javascript:onFound([{\"name\":\"F000000123\"}]);"
        assertEquals(found, shadowOf(activity.web).lastLoadedUrl)

        // Three scans must leave the last page call unchanged: a different UUID, a listed beacon
        // with bit 0 clear, and a three-byte manufacturer structure too short for iBeacon.
        scan(advertisement("00000000000000000000000000000001", 124, 0x01))
        scan(advertisement(listedUuid, 125, 0x00))
        scan(byteArrayOf(2, 1, 6, 3, 0xFF.toByte(), 0x4C, 0x00))
        assertEquals("other UUIDs, tracking mode and other adverts are not shown", found, shadowOf(activity.web).lastLoadedUrl)

        // Stopping the search removes its callback again.
        activity.bridge("BeaconFindStop", callback = "onFound")
        assertTrue(scanCallbacks().isEmpty())
    }

    @Test
    fun trackingTurnsAReadingIntoHistoryAndANotification() {
        track("F000000123")
        // The foreground flag is cleared so the reading's notification can be checked. Building
        // the service shows its own foreground notification.
        NotiUtil.mIsForeground = false
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        assertEquals(app.getString(R.string.service_noti_content),
            shadowOf(service).lastForegroundNotification.extras.getString("android.text"))

        // Minor 0x04 from serial 123 is stored as state 0 and battery 2, and posts alert3 under id
        // 1000000123.
        scan(advertisement(listedUuid, 123, 0x04))
        assertEquals(0, stored("F000000123").getInt("state"))
        assertEquals(2, stored("F000000123").getInt("battery"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(app.getString(R.string.push_alert3),
            shadowOf(manager).getNotification(1000000123).extras.getString("android.text"))

        // Two scans add no row: the same minor again, and serial 124, which is not tracked. The
        // count stays at the start row plus the first reading.
        scan(advertisement(listedUuid, 123, 0x04))
        scan(advertisement(listedUuid, 124, 0x02))
        assertEquals("an unchanged minor and an untracked serial add no row", 2, historyCount("F000000123"))
        // Minor 0x12 moves the row to state 1 and battery 1.
        scan(advertisement(listedUuid, 123, 0x12))
        assertEquals(1, stored("F000000123").getInt("state"))
        assertEquals(1, stored("F000000123").getInt("battery"))
    }

    @Test
    fun everyMinuteSilentTransmittersAreReported() {
        track("F000000123")
        HistoryController.sethistory(app, """{"transmitter_uuid":"F000000123","state":2,"battery":2}""")
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        // After 59 s the stored state 2 still stands. At 60 s the service reports the silent
        // transmitter as state 0, battery 0 and keeps running.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(2, stored("F000000123").getInt("state"))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, stored("F000000123").getInt("state"))
        assertEquals(0, stored("F000000123").getInt("battery"))
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceStopsWhenBluetoothGoesOff() {
        track("F000000123")
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        // An adapter STATE_OFF broadcast must make the service stop itself.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceStopsWhenTheTrackingListIsEmpty() {
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        assertFalse(shadowOf(service).isStoppedBySelf)
        // With nothing tracked, the service keeps running until the first scan result arrives and
        // then stops itself.
        scan(advertisement(listedUuid, 123, 0x04))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun receiverSetsBothAlarmsAndStartsTracking() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Each of the four actions must leave exactly two alarms and start TrackingService. One
        // alarm is due within the next hour, the other between 7,190,000 and 7,200,000 ms from
        // now.
        for (action in listOf(AppReceiver.ACTION_SLEEP_CONTROL, Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED)) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idle()
            assertEquals(action, 2, alarms.scheduledAlarms.size)
            // Times are taken relative to now and sorted, so the checks do not depend on the order
            // the alarms were set.
            val times = alarms.scheduledAlarms.map { it.triggerAtTime - System.currentTimeMillis() }.sorted()
            assertTrue(action, times[0] in 0L..3_600_000L)
            assertTrue(action, times[1] in 7_190_000L..7_200_000L)
            assertEquals(action, TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }
}
