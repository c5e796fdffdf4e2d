/*
 * Builds a primary GATT service under a fixed UUID whose init adds the version and data
 * characteristics, each in a read and a write form; the companion shares that UUID, also wrapped
 * as a ParcelUuid, and labels characteristics.
 */
package syvodex.io.cardcast.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.ParcelUuid
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Represents the BLE service holding the version and data characteristics
 *
 */
class BroadcastService : BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY) {
    companion object {
        @JvmField
        val uuid: UUID = UUID.fromString("C0DED8E1-5542-44BA-95B9-F1C0FDA6C59A")
        @JvmField
        val parcelUuid = ParcelUuid(uuid)

        @JvmStatic
        fun getName(ch: BluetoothGattCharacteristic): String {
            // Only the two data characteristics get names; a version characteristic falls to else
            // and yields its UUID string.
            return when {
                DataCharacteristic.isValid(ch) -> "DataCharacteristic"
                WritableDataCharacteristic.isValid(ch) -> "WritableDataCharacteristic"
                else -> ch.uuid.toString()
            }
        }
    }

    init {
        addCharacteristic(VersionCharacteristic())
        addCharacteristic(DataCharacteristic())
        addCharacteristic(WritableVersionCharacteristic())
        addCharacteristic(WritableDataCharacteristic())
    }
}
