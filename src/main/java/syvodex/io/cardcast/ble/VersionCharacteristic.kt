package syvodex.io.cardcast.ble

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Represents the protocol version characteristic which can be read from any device without requiring authentication.
 *
 */
class VersionCharacteristic : BluetoothGattCharacteristic(uuid, PROPERTY_READ, PERMISSION_READ) {
    companion object {
        @JvmField
        val uuid: UUID = UUID.fromString("C0DED8E1-827A-4F91-B26A-9164C1EEA9DA")

        /**
         * Matches by UUID alone, so any characteristic with this UUID counts, whatever its
         * properties.
         */
        @JvmStatic
        fun isValid(ch: BluetoothGattCharacteristic) = ch.uuid == uuid
    }
}
