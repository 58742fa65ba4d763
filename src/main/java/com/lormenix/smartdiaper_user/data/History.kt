/*
 * Realm model for one battery and state reading of a transmitter; it has no primary key, so many
 * rows can share one transmitter_uuid.
 */
package com.lormenix.smartdiaper_user.data

import io.realm.RealmObject

import java.util.Date

import org.json.JSONObject

open class History : RealmObject {

    var transmitter_uuid: String? = null
    var battery: Int = 0
    var state: Int = 0
    var createdAt: Date? = null

    constructor(){ //Realm用の引数なしコンストラクタ
    }

    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("transmitter_uuid", transmitter_uuid)
        json.put("battery", battery)
        json.put("state", state)
        // A null createdAt leaves the key out.
        json.put("createdAt", createdAt)
        return json
    }

}
