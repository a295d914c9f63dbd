/*
 * Covers picking and storing a printer on the printer screen. Helpers grant Bluetooth, pair a
 * device, attach a USB device or register the JPD service in Robolectric's shadows before launch.
 * Each test then checks the "Trenutni default" label and the stored preferences. The class runs
 * under Robolectric's default English locale unless a test sets "sr".
 */
package me.fenrolin.kasa

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * The same package and class that JpdPrinter's intent names, so registering it makes
 * JpdPrinter.isAvailable true.
 */
val JPD = ComponentName("com.iposprinter.iposprinterservice", "com.iposprinter.iposprinterservice.PrinterService")

fun grantBluetooth() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

/**
 * Sets one bonded device with the given name, so bondedBluetooth lists it.
 */
fun pairBluetooth(name: String, address: String) {
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
    shadowOf(adapter).setBondedDevices(setOf(device))
}

/** Attaches a USB printer named "TM-T20" with one bulk OUT endpoint. */
fun attachUsb(permission: Boolean): UsbDevice {
    // The interface holds a single bulk OUT endpoint, which is the only kind of endpoint sendUsb
    // looks for.
    val iface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2)
    iface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(iface)) }
    // The device name given here is what the app stores as printer_address and later looks up in
    // deviceList.
    val device = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x04b8, 0x0e15, 0, 0, 0, "EPSON", "TM-T20", "1.0", arrayOf(config), null,
        false, false, false, false, false,
    ).build(IUsbSerialReader.Default())
    // The permission flag decides what hasPermission returns, and so whether sendUsb asks for
    // permission or sends.
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
    return device
}

@RunWith(RobolectricTestRunner::class)
class PrinterScreenTest {
    @get:Rule val kasa = KasaRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun default(label: String) = compose.onNodeWithText("Trenutni default: $label").assertExists()

    @Test
    fun storedDefaultShownAndWidthKeptAcrossNewViewModel() {
        prefs().edit().putString("printer_type", "bt").putString("printer_name", "TM-P20").commit()
        kasa.launch().use {
            default("Bluetooth · TM-P20 · 58mm")
            compose.onNodeWithText("80 mm").performClick()
            default("Bluetooth · TM-P20 · 80mm")
        }
        kasa.launch()
        default("Bluetooth · TM-P20 · 80mm")
    }

    @Test
    fun bluetoothPermissionButtonShowsPairedList() {
        pairBluetooth("TM-P20", "00:11:22:AA:BB:CC")
        kasa.launch()
        // Without the permission the paired list is hidden, even though a device is bonded.
        compose.onNodeWithText("TM-P20").assertDoesNotExist()
        grantBluetooth()
        // Permission is granted first, so the list is read again after the button is pressed.
        compose.onNodeWithText("Dozvoli Bluetooth").performClick()
        compose.onNodeWithText("TM-P20").assertExists()
        compose.onNodeWithText("Dozvoli Bluetooth").assertDoesNotExist()
    }

    @Test
    fun pairedPrinterPicked() {
        grantBluetooth()
        pairBluetooth("TM-P20", "00:11:22:AA:BB:CC")
        kasa.launch()
        compose.onNodeWithText("00:11:22:AA:BB:CC").performClick()
        default("Bluetooth · TM-P20 · 58mm")
        assertEquals("00:11:22:AA:BB:CC", prefs().getString("printer_address", null))
    }

    @Test
    fun usbPrinterPicked() {
        attachUsb(permission = true)
        kasa.launch()
        // The USB list sits below the Bluetooth section, so it must be scrolled into view before
        // the click.
        compose.onNodeWithText("TM-T20").performScrollTo().performClick()
        default("USB · TM-T20 · 58mm")
        assertEquals("/dev/bus/usb/001/002", prefs().getString("printer_address", null))
    }

    @Test
    fun hintsWhenNothingPairedOrAttached() {
        grantBluetooth()
        kasa.launch()
        compose.onNodeWithText("Nema uparenih uređaja.", substring = true).assertExists()
        compose.onNodeWithText("Nema priključenih USB uređaja.").assertExists()
    }

    @Test
    fun builtInRowOnlyOnSunmiOrIminStoredAsSunmi() {
        // Robolectric's default manufacturer is neither of the two the row checks for, so no
        // built-in row appears.
        kasa.launch().use { compose.onNodeWithText("Ugrađeni štampač").assertDoesNotExist() }
        ShadowBuild.setManufacturer("iMin")
        // performScrollTo fails when no node matches, so this line also asserts that the row
        // exists.
        kasa.launch().use { compose.onNodeWithText("iMin ugrađeni").performScrollTo() }
        ShadowBuild.setManufacturer("SUNMI")
        kasa.launch()
        compose.onNodeWithText("Sunmi ugrađeni").performScrollTo().performClick()
        default("Ugrađeni · 58mm")
        assertEquals("sunmi", prefs().getString("printer_type", null))
    }

    @Test
    fun jpdRowOnlyWhenServiceResolvesAndForces58() {
        kasa.launch().use { compose.onNodeWithText("JPD ugrađeni štampač").assertDoesNotExist() }
        shadowOf(app.packageManager).addServiceIfNotPresent(JPD)
        // A stored width of 80 shows that picking JPD sets the label to 58.
        prefs().edit().putInt("printer_width", 80).commit()
        kasa.launch()
        compose.onNodeWithText("JPD ugrađeni štampač").performScrollTo().performClick()
        default("Ugrađeni (JPD) · 58mm")
    }

    @Test
    fun noPrinterPicked() {
        prefs().edit().putString("printer_type", "usb").putString("printer_name", "TM-T20").commit()
        kasa.launch()
        // Picking this row stores the type "none" in place of the usb printer stored above.
        compose.onNodeWithText("Bez štampača (samo na ekranu)").performScrollTo().performClick()
        default("Nije izabran · 58mm")
        assertEquals("none", prefs().getString("printer_type", null))
    }

    @Test
    fun backArrowFinishesActivity() {
        val scenario = kasa.launch()
        // The back arrow is the first clickable node. Clicking it calls dismissPrinter, and
        // MainActivity then finishes.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun titleTranslatedToEnglish() {
        kasa.launch()
        compose.onNodeWithText("Printer").assertExists()
    }

    @Test
    @Config(qualifiers = "sr")
    fun titleKeptInSourceLanguage() {
        kasa.launch()
        compose.onNodeWithText("Štampač").assertExists()
    }
}
