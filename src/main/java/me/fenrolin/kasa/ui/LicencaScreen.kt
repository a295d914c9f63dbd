/*
 * Renders two licence screens that read their state from AppViewModel: a full-screen blocking
 * panel and a warning dialog that can be dismissed. LicencaLockScreen takes no input and has no
 * control that changes view-model state, so whatever shows it must also stop showing it.
 * LicencaUpozorenjeDialog draws only while vm.licencaDanaPreostalo is non-null, and each of its
 * exit paths calls vm.zatvoriLicencaUpozorenje(). Both screens list the same MAIL and TEL contact
 * values.
 */
package me.fenrolin.kasa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.t

/**
 * Private to this file and shared by the lock screen's contact card and the dialog's contact card,
 * so editing these two constants updates both screens at once.
 */
private const val MAIL = "podrska@kasa.example"
private const val TEL = "000 000 000"

@Composable
fun LicencaLockScreen(vm: AppViewModel) {
    // An opaque fixed colour fills the whole window, so nothing behind the panel shows through.
    // The Column inside centres every child on both axes within 28 dp of padding.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF8E1616)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A translucent white circle sits behind the padlock glyph. Its size comes from the
            // glyph's bounds plus the 28 dp padding on every side.
            Surface(
                shape = CircleShape,
                color = Color.White.copy(alpha = 0.14f)
            ) {
                Text(
                    text = "🔒",
                    modifier = Modifier.padding(28.dp),
                    style = MaterialTheme.typography.headlineLarge
                )
            }
            Spacer(Modifier.size(22.dp))
            Text(
                text = t("APLIKACIJA JE ZAKLJUČANA"),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.size(14.dp))
            Text(
                text = t("Sistem je zaključao aplikaciju zbog neizmirenih dugovanja."),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.size(10.dp))
            // Secondary text uses lower white alpha than the heading (0.92 here, then 0.8 and 0.75
            // below), so it ranks visually beneath the bold title.
            Text(
                text = t("Ukoliko imate dokaz o izmirenim obavezama, kontaktirajte podršku:"),
                color = Color.White.copy(alpha = 0.92f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.size(16.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color.White.copy(alpha = 0.12f)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = MAIL,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(Modifier.size(4.dp))
                    Text(
                        text = TEL,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            Spacer(Modifier.size(20.dp))
            // The expiry line is skipped when licencaDo is empty or whitespace only, so a date
            // label never appears with nothing after it. The spacers above and below still render,
            // leaving a 20 + 8 = 28 dp gap.
            if (vm.licencaDo.isNotBlank()) {
                Text(
                    text = "${t("Licenca je istekla")}: ${vm.licencaDoPrikaz()}",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.size(8.dp))
            Text(
                text = t("Provjera je automatska — čim se evidentira uplata, aplikacija se otključava sama."),
                color = Color.White.copy(alpha = 0.75f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
fun LicencaUpozorenjeDialog(vm: AppViewModel) {
    // The Elvis return leaves the composable before any dialog is emitted, so a null day count
    // shows no dialog at all. A later recomposition with a non-null value shows it again.
    val dana = vm.licencaDanaPreostalo ?: return
    // An outside tap, back navigation and the confirm button all call zatvoriLicencaUpozorenje, so
    // dismissal has a single path in the view model.
    ScaledAlertDialog(
        onDismissRequest = { vm.zatvoriLicencaUpozorenje() },
        confirmButton = {
            TextButton(onClick = { vm.zatvoriLicencaUpozorenje() }) { Text(t("Razumijem")) }
        },
        title = {
            Column {
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = Color(0xFFE65100)
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    when {
                        // Zero and negative counts both read as expiring today, so a date that has
                        // already passed never shows a negative number. A count of 1 reads as
                        // tomorrow, and any other value, such as 5, is placed into the text as the
                        // day count.
                        dana <= 0 -> t("Licenca ističe DANAS")
                        dana == 1 -> t("Licenca ističe SJUTRA")
                        else -> "${t("Licenca ističe za")} $dana ${t("dana")}"
                    },
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${t("Aplikacija i dalje radi normalno.")} ${t("Nakon isteka roka biće zaključana i računi se neće moći izdavati.")}")
                // Unlike the lock screen, this line does not check licencaDo for blank before
                // showing licencaDoPrikaz().
                Text("${t("Važi do")}: ${vm.licencaDoPrikaz()}", fontWeight = FontWeight.Bold)
                Text(t("Ako ste sve obaveze izmirili, javite se podršci:"))
                // The card takes its colour from the theme's surfaceVariant rather than a fixed
                // value, so it follows the active colour scheme.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(MAIL, fontWeight = FontWeight.SemiBold)
                        Text(TEL)
                    }
                }
            }
        }
    )
}
