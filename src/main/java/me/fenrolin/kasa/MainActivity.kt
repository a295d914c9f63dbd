/*
 * Hosts the Compose UI and picks one screen from the view model's state on each recomposition.
 * While the licence is locked, only the lock screen shows. Otherwise the printer screen shows with
 * the licence warning dialog. Once the printer screen is closed, the activity finishes.
 */
package me.fenrolin.kasa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.SideEffect
import me.fenrolin.kasa.ui.LicencaLockScreen
import me.fenrolin.kasa.ui.LicencaUpozorenjeDialog
import me.fenrolin.kasa.ui.PrinterScreen

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same view model across configuration changes, so its licence loop is
     * not restarted.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                when {
                    vm.licencaZakljucana -> LicencaLockScreen(vm)
                    vm.printerOtvoren -> {
                        PrinterScreen(vm)
                        LicencaUpozorenjeDialog(vm)
                    }
                    else -> SideEffect { finish() }
                }
            }
        }
    }
}
