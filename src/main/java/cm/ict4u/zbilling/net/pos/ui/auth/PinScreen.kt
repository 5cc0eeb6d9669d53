/*
 * Shows the PIN login screen for a chosen shop and POS user. It builds a six-dot indicator and a
 * 3×4 keypad, and logs in as soon as the PIN is complete. Three remembered states are shared by
 * the keypad handler, the login coroutine and the layout: the typed PIN, a loading flag and an
 * error message. Typing a key updates the PIN; the sixth digit calls `submit`, which calls
 * `AuthRepository.login` and then either hands the session to `onLoggedIn` or shows the error and
 * clears the PIN. Screen height picks the key size and spacing.
 */
package cm.ict4u.zbilling.net.pos.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.AuthRepository
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.PosUser
import cm.ict4u.zbilling.net.pos.domain.model.Shop
import cm.ict4u.zbilling.net.pos.hardware.terminalName
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale

import kotlinx.coroutines.launch

/**
 * Sets the number of dots, the cap on typed digits and the length that triggers submission, so
 * changing it changes all three together.
 */
private const val PIN_LENGTH = 6

/**
 * The key size adapts to the available screen height (BoxWithConstraints): 72 dp normally,
 * 56 dp when the height is below 700 dp.
 */
private val KeySize = 72.dp
private val CompactKeySize = 56.dp
/**
 * Compared against the height given by `BoxWithConstraints`, so it measures the space this screen
 * receives, not the physical display.
 */
private val CompactHeightThreshold = 700.dp

/**
 * PIN entry. Submits as soon as the 6th digit is typed (auto-submit, no OK key).
 * The offline note only appears when the server is not reachable.
 */
@Composable
fun PinScreen(
    shopUuid: String,
    shopName: String,
    posUserUuid: String,
    posUserFullname: String,
    authRepository: AuthRepository,
    onLoggedIn: (AuthSession) -> Unit,
    onChangeShopOrUser: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tied to this composition, so a login still running is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Collected as Compose state, so only the subtitle text recomposes when reachability flips;
    // login is attempted either way.
    val serverReachable by NetworkStatus.serverReachable.collectAsState()

    // Shows the spinner and clears any old error before the network call. The terminal name is
    // read once per attempt, before the coroutine starts.
    fun submit(fullPin: String) {
        isLoading = true
        errorMessage = null
        val deviceName = terminalName()
        scope.launch {
            val result = authRepository.login(
                Shop(shopUuid, shopName),
                PosUser(posUserUuid, posUserFullname),
                fullPin,
                deviceName,
            )
            // Reset before branching, so the loading flag is false after both success and error.
            isLoading = false
            when (result) {
                is ApiResult.Success -> onLoggedIn(result.data)
                is ApiResult.Error -> {
                    errorMessage = result.message
                    // Clearing the PIN after a failed login empties every dot, so the user types
                    // all six digits again instead of deleting them one by one.
                    pin = ""
                }
            }
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // For example, a 640 dp tall area is compact and gets 56 dp keys and tighter padding; 700
        // dp or more keeps 72 dp keys.
        val compact = maxHeight < CompactHeightThreshold
        val keySize = if (compact) CompactKeySize else KeySize
        val scroll = rememberScrollState()

        // Vertical scrolling keeps the keypad and bottom button reachable when even the compact
        // layout is taller than the available height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp, vertical = if (compact) 8.dp else 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = onBack) { Text("← Retour") }
            }

            // Uses the key size so the avatar shrinks together with the keypad on compact screens.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .padding(top = if (compact) 0.dp else 24.dp)
                    .size(keySize)
                    .clip(CircleShape)
                    .background(ZbGreenPale),
            ) {
                Text(
                    initialsOf(posUserFullname),
                    color = MaterialTheme.colorScheme.primary,
                    fontFamily = SpaceMono,
                    fontWeight = FontWeight.Bold,
                    fontSize = 22.sp,
                )
            }
            Text(
                posUserFullname,
                modifier = Modifier.padding(top = if (compact) 8.dp else 14.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = if (serverReachable) "Entrez votre code PIN" else "Hors ligne — entrez votre code PIN",
                modifier = Modifier.padding(top = 2.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
            )

            // PIN dots.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(bottom = 8.dp),
            ) {
                // A dot is filled when its index is below the PIN length; with "123" typed, dots
                // 0–2 are filled and 3–5 are outlined.
                repeat(PIN_LENGTH) { index ->
                    val filled = index < pin.length
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .clip(CircleShape)
                            .then(
                                if (filled) Modifier.background(MaterialTheme.colorScheme.primary)
                                else Modifier.border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape),
                            ),
                    )
                }
            }
            // The fixed 20 dp height keeps the keypad from shifting when the message or spinner
            // appears or disappears.
            Box(modifier = Modifier.height(20.dp), contentAlignment = Alignment.Center) {
                // The error wins over the spinner. `submit` clears the error before loading
                // starts, so in practice only one of the two is set.
                when {
                    // The `?:` is needed because a delegated `var` cannot be smart-cast to
                    // non-null.
                    errorMessage != null -> Text(
                        errorMessage ?: "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    isLoading -> CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }

            Spacer(Modifier.height(if (compact) 4.dp else 16.dp))

            // 3×4 keypad: 1–9, blank, 0, delete.
            val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "del"))
            // Ignores taps while a login is running, in addition to the keys being disabled. Any
            // key press hides the previous error.
            fun onKey(key: String) {
                if (isLoading) return
                errorMessage = null
                // Deleting from an empty PIN leaves it empty, and digits past the sixth are
                // dropped.
                pin = when (key) {
                    "del" -> pin.dropLast(1)
                    else -> if (pin.length < PIN_LENGTH) pin + key else pin
                }
                // Reads `pin` after the assignment above, so the digit just typed is counted when
                // checking for completion.
                if (pin.length == PIN_LENGTH) submit(pin)
            }
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(vertical = if (compact) 4.dp else 6.dp),
                ) {
                    // The blank label in the last row takes up a cell, so "0" stays under "8" and
                    // "del" under "9".
                    row.forEach { key ->
                        PinKey(label = key, size = keySize, enabled = !isLoading) { onKey(key) }
                    }
                }
            }

            // Disabled during login so the user cannot leave the screen while the request is
            // running.
            TextButton(
                onClick = onChangeShopOrUser,
                enabled = !isLoading,
                modifier = Modifier.padding(
                    top = if (compact) 0.dp else 12.dp,
                    bottom = if (compact) 0.dp else 8.dp,
                ),
            ) { Text("Changer de boutique / utilisateur") }
        }
    }
}

/** One keypad key. `""` renders an invisible placeholder; `"del"` renders the delete glyph. */
@Composable
private fun PinKey(label: String, size: Dp, enabled: Boolean, onClick: () -> Unit) {
    // The empty label still takes `size` so the row keeps three equal cells. Every other label
    // becomes a clickable surface, and `enabled` blocks clicks while loading.
    when (label) {
        "" -> Box(Modifier.size(size))
        else -> Surface(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(14.dp),
            color = if (label == "del") Color.Transparent else ZbGreenPale,
            modifier = Modifier.size(size),
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (label == "del") {
                    // Plain glyph rather than an Icon.
                    Text("⌫", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
                } else {
                    Text(
                        label,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontFamily = SpaceMono,
                        fontWeight = FontWeight.Bold,
                        fontSize = 22.sp,
                    )
                }
            }
        }
    }
}

/**
 * Trims the name, splits it on single spaces and drops the blank pieces that repeated spaces
 * leave. It then takes the first letter of at most two words, uppercased. For example, "  jean
 * paul dupont" gives "JP", "marie" gives "M", and an empty or all-space name gives "?".
 */
internal fun initialsOf(fullname: String): String =
    fullname.trim().split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
