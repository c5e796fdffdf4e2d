/*
 * Describes one pending GATT operation: the characteristic, whether it is a Read, Subscribe or
 * Write, and the extra value that type carries.
 */
package syvodex.io.cardcast;

import android.bluetooth.BluetoothGattCharacteristic;

import syvodex.io.cardcast.ble.BroadcastService;

class ConnectionQueueItem {
    enum Type {
        Read,
        Subscribe,
        Write;

        @Override
        public String toString() {
            switch (this) {
                case Read: return "Read";
                case Write: return "Write";
                case Subscribe: return "Subscribe";
            }

            return "<Unknown Type>";
        }
    }

    Type type;
    /**
     * Set only by the constructor that takes a boolean; false otherwise.
     */
    boolean enabled;
    BluetoothGattCharacteristic characteristic;
    /**
     * Bytes for a write; null unless the byte[] constructor was used.
     */
    byte[] data;

    ConnectionQueueItem(BluetoothGattCharacteristic characteristic, Type type) {
        this.characteristic = characteristic;
        this.type = type;
    }

    ConnectionQueueItem(BluetoothGattCharacteristic characteristic, Type type, boolean enabled) {
        this.characteristic = characteristic;
        this.type = type;
        this.enabled = enabled;
    }

    ConnectionQueueItem(BluetoothGattCharacteristic characteristic, Type type, byte[] data) {
        this.characteristic = characteristic;
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        // Gives a label such as ConnectionQueueItem<name, Write>, with the name from
        // BroadcastService.getName.
        return "ConnectionQueueItem<" + BroadcastService.getName(characteristic) + ", " + type.toString() + ">";
    }
}
