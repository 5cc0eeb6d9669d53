/*
 * Bottom-sheet pickers for the finance screens. PickerSheet filters a fixed list of PickerItem
 * entries by the typed query. It draws header rows, an optional "use the typed text" row, grouped
 * entries and an empty notice in one LazyColumn, each row through PickerRow. ContactPickerSheet
 * instead asks FinanceRepository.searchContacts once typing has paused for 300 ms, lists the
 * returned customers, and switches in place to a creation form when the new-contact row is tapped.
 * Both keep their query and results in remembered state, and a choice leaves only through the
 * onPick, onHeaderPick or onCustom callbacks.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Une ligne de liste ; [withCode] met en avant une ligne d'action (clé codée, hors liste). */
@Composable
fun PickerRow(item: PickerItem, withCode: Boolean = false, onClick: () -> Unit) {
    // The whole row is the click target. The title column takes the remaining width through
    // weight(1f), so a long title wraps instead of pushing the trailing text off the row.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                color = if (withCode) ZbGreenDark else ZbText,
                fontSize = 14.sp,
                fontWeight = if (withCode) FontWeight.Bold else FontWeight.SemiBold,
            )
            // Subtitle and trailing text are optional, and a null value emits no Text at all, so
            // rows without them are shorter.
            item.subtitle?.let { Text(it, color = ZbTextMuted, fontSize = 11.sp) }
        }
        item.trailing?.let { Text(it, color = ZbText, fontSize = 12.sp, fontFamily = SpaceMono) }
    }
}

/**
 * Liste de choix en feuille : lignes d'en-tête ([headerItems], rendues à [onHeaderPick]), puis
 * [items] regroupés par [PickerItem.group] et filtrés par la recherche. Avec [onCustom], le texte
 * tapé peut être utilisé tel quel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickerSheet(
    title: String,
    items: List<PickerItem>,
    onPick: (PickerItem) -> Unit,
    onDismiss: () -> Unit,
    headerItems: List<PickerItem> = emptyList(),
    searchable: Boolean = true,
    emptyMessage: String? = null,
    customLabel: String? = null,
    onCustom: ((String) -> Unit)? = null,
    onHeaderPick: (PickerItem) -> Unit = {},
) {
    // typed is the trimmed query, used both for filtering and for the custom row, so "  abc "
    // behaves like "abc".
    var query by remember { mutableStateOf("") }
    val typed = query.trim()
    // Filtering keeps the order of items and matches case-insensitively on the title or the
    // subtitle; a null subtitle counts as no match. Example: the query "dup" keeps a title
    // "Dupont" and also an item whose subtitle is "Dupuis SARL".
    val shown = if (typed.isEmpty()) items else items.filter {
        it.title.contains(typed, ignoreCase = true) || it.subtitle?.contains(typed, ignoreCase = true) == true
    }
    // skipPartiallyExpanded opens the sheet fully expanded, and a swipe or scrim dismissal is
    // forwarded to onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        // The content is capped at 85 % of the available height, so a long list scrolls inside the
        // sheet.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 14.dp)) {
            SheetTitle(title, onDismiss)
            // The field is still shown when searchable is false but onCustom is set, because the
            // custom row needs typed text.
            if (searchable || onCustom != null) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = searchPlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                )
            }
            LazyColumn {
                // Header rows are never filtered by the query, always come first and use the
                // highlighted action style.
                items(headerItems) { item -> PickerRow(item = item, withCode = true, onClick = { onHeaderPick(item) }) }
                // The typed text is offered unless an entry already carries exactly that title.
                if (onCustom != null && typed.isNotEmpty() && shown.none { it.title.equals(typed, ignoreCase = true) }) {
                    // The label falls back to "Utiliser" when customLabel is null, and onCustom
                    // receives the trimmed text, not the raw query.
                    item { PickerRow(PickerItem("custom", "${customLabel ?: "Utiliser"} « $typed »"), onClick = { onCustom(typed) }) }
                }
                // A group header (Eyebrow) is emitted whenever an entry's group differs from the
                // previous shown entry's group; getOrNull(-1) gives null for the first entry.
                // Headers are not merged, so groups in the order A, B, A produce three headers,
                // and a null group never produces one.
                shown.forEachIndexed { index, entry ->
                    val group = entry.group
                    if (group != null && group != shown.getOrNull(index - 1)?.group) item { Eyebrow(group) }
                    item { PickerRow(item = entry, onClick = { onPick(entry) }) }
                }
                // The empty message appears only when filtering leaves nothing; header and custom
                // rows can still be listed above it.
                if (shown.isEmpty() && emptyMessage != null) item { EmptyNotice(emptyMessage) }
            }
        }
    }
}

/**
 * Recherche d'un contact par nom ou téléphone ; avec [allowCreate], un nouveau contact
 * (fournisseur) peut être créé sur place puis choisi.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactPickerSheet(
    title: String,
    repository: FinanceRepository,
    allowCreate: Boolean,
    onPick: (Customer) -> Unit,
    onDismiss: () -> Unit,
) {
    // scope runs the create call started from a button click, outside composition.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // results holds the last successful search, and a failed search only sets error while the
    // previous results stay on screen.
    var results by remember { mutableStateOf<List<Customer>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Nom proposé pour le contact en création : non nul tant que le formulaire est ouvert.
    val creating = remember { mutableStateOf<String?>(null) }

    // Debounced like the invoice search; a blank query clears the results.
    LaunchedEffect(query) {
        if (query.isBlank()) { results = emptyList(); return@LaunchedEffect }
        // LaunchedEffect restarts on every query change and cancels this delay, so only a query
        // left unchanged for 300 ms is sent, trimmed, to searchContacts.
        delay(300)
        // Success also clears any earlier error message.
        when (val r = repository.searchContacts(query.trim())) {
            is ApiResult.Success -> { results = r.data; error = null }
            is ApiResult.Error -> error = r.message
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 14.dp)) {
            SheetTitle(title, onDismiss)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = namePlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                shape = RoundedCornerShape(12.dp),
            )
            // The error line sits above both the form and the list, so a failed search or creation
            // shows in either mode.
            error?.let { Text(it, color = ZbDangerDark, fontSize = 12.sp) }
            // creating acts as the mode switch: null shows the result list, and a string, even an
            // empty one, opens the form prefilled with it.
            val initial = creating.value
            if (initial != null) {
                // Creation form, in the sheet itself: name (prefilled from the search) and phone.
                var name by remember(initial) { mutableStateOf(initial) }
                // Keying these on initial resets name, phone and busy whenever the form is
                // reopened with a different prefill.
                var phone by remember(initial) { mutableStateOf("") }
                var busy by remember(initial) { mutableStateOf(false) }
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    newContactTitle()
                    TextInput("Nom", name, { name = it })
                    TextInput("Téléphone", phone, { phone = it }, keyboardNumeric = true)
                    Row {
                        // Cancel goes back to the list and drops the error; query and results are
                        // kept.
                        TextButton(onClick = { creating.value = null; error = null }, content = cancelLabel)
                        TextButton(
                            enabled = name.isNotBlank() && !busy,
                            onClick = {
                                busy = true
                                scope.launch {
                                    // busy blocks a second tap while the call runs, and the error
                                    // callback passed here is what resets it; the creating state
                                    // is handed to createContactAndPick as well.
                                    createContactAndPick(repository, name, phone, true, onPick, { error = it; busy = false }, creating)
                                }
                            },
                        ) { Text("Créer") }
                    }
                }
            } else {
                LazyColumn {
                    // The hint shows only while the query is blank, when the effect has also
                    // emptied the results.
                    if (query.isBlank()) item(content = typeHint)
                    // Each customer becomes a row with its uuid as id, fullname as title and phone
                    // as subtitle.
                    items(results) { c -> PickerRow(item = PickerItem(c.uuid, c.fullname, c.phone), onClick = { onPick(c) }) }
                    // Without allowCreate the list offers search results only.
                    if (allowCreate) {
                        item {
                            // The new-contact row shows the trimmed query as its subtitle, or none
                            // when it is empty, and tapping it seeds the form with that same text.
                            PickerRow(
                                item = PickerItem("new", "+ Nouveau contact", query.trim().ifEmpty { null }),
                                withCode = true,
                                onClick = { error = null; creating.value = query.trim() },
                            )
                        }
                    }
                }
            }
        }
    }
}
