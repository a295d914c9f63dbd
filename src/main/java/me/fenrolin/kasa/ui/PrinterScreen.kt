/*
 * Renders the screen for picking the default printer and paper width. It reads the current choices
 * from AppViewModel and writes them back through setPrinter and setPrinterWidth. Bluetooth and USB
 * candidates come from Printers, and the Bluetooth list is queried only once the runtime
 * permission is granted. A permission result bumps a refresh counter, which makes both lists query
 * again. Built-in rows appear only when Printers or JpdPrinter report the hardware, and isSelected
 * decides each row's highlight by comparing its type key and address with the view model.
 */
package me.fenrolin.kasa.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.JpdPrinter
import me.fenrolin.kasa.data.Printers
import me.fenrolin.kasa.data.t

/**
 * Konfiguracija default štampača.
 */
@Composable
fun PrinterScreen(vm: AppViewModel) {
    // Context used for the permission check and for every device query below.
    val ctx = LocalContext.current
    // Below Android 12 (API S) the check is skipped and treated as granted; otherwise the current
    // grant sets the initial value, which is remembered and later changed only by the launcher
    // callback.
    var hasBtPerm by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(ctx, Printers.btPermission()) == PackageManager.PERMISSION_GRANTED
        )
    }
    // In the shown code this counter serves only as a remember key, and it is incremented only in
    // the permission callback, so each increment invalidates both cached device lists.
    var refresh by remember { mutableIntStateOf(0) }
    // The callback stores the grant result and bumps refresh even on denial, so the USB list is
    // also read again after any permission answer.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        hasBtPerm = it
        refresh++
    }

    // Keyed on both values, so the bonded list is fetched again when the permission or refresh
    // changes; without permission no query is made and the list stays empty.
    val bonded = remember(hasBtPerm, refresh) {
        if (hasBtPerm) Printers.bondedBluetooth(ctx) else emptyList()
    }
    // USB devices are read once and cached until refresh changes, so a device plugged in while the
    // screen is open is not listed until the next permission result.
    val usb = remember(refresh) { Printers.usbDevices(ctx) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Back navigation is handed to the view model; the screen keeps no route state
                    // of its own.
                    IconButton(onClick = { vm.dismissPrinter() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                    }
                    Text(
                        t("Štampač"),
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Combines currentLabel with the stored width, e.g. "Bluetooth · ? · 58mm" for a
                // Bluetooth printer saved without a name.
                Text(
                    "Trenutni default: ${currentLabel(vm)} · ${vm.printerWidthMm}mm",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // Starts a test print through the view model; nothing on this screen waits for or
                // shows its result.
                Button(onClick = { vm.testPrint() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Probni ispis")
                }

                Section("Širina papira", Icons.Filled.Print)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only 58 and 80 are ever written from here, and the 57 mm label also maps to
                    // 58. A stored width other than these two leaves neither card highlighted.
                    // weight(1f) on both cards splits the row equally.
                    WidthOption(
                        "57 / 58 mm", "32 znaka",
                        vm.printerWidthMm == 58, Modifier.weight(1f),
                    ) { vm.setPrinterWidth(58) }
                    WidthOption(
                        "80 mm", "48 znakova",
                        vm.printerWidthMm == 80, Modifier.weight(1f),
                    ) { vm.setPrinterWidth(80) }
                }

                Section("Bluetooth (ESC/POS)", Icons.Filled.Bluetooth)
                when {
                    // Without permission only the request button is shown. bonded is also empty in
                    // that case, so this branch must come before the empty-list check, or the hint
                    // would replace the button.
                    !hasBtPerm -> Button(
                        onClick = { permLauncher.launch(Printers.btPermission()) },
                    ) { Text("Dozvoli Bluetooth") }

                    // Reached only with permission granted, so an empty list here means no paired
                    // devices were returned.
                    bonded.isEmpty() -> Hint(
                        "Nema uparenih uređaja. Upari štampač u " +
                            "sistemskim Bluetooth podešavanjima.",
                    )

                    else -> bonded.forEach { d ->
                        PrinterRow(
                            title = d.name,
                            subtitle = d.address,
                            selected = isSelected(vm, "bt", d.address),
                            onClick = { vm.setPrinter("bt", d.name, d.address) },
                        )
                    }
                }

                // USB rows use the same selection rule as Bluetooth: both the type key and the
                // device address must match the saved values.
                Section("USB (Epson TM / ESC/POS)", Icons.Filled.Usb)
                if (usb.isEmpty()) {
                    Hint("Nema priključenih USB uređaja.")
                } else {
                    usb.forEach { d ->
                        PrinterRow(
                            title = d.name,
                            subtitle = d.address,
                            selected = isSelected(vm, "usb", d.address),
                            onClick = { vm.setPrinter("usb", d.name, d.address) },
                        )
                    }
                }

                // Both built-in variants save the same type key and name, so either row selects
                // the same stored value; the hardware checks run again on every recomposition.
                if (Printers.isSunmi() || Printers.isImin()) {
                    Section("Ugrađeni štampač", Icons.Filled.Print)
                    val name = if (Printers.isSunmi()) "Sunmi ugrađeni" else "iMin ugrađeni"
                    PrinterRow(
                        title = name,
                        subtitle = null,
                        selected = isSelected(vm, "sunmi", null),
                        onClick = { vm.setPrinter("sunmi", "Ugrađeni", null) },
                    )
                }
                // JPD red se prikazuje samo ako je štampač dostupan.
                val hasJpd = remember { JpdPrinter.isAvailable(ctx) }
                // Choosing this row also sets width 58, matching its 58mm subtitle. The
                // availability check above is remembered without keys, so refresh does not repeat
                // it.
                if (hasJpd) {
                    Section("Ugrađeni štampač (JPD)", Icons.Filled.Print)
                    PrinterRow(
                        title = "JPD ugrađeni štampač",
                        subtitle = "58mm · IPosPrinter servis",
                        selected = isSelected(vm, "jpd", null),
                        onClick = {
                            vm.setPrinter("jpd", "Ugrađeni (JPD)", null)
                            vm.setPrinterWidth(58)
                        },
                    )
                }
                Section("Ostalo", Icons.Filled.Print)
                // Saves the no-printer type with null name and address; because the address is
                // null, isSelected matches this row on type alone.
                PrinterRow(
                    title = "Bez štampača (samo na ekranu)",
                    subtitle = null,
                    selected = isSelected(vm, "none", null),
                    onClick = { vm.setPrinter("none", null, null) },
                )
            }
        }
    }
}

/**
 * A null address means match on type alone. For example, a saved type "sunmi" with any address
 * returns true for ("sunmi", null). Bluetooth and USB rows pass their address, so it must match
 * exactly.
 */
private fun isSelected(model: AppViewModel, type: String, address: String?): Boolean =
    model.printerType == type && (address == null || model.printerAddress == address)

/**
 * Maps the saved type key to a short label. The no-printer key and any unknown or null type all
 * fall to the same else label. Bluetooth and USB show "?" when no name is stored.
 */
private fun currentLabel(vm: AppViewModel): String = when (vm.printerType) {
    "bt" -> "Bluetooth · ${vm.printerName ?: "?"}"
    "usb" -> "USB · ${vm.printerName ?: "?"}"
    "sunmi" -> "Ugrađeni"
    "jpd" -> "Ugrađeni (JPD)"
    else -> "Nije izabran"
}

/**
 * Section header: a primary-tinted icon next to a bold title, with top padding that separates it
 * from the rows above.
 */
@Composable
private fun Section(title: String, icon: ImageVector) {
    Row(
        modifier = Modifier.padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon, null, Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.size(6.dp))
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * Card for one paper width. Selection changes the container color and adds a check icon, and the
 * modifier parameter lets the caller apply weight to split the row.
 */
@Composable
private fun WidthOption(
    title: String, subtitle: String, selected: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                Text(
                    subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This check icon has a content description, unlike the decorative icons here that
            // pass null, so accessibility services can announce the selection.
            if (selected) Icon(Icons.Filled.CheckCircle, "Izabrano", tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Muted small text used for the empty-list messages.
 */
@Composable
private fun Hint(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

/**
 * Full-width selectable row shared by every printer kind. It mirrors WidthOption's styling but
 * accepts a nullable subtitle.
 */
@Composable
private fun PrinterRow(
    title: String, subtitle: String?, selected: Boolean, onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                // A null subtitle drops the second line entirely rather than drawing empty text,
                // so the built-in and no-printer rows without a subtitle show only their title.
                subtitle?.let {
                    Text(
                        it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (selected) Icon(Icons.Filled.CheckCircle, "Izabrano", tint = MaterialTheme.colorScheme.primary)
        }
    }
}
