/*
 * Reads, writes and deletes Transmitter records in Realm for calls that pass their arguments as a
 * JSON string, and returns JSON results. Each method parses params with JSONObject, takes the
 * realm from RealmUtil.getInstance, and wraps its writes in beginTransaction/commitTransaction
 * pairs. Registration first calls HistoryController.historyRegister and copies that result's
 * state, battery and createdAt onto the new Transmitter. Deletion removes a transmitter together
 * with every History row that shares its transmitter_uuid. The id key in params differs by method:
 * transmitter_uuid, tranId or tran_id.
 */
package com.lormenix.smartdiaper_user.controller

import android.content.Context

import com.lormenix.smartdiaper_user.data.History
import com.lormenix.smartdiaper_user.data.Transmitter
import com.lormenix.smartdiaper_user.util.RealmUtil

import org.json.JSONArray
import org.json.JSONObject

/**
 * Memo TransmitterController
 *
 * RealmのTransmitterデータの登録・更新・取得・削除
 */
class TransmiterController {
    companion object {

        /**
         * transmiterRegister
         * TransmitterのRegister
         * @param activity <- 　activity or application
         * @param params <- name, transmitter_uuid
         */
        fun transmiterRegister(activity: Context?, params: String?): JSONArray {
            // A null or malformed params string makes JSONObject throw JSONException before
            // anything is written.
            val obj = JSONObject(params)

            // historyを登録
            val history = HistoryController.historyRegister(activity, obj.getString("transmitter_uuid"))

            // Realmへのregister
            val newT = Transmitter()
            // name is read only after historyRegister has already been called, so params without
            // name throw JSONException after that call has run.
            newT.name = obj.getString("name")
            newT.transmitter_uuid = obj.getString("transmitter_uuid")
            newT.state = history.state
            newT.battery = history.battery
            newT.createdAt = history.createdAt
            val realm = RealmUtil.getInstance(activity).realm
            realm.beginTransaction()
            // transmitter_uuid is the primary key, so registering a known uuid overwrites that
            // row, and push goes back to the constructor default of 1.
            realm.insertOrUpdate(newT)
            realm.commitTransaction()
            // Always an empty array; callers get no data back.
            return JSONArray()
        }

        fun changeInfo(activity: Context?, params: String?): JSONObject {
            // 既存のデータを引き継いで名前だけ変更して保存
            val obj = JSONObject(params)
            val realm = RealmUtil.getInstance(activity).realm
            // Looks up by the tranId key; if no transmitter has that uuid, old is null and old!!
            // below throws NullPointerException before any write.
            val old = realm.where(Transmitter::class.java)
                    .equalTo("transmitter_uuid", obj.getString("tranId"))
                    .findFirst();
            val newT = Transmitter()

            newT.transmitter_uuid = old?.transmitter_uuid
            newT.name = obj.getString("name")
            // push, battery, state and createdAt are copied because newT is a fresh object whose
            // push would otherwise be 1 and the rest zero or null, and insertOrUpdate replaces
            // every field of the stored row.
            newT.push = old!!.push
            newT.battery = old.battery
            newT.state = old.state
            newT.createdAt = old.createdAt

            realm.beginTransaction()
            realm.insertOrUpdate(newT)
            realm.commitTransaction()

            return JSONObject()
        }


        /**
         * transmiterList
         * 登録したトランスミッタをJSONで返す
         * @param activity <- 　activity or Context
         */
        fun transmiterList(activity: Context?): JSONArray {
            val realm = RealmUtil.getInstance(activity).realm
            // An empty table yields an empty array.
            val trans = realm.where(Transmitter::class.java).findAll();
            val transJson = JSONArray();

            for (tran in trans) {
                transJson.put(tran.toJSONObject());
            }
            return transJson
        }



        fun transmitergetList(activity: Context?, params: String?): JSONArray {
            //params...tranId
            val obj = JSONObject(params);
            val realm = RealmUtil.getInstance(activity).realm
            // transmitter_uuid is the primary key, so the array holds at most one element; an
            // unknown id gives an empty array.
            val trans = realm.where(Transmitter::class.java)
                    .equalTo("transmitter_uuid", obj.getString("tranId"))
                    .findAll();
            val transJson = JSONArray();

            for (tran in trans) {
                transJson.put(tran.toJSONObject());
            }

            return transJson
        }

        fun transmiterdelete(activity: Context?, params: String?): Boolean {
            //params...tran_id

            val obj = JSONObject(params)

            val realm = RealmUtil.getInstance(activity).realm

            // Both queries use the tran_id key, and both deletes share one transaction, so a
            // transmitter and its History rows are removed together.
            val delTran = realm.where(Transmitter::class.java)
                    .equalTo("transmitter_uuid", obj.getString("tran_id")).findAll()
            val delHis = realm.where(History::class.java)
                    .equalTo("transmitter_uuid", obj.getString("tran_id")).findAll()

            realm.beginTransaction()
            delTran.deleteAllFromRealm()
            delHis.deleteAllFromRealm()
            realm.commitTransaction()

            // Returns true even when no row matched the id.
            return true;

        }

        /**
         * getTransmitterUUID
         * 登録したトランスミッタのUUID一覧
         * @param activity <- 　activity or application
         * @param params <- 未使用
         */
        fun getTransmitterUUID(activity: Context?, params: String?): JSONArray {
            // params is never read; the result is a flat array of uuid strings, e.g. ["a","b"] for
            // two transmitters.
            val realm = RealmUtil.getInstance(activity).realm
            val tuuids = realm.where(Transmitter::class.java).findAll(); // すべてのデータの取得
            val uuids = JSONArray();

            for (tuuid in tuuids) {
                uuids.put(tuuid.transmitter_uuid);
            }
            return uuids
        }

        /**
         * transmiterAllalarm
         * すべてのTransmitterのPushの保存
         * @param activity <- 　activity or application
         * @param params <- {"change_push": Int}
         */
        fun transmiterAllalarm(activity: Context?, params: String?): JSONObject {
            val obj = JSONObject(params)

            val realm = RealmUtil.getInstance(activity).realm

            val trans = realm.where(Transmitter::class.java).findAll(); // すべてのデータの取得

            for (tran in trans) {
                // trans holds managed objects, so push can only be set inside a transaction; each
                // transmitter gets its own begin/commit pair rather than one for the whole loop.
                realm.beginTransaction()
                // {"change_push":0} sets push to 0 on every transmitter; with no transmitters the
                // loop never runs and the key is never read.
                tran.push = obj.getInt("change_push")

                realm.insertOrUpdate(tran)
                realm.commitTransaction()
            }


            return JSONObject()
        }

        fun transmiterEachalarm(activity: Context?, params: String?): JSONObject {

            /// paramsからpushとtran_idを取得
            val obj = JSONObject(params);

            val realm = RealmUtil.getInstance(activity).realm
            // Same per-object transaction pattern as transmiterAllalarm, limited to the row whose
            // uuid matches tran_id, with the value taken from the push key.
            val trans = realm.where(Transmitter::class.java)
                    .equalTo("transmitter_uuid", obj.getString("tran_id"))
                    .findAll(); // 指定したトランスミッタのデータの取得

            for (tran in trans) {
                realm.beginTransaction()
                tran.push = obj.getInt("push")
                realm.insertOrUpdate(tran)
                realm.commitTransaction()
            }

            return JSONObject()
        }
    }
}
