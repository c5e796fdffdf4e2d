package syvodex.io.cardcast.ble

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Represents the WritableData characteristic through which a client can write data to the peripheral
 *
 */
class WritableDataCharacteristic : BluetoothGattCharacteristic(uuid, PROPERTY_WRITE, PERMISSION_WRITE) {
    companion object {
        /**
         * Declared write-only, with no read or notify property.
         */
        @JvmField
        val uuid: UUID = UUID.fromString("C0DED8E1-1044-4599-81D3-2A78D7960027")

        @JvmStatic
        fun isValid(ch: BluetoothGattCharacteristic) = ch.uuid == uuid
    }
}
