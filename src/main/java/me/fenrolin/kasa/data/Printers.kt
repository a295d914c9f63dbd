package me.fenrolin.kasa.data

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.UUID

/** A printer that can be picked: a paired Bluetooth device or an attached USB device. */
data class PrinterDevice(val name: String, val address: String)

/** Finding printers and sending ESC/POS bytes to them. */
@SuppressLint("MissingPermission")
object Printers {
    /**
     * The standard Serial Port Profile UUID that Bluetooth receipt printers listen on.
     */
    private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /** The virtual Bluetooth device behind the built-in printer of Sunmi and iMin terminals. */
    const val BUILT_IN_ADDRESS = "00:11:22:33:44:55"

    /**
     * From Android 12 (S), connecting needs the runtime permission BLUETOOTH_CONNECT; older
     * versions use the install-time BLUETOOTH.
     */
    fun btPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.BLUETOOTH

    /**
     * Gives an empty list when there is no adapter or nothing is bonded. A device without a name
     * is listed by its address.
     */
    fun bondedBluetooth(ctx: Context): List<PrinterDevice> =
        ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
            .map { PrinterDevice(it.name ?: it.address, it.address) }

    /**
     * deviceName is the /dev/bus/usb path; it is the key that sendUsb looks up in deviceList.
     */
    fun usbDevices(ctx: Context): List<PrinterDevice> =
        ctx.getSystemService(UsbManager::class.java)?.deviceList.orEmpty().values
            .map { PrinterDevice(it.productName ?: it.deviceName, it.deviceName) }

    fun isSunmi(): Boolean = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)

    /**
     * iMin is matched on manufacturer or brand; Sunmi only on manufacturer.
     */
    fun isImin(): Boolean =
        Build.MANUFACTURER.equals("iMin", ignoreCase = true) || Build.BRAND.equals("iMin", ignoreCase = true)

    /** Sends [data] over an RFCOMM (SPP) socket to the device at [address]. */
    fun sendBluetooth(ctx: Context, address: String, data: ByteArray) {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: error("Bluetooth nije dostupan")
        // use closes the socket even when connect or write throws.
        adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP).use {
            it.connect()
            it.outputStream.write(data)
            it.outputStream.flush()
        }
    }

    /**
     * Sends [data] to the bulk OUT endpoint of the attached device named [deviceName]. Without
     * USB permission it asks for it and returns false; nothing is sent then.
     */
    fun sendUsb(ctx: Context, deviceName: String, data: ByteArray): Boolean {
        val usb = ctx.getSystemService(UsbManager::class.java)!!
        val device = usb.deviceList[deviceName] ?: error("USB uređaj nije priključen")
        if (!usb.hasPermission(device)) {
            // setPackage keeps the permission broadcast inside this app. Android 12 and later
            // require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
            val intent = Intent("me.fenrolin.kasa.USB_PERMISSION").setPackage(ctx.packageName)
            usb.requestPermission(device, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            return false
        }
        // Takes the first bulk OUT endpoint across all interfaces, and keeps the interface that
        // owns it so that one is claimed.
        val (iface, out) = (0 until device.interfaceCount).map { device.getInterface(it) }
            .flatMap { i -> (0 until i.endpointCount).map { i to i.getEndpoint(it) } }
            .firstOrNull { (_, e) ->
                e.type == UsbConstants.USB_ENDPOINT_XFER_BULK && e.direction == UsbConstants.USB_DIR_OUT
            } ?: error("USB uređaj nema izlazni bulk endpoint")
        val conn = usb.openDevice(device) ?: error("USB uređaj se ne može otvoriti")
        try {
            // force = true detaches a kernel driver that holds the interface.
            conn.claimInterface(iface, true)
            // The whole buffer goes in one transfer with a 5000 ms timeout. A negative result
            // means failure.
            if (conn.bulkTransfer(out, data, data.size, 5000) < 0) error("USB slanje nije uspjelo")
        } finally {
            conn.close()
        }
        return true
    }
}
