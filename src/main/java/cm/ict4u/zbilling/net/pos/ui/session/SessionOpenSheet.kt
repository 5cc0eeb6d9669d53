/*
 * Shows a bottom sheet for opening a sales session. It loads the payment methods, keeps only the
 * cash and mobile ones, and collects an opening amount for each one plus an optional note. The
 * button stays disabled until loading ends. On click, the raw digit strings become numbers, and
 * zero or blank amounts are dropped before openSession runs in a coroutine. Success hands control
 * to onOpened. An error shows its message and re-enables the button. The private SheetField draws
 * both the amount inputs and the note input with shared styling and placeholder handling.
 */
package cm.ict4u.zbilling.net.pos.ui.session

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.PaymentMethod
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

import kotlinx.coroutines.launch

/**
 * Feuille « Ouvrir une session ». Saisie du fonds d'ouverture dans chaque caisse
 * (mode espèce ou mobile money). Les montants nuls sont exclus à la validation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionOpenSheet(
    shopUuid: String,
    salesRepository: SalesRepository,
    onOpened: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The scope belongs to this composition, so the submit coroutine is cancelled if the sheet
    // leaves composition before openSession returns.
    val scope = rememberCoroutineScope()

    // Holds only the cash and mobile accounts after the load filter, and stays empty if loading
    // fails.
    var accounts by remember { mutableStateOf<List<PaymentMethod>>(emptyList()) }
    // Saisies brutes par compte : chiffres uniquement (aucune décimale),
    // converties en nombre à la validation.
    var amounts by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Is trimmed at submit, and a blank note is sent as null.
    var note by remember { mutableStateOf("") }
    // Starts true so the button is disabled and a spinner shows until the first load finishes,
    // whether it succeeds or fails.
    var isLoading by remember { mutableStateOf(true) }
    // Is reset only on error. After success it stays true, which keeps the button disabled and
    // blocks dismissal until onOpened takes over.
    var isSubmitting by remember { mutableStateOf(false) }
    // Can be set by either the load or the submit, and is cleared at the start of every submit
    // attempt.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Runs when the sheet enters composition and again whenever shopUuid changes. Mode values
    // other than "cash" and "mobile" are discarded.
    LaunchedEffect(shopUuid) {
        when (val result = salesRepository.listPaymentMethods()) {
            is ApiResult.Success -> accounts = result.data
                .filter { it.mode == "cash" || it.mode == "mobile" }
            is ApiResult.Error -> errorMessage = result.message
        }
        // Is reached on both outcomes, so the spinner goes away even when only an error remains.
        isLoading = false
    }

    // Swiping the sheet away or tapping outside it is ignored while a submit is running.
    // skipPartiallyExpanded opens the sheet directly at full height.
    ModalBottomSheet(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text(
                "Ouverture de session", color = ZbText,
                fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
            )
            Text(
                "Renseignez le montant initial dans chacune de vos caisses.",
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                color = ZbTextMuted, fontSize = 13.sp,
            )

            // Picks at most one state. The spinner shows while loading. The empty message shows
            // only when loading succeeded with no matching account. After a failed load neither
            // shows, and the error text below is displayed instead.
            when {
                isLoading -> Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = ZbGreenMid) }

                accounts.isEmpty() && errorMessage == null -> Text(
                    "Aucune caisse espèces ou mobile money.",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = ZbTextMuted, fontSize = 13.5.sp,
                )
            }

            // Renders nothing while loading or after a failed load, because accounts is still
            // empty then.
            accounts.forEach { pm ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        pm.name, color = ZbText, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 10.dp),
                    )
                    // Input is keyed by account uuid and keeps only digits, capped at 9
                    // characters. For example, "12 5a00" is stored as "12500", and a pasted "1.5"
                    // becomes "15". Each edit replaces that account's entry in a new map.
                    SheetField(
                        value = amounts[pm.uuid] ?: "",
                        onValueChange = { value ->
                            amounts = amounts + (pm.uuid to value.filter { c -> c.isDigit() }.take(9))
                        },
                        placeholder = "0",
                        numeric = true,
                        modifier = Modifier.width(130.dp),
                    )
                }
            }

            // The note is stored as typed, with no filtering or length limit.
            SheetField(
                value = note,
                onValueChange = { note = it },
                placeholder = "Note (facultative)",
                numeric = false,
                modifier = Modifier.fillMaxWidth(),
            )

            errorMessage?.let {
                Text(
                    it, modifier = Modifier.padding(top = 10.dp),
                    color = ZbDangerDark, fontSize = 13.sp,
                )
            }

            Button(
                onClick = {
                    isSubmitting = true
                    errorMessage = null
                    val amountsMajor = amounts.mapValues { (_, raw) ->
                        (raw.toDoubleOrNull() ?: 0.0)
                    }.filterValues { it > 0 }
                    scope.launch {
                        // Sends the shop, the account-uuid-to-amount map and the trimmed note or
                        // null.
                        when (val result = salesRepository.openSession(
                            shopUuid,
                            amountsMajor,
                            note.trim().ifEmpty { null },
                        )) {
                            is ApiResult.Success -> onOpened()
                            is ApiResult.Error -> {
                                // Shows the server or network message under the note field.
                                errorMessage = result.message
                                // Only the failure path re-enables the button and dismissal, so
                                // the user can correct the amounts and retry.
                                isSubmitting = false
                            }
                        }
                    }
                },
                enabled = !isLoading && !isSubmitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 20.dp)
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
            ) {
                // A small spinner sits beside the label while the request is pending.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp).size(18.dp),
                        color = Color.White, strokeWidth = 2.dp,
                    )
                }
                Text("Démarrer la session", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * Champ de montant/note minimal : fond vert pâle, bordure, texte 16sp et
 * padding horizontal 12. Le numérique est aligné à droite, la note à gauche ;
 * le placeholder suit le même alignement.
 */
@Composable
private fun SheetField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    numeric: Boolean,
    modifier: Modifier = Modifier,
) {
    // The same alignment is applied to the typed text and to the placeholder so they line up in
    // the same spot.
    val align = if (numeric) TextAlign.End else TextAlign.Start
    // singleLine keeps Enter from adding a newline. The numeric keyboard only suggests digits; the
    // caller's filter enforces them.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
        ),
        textStyle = TextStyle(
            color = ZbText, fontSize = 16.sp, textAlign = align,
            fontWeight = if (numeric) FontWeight.Bold else FontWeight.Normal,
        ),
        cursorBrush = SolidColor(ZbGreenDark),
        modifier = modifier,
        decorationBox = { inner ->
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = ZbGreenPale,
                border = BorderStroke(1.5.dp, ZbBorder),
            ) {
                // The fixed 48dp height keeps the amount fields and the note field the same size
                // whether or not they are empty.
                Box(
                    modifier = Modifier
                        .height(48.dp)
                        .padding(horizontal = 12.dp),
                    contentAlignment = if (numeric) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    // The placeholder appears only while value is empty. It is drawn before inner
                    // so the cursor and typed text sit on top. fillMaxWidth lets textAlign move it
                    // to the right edge for numeric fields.
                    if (value.isEmpty()) {
                        Text(
                            placeholder, modifier = Modifier.fillMaxWidth(),
                            color = ZbTextMuted, fontSize = 16.sp, textAlign = align,
                        )
                    }
                    // The editable text and cursor exist only through this call. Leaving it out
                    // would give a field that cannot show or edit text.
                    inner()
                }
            }
        },
    )
}
