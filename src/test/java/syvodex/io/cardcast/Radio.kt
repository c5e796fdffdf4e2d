package syvodex.io.cardcast

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothDevice
import syvodex.io.cardcast.ble.BroadcastService
import syvodex.io.cardcast.ble.WritableDataCharacteristic
import java.io.File

/**
 * Plays the radio between two phones: what a client asks of its BluetoothGatt reaches the linked
 * phone's GATT server callback, and the server's responses and notifications come back to the
 * client's callback. Each delivery is a message on the main looper, as the real stack calls back
 * later; idling the looper runs the exchange.
 */
object Radio {
    /** Servers in the order they were opened. */
    val servers = ArrayList<BluetoothGattServer>()
    /** The server that a client reaches. */
    lateinit var server: BluetoothGattServer
    /** How the server sees the client's phone. */
    lateinit var clientDevice: BluetoothDevice
    /** Packets of card data sent either way. */
    var dataPackets = 0
    /** While set, the server hears no request. */
    var deaf = false
    /** How many reads the client's stack refuses next, as a busy one does. */
    var refusals = 0
    /** The phones that the server's notifications went to, in order. */
    val notified = ArrayList<BluetoothDevice>()

    private val handler = Handler(Looper.getMainLooper())
    private val answers = HashMap<Int, (Int, ByteArray?) -> Unit>()
    private var nextRequestId = 0

    fun reset(clientDevice: BluetoothDevice) {
        servers.clear()
        answers.clear()
        dataPackets = 0
        deaf = false
        refusals = 0
        notified.clear()
        this.clientDevice = clientDevice
    }

    /** Links each client that connects to the device to the server opened last. */
    fun link(device: BluetoothDevice) {
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { gatt ->
            server = servers.last()
            client = Shadow.extract(gatt)
            client.connectToServer()
        }
    }

    fun post(delivery: () -> Unit) = handler.post(delivery)

    private val serverCallback: BluetoothGattServerCallback
        get() = Shadow.extract<ShadowBluetoothGattServer>(server).gattServerCallback

    /** A request to the server, whose response the server sends later under the returned id. */
    private fun ask(answer: (Int, ByteArray?) -> Unit, request: (BluetoothGattServerCallback, Int) -> Unit) {
        val requestId = ++nextRequestId
        answers[requestId] = answer
        if (!deaf) {
            post { request(serverCallback, requestId) }
        }
    }

    private fun serverCharacteristic(characteristic: BluetoothGattCharacteristic) =
            server.getService(characteristic.service.uuid).getCharacteristic(characteristic.uuid)

    @Implements(BluetoothGatt::class)
    class Client : ShadowBluetoothGatt() {
        @RealObject
        private lateinit var gatt: BluetoothGatt
        private var remoteService: BluetoothGattService? = null

        /** Links the client to the server; both learn of it. */
        fun connectToServer() = post {
            serverCallback.onConnectionStateChange(clientDevice, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }

        @Implementation
        override fun requestMtu(mtu: Int): Boolean {
            post {
                serverCallback.onMtuChanged(clientDevice, mtu)
                gattCallback.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS)
            }
            return true
        }

        /** The client learns the server's service as a copy of its own. */
        @Implementation
        override fun discoverServices(): Boolean {
            post {
                remoteService = server.getService(BroadcastService.uuid)?.let { BroadcastService() }
                gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
            }
            return true
        }

        @Implementation
        override fun getService(uuid: java.util.UUID) = remoteService?.takeIf { it.uuid == uuid }

        @Implementation
        override fun getServices() = listOfNotNull(remoteService)

        @Implementation
        override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean) = true

        @Implementation
        override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
            if (refusals > 0) {
                refusals--
                return false
            }
            ask({ status, value ->
                characteristic.value = value
                gattCallback.onCharacteristicRead(gatt, characteristic, status)
            }) { server, requestId ->
                server.onCharacteristicReadRequest(clientDevice, requestId, 0, serverCharacteristic(characteristic))
            }
            return true
        }

        @Implementation
        override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
            val value = characteristic.value.copyOf()
            if (WritableDataCharacteristic.isValid(characteristic)) {
                dataPackets++
            }
            ask({ status, _ -> gattCallback.onCharacteristicWrite(gatt, characteristic, status) }) { server, requestId ->
                server.onCharacteristicWriteRequest(clientDevice, requestId, serverCharacteristic(characteristic),
                        false, true, 0, value)
            }
            return true
        }

        @Implementation
        override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
            val value = descriptor.value.copyOf()
            ask({ status, _ -> gattCallback.onDescriptorWrite(gatt, descriptor, status) }) { server, requestId ->
                server.onDescriptorWriteRequest(clientDevice, requestId,
                        serverCharacteristic(descriptor.characteristic).getDescriptor(descriptor.uuid),
                        false, true, 0, value)
            }
            return true
        }

        /** Closing drops the link, which the server learns of. */
        @Implementation
        override fun close() {
            super.close()
            post {
                serverCallback.onConnectionStateChange(clientDevice, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
            }
        }

        /** Hands a server's notification to this client, then tells the server it was sent. */
        fun notify(uuid: java.util.UUID, value: ByteArray) = post {
            val characteristic = remoteService!!.getCharacteristic(uuid)
            characteristic.value = value
            gattCallback.onCharacteristicChanged(gatt, characteristic)
            serverCallback.onNotificationSent(clientDevice, BluetoothGatt.GATT_SUCCESS)
        }
    }

    /** The client that the server's notifications reach. */
    lateinit var client: Client

    @Implements(BluetoothGattServer::class)
    class Server : ShadowBluetoothGattServer() {
        @RealObject
        private lateinit var realServer: BluetoothGattServer

        @Implementation
        override fun addService(service: BluetoothGattService): Boolean {
            servers.add(realServer)
            return super.addService(service)
        }

        @Implementation
        override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
            val answer = answers.remove(requestId) ?: return false
            post { answer(status, value) }
            return true
        }

        @Implementation
        fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic,
                                        confirm: Boolean): Boolean {
            dataPackets++
            notified.add(device)
            if (device == clientDevice) {
                client.notify(characteristic.uuid, characteristic.value.copyOf())
            }
            return true
        }
    }
}

/** Another phone in the same test: its own database and preferences beside the app's. */
class Phone(base: Context, private val name: String) : ContextWrapper(base) {
    override fun getApplicationContext() = this

    override fun getDatabasePath(name: String): File = super.getDatabasePath("${this.name}-$name")

    override fun getSharedPreferences(name: String, mode: Int) =
            super.getSharedPreferences("${this.name}-$name", mode)
}
