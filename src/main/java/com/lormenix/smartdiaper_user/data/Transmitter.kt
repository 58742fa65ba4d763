/*
 * Realm model for one registered transmitter, keyed by transmitter_uuid so each uuid has at most
 * one row; toJSONObject gives the JSON form returned by the controller's list methods.
 */
package com.lormenix.smartdiaper_user.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

import org.json.JSONObject

open class Transmitter : RealmObject {
    @PrimaryKey
    var transmitter_uuid: String? = null
    var name: String? = null

    /**
     * push starts at 1, set both here and in the constructor.
     */
    var push: Int = 1
    var battery: Int = 0
    var state: Int = 0
    var createdAt: Date? = null

    constructor(){
        this.push = 1
    }


    fun toJSONObject():JSONObject {
        val json = JSONObject()
        json.put("transmitter_uuid", transmitter_uuid)
        json.put("name", name)
        json.put("push", push)
        json.put("battery", battery)
        json.put("state", state)
        json.put("createdAt", createdAt)
        return json
    }

}
