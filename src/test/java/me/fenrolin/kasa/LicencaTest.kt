/*
 * Drives the licence flow end to end under the "sr" locale, so the texts stay in their source
 * language. Each test sets what KasaRule's loopback server answers and launches MainActivity.
 * waitFor then runs the main looper until the check, made on an IO thread, shows its result on
 * screen or in preferences.
 */
package me.fenrolin.kasa

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private const val LOCKED = "APLIKACIJA JE ZAKLJUČANA"
private const val PRINTER = "Probni ispis"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sr")
class LicencaTest {
    @get:Rule val kasa = KasaRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun prikaz(datum: LocalDate) = datum.format(DateTimeFormatter.ofPattern("dd.MM.yyyy."))

    @Test
    fun refusalLocks() {
        kasa.status = 403
        kasa.launch()
        waitFor { shown(LOCKED) }
        compose.onNodeWithText(PRINTER).assertDoesNotExist()
    }

    @Test
    fun pastDateLocksAndShowsIt() {
        kasa.datum = LocalDate.now().minusDays(1)
        kasa.launch()
        waitFor { shown("Licenca je istekla: ${prikaz(kasa.datum)}") }
        compose.onNodeWithText(LOCKED).assertExists()
    }

    @Test
    fun warningWithinAWeekClosedByRazumijem() {
        // The warning title takes three forms: 0 days gives "DANAS", 1 gives "SJUTRA" and 3 gives
        // "za 3 dana". Each launch creates a new view model, which makes its own check.
        for ((dana, naslov) in listOf(0 to "DANAS", 1 to "SJUTRA", 3 to "za 3 dana")) {
            kasa.datum = LocalDate.now().plusDays(dana.toLong())
            val scenario = kasa.launch()
            waitFor { shown("Licenca ističe $naslov") }
            compose.onNodeWithText("Važi do: ${prikaz(kasa.datum)}").assertExists()
            // Only the last scenario stays open, so the click below closes the warning shown by
            // the 3-day check.
            if (dana < 3) scenario.close()
        }
        compose.onNodeWithText("Razumijem").performClick()
        compose.onNodeWithText("Licenca ističe za 3 dana").assertDoesNotExist()
        compose.onNodeWithText(PRINTER).assertExists()
    }

    @Test
    fun dateMoreThanAWeekAheadShowsNeither() {
        kasa.datum = LocalDate.now().plusDays(8)
        kasa.launch()
        // Nothing new appears on screen for a date 8 days ahead, so the test waits for the stored
        // date.
        waitFor { prefs().getString("licenca_do", null) == kasa.datum.toString() }
        compose.onNodeWithText(PRINTER).assertExists()
        compose.onNodeWithText("Važi do", substring = true).assertDoesNotExist()
        compose.onNodeWithText(LOCKED).assertDoesNotExist()
    }

    @Test
    fun lockedAppUnlocksByItselfWhenLaterCheckAnswersCurrentDate() {
        kasa.status = 403
        kasa.launch()
        waitFor { shown(LOCKED) }
        kasa.status = 200
        // Moves the main looper's clock past the five-minute delay, so the loop runs a second
        // check, which now gets a date.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitFor { shown(PRINTER) }
        compose.onNodeWithText(LOCKED).assertDoesNotExist()
    }

    @Test
    fun noAnswerKeepsStoredLockAcrossRestart() {
        kasa.status = 403
        // use closes the first activity, which leaves only the stored lock for the second launch.
        kasa.launch().use { waitFor { shown(LOCKED) } }
        kasa.status = -1
        kasa.launch()
        // A second request means the new view model's check reached the server, which drops the
        // connection unanswered.
        waitFor { kasa.asked >= 2 }
        // Gives the IO thread time to turn the dropped connection into a null answer.
        Thread.sleep(500) // the app's handling of the dropped connection
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText(LOCKED).assertExists()
    }
}
