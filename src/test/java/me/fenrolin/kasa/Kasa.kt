package me.fenrolin.kasa

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate

fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kasa", Context.MODE_PRIVATE)

fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/**
 * A licence server on loopback that the app's URL setting points at; it answers 200 with [datum]
 * (a month ahead unless a test sets it), or [status] when that is not 200.
 */
class LicencaServerRule : ExternalResource() {
    @Volatile var status = 200
    @Volatile var datum: LocalDate = LocalDate.now().plusDays(30)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    override fun before() {
        server.createContext("/") { ex ->
            val body = datum.toString().toByteArray()
            ex.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
            if (status == 200) ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        prefs().edit().putString("licenca_url", "http://${server.address.hostString}:${server.address.port}/").commit()
    }

    override fun after() = server.stop(0)
}
