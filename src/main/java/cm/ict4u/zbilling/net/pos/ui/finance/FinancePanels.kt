/*
 * Compose panels for the wallet and transfer screens of the finance module. They cover a
 * searchable wallet list, a grid of movement scenarios for one wallet, the form for a chosen
 * scenario, a list of transfer favorites, and a source-to-destination transfer form. Callers pass
 * lists and callbacks in. The panels keep only local UI state: the search query, the amount, the
 * selected accounts, the note and which picker is open. Choices leave only through the callbacks.
 * Each form uses the same pattern: tapping a SelectField raises a flag that opens a PickerSheet,
 * whose onPick maps the picked key back to an object by uuid and clears the flag.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.domain.model.FinanceAccount
import cm.ict4u.zbilling.net.pos.domain.model.FinanceWallet
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.TransferDestination
import cm.ict4u.zbilling.net.pos.domain.model.TransferFavorite
import cm.ict4u.zbilling.net.pos.domain.model.WalletScenario
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbInfo
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

/** Liste des portefeuilles accessibles, avec champ de recherche par nom. */
@Composable
fun WalletListPanel(wallets: List<FinanceWallet>, onPick: (FinanceWallet) -> Unit) {
    // With no wallets at all, the function shows a back-office hint and returns early, so the
    // search field is never drawn.
    if (wallets.isEmpty()) {
        EmptyNotice(
            "Aucun portefeuille accessible. Créez-en un depuis le back-office : " +
                "Finances > Comptes > Nouveau compte > Portefeuille.",
        )
        return
    }
    // The query starts empty, so on first display every wallet passes the filter below.
    var query by remember { mutableStateOf("") }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        placeholder = { Text("Rechercher un portefeuille…") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
    // A blank query (including whitespace only) keeps every wallet. Otherwise the trimmed query
    // must appear anywhere in the name, ignoring case. For example, " caisse " matches "Petite
    // Caisse".
    val shown = wallets.filter {
        query.isBlank() || it.name.contains(query.trim(), ignoreCase = true)
    }
    // This notice only appears when wallets exist but none match. The forEach below then draws
    // nothing.
    if (shown.isEmpty()) EmptyNotice("Aucun portefeuille ne correspond à cette recherche.")
    // A tap only reports the wallet through onPick; the panel keeps no selection of its own.
    shown.forEach { wallet ->
        QeCard(onClick = { onPick(wallet) }) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    wallet.name,
                    color = ZbText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                BalanceText(wallet.balance)
            }
        }
    }
}

/** En-tête portefeuille (nom + solde) + les scénarios possibles. */
@Composable
fun WalletActionsPanel(wallet: FinanceWallet, onScenario: (WalletScenario) -> Unit) {
    WalletHead(wallet)
    Eyebrow("Quel mouvement ?")
    // chunked(2) lays the scenarios out two per row. With five entries the rows hold 2, 2 and 1
    // card, and because the lone card is weighted it fills the last row.
    WalletScenario.entries.chunked(2).forEach { pair ->
        // 2 cartes par ligne.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            pair.forEach { scenario ->
                QeCard(
                    modifier = Modifier.weight(1f),
                    onClick = { onScenario(scenario) },
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // Both the arrow and the colour come from realDirection rather than from
                        // the label, so they always agree with each other.
                        Text(
                            "${directionArrow(scenario.realDirection)} ${scenario.label}",
                            color = directionColor(scenario.realDirection),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The "{name}" placeholder in the subtitle is replaced by the wallet name,
                        // and long text is cut to two lines with an ellipsis.
                        Text(
                            scenario.subtitle.replace("{name}", wallet.name),
                            color = ZbTextMuted,
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

/** En-tête portefeuille (partagé entre l'action-picker et le formulaire). */
@Composable
private fun WalletHead(wallet: FinanceWallet) {
    // The same header is drawn by WalletActionsPanel and WalletFormPanel, so the name and balance
    // look identical on both screens.
    QeCard(color = ZbInfo) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(wallet.name, color = ZbText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Solde du portefeuille", color = ZbTextMuted, fontSize = 11.sp)
            }
            BalanceText(wallet.balance)
        }
    }
}

/**
 * Picks the first account whose mode is "cash", otherwise the first account, otherwise null for an
 * empty list. For example, [bank, cashA, cashB] gives cashA.
 */
private fun defaultAccount(accounts: List<FinanceAccount>) =
    accounts.firstOrNull { it.mode == "cash" } ?: accounts.firstOrNull()

/** Formulaire du scénario choisi : pavé numérique + compte utilisé + note. */
@Composable
fun WalletFormPanel(
    wallet: FinanceWallet,
    scenario: WalletScenario,
    accounts: List<FinanceAccount>,
    busy: Boolean,
    onCancel: () -> Unit,
    onSubmit: (account: FinanceAccount, amount: Long, note: String) -> Unit,
) {
    // The amount and the account are keyed on wallet and scenario, so switching either one resets
    // the amount and recomputes the default account. A change to accounts alone does not recompute
    // that default.
    val amount = remember(wallet, scenario) { AmountState() }
    var account by remember(wallet, scenario) { mutableStateOf(defaultAccount(accounts)) }
    // The note and the picker flag have no keys, so they survive a change of wallet or scenario
    // while this panel stays composed.
    var note by remember { mutableStateOf("") }
    var showAccountPicker by remember { mutableStateOf(false) }

    WalletHead(wallet)
    Text(
        scenario.subtitle.replace("{name}", wallet.name),
        modifier = Modifier.padding(start = 2.dp, bottom = 10.dp),
        color = ZbTextMuted,
        fontSize = 13.sp,
    )
    AmountEntry(amount)

    Column(modifier = Modifier.padding(top = 12.dp)) {
        // The label follows the real direction: Credit means the chosen account receives the
        // money, and any other direction means it pays.
        SelectField(
            label = if (scenario.realDirection == OpType.Credit) {
                "Caisse / compte qui reçoit l'argent"
            } else {
                "Caisse / compte qui verse l'argent"
            },
            value = account?.let { "${it.name} — ${formatAmount(it.balance)} FCFA" },
            placeholder = "Choisir un compte",
            onClick = { showAccountPicker = true },
        )
        TextInput("Note", note, { note = it }, "Note (facultative)")
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton("Retour", onClick = onCancel)
        // The button is enabled only with a positive amount and a selected account. onClick checks
        // the account again through let before calling onSubmit.
        ActionButton(
            text = "${scenario.label} ${formatAmount(amount.value)} FCFA",
            color = directionColor(scenario.realDirection),
            enabled = amount.value > 0 && account != null,
            busy = busy,
            onClick = { account?.let { onSubmit(it, amount.value, note) } },
            modifier = Modifier.weight(1f),
        )
    }

    // Picker items are keyed by uuid. If the picked key matches no account, account becomes null
    // and the submit button disables itself. Search is offered only above six accounts.
    if (showAccountPicker) {
        PickerSheet(
            title = "Caisse / compte utilisé",
            items = accounts.map {
                PickerItem(
                    key = it.uuid,
                    title = it.name,
                    subtitle = accountModeLabel(it.mode),
                    trailing = formatAmount(it.balance),
                )
            },
            onPick = {
                account = accounts.firstOrNull { acc -> acc.uuid == it.key }
                showAccountPicker = false
            },
            onDismiss = { showAccountPicker = false },
            searchable = accounts.size > 6,
        )
    }
}

/** Favoris de transferts + carte pour un nouveau transfert. */
@Composable
fun TransferHomePanel(
    favorites: List<TransferFavorite>,
    onFavorite: (TransferFavorite) -> Unit,
    onNew: () -> Unit,
) {
    Eyebrow("Transferts fréquents")
    // The hint replaces the favorite cards only; the new-transfer card below is still drawn.
    if (favorites.isEmpty()) {
        EmptyNotice(
            "Vos transferts habituels (vers la caisse principale, par exemple) " +
                "apparaîtront ici.",
        )
    }
    // Each card shows the route, the last amount and the use count. A tap hands the whole favorite
    // to onFavorite, which decides how to prefill the form.
    favorites.forEach { fav ->
        QeCard(onClick = { onFavorite(fav) }) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${fav.srcName} → ${fav.dstName}",
                        color = ZbText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "Dernier montant : ${formatAmount(fav.lastAmount)} FCFA",
                        color = ZbTextMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                    )
                    StatusPill("Fréquent · ${fav.count}×", PillKind.Warning)
                }
                Text("⇄", color = ZbAccent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // This card is always shown, whether or not any favorites exist.
    QeCard(onClick = onNew, color = ZbAccent) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "⇄ Autre nouveau transfert (tous les comptes)",
                color = ZbAccent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** Formulaire de transfert — compte source → compte/portefeuille
 *  destination · montant (dernier montant proposé en un tap) · note. */
@Composable
fun TransferFormPanel(
    accounts: List<FinanceAccount>,
    destinations: List<TransferDestination>,
    initialSourceUuid: String?,
    initialDestinationUuid: String?,
    lastAmount: Long?,
    busy: Boolean,
    onCancel: () -> Unit,
    onSubmit: (source: FinanceAccount, destinationUuid: String, amount: Long, note: String) -> Unit,
) {
    // None of these remember calls has keys. The initial source and destination are resolved only
    // on first composition, and later changes to the initial uuids do not reset them.
    val amount = remember { AmountState() }
    // If initialSourceUuid is null or unknown, the source falls back to the first account. It is
    // null only when accounts is empty.
    var source by remember {
        mutableStateOf(accounts.firstOrNull { it.uuid == initialSourceUuid } ?: accounts.firstOrNull())
    }
    // The destination has no fallback, so an unknown or null initial uuid leaves "Vers" on its
    // placeholder.
    var destination by remember {
        mutableStateOf(destinations.firstOrNull { it.uuid == initialDestinationUuid })
    }
    var note by remember { mutableStateOf("") }
    var showSourcePicker by remember { mutableStateOf(false) }
    var showDestPicker by remember { mutableStateOf(false) }

    SelectField(
        label = "Depuis",
        value = source?.let { "${it.name} — ${formatAmount(it.balance)} FCFA" },
        placeholder = "Compte source",
        onClick = { showSourcePicker = true },
    )
    // The balance is optional here. When it is null, only the destination name is shown, with no
    // separator.
    SelectField(
        label = "Vers",
        value = destination?.let { d ->
            listOfNotNull(d.name, d.balance?.let { "${formatAmount(it)} FCFA" })
                .joinToString(" — ")
        },
        placeholder = "Compte destination",
        onClick = { showDestPicker = true },
    )

    // The delegated var is copied into a local val so Kotlin can smart-cast it and read isWallet.
    val currentDestination = destination
    if (currentDestination != null && currentDestination.isWallet) {
        Text(
            "Vers un portefeuille : enregistré comme « Payer » (vous versez de l'argent au titulaire).",
            modifier = Modifier.padding(start = 2.dp, bottom = 10.dp),
            color = ZbInfo,
            fontSize = 12.sp,
        )
    }

    // The last amount is offered only when it is positive, as a label/value pair. A null or zero
    // lastAmount gives no shortcut.
    val lastAmountHistory = lastAmount?.takeIf { it > 0 }?.let {
        "Dernier : ${formatAmount(it)}" to it
    }
    AmountEntry(amount, lastAmount = lastAmountHistory)
    Column(modifier = Modifier.padding(top = 12.dp)) {
        TextInput("Note", note, { note = it }, "Note (facultative)")
    }
    // The source != null check stops the warning when both sides are unset, since null == null.
    // With only the destination unset, the uuids differ and nothing is shown.
    if (source != null && source?.uuid == destination?.uuid) {
        Text(
            "Le compte source et le compte destination doivent être différents.",
            modifier = Modifier.padding(bottom = 8.dp),
            color = directionColor(OpType.Debit),
            fontSize = 12.sp,
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton("Annuler", onClick = onCancel)
        // The verb is "Payer" for a wallet destination and "Transférer" otherwise. Submission
        // needs a positive amount, both ends selected and distinct uuids. onClick copies both into
        // locals for the null check and passes only the destination's uuid.
        ActionButton(
            text = "${if (destination?.isWallet == true) "Payer" else "Transférer"} " +
                "${formatAmount(amount.value)} FCFA",
            color = ZbAccent,
            enabled = amount.value > 0 &&
                source != null &&
                destination != null &&
                source?.uuid != destination?.uuid,
            busy = busy,
            onClick = {
                val srcAccount = source
                val dstAccount = destination
                if (srcAccount != null && dstAccount != null) {
                    onSubmit(srcAccount, dstAccount.uuid, amount.value, note)
                }
            },
            modifier = Modifier.weight(1f),
        )
    }

    // Picking a source does not clear a destination with the same uuid. The warning and the
    // disabled button above handle that case instead.
    if (showSourcePicker) {
        PickerSheet(
            title = "Compte source",
            items = accounts.map {
                PickerItem(
                    key = it.uuid,
                    title = it.name,
                    subtitle = accountModeLabel(it.mode),
                    trailing = formatAmount(it.balance),
                )
            },
            onPick = {
                source = accounts.firstOrNull { acc -> acc.uuid == it.key }
                showSourcePicker = false
            },
            onDismiss = { showSourcePicker = false },
            searchable = accounts.size > 6,
        )
    }
    if (showDestPicker) {
        // The current source is excluded from the candidates. sortedBy(isWallet) is stable and
        // puts false first, so accounts come before wallets and each group keeps its input order.
        // The pick is resolved against the full destinations list, and search stays off whatever
        // the count.
        val candidates = destinations.filter { it.uuid != source?.uuid }
        PickerSheet(
            title = "Compte destination",
            items = candidates.sortedBy { it.isWallet }.map {
                PickerItem(
                    key = it.uuid,
                    title = it.name,
                    subtitle = if (it.isWallet) "Portefeuille" else accountModeLabel(it.mode),
                    group = if (it.isWallet) "Portefeuilles" else "Comptes",
                    trailing = it.balance?.let { b -> formatAmount(b) },
                )
            },
            onPick = {
                destination = destinations.firstOrNull { acc -> acc.uuid == it.key }
                showDestPicker = false
            },
            onDismiss = { showDestPicker = false },
            searchable = false,
        )
    }
}
