/*
 * Drives the API_Controller routes with JSON strings and checks the replies, stored transmitter
 * rows, history rows, the tracking list in the preferences and posted notifications. Every test
 * starts from a launched MainActivity with permissions granted and two registered transmitters,
 * F000000001 named Anna and F000000002 named Ben. List sizes and orders in the assertions
 * therefore count from those two. Small helpers wrap the repeated routes and pull the "data" array
 * out of their replies.
 */
package com.lormenix.smartdiaper_user

import android.app.NotificationManager
import android.content.Context
import com.lormenix.smartdiaper_user.util.NotiUtil
import com.lormenix.smartdiaper_user.util.PrefUtil
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each route of API_Controller as the page calls it: the APIController bridge command. */
@RunWith(RobolectricTestRunner::class)
class ApiControllerTest {
    /**
     * Launched in setUp before each test; every route call below goes through it.
     */
    private lateinit var activity: MainActivity
    /**
     * Dates in yyyy-MM-dd that bound the history and average queries. Tomorrow is now plus
     * 86,400,000 ms (one day), so rows written during a test fall between the two.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
    private val tomorrow = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + 86400000L))

    @Before
    fun setUp() {
        // Permissions are granted before launch because, as MainActivityTest shows, the page is
        // not loaded until they are.
        grantPermissions()
        activity = launch()
        // These two rows are the baseline. The list test expects exactly Anna then Ben, and the
        // history checks on F000000001 include its start row with state 4.
        register("F000000001", "Anna")
        register("F000000002", "Ben")
    }

    /**
     * Registers a transmitter by UUID and name and returns the raw reply, which the first test
     * expects to be {"data":[]}.
     */
    private fun register(uuid: String, name: String) =
        activity.api("/api/diaperRegister", """{"transmitter_uuid":"$uuid","name":"$name"}""")

    /**
     * Posts one reading for a transmitter, with state and battery sent as JSON numbers rather than
     * strings.
     */
    private fun setHistory(uuid: String, state: Int, battery: Int) =
        activity.api("/api/history/set", """{"transmitter_uuid":"$uuid","state":$state,"battery":$battery}""")

    /**
     * The data array of /api/diaperlist, with one object per stored transmitter.
     */
    private fun list() = JSONObject(activity.api("/api/diaperlist")).getJSONArray("data")

    /**
     * Rows matching tranId; the array is empty for a UUID that was never registered or has been
     * deleted.
     */
    private fun info(uuid: String) =
        JSONObject(activity.api("/api/getTransmitterinfo", """{"tranId":"$uuid"}""")).getJSONArray("data")

    /**
     * History rows of one transmitter between today and tomorrow, which the repeat test shows come
     * back newest first.
     */
    private fun history(uuid: String) = JSONObject(activity.api("/api/getDiaperHistory",
        """{"today":"$today","tomorrow":"$tomorrow","tranId":"$uuid"}""")).getJSONArray("data")

    /**
     * Keeps only the state of each row, so whole histories compare as plain lists such as [1, 4].
     */
    private fun states(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).getInt("state") }

    @Test
    fun diaperRegisterStoresTheTransmitterWithAStartRow() {
        // Registering answers with an empty data array and stores the defaults state 4, battery 2
        // and push 1, plus one history row with state 4.
        assertEquals("""{"data":[]}""", register("F000000003", "Cleo"))
        val stored = info("F000000003").getJSONObject(0)
        assertEquals("Cleo", stored.getString("name"))
        assertEquals(4, stored.getInt("state"))
        assertEquals(2, stored.getInt("battery"))
        assertEquals(1, stored.getInt("push"))
        assertEquals(listOf(4), states(history("F000000003")))
    }

    @Test
    fun registeringAKnownUuidOverwritesIt() {
        // Push is switched off for all first. The push of 1 after re-registering proves the row
        // was rewritten, and the count of 2 shows no duplicate was added.
        activity.api("/api/allalarmswitch", """{"change_push":0}""")
        register("F000000001", "Anna 2")
        assertEquals(2, list().length())
        val stored = info("F000000001").getJSONObject(0)
        assertEquals("Anna 2", stored.getString("name"))
        assertEquals(1, stored.getInt("push"))
    }

    @Test
    fun diaperlistListsEveryTransmitter() {
        // Names come back in registration order, Anna then Ben.
        val names = list().let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("name") } }
        assertEquals(listOf("Anna", "Ben"), names)
    }

    @Test
    fun uuidGetSavesTheTrackingListAndStartsTracking() {
        // Sent through the bridge rather than the api helper, so the command runs in full. It must
        // write both UUIDs as a JSON array into the tracking preference and start TrackingService.
        activity.bridge("APIController", """{"url":"/api/transmitter/uuid/get"}""")
        assertEquals("""["F000000001","F000000002"]""",
            PrefUtil.getInstance(app).getString(Const.PREF_KEY_BEACON_TRACKING_UUIDS, ""))
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun getTransmitterinfoFindsOneOrNone() {
        // A registered UUID gives one row, while an unknown one gives an empty array rather than
        // an error.
        assertEquals("Ben", info("F000000002").getJSONObject(0).getString("name"))
        assertEquals(0, info("F000000009").length())
    }

    @Test
    fun changeDiaperInfoRenamesAndKeepsTheRest() {
        // Push 0 and state 2 are set first, so the rename, which answers {}, can be seen to leave
        // them untouched.
        activity.api("/api/eachalarmswitch", """{"tran_id":"F000000001","push":0}""")
        setHistory("F000000001", 2, 2)
        assertEquals("{}", activity.api("/api/changeDiaperInfo", """{"tranId":"F000000001","name":"Annie"}"""))
        val stored = info("F000000001").getJSONObject(0)
        assertEquals("Annie", stored.getString("name"))
        assertEquals(0, stored.getInt("push"))
        assertEquals(2, stored.getInt("state"))
    }

    @Test
    fun deletetransmitterRemovesItsRowsAndTheTrackingEntry() {
        // A history row beyond the start row is added first. Deleting answers the bare string
        // true, leaves no rows of either kind, and keeps only F000000002 in the tracking list.
        setHistory("F000000001", 2, 2)
        val reply = activity.api("/api/deletetransmitter", """{"tran_id":"F000000001"}""")
        assertEquals("true", reply)
        assertEquals(0, info("F000000001").length())
        assertEquals(0, history("F000000001").length())
        assertEquals("""["F000000002"]""", PrefUtil.getInstance(app).getString(Const.PREF_KEY_BEACON_TRACKING_UUIDS, ""))
    }

    @Test
    fun alarmSwitchesSetPushForAllOrOne() {
        // The all switch turns push off for both transmitters, then the single switch turns it
        // back on for Ben alone.
        activity.api("/api/allalarmswitch", """{"change_push":0}""")
        activity.api("/api/eachalarmswitch", """{"tran_id":"F000000002","push":1}""")
        assertEquals(0, info("F000000001").getJSONObject(0).getInt("push"))
        assertEquals(1, info("F000000002").getJSONObject(0).getInt("push"))
    }

    @Test
    fun historySetAddsARowAndUpdatesTheTransmitter() {
        // The reading's state goes onto the transmitter row, and its history row sorts ahead of
        // the start row, giving [1, 4]. Ben's history stays at [4].
        setHistory("F000000001", 1, 2)
        assertEquals(1, info("F000000001").getJSONObject(0).getInt("state"))
        assertEquals(listOf(1, 4), states(history("F000000001")))
        assertEquals(listOf(4), states(history("F000000002")))
    }

    @Test
    fun historySetSkipsNoSignalRightAfterRegistering() {
        // A state 0, battery 0 reading right after registration changes neither the row, which
        // keeps state 4, nor the history.
        setHistory("F000000001", 0, 0)
        assertEquals(4, info("F000000001").getJSONObject(0).getInt("state"))
        assertEquals(listOf(4), states(history("F000000001")))
    }

    @Test
    fun historySetPicksThePushAlert() {
        // alert reads the text of notification 1000000001, the id paired with serial 1, just as
        // BeaconTest finds serial 123 under 1000000123. The foreground flag is cleared, since
        // these alerts are expected while it is false.
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun alert() = shadowOf(manager).getNotification(1000000001)?.extras?.getString("android.text")
        NotiUtil.mIsForeground = false

        // Each reading changes state or battery, and each pair maps to one alert: (0,1) gives
        // alert2, (0,2) alert3, (1,2) alert4 and (1,0) alert1.
        setHistory("F000000001", 0, 1)
        assertEquals(app.getString(R.string.push_alert2), alert())
        setHistory("F000000001", 0, 2)
        assertEquals(app.getString(R.string.push_alert3), alert())
        setHistory("F000000001", 1, 2)
        assertEquals(app.getString(R.string.push_alert4), alert())
        setHistory("F000000001", 1, 0)
        assertEquals(app.getString(R.string.push_alert1), alert())

        // After the tray is cleared, repeating the last reading (1, 0) posts nothing.
        manager.cancelAll()
        setHistory("F000000001", 1, 0)
        assertNull("an unchanged reading is not pushed", alert())
        // PUSH_ITMES holds the push switches as a JSON string of "0"/"1" flags. With these
        // settings the reading (1, 2) posts nothing, while the change to (0, 2) still raises
        // alert3.
        PrefUtil.getInstance(app).put("PUSH_ITMES", """{"isPush":"1","isHangePush":"1","isWetPush":"1","isStatePush":"0"}""")
        setHistory("F000000001", 1, 2)
        assertNull("with only change pushes on, wet is not pushed", alert())
        setHistory("F000000001", 0, 2)
        assertEquals(app.getString(R.string.push_alert3), alert())
        // With isHangePush and isWetPush also "0" and the tray cleared, the reading (1, 2) again
        // posts nothing.
        PrefUtil.getInstance(app).put("PUSH_ITMES", """{"isPush":"1","isHangePush":"0","isWetPush":"0","isStatePush":"0"}""")
        manager.cancelAll()
        setHistory("F000000001", 1, 2)
        assertNull("with wet pushes off, wet is not pushed", alert())
    }

    @Test
    fun getDiaperHistoryDropsRepeatsOfTheLastKeptState() {
        // Stored oldest first; the reply is newest first: 4, 2, 2, 2(battery 0), 2(battery 0), 0
        setHistory("F000000001", 2, 2)
        setHistory("F000000001", 2, 1)
        setHistory("F000000001", 2, 0)
        setHistory("F000000001", 2, 0)
        setHistory("F000000001", 0, 2)
        val rows = history("F000000001")
        // Newest first, the rows are 0, 2(b0), 2(b0), 2(b1), 2(b2), 4. Keeping only the first of
        // each run of equal states leaves 0, 2, 4. The kept 2 is the newest one, so its battery is
        // 0.
        assertEquals(listOf(0, 2, 4), states(rows))
        assertEquals(0, rows.getJSONObject(1).getInt("battery"))
    }

    @Test
    fun getAlldateinfoListsEachDayOnce() {
        setHistory("F000000001", 2, 2)
        // The start row and the new row fall on the same day, so today appears once.
        val reply = JSONObject(activity.api("/api/getAlldateinfo", """{"tranId":"F000000001"}"""))
        assertEquals("""{"data":["$today"]}""", reply.toString())
    }

    @Test
    fun getTransmitteravgCountsWetFollowedByDry() {
        // Seven readings after the start row must count 2 for both the week and the month range. A
        // range starting tomorrow holds none of them and counts 0.
        listOf(0, 2, 1, 0, 0, 2, 0).forEach { setHistory("F000000001", it, 2) }
        val reply = JSONObject(activity.api("/api/getTransmitteravg",
            """{"startday":"$today","weekday":"$tomorrow","monthday":"$tomorrow","tranId":"F000000001"}"""))
        assertEquals(2, reply.getInt("weekcount"))
        assertEquals(2, reply.getInt("monthcount"))
        val none = JSONObject(activity.api("/api/getTransmitteravg",
            """{"startday":"$tomorrow","weekday":"$tomorrow","monthday":"$tomorrow","tranId":"F000000001"}"""))
        assertEquals(0, none.getInt("weekcount"))
    }

    @Test
    fun gettransmitteruuidListsTheUuids() {
        // UUIDs come back in registration order as plain strings.
        assertEquals("""{"data":["F000000001","F000000002"]}""", activity.api("/api/gettransmitteruuid"))
    }
}
