/*
 * Wraps the app's private SharedPreferences file in string get, put and remove calls. getInstance
 * builds a new wrapper over the same file on every call, and put and remove finish with apply(),
 * so the change is visible at once but written to disk in the background.
 */
package com.lormenix.smartdiaper_user.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's SharedPreferences, read and written by key.
 */
class PrefUtil private constructor(context: Context?) {
    /**
     * A null context fails here with a NullPointerException from the !! check.
     */
    private val mPref: SharedPreferences = context!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Falls back to defValue also when the stored value comes back null.
     */
    fun getString(key: String, defValue: String): String = mPref.getString(key, defValue) ?: defValue

    fun put(key: String, value: String) {
        mPref.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        mPref.edit().remove(key).apply()
    }

    companion object {
        private const val PREF_NAME = "smartdiaper_user"

        fun getInstance(context: Context?): PrefUtil = PrefUtil(context)
    }
}
