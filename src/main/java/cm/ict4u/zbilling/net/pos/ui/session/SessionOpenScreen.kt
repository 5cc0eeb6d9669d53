/*
 * Shows the shop name, a notice that no till session is open and a button to open one, and puts
 * the SessionOpenSheet over that screen. A single remembered flag controls the sheet: it starts
 * true, so the sheet appears on first display. Dismissing the sheet clears the flag, and the
 * button sets it again. The shop id, repository and onOpened callback are passed straight through
 * to the sheet.
 */
package cm.ict4u.zbilling.net.pos.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark

/**
 * Écran du caissier connecté sans session de caisse ouverte : la feuille d'ouverture
 * ([SessionOpenSheet]) s'affiche d'emblée et peut être rouverte si elle est fermée.
 */
@Composable
fun SessionOpenScreen(
    shopUuid: String,
    shopName: String,
    salesRepository: SalesRepository,
    onOpened: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at true, so the sheet is already open the first time the screen is composed.
    var showSheet by remember { mutableStateOf(true) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(shopName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "Aucune session de caisse ouverte.",
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(top = 4.dp, bottom = 20.dp),
        )
        // Only reopens the sheet; the session itself is opened inside SessionOpenSheet.
        Button(
            onClick = { showSheet = true },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
        ) { Text("Ouvrir la caisse", fontWeight = FontWeight.Bold) }
    }

    // Composed after the Column rather than inside it, so the sheet is not laid out within the
    // padded column.
    if (showSheet) {
        // Only onDismiss hides the sheet; this screen does not clear showSheet when onOpened
        // fires.
        SessionOpenSheet(shopUuid, salesRepository, onOpened, onDismiss = { showSheet = false })
    }
}
