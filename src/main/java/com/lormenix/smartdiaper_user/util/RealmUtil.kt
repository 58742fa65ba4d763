/*
 * Initialises Realm with the given context and opens the default Realm instance. Each getInstance
 * call repeats both steps and returns a new holder, and a null context throws at the !! check.
 */
package com.lormenix.smartdiaper_user.util

import android.content.Context
import io.realm.Realm

/**
 * Opens the app's default Realm.
 */
class RealmUtil private constructor(context: Context?) {
    val realm: Realm

    init {
        Realm.init(context!!)
        realm = Realm.getDefaultInstance()
    }

    companion object {
        fun getInstance(context: Context?): RealmUtil = RealmUtil(context)
    }
}
