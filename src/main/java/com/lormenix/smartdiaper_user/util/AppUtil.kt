package com.lormenix.smartdiaper_user.util

import android.content.Context
import java.util.UUID

object AppUtil {
    private const val PREF_KEY_DEVICE_UUID = "PREF_KEY_DEVICE_UUID"

    /**
     * A random UUID made on first use and kept in the preferences, so it stays the same per install.
     */
    fun getDeviceUuid(context: Context?): String {
        val pref = PrefUtil.getInstance(context)
        var uuid = pref.getString(PREF_KEY_DEVICE_UUID, "")
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            pref.put(PREF_KEY_DEVICE_UUID, uuid)
        }
        return uuid
    }

    /**
     * The number in a transmitter name: "F000000123" gives 123.
     */
    fun stringToInt(value: String): Int = value.filter { it.isDigit() }.toInt()

    /**
     * Whether bit number [bit] (0 = lowest) of [value] is set.
     */
    fun bitCheck(value: Int, bit: Int): Boolean = (value shr bit) and 1 == 1
}
