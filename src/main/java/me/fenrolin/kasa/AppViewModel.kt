/*
 * Keeps the printer choice and licence state as Compose state backed by the "kasa" shared
 * preferences, and checks the licence in a loop for as long as the view model lives. Screens read
 * the public properties and call the setters, and each setter writes the same value to
 * preferences, so a new view model starts where the last one left off. The licence loop asks the
 * server at start and then every five minutes. Only a date or a 403 changes the lock and stores
 * it. testPrint builds an ESC/POS page and sends it off the main thread through the sender chosen
 * by the stored type.
 */
package me.fenrolin.kasa

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.fenrolin.kasa.data.JpdPrinter
import me.fenrolin.kasa.data.Printers
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** The licence server, unless the "licenca_url" setting names another. */
const val LICENCA_URL = "https://licenca.kasa.example/provjera"
/**
 * Five minutes between licence checks: 5 × 60,000 ms = 300,000 ms.
 */
private const val PROVJERA_MS = 5 * 60_000L

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * A single file holds both printer and licence values, and the tests write "licenca_url" into
     * the same file.
     */
    private val prefs = app.getSharedPreferences("kasa", Context.MODE_PRIVATE)

    /**
     * Read once when the view model is built. After that only setPrinter changes these three, in
     * memory and in preferences together. They are null until a printer is stored.
     */
    var printerType by mutableStateOf(prefs.getString("printer_type", null)); private set
    var printerName by mutableStateOf(prefs.getString("printer_name", null)); private set
    var printerAddress by mutableStateOf(prefs.getString("printer_address", null)); private set
    /**
     * Paper width in mm, 58 until set. testPage treats 80 as 48 characters a row and any other
     * value as 32.
     */
    var printerWidthMm by mutableIntStateOf(prefs.getInt("printer_width", 58)); private set
    /** False once the printer screen is closed; with no other screen, the activity then finishes. */
    var printerOtvoren by mutableStateOf(true); private set

    /**
     * Starts from the stored value, so an app locked before a restart stays locked until a check
     * returns a date or a 403.
     */
    var licencaZakljucana by mutableStateOf(prefs.getBoolean("licenca_zakljucana", false)); private set
    /** Paid-until date as the server gives it, yyyy-MM-dd; blank until one is known. */
    var licencaDo by mutableStateOf(prefs.getString("licenca_do", "")!!); private set
    /** Days left when the licence ends within a week, while the warning is not closed. */
    var licencaDanaPreostalo by mutableStateOf<Int?>(null); private set
    /**
     * Held only in memory, so a new view model shows the warning again on its first check within
     * the last week.
     */
    private var upozorenjeZatvoreno = false

    init {
        // viewModelScope cancels this loop when the view model is cleared. The first check runs at
        // once, and each later one runs after a five-minute delay.
        viewModelScope.launch {
            while (true) {
                provjeriLicencu()
                delay(PROVJERA_MS)
            }
        }
    }

    fun setPrinter(type: String, name: String?, address: String?) {
        printerType = type
        printerName = name
        printerAddress = address
        // apply() writes to disk in the background, but the in-memory preferences hold the new
        // values at once for the next reader.
        prefs.edit().putString("printer_type", type).putString("printer_name", name)
            .putString("printer_address", address).apply()
    }

    fun setPrinterWidth(mm: Int) {
        printerWidthMm = mm
        prefs.edit().putInt("printer_width", mm).apply()
    }

    fun dismissPrinter() {
        // Once this is false and the licence is not locked, MainActivity finishes.
        printerOtvoren = false
    }

    /** Prints a test page on the stored printer; the outcome is shown in a Toast. */
    fun testPrint() {
        val ctx = getApplication<Application>()
        val page = testPage(printerWidthMm)
        // ESC @ (initialise), the page, three line feeds, GS V 1 (cut).
        val bytes = byteArrayOf(0x1B, 0x40) + page.toByteArray() + byteArrayOf(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x01)
        // Read on the main thread before the launch, so a printer changed while the send runs does
        // not affect this print.
        val type = printerType
        val address = printerAddress
        viewModelScope.launch {
            val poruka = withContext(Dispatchers.IO) {
                try {
                    when (type) {
                        "bt" -> Printers.sendBluetooth(ctx, address!!, bytes)
                        "sunmi" -> Printers.sendBluetooth(ctx, Printers.BUILT_IN_ADDRESS, bytes)
                        "usb" -> if (!Printers.sendUsb(ctx, address!!, bytes)) {
                            // sendUsb returned false after asking for permission and sent nothing,
                            // so the user is asked to print again.
                            return@withContext "Zatražena je USB dozvola — ponovite probni ispis."
                        }
                        "jpd" -> JpdPrinter.print(ctx, bytes)
                        else -> return@withContext page
                    }
                    "Probni ispis je poslat."
                } catch (e: Exception) {
                    // Any failure becomes the Toast text, including the errors thrown by Printers
                    // and JpdPrinter. An exception with no message shows its toString().
                    e.message ?: e.toString()
                }
            }
            Toast.makeText(ctx, poruka, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Turns the stored yyyy-MM-dd date into dd.MM.yyyy. with a trailing dot. A blank date stays
     * blank.
     */
    fun licencaDoPrikaz(): String =
        if (licencaDo.isBlank()) "" else LocalDate.parse(licencaDo).format(DateTimeFormatter.ofPattern("dd.MM.yyyy."))

    fun zatvoriLicencaUpozorenje() {
        // Keeps later checks in this view model from bringing the warning back, and hides it now.
        upozorenjeZatvoreno = true
        licencaDanaPreostalo = null
    }

    /**
     * Asks the licence server: 200 gives the paid-until date, 403 locks the app; with no answer
     * the stored state stays.
     */
    private suspend fun provjeriLicencu() {
        // The "licenca_url" setting takes precedence over the constant, and the tests point it at
        // their own loopback server.
        val url = prefs.getString("licenca_url", LICENCA_URL)!!
        val odgovor = withContext(Dispatchers.IO) {
            runCatching {
                val c = URL(url).openConnection() as HttpURLConnection
                // A connect or read that exceeds ten seconds throws, and runCatching turns that
                // into null.
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                try {
                    // A 200 body is trimmed and parsed as an ISO date, so a trailing newline does
                    // no harm. A body that cannot be parsed throws, and the whole answer becomes
                    // null. Any other status comes back as its Int.
                    if (c.responseCode == 200) LocalDate.parse(c.inputStream.bufferedReader().readText().trim())
                    else c.responseCode
                } finally {
                    // Runs even when reading or parsing throws.
                    c.disconnect()
                }
            }.getOrNull()
        }
        // Only a LocalDate or a 403 changes state. A null (no connection, a timeout or a bad body)
        // or any other status returns before the preferences write, so the stored date and lock
        // stay as they were.
        when (odgovor) {
            is LocalDate -> {
                // Days from today to the paid-until date: tomorrow gives 1, today gives 0 and
                // yesterday gives -1.
                val dana = ChronoUnit.DAYS.between(LocalDate.now(), odgovor)
                licencaDo = odgovor.toString()
                // Locks only once the date has passed. A later answer giving today or a future
                // date unlocks the app without any other step.
                licencaZakljucana = dana < 0
                // Warns when 0 to 7 days are left: 3 days ahead gives 3, while 8 days ahead gives
                // null.
                licencaDanaPreostalo = if (dana in 0..7 && !upozorenjeZatvoreno) dana.toInt() else null
            }
            403 -> {
                licencaZakljucana = true
                // The date from an earlier answer is kept and stored again unchanged.
                licencaDanaPreostalo = null
            }
            else -> return
        }
        prefs.edit().putString("licenca_do", licencaDo).putBoolean("licenca_zakljucana", licencaZakljucana).apply()
    }

    private fun testPage(mm: Int): String {
        // 80 mm paper gets 48 characters a row, and 58 or any other width gets 32.
        val znakova = if (mm == 80) 48 else 32
        val crta = "-".repeat(znakova)
        return listOf("PROBNI ISPIS", crta, "Sirina papira: $mm mm", "Znakova u redu: $znakova", crta)
            .joinToString("\n", postfix = "\n")
    }
}
