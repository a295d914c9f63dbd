/*
 * Prints through a separate printer service. print binds to that service by package and class
 * name, waits up to ten seconds for the connection, hands over the raw bytes and unbinds on every
 * path after a successful bind.
 */
package me.fenrolin.kasa.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.iposprinter.iposprinterservice.IPrinterService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The built-in printer of JPD terminals, driven through the device's printer service. */
object JpdPrinter {
    private const val PACKAGE = "com.iposprinter.iposprinterservice"
    /**
     * The same explicit intent serves both the availability check and the bind.
     */
    private val intent = Intent().setClassName(PACKAGE, "$PACKAGE.PrinterService")

    fun isAvailable(ctx: Context): Boolean = ctx.packageManager.resolveService(intent, 0) != null

    /** Binds the printer service and hands it [data]; blocks, so call it off the main thread. */
    fun print(ctx: Context, data: ByteArray) {
        // onServiceConnected arrives on the main thread, so calling print from the main thread
        // blocks that callback until the ten-second timeout.
        val bound = CountDownLatch(1)
        var service: IPrinterService? = null
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = IPrinterService.Stub.asInterface(binder)
                bound.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        // A refused bind throws before the try block, so there is nothing to unbind.
        if (!ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE)) error("JPD servis nije dostupan")
        try {
            if (!bound.await(10, TimeUnit.SECONDS)) error("JPD servis se ne javlja")
            // service is assigned before countDown, so it is set whenever await returns true.
            service!!.printRawData(data)
        } finally {
            ctx.unbindService(conn)
        }
    }
}
