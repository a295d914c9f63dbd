/*
 * Stores a printer type, presses "Probni ispis" and waits for the Toast. Each test then reads what
 * reached the fake transport: the Bluetooth socket's sink, the USB connection RecordingUsbManager
 * kept, or the stub JPD service. assertPage checks the title, the width line and a dash row of the
 * length that width gives.
 */
package me.fenrolin.kasa

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.iposprinter.iposprinterservice.IPrinterService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbManager
import java.io.IOException
import java.io.InputStream
import java.util.UUID

private const val SENT = "Probni ispis je poslat."
private const val BT = "00:11:22:AA:BB:CC"

/** Keeps the connection that the app opens, so a test can read what was sent over it. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    @Implementation
    public override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object { var opened: UsbDeviceConnection? = null }
}

@RunWith(RobolectricTestRunner::class)
class TestPrintTest {
    @get:Rule val kasa = KasaRule()
    @get:Rule val compose = createEmptyComposeRule()

    /** Stores the printer, presses "Probni ispis" and returns the Toast's text. */
    private fun testPrint(type: String, address: String?, width: Int): String {
        // commit() writes synchronously, so the new view model reads these values when the
        // activity starts.
        prefs().edit().putString("printer_type", type).putString("printer_address", address)
            .putInt("printer_width", width).commit()
        kasa.launch()
        compose.onNodeWithText("Probni ispis").performClick()
        // Sending runs on an IO thread, so the Toast appears only after the main looper has run a
        // few times.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Built from the same address and UUID that Printers.sendBluetooth uses, so the test reads the
     * socket the app wrote to.
     */
    private fun socket(address: String): BluetoothSocket =
        app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /**
     * One read of up to 1024 bytes. The page, with its leading ESC/POS bytes, is smaller than
     * that.
     */
    private fun read(input: InputStream) = ByteArray(1024).let { String(it, 0, input.read(it)) }

    private fun assertPage(page: String, width: Int) {
        assertTrue(page, page.contains("PROBNI ISPIS") && page.contains("Sirina papira: $width mm"))
        // The dash row must be a whole line: 48 dashes for width 80 and 32 for any other width.
        assertTrue(page, page.lines().contains("-".repeat(if (width == 80) 48 else 32)))
    }

    @Test
    fun bluetoothGetsThePage() {
        assertEquals(SENT, testPrint("bt", BT, 80))
        assertPage(read(shadowOf(socket(BT)).outputStreamSink), 80)
    }

    @Test
    fun builtInSunmiGetsThePage() {
        assertEquals(SENT, testPrint("sunmi", null, 58))
        // The same address as Printers.BUILT_IN_ADDRESS, which the "sunmi" type sends to.
        assertPage(read(shadowOf(socket("00:11:22:33:44:55")).outputStreamSink), 58)
    }

    @Test
    fun bluetoothConnectFailureReported() {
        // Robolectric's socket throws this exception on connect once it is closed.
        socket(BT).also { shadowOf(it).setConnectException(IOException("Veza odbijena")) }.close()
        // The exception's message becomes the Toast text unchanged.
        assertEquals("Veza odbijena", testPrint("bt", BT, 58))
    }

    @Test
    @Config(shadows = [RecordingUsbManager::class])
    fun usbGetsThePage() {
        attachUsb(permission = true)
        assertEquals(SENT, testPrint("usb", "/dev/bus/usb/001/002", 80))
        assertPage(read(shadowOf(RecordingUsbManager.opened).outgoingDataStream), 80)
    }

    @Test
    @Config(shadows = [RecordingUsbManager::class])
    fun usbWithoutPermissionAsksAndSendsNothing() {
        RecordingUsbManager.opened = null
        attachUsb(permission = false)
        // Without permission sendUsb returns before openDevice, so opened stays null.
        assertEquals("Zatražena je USB dozvola — ponovite probni ispis.", testPrint("usb", "/dev/bus/usb/001/002", 58))
        assertNull(RecordingUsbManager.opened)
    }

    @Test
    fun jpdServiceGetsThePage() {
        var received: ByteArray? = null
        shadowOf(app.packageManager).addServiceIfNotPresent(JPD)
        // bindService hands this stub to the app, so printRawData receives the bytes print sends.
        shadowOf(app).setComponentNameAndServiceForBindService(JPD, object : IPrinterService.Stub() {
            override fun printRawData(data: ByteArray) { received = data }
        })
        assertEquals(SENT, testPrint("jpd", null, 58))
        assertPage(String(received!!), 58)
    }

    @Test
    fun noPrinterShowsThePageOnScreen() = assertPage(testPrint("none", null, 80), 80)
}
