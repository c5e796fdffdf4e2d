package syvodex.io.cardcast.ble

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Represents the NotifiableData characteristic through which the peripheral sends notifications to subscribing clients.
 *
 */
class DataCharacteristic : BluetoothGattCharacteristic(uuid, PROPERTY_NOTIFY or PROPERTY_READ, PERMISSION_READ) {
    companion object {
        @JvmField
        val uuid: UUID = UUID.fromString("C0DED8E1-EA78-4C99-AC9B-844135C0FBC2")

        /**
         * Matches by UUID alone; properties and permissions are not checked.
         */
        @JvmStatic
        fun isValid(ch: BluetoothGattCharacteristic) = ch.uuid.equals(uuid)
    }

    /**
     * Clients subscribe to notifications through this descriptor, so every instance carries one.
     */
    init {
        addDescriptor(SubscribeDescriptor())
    }
}
