/*
 * Stores transmitter readings as History rows in Realm and turns them into JSON for the page.
 * Incoming readings go through sethistory, which appends a History row, copies the reading onto
 * the matching Transmitter and may post a notification depending on preference switches. The query
 * methods parse a JSON params string, pick one transmitter's rows by "tranId" and, where given, a
 * date range parsed as yyyy-MM-dd. They then reduce those rows to a filtered list, the distinct
 * days, or counts of 0-to-2 state changes. Each write runs in its own Realm transaction.
 */
package com.lormenix.smartdiaper_user.controller

import android.content.Context
import com.lormenix.smartdiaper_user.R
import com.lormenix.smartdiaper_user.data.History
import com.lormenix.smartdiaper_user.data.Transmitter
import com.lormenix.smartdiaper_user.util.NotiUtil
import com.lormenix.smartdiaper_user.util.PrefUtil
import com.lormenix.smartdiaper_user.util.RealmUtil
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class HistoryController {
    companion object {
        /**
         * Saves and returns a starting row with fixed state 4 and battery 2 for the given
         * transmitter.
         */
        fun historyRegister(activity: Context?, transmitter_uuid: String?) :History{
            val history = History()
            history.transmitter_uuid = transmitter_uuid
            history.battery = 2
            history.state = 4
            history.createdAt = Date()
            val realm = RealmUtil.getInstance(activity).realm
            realm.beginTransaction()
            realm.insertOrUpdate(history)
            realm.commitTransaction()

            return history
        }

        fun sethistory(activity: Context? ,params : String?) {
            val jsonObject = JSONObject(params)

            val realm = RealmUtil.getInstance(activity).realm
            // findFirst()!! throws for an unknown transmitter_uuid, so a reading must arrive only
            // after its Transmitter row exists.
            val trs  = realm.where<Transmitter>(Transmitter::class.java)
                    .equalTo("transmitter_uuid", jsonObject.getString("transmitter_uuid"))
                    .findFirst()!!

            // pushRow is true when the reading repeats the transmitter's stored state and battery.
            // In that case pushflag becomes 0 and no notification is posted, though the row is
            // still stored. For example, stored state 1 and battery 2 with a reading of state 1
            // and battery 2 gives pushflag 0.
            val pushRow = jsonObject.getInt("state") == trs.state && jsonObject.getInt("battery") == trs.battery
            var pushflag = 1
            if(pushRow) pushflag = 0
            // A reading with battery 0 is dropped entirely, with no row and no notification, while
            // the stored transmitter state is 4.
            if(!(trs.state == 4 && jsonObject.getInt("battery") == 0)) {
                val history = History()
                history.transmitter_uuid = jsonObject.getString("transmitter_uuid")
                history.state = jsonObject.getInt("state")
                history.battery = jsonObject.getInt("battery")
                history.createdAt = Date()

                realm.beginTransaction()
                realm.insert(history)
                realm.commitTransaction()

                // The new Transmitter copies name and push from the row read above and takes
                // state, battery and createdAt from the new reading. It is then written with
                // insertOrUpdate.
                val tra = Transmitter()
                tra.transmitter_uuid = trs.transmitter_uuid
                tra.name = trs.name
                tra.push = trs.push
                tra.battery = history.battery
                tra.state = history.state
                tra.createdAt = history.createdAt
                realm.beginTransaction()
                realm.insertOrUpdate(tra)
                realm.commitTransaction()

                // The switches come from a JSON string in preferences. The default turns all four
                // on. Each value is compared as a string with "1", so both 1 and "1" enable a
                // switch.
                val pushItems = PrefUtil.getInstance(activity).getString("PUSH_ITMES", "{isPush: 1, isHangePush: 1, isWetPush: 1, isStatePush: 1}")
                val resultItem = JSONObject(pushItems)

                var ispush = resultItem.getString("isPush").equals("1")
                var ishangepush = resultItem.getString("isHangePush").equals("1")
                var iswetpush = resultItem.getString("isWetPush").equals("1")
                var isstatepush = resultItem.getString("isStatePush").equals("1")

                var pushMessage = ""
                // A notification needs the global switch, a changed reading and push == 1 on the
                // transmitter. Only one mode applies. With isStatePush on, battery 0 or 1 is
                // reported before state 0 or 1, so battery 1 with state 1 yields push_alert2.
                // Otherwise isHangePush reports only state 0, and isWetPush only state 1.
                if(ispush&&pushflag!=0 && tra.push == 1) {

                    if(isstatepush) {
                        if(tra.battery == 0) pushMessage = activity!!.getString(R.string.push_alert1)
                        else if(tra.battery == 1) pushMessage = activity!!.getString(R.string.push_alert2)
                        else if(tra.state == 0) pushMessage = activity!!.getString(R.string.push_alert3)
                        else if(tra.state == 1) pushMessage = activity!!.getString(R.string.push_alert4)
                    } else if(ishangepush) {
                        if(tra.state == 0) pushMessage = activity!!.getString(R.string.push_alert3)
                    } else if(iswetpush && tra.state == 1) {
                        pushMessage = activity!!.getString(R.string.push_alert4)
                    }

                    // Notification id: "1" for uuids starting with "F", otherwise "2", followed by the rest of the uuid
                    val uuidPrefix = tra.transmitter_uuid!!.substring(0,1)
                    // For example, "F123" gives 1123 and "C45" gives 245. toInt throws
                    // NumberFormatException unless the rest of the uuid is decimal digits.
                    val notiId = if(uuidPrefix.equals("F")) {
                        "1"+tra.transmitter_uuid!!.substring(1,tra.transmitter_uuid!!.length)
                    } else {
                        "2"+tra.transmitter_uuid!!.substring(1,tra.transmitter_uuid!!.length)
                    }

                    // An empty message means no enabled case matched, so nothing is shown.
                    if(!pushMessage.equals("")) {
                        NotiUtil.getInstance(activity!!).showNoti(notiId.toInt(),tra.name.toString(),pushMessage)
                    }

                }
            }
        }

        /**
         * This returns one transmitter's rows whose createdAt lies between the parsed "today" and
         * "tomorrow", newest first, with repeated states removed.
         */
        fun historyTodayList(activity: Context? ,params : String?) : JSONArray {
            val jsonObject = JSONObject(params)


            val realm = RealmUtil.getInstance(activity).realm
            val startday = SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("today"))
            val endday = SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("tomorrow"))

            val histories = realm.where<History>(History::class.java).between("createdAt", startday, endday)
                    .equalTo("transmitter_uuid", jsonObject.getString("tranId")).sort("createdAt",Sort.DESCENDING).findAll()

            val result = JSONArray()
            for(x in histories) {
                result.put(x.toJSONObject())
            }
            val jsonArray = JSONArray()

            //history 제건처리 필터 -> FOR 문 사용
            var idx = 0
            // idx always points at the last element of jsonArray. At x == 0 the first row is added
            // and then compared with itself, which always ends in continue, so it is kept exactly
            // once. For example, states 1,1,0 with battery 2 keep rows 0 and 2.
            for (x in 0..result.length()-1) {
                if(x==0) jsonArray.put(result.get(x))

                // Skip entries that repeat the last kept state, unless the battery just dropped to 0
                val last = jsonArray.get(idx) as JSONObject
                val current = result.get(x) as JSONObject
                if(last.get("state") == current.get("state")) {
                    if(current.get("battery") != 0) continue
                    if(last.get("battery") == current.get("battery")) continue
                }
                idx++
                jsonArray.put(result.get(x))
            }

            return jsonArray
        }

        /**
         * Lists the distinct yyyy-MM-dd days that have rows for "tranId", newest first. The rows
         * are sorted by createdAt descending, so equal days sit next to each other, and comparing
         * each day with the previous one is enough to drop repeats. For example, rows on days D2,
         * D2, D1 give [D2, D1].
         */
        fun transmiteAlldateinfo(activity: Context? , params: String?) : JSONArray {
            val jsonObject = JSONObject(params)

            val realm = RealmUtil.getInstance(activity).realm
            val histories = realm.where<History>(History::class.java)
                    .equalTo("transmitter_uuid", jsonObject.getString("tranId"))
                    .sort("createdAt",Sort.DESCENDING)
                    .findAll()

            val sdf = SimpleDateFormat("yyyy-MM-dd")
            var lastDate = ""
            var idx = 0
            val jsonArray = JSONArray()
            for(x in histories) {

                val datestr = sdf.format(x.createdAt)
                if(idx==0) {
                    jsonArray.put(datestr)
                    lastDate = datestr
                }
                if(!datestr.equals(lastDate)) {
                    jsonArray.put(datestr)
                }
                lastDate = datestr
                idx ++
            }

            return jsonArray
        }

        /**
         * Counts how often a state-0 row is directly followed by a state-2 row. It does this once
         * for startday to weekday ("weekcount") and once for startday to monthday ("monthcount").
         * Neither query is sorted, so "followed by" means the next row in the order Realm returns.
         */
        fun historyAvgList(activity: Context?, params: String?) : JSONObject {
            val jsonObject = JSONObject(params)

            val realm = RealmUtil.getInstance(activity).realm
            val startday = SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("startday"))
            val weekday = SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("weekday"))
            val monthday = SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("monthday"))
            var histories = realm.where<History>(History::class.java).between("createdAt", startday, weekday)
                    .equalTo("transmitter_uuid", jsonObject.getString("tranId"))
                    .findAll()

            var result = JSONArray()
            for(x in histories) {
                result.put(x.toJSONObject())
            }

            // Count state changes from 0 to 2
            var plusWeek = 0
            for (x in 0..result.length()-1) {
                // The check x + 1 < length keeps the lookahead inside the array. For example,
                // states 0,2,0,2,0 give a count of 2.
                if(((result.get(x) as JSONObject).get("state")==0) && x + 1 < result.length() && ((result.get(x+1) as JSONObject).get("state")==2)) plusWeek++
            }

            histories = realm.where<History>(History::class.java).between("createdAt", startday, monthday)
                    .equalTo("transmitter_uuid", jsonObject.getString("tranId"))
                    .findAll()

            result = JSONArray()
            for(x in histories) {
                result.put(x.toJSONObject())
            }

            var plusMonth = 0
            for (x in 0..result.length()-1) {
                if(((result.get(x) as JSONObject).get("state")==0) && x + 1 < result.length() && ((result.get(x+1) as JSONObject).get("state")==2)) plusMonth++
            }

            val json = JSONObject()
            json.put("weekcount",plusWeek)
            json.put("monthcount",plusMonth)
            return json
        }
    }
}
