package me.fenrolin.kasa

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate

/**
 * Same file name and mode as AppViewModel, so tests seed and read the app's own settings.
 */
fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kasa", Context.MODE_PRIVATE)

/** Runs the main looper, as a device would, until work done off the main thread makes [done] true. */
fun waitFor(done: () -> Boolean) {
    // Gives up after 10 000 ms, so a missed condition fails the test instead of hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        // idle() runs the main-thread work that the IO code posted, such as coroutine resumptions,
        // recomposition and Toasts.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Starts MainActivity as the launcher does, and closes what it started after the test. The app's
 * licence URL points at a server on loopback that answers 200 with [datum] (a month ahead unless a
 * test sets it), or [status] when that is not 200; a negative status closes the connection unanswered.
 */
class KasaRule : ExternalResource() {
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * These are volatile because the server's handler thread reads and writes them alongside the
     * test thread.
     */
    @Volatile var status = 200
    @Volatile var asked = 0
    @Volatile var datum: LocalDate = LocalDate.now().plusDays(30)
    /**
     * Port 0 lets the system pick a free port; the URL below reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    override fun before() {
        // The view model factory keeps the first test's Application; each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        server.createContext("/") { ex ->
            asked++
            if (status < 0) return@createContext ex.close()
            val body = datum.toString().toByteArray()
            // A length of −1 means no body, which is used for every status but 200.
            ex.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
            if (status == 200) ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        // commit() is synchronous, so the URL is stored before the activity starts its first
        // check.
        prefs().edit().putString("licenca_url", "http://${server.address.hostString}:${server.address.port}/").commit()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    override fun after() {
        scenarios.forEach { it.close() }
        server.stop(0)
    }
}
