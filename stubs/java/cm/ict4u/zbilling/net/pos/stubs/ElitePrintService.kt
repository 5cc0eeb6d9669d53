/*
 * Stands in for the Elite HPOS terminal's built-in print service (a device service), which
 * ElitePrinter binds to. It takes the same messages and keeps the text it was sent, so a run can
 * show what the terminal would have printed.
 */
package cm.ict4u.zbilling.net.pos.stubs

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.util.Log
import cm.ict4u.zbilling.net.pos.hardware.printer.drivers.elite.ElitePrinter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ElitePrintService : Service() {

    /** Texts received, in order of arrival. */
    val printed = mutableListOf<String>()

    private val messenger = Messenger(
        Handler(Looper.getMainLooper()) { msg ->
            if (msg.what != ElitePrinter.MSG_PRINT) return@Handler false
            val text = msg.data.getString(ElitePrinter.KEY_TEXT) ?: return@Handler true
            printed += text
            Log.i("ElitePrintService", "Impression :\n$text")
            true
        },
    )

    override fun onBind(intent: Intent): IBinder = messenger.binder

    companion object {
        /**
         * Starts the stand-in and makes it the service that bindService gives under Robolectric
         * (before ElitePrinter.bind); returns it to read what it printed.
         */
        fun install(app: Application): ElitePrintService {
            val service = Robolectric.setupService(ElitePrintService::class.java)
            val intent = Intent(ElitePrinter.ACTION_PRINT).setPackage(ElitePrinter.SERVICE_PACKAGE)
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, ElitePrintService::class.java), service.onBind(intent),
            )
            return service
        }
    }
}
