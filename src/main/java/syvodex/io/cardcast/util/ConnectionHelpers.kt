/*
 * Maps Bluetooth connection states and GATT statuses to fixed upper-case labels for log lines.
 * Each function is a single when over known values; any other value comes back as a label that
 * still carries the raw number, such as "UNKNOWN STATUS 42".
 */
package syvodex.io.cardcast.util

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

/**
 * Readable names of GATT connection states and statuses, for the log.
 */
class ConnectionHelpers {
    companion object {
        @JvmStatic
        fun parseState(state: Int) = when (state) {
            // Only the four BluetoothProfile connection states are named.
            BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
            BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
            BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
            BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
            else -> "UNKNOWN STATE $state"
        }

        /**
         * Besides the GATT constants, 8, 19, 22 and 133 are the link-layer and stack errors that
         * peers report most.
         */
        @JvmStatic
        fun parseStatus(status: Int) = when (status) {
            BluetoothGatt.GATT_SUCCESS -> "SUCCESS"
            BluetoothGatt.GATT_READ_NOT_PERMITTED -> "READ NOT PERMITTED"
            BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "WRITE NOT PERMITTED"
            BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "INSUFFICIENT AUTHENTICATION"
            BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "REQUEST NOT SUPPORTED"
            BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "INSUFFICIENT ENCRYPTION"
            BluetoothGatt.GATT_INVALID_OFFSET -> "INVALID OFFSET"
            BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> "INVALID ATTRIBUTE LENGTH"
            BluetoothGatt.GATT_CONNECTION_CONGESTED -> "CONNECTION CONGESTED"
            BluetoothGatt.GATT_FAILURE -> "FAILURE"
            // These plain numbers sit beside the named constants; when picks the first branch
            // whose value equals status.
            8 -> "CONNECTION TIMEOUT"
            19 -> "TERMINATED BY PEER"
            22 -> "TERMINATED LOCALLY"
            133 -> "GATT ERROR"
            else -> "UNKNOWN STATUS $status"
        }
    }
}
