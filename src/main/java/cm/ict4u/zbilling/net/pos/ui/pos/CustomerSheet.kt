/*
 * A modal bottom sheet for choosing the customer of a sale: it searches a customers repository as
 * the user types and reports the choice through callbacks. CustomerSheet keeps the query, results,
 * searching flag and error message as remembered state. An effect keyed on the query waits 300 ms,
 * searches with the trimmed text and writes back either results or an error. That state then picks
 * what the list shows. CustomerRow draws each tappable entry and SheetHint draws the status lines.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.CustomersRepository
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

import kotlinx.coroutines.delay

/**
 * onSelected receives a Customer, or null for an anonymous ticket. onCreate receives the trimmed
 * query text, which may be empty. onDismiss runs on swipe, outside tap or the close button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerSheet(customersRepository: CustomersRepository, onSelected: (Customer?) -> Unit, onCreate: (String) -> Unit, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Customer>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val searchFocus = remember { FocusRequester() }

    // Autofocus du champ recherche à l'ouverture
    LaunchedEffect(Unit) { searchFocus.requestFocus() }

    // Compose cancels and restarts this block on every query change, so the delay works as a
    // debounce. Typing "a" then "ab" within 300 ms cancels the "a" run during its wait, so only
    // "ab" is searched.
    LaunchedEffect(query) {
        // Clearing first keeps an error from the previous query from hiding the new state.
        errorMessage = null
        if (query.isBlank()) {
            // A blank or whitespace-only query never reaches the repository; stale results and the
            // spinner are cleared.
            results = emptyList(); isSearching = false; return@LaunchedEffect
        }
        // This is set before the wait, so the list shows "Recherche…" during the debounce as well
        // as the request.
        isSearching = true
        delay(300)
        // Surrounding spaces are dropped, so " 677 " is searched as "677".
        when (val res = customersRepository.search(query.trim())) {
            is ApiResult.Success -> results = res.data
            is ApiResult.Error -> {
                // Old matches are dropped so they do not linger beside the error text.
                results = emptyList()
                errorMessage = res.message
            }
        }
        // Only reached if this run was not cancelled; a cancelled run leaves the flag true, and
        // the run that replaced it sets it again.
        isSearching = false
    }

    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        // The content is capped at 85% of the available height; the list below takes what the
        // header and search field leave through weight(1f).
        Column(modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.85f)) {

            // Header : icône + titre + bouton fermeture
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(PosIcons.person, null, tint = ZbGreenDark, modifier = Modifier.size(20.dp))
                Text("Sélectionner un client",
                    color = ZbText, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp))
                // This close button calls onDismiss directly. It is the same callback the sheet
                // gets as onDismissRequest.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(ZbGreenPale)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(PosIcons.close, "Fermer", tint = ZbText, modifier = Modifier.size(18.dp))
                }
            }

            HorizontalDivider(color = ZbBorder)

            // Champ recherche
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .focusRequester(searchFocus),
                textStyle = TextStyle(color = ZbText, fontSize = 16.sp),
                cursorBrush = SolidColor(ZbGreenDark),
                decorationBox = { inner ->
                    Surface(
                        shape = RoundedCornerShape(24.dp),
                        color = ZbGreenPale,
                        border = BorderStroke(1.5.dp, ZbBorder),
                    ) {
                        Box(
                            modifier = Modifier
                                .height(46.dp)
                                .padding(horizontal = 16.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder shows only for an exactly empty query; a query of
                            // spaces hides it even though the effect treats that query as blank.
                            if (query.isEmpty()) Text(
                                "Rechercher…",
                                color = ZbTextMuted,
                                fontSize = 16.sp
                            )
                            inner()
                        }
                    }
                }
            )

            HorizontalDivider(color = ZbBorder)

            // Liste
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(10.dp)
            ) {
                // These two rows stay at the top whatever the search state, so creating a customer
                // or going anonymous is always one tap away.
                item { CustomerRow("Nouveau client", null, PosIcons.addCircle, Color.White, ZbGreenMid) { onCreate(query.trim()) } }
                item { CustomerRow("Sans client (ticket anonyme)", null, PosIcons.person, ZbGreenPale, italic = true) { onSelected(null) } }

                when {
                    // Branch order sets priority: searching, then error, then blank prompt, then
                    // no matches, then the results keyed by uuid. errorMessage is non-null here
                    // because of the check just above. Each result shows its phone as a second
                    // line only when the phone is not blank.
                    isSearching -> item { SheetHint("Recherche…") }
                    errorMessage != null -> item { SheetHint(errorMessage!!) }
                    query.isBlank() -> item { SheetHint("Tapez un nom ou un téléphone…") }
                    results.isEmpty() -> item { SheetHint("Aucun client trouvé") }
                    else -> items(results, key = { it.uuid }) { c ->
                        CustomerRow(
                            label = c.fullname,
                            sub = c.phone?.takeIf { it.isNotBlank() },
                            icon = PosIcons.person,
                            bg = Color.White,
                        ) { onSelected(c) }
                    }
                }
            }
        }
    }
}

/**
 * A muted status line used in place of results inside the customer list.
 */
@Composable
fun SheetHint(text: String) {
    Text(text, color = ZbTextMuted, fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 14.dp))
}

/**
 * One full-width bordered, clickable card in the customer list. The label is one line, cut with an
 * ellipsis. The italic flag also mutes the label colour, which marks the anonymous entry. iconTint
 * defaults to the muted text colour unless the caller passes one, as the create row does.
 */
@Composable
private fun CustomerRow(
    label: String,
    sub: String?,
    icon: ImageVector,
    bg: Color,
    iconTint: Color = ZbTextMuted,
    italic: Boolean = false,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = bg,
        border = BorderStroke(1.dp, ZbBorder),
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, tint = iconTint, modifier = Modifier.size(18.dp))
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(
                    label,
                    color = if (italic) ZbTextMuted else ZbText,
                    fontSize = 14.sp,
                    fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null sub gives a single-line row; the caller passes null for a missing or
                // blank phone.
                if (sub != null) {
                    Text(sub, color = ZbTextMuted, fontSize = 11.5.sp, lineHeight = 14.sp)
                }
            }
        }
    }
}
