/*
 * Describes the tracker's GATT layout: the custom service UUID and its characteristic UUIDs, which
 * are used to filter discovered services and characteristics. putCharacteristicAsExtra decodes the
 * raw bytes of a status or RTK characteristic into a StatusCharacteristic or RtkCharacteristic and
 * attaches it to an intent, which BluetoothGattController then inspects and broadcasts.
 * setAlertValue packs an alert code into four bytes for writing. alertSent re-encodes the same
 * bytes to log them and appends a timestamped record to the "last_alerts" setting.
 */
package com.veltevex.messaging.presentation.ConnectDevice.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.util.Log
import com.veltevex.messaging.data.local.LastAlertModel
import com.veltevex.messaging.data.local.SettingsLocalData
import com.veltevex.messaging.presentation.enitites.RtkCharacteristic
import com.veltevex.messaging.presentation.enitites.StatusCharacteristic
import com.google.gson.Gson
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.min

/**
 * All members are in the companion object, so callers use them through the class name without
 * creating an instance.
 */
open class GattCharacteristicHelper {
    companion object {
        /**
         * Names the five characteristics that correspond to the UUID constants below.
         */
        enum class Characteristic {
            STATUS,
            GPS,
            RTK_BEST,
            UWB,
            ALERT
        }

        /**
         * These are compared with uuid.toString(), which yields lowercase hex, so they must stay
         * lowercase to match.
         */
        const val SERVICE_UUID: String = "0000fff1-cc7a-482a-984a-7f2ed5b3e58f"
        const val STATUS_UUID = "00000001-8e22-4541-9d4c-21edae82ed19"
        const val GPS_UUID = "00000002-8e22-4541-9d4c-21edae82ed19"
        const val RTK_BEST_UUID = "00000003-8e22-4541-9d4c-21edae82ed19"
        const val UWB_UUID = "00000004-8e22-4541-9d4c-21edae82ed19"
        const val ALERT_UUID = "00000005-8e22-4541-9d4c-21edae82ed19"


        /**
         * Intent extra keys read back by BluetoothGattController and BluetoothGattReceiver.
         */
        const val EXTRA_STATUS_CHARACTERISTIC = "status_characteristic"
        const val EXTRA_RTK_CHARACTERISTIC = "rtk_characteristic"


        fun isLightBugService(gattService: BluetoothGattService): Boolean {
            return gattService.uuid.toString() == SERVICE_UUID
        }

        /**
         * ALERT is accepted so discovery sees it; the controller then skips reading it.
         */
        fun isLightBugGatt(gattCharacteristic: BluetoothGattCharacteristic): Boolean {
            return when (gattCharacteristic.uuid.toString()) {
                STATUS_UUID -> true
                GPS_UUID -> true
                RTK_BEST_UUID -> true
                UWB_UUID -> true
                ALERT_UUID -> true
                else -> false
            }
        }

        /**
         * Only STATUS and RTK_BEST add an extra. GPS and UWB only log, and ALERT or an unknown
         * UUID does nothing.
         */
        fun putCharacteristicAsExtra(intent: Intent, characteristic: BluetoothGattCharacteristic) {

            try {
                when (characteristic.uuid.toString()) {
                    STATUS_UUID -> {
                        // Byte 0 is the battery level, read unsigned.
                        val battery = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8,
                            0
                        )
                        val signalB0 = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8,
                            1
                        )
                        // The lower five bits of byte 1 are the signal; for example, 0xE5 gives 5,
                        // which is logged as "101".
                        val signal = signalB0 and 0x1f
                        val signalStr = Integer.toBinaryString(signal)
                        val isAwake = (characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8,
                            2
                        ) and 0x01) != 0
                        // Byte 3 holds flags: bit 0 is a fall, bit 1 rotation and bit 3 SOS. For
                        // example, 0x09 gives a fall and SOS without rotation.
                        val sb3 = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8,
                            3
                        )
                        val isFallDetected = (sb3 and 0x1) != 0   // Fall Detect
                        val isRotating = (sb3 and 0x2) != 0 // Rotation Detect
                        val sos = (sb3 and 0x8) != 0    // Sos button pressed

                        Log.d(
                            "GATT: Characteristic Status",
                            "[battery: $battery],[cellular signal: $signalStr],[is awake: $isAwake],[is fall detected: $isFallDetected],[is rotation detecting: $isRotating],[is sos btn pressed: $sos]"
                        )

                        // The battery is capped at 100, so a raw 120 is stored as 100.
                        intent.putExtra(
                            EXTRA_STATUS_CHARACTERISTIC,
                            StatusCharacteristic(
                                battery = min(battery, 100),
                                cellSignal = signal,
                                isAwake = isAwake,
                                isSosButtonPressed = sos,
                                isFallDetected = isFallDetected,
                                isRotationDetected = isRotating
                            )
                        )
                    }
                    GPS_UUID -> {
                        Log.e("GATT: Characteristic Gps", "")
                    }
                    RTK_BEST_UUID -> {
                        // The RTK record starts with a little-endian 8-byte timestamp. Latitude
                        // and longitude follow as 8-byte integers scaled by 1e9; for example, a
                        // raw 51500000000 gives 51.5.
                        val timestampNs = rangeToLong(characteristic.value, 0, 8)
                        val latitude = rangeToLong(characteristic.value, 8, 16).toDouble() / 1e9
                        val longitude = rangeToLong(characteristic.value, 16, 24).toDouble() / 1e9
                        // Altitude (signed), heading and speed (unsigned) follow as 16-bit values
                        // at offsets 24, 26 and 28, and accuracy at 30, so the record needs 32
                        // bytes.
                        val alt = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_SINT16,
                            24
                        )
                        val heading =
                            characteristic.getIntValue(
                                BluetoothGattCharacteristic.FORMAT_UINT16,
                                26
                            )
                        val speed = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16,
                            28
                        )
                        // Integer division drops the fraction; for example, 250 gives 2.
                        val accuracy = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16,
                            30
                        ) / 100

                        intent.putExtra(
                            EXTRA_RTK_CHARACTERISTIC, RtkCharacteristic(
                                timestampNs,
                                latitude,
                                longitude,
                                alt,
                                heading,
                                speed,
                                accuracy
                            )
                        )
                    }
                    UWB_UUID -> {
                        Log.e("GATT: Characteristic UWB", "")
                    }
                    ALERT_UUID -> {
                    }
                }
            } catch (e: Exception) {
                // A too-short or missing payload throws inside the try. The exception is logged
                // and the intent gets no extra, so the controller reports nothing for that
                // reading.
                Log.e("GATT: ${e.message}", e.stackTrace.toString(), e)
            }

        }

        /**
         * Only the low 32 bits of alert are used: 0x01020304 becomes 01 02 03 04 big-endian or 04
         * 03 02 01 little-endian. The result is setValue's success flag.
         */
        fun setAlertValue(
            characteristic: BluetoothGattCharacteristic,
            alert: Long,
            bigEndian: Boolean
        ): Boolean {
            return characteristic.setValue(
                if (bigEndian) {
                    bigEndian(alert)
                } else {
                    littleEndian(alert)
                }
            )
        }

        fun alertSent(alert: Long, bigEndian: Boolean) {
            // Uses the same byte order as setAlertValue, so the logged bytes match the written
            // ones.
            val byteArr = if (bigEndian) {
                bigEndian(alert)
            } else {
                littleEndian(alert)
            }
            val alertStr =
                "[${byteToBitString(byteArr[0])}, ${byteToBitString(byteArr[1])}, ${
                    byteToBitString(byteArr[2])
                }, ${byteToBitString(byteArr[3])}]"
            // Copies the stored set into a new mutable set, adds the entry, then writes the whole
            // set back under the same key.
            val lastAlerts = mutableSetOf<String>().apply {
                addAll(SettingsLocalData.getInstance().getStringSet("last_alerts", setOf())!!.toList())
            }
            // Each entry is JSON holding the bit string and the current milliseconds; the
            // timestamp keeps repeated alerts distinct in the set.
            val newAlert = Gson().toJson(LastAlertModel(alertStr, System.currentTimeMillis()))
            lastAlerts.add(newAlert)
            SettingsLocalData.edit()("last_alerts", lastAlerts.toSet())

            Log.e(
                "SendAlert",
                "$alert [${byteToBitString(byteArr[0])}, ${byteToBitString(byteArr[1])}, ${
                    byteToBitString(byteArr[2])
                }, ${byteToBitString(byteArr[3])}]"
            )
        }

        private fun byteToBitString(byte: Byte): String {
            // Masking with 0xFF first maps a negative byte to 0..255, so -1 gives "11111111".
            // "%8s" pads on the left with spaces that become zeros, so 5 gives "00000101".
            return String.format("%8s", Integer.toBinaryString(byte.toInt() and 0xFF)).replace(' ', '0')
        }

        /**
         * Interprets the first four bytes of the copied range as a little-endian int.
         */
        private fun rangeToInt(bytes: ByteArray, from: Int, to: Int): Int {
            return ByteBuffer.wrap(bytes.copyOfRange(from, to))
                .order(ByteOrder.LITTLE_ENDIAN).int
        }

        /**
         * Interprets the first eight bytes of the copied range as a little-endian long.
         */
        private fun rangeToLong(bytes: ByteArray, from: Int, to: Int): Long {
            return ByteBuffer.wrap(bytes.copyOfRange(from, to))
                .order(ByteOrder.LITTLE_ENDIAN).long
        }

        /**
         * Formats epoch milliseconds in the device's default time zone and locale.
         */
        fun convertTime(time: Long): String {
            val date = Date(time)
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            return format.format(date)
        }

        /**
         * Each shift followed by toByte keeps 8 bits, ordered from bits 24–31 down to bits 0–7,
         * most significant first.
         */
        private fun bigEndian(value: Long): ByteArray {
            return byteArrayOf(
                (value shr 24).toByte(),
                (value shr 16).toByte(),
                (value shr 8).toByte(),
                value.toByte()
            )
        }

        /**
         * The same four bytes, least significant first.
         */
        private fun littleEndian(value: Long): ByteArray {
            return byteArrayOf(
                value.toByte(),
                (value shr 8).toByte(),
                (value shr 16).toByte(),
                (value shr 24).toByte()
            )
        }
    }
}
