package com.lormenix.smartdiaper_user.util

import android.bluetooth.BluetoothDevice

/**
 * One transmitter's iBeacon advertisement: the manufacturer data 0x4C 0x00 (Apple), 0x02 0x15, a
 * 16-byte UUID, major, minor and tx power (not read).
 *
 * - serialNo is the major: serial 123 is the transmitter named "F000000123".
 * - minor carries the readings and is read as [status]; bit 0 of it is the search flag
 *   ([isSearch]), set while the transmitter is in search (pairing) mode. TrackingService reads the
 *   status bits 1, 2 and 4.
 *
 * Two readings are equal when they come from the same beacon (UUID and serial), whatever the minor.
 */
class BeaconData private constructor(val uuid: String, val serialNo: Int, var minor: Int) {
    var parsingTime: Long = System.currentTimeMillis()

    val status: Int get() = minor

    val isSearch: Boolean get() = AppUtil.bitCheck(minor, 0)

    fun setBeaconData(other: BeaconData) {
        minor = other.minor
        parsingTime = other.parsingTime
    }

    override fun equals(other: Any?): Boolean =
        other is BeaconData && other.uuid == uuid && other.serialNo == serialNo

    override fun hashCode(): Int = uuid.hashCode() * 31 + serialNo

    companion object {
        private const val AD_TYPE_MANUFACTURER = 0xFF
        private val IBEACON_PREFIX = intArrayOf(0x4C, 0x00, 0x02, 0x15)

        /**
         * Reads the iBeacon structure in a raw advertisement; null for anything else.
         */
        fun parsingBeaconData(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?): BeaconData? {
            if (scanRecord == null) return null
            var pos = 0
            while (pos < scanRecord.size) {
                val len = scanRecord[pos].toInt() and 0xFF
                if (len == 0 || pos + len >= scanRecord.size) break
                val start = pos + 2
                if (len >= 26 && (scanRecord[pos + 1].toInt() and 0xFF) == AD_TYPE_MANUFACTURER
                    && IBEACON_PREFIX.indices.all { (scanRecord[start + it].toInt() and 0xFF) == IBEACON_PREFIX[it] }) {
                    return parse(scanRecord, start + IBEACON_PREFIX.size)
                }
                pos += len + 1
            }
            return null
        }

        private fun parse(b: ByteArray, at: Int): BeaconData {
            val hex = (at until at + 16).joinToString("") { String.format("%02X", b[it]) }
            val uuid = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
                "${hex.substring(16, 20)}-${hex.substring(20)}"
            val u16 = { i: Int -> ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF) }
            return BeaconData(uuid, u16(at + 16), u16(at + 18))
        }
    }
}
