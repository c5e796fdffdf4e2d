package syvodex.io.cardcast.ble

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Represents the protocol version characteristic which can be written to from any device without requiring
 * authentication.
 *
 */
class WritableVersionCharacteristic : BluetoothGattCharacteristic(uuid, PROPERTY_WRITE, PERMISSION_WRITE) {
    companion object {
        @JvmField
        val uuid: UUID = UUID.fromString("C0DED8E1-519E-4393-A63A-7A4DD2DD866D")

        /**
         * Compared by UUID only, so it matches whether or not this class created the
         * characteristic.
         */
        @JvmStatic
        fun isValid(ch: BluetoothGattCharacteristic) = ch.uuid == uuid
    }
}
