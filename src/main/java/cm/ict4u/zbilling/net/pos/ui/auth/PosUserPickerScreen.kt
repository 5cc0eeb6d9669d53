/*
 * Loads the shop's cashier accounts and lets one be picked. A LaunchedEffect calls listPosUsers
 * and fills the users, loading and error states that the column below draws. The retry counter is
 * part of the effect's key, so bumping it from the error button reruns the load, as does a change
 * of shopUuid. The chosen PosUser, the settings request and the shop-change request all leave
 * through callbacks; nothing is kept beyond this screen's remembered state.
 */
package cm.ict4u.zbilling.net.pos.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.AuthRepository
import cm.ict4u.zbilling.net.pos.domain.model.PosUser
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale

/**
 * Choix du caissier parmi les utilisateurs caisse de la boutique ([AuthRepository.listPosUsers],
 * liste mémorisée hors ligne). L'engrenage ouvre les réglages.
 */
@Composable
fun PosUserPickerScreen(
    shopUuid: String,
    shopName: String,
    shopAddress: String?,
    projectName: String?,
    authRepository: AuthRepository,
    onPicked: (PosUser) -> Unit,
    onSettings: () -> Unit,
    onChangeShop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var users by remember { mutableStateOf<List<PosUser>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only ever incremented; its value matters only as a LaunchedEffect key, each new value
    // restarting the load.
    var retry by remember { mutableIntStateOf(0) }

    // Leaving the screen or changing either key cancels this coroutine and, for a key change,
    // starts a new one.
    LaunchedEffect(shopUuid, retry) {
        loading = true
        error = null
        // An error leaves users untouched, so after a failed retry the list from the last
        // successful load still shows under the error and can still be picked.
        when (val result = authRepository.listPosUsers(shopUuid)) {
            is ApiResult.Success -> users = result.data
            is ApiResult.Error -> error = result.message
        }
        // Reached after either branch; while true, the when below shows only the spinner.
        loading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the shop block all the width left of the settings button, keeping
            // the button at the right edge.
            Column(Modifier.weight(1f)) {
                // The project name and the address are optional lines, left out when null.
                projectName?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline) }
                Text(shopName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                shopAddress?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline) }
            }
            TextButton(onClick = onSettings) {
                Text("⚙", fontSize = 20.sp, color = MaterialTheme.colorScheme.onBackground)
            }
        }
        Text(
            "Qui êtes-vous ?",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 20.dp, bottom = 12.dp),
        )

        // Order matters: loading hides both the error and the empty notice, and the empty notice
        // appears only when a load succeeded with no users. The user rows below sit outside this
        // when, so they show in every state.
        when {
            loading -> CircularProgressIndicator(Modifier.padding(12.dp))
            error != null -> {
                // error is a delegated var, so Kotlin cannot smart-cast it after the null check;
                // the elvis only satisfies the type.
                Text(error ?: "", color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { retry++ }) { Text("Réessayer") }
            }
            users.isEmpty() -> Text("Aucun utilisateur caisse dans cette boutique.", color = MaterialTheme.colorScheme.outline)
        }
        // Each row hands the whole PosUser to onPicked; the click area is the clipped rounded
        // background, not the bottom padding outside it.
        users.forEach { user ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(ZbGreenPale)
                    .clickable { onPicked(user) }
                    .padding(14.dp),
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.White),
                ) {
                    Text(
                        initialsOf(user.fullname),
                        color = MaterialTheme.colorScheme.primary,
                        fontFamily = SpaceMono,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column(Modifier.padding(start = 14.dp)) {
                    Text(user.fullname, fontWeight = FontWeight.Bold)
                    // The role is an optional second line, omitted when null.
                    user.role?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline) }
                }
            }
        }

        TextButton(onClick = onChangeShop, modifier = Modifier.padding(top = 12.dp)) {
            Text("Changer de boutique", style = MaterialTheme.typography.bodySmall)
        }
    }
}
