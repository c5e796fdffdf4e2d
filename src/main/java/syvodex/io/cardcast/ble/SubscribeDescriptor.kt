package syvodex.io.cardcast.ble

import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Represents a BluetoothGattDescriptor which is used to indicate whether the client has subscribed to updates or not.
 *
 */
class SubscribeDescriptor : BluetoothGattDescriptor(uuid, PERMISSION_READ or PERMISSION_WRITE) {
    companion object {
        /**
         * This is the standard Bluetooth Client Characteristic Configuration descriptor (0x2902),
         * which clients write to enable notifications.
         */
        @JvmField
        val uuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @JvmStatic
        fun isValid(descriptor: BluetoothGattDescriptor) = descriptor.uuid == uuid
    }
}
