package cm.ict4u.zbilling.net.pos.ui.articles

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cm.ict4u.zbilling.net.pos.domain.model.Category
import cm.ict4u.zbilling.net.pos.domain.model.Product

// A checkbox row for choosing a category; tapping the row or the checkbox toggles it.
@Composable
private fun CategoryCheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // The whole row is clickable so tapping the label also toggles. A tap on the checkbox itself
    // is handled by the checkbox, so onToggle still runs once per tap.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        // The new checked value is ignored, so the caller must flip the state from its current
        // value.
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Text(label)
    }
}

// Setters that write new values into the form's state holders.
@Suppress("NOTHING_TO_INLINE")
private inline fun setProductState(s: MutableState<Product>, v: Product) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setTextState11(s: MutableState<String>, v: String) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setTextState14(s: MutableState<String>, v: String) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setTextState17(s: MutableState<String>, v: String) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setTextState20(s: MutableState<String>, v: String) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setTextState23(s: MutableState<String>, v: String) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setTextState26(s: MutableState<String>, v: String) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setTextState29(s: MutableState<String>, v: String) { s.value = v }
/**
 * Readers are only notified when a new set is assigned here. Changing the current set in place
 * would not update the screen.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun setCategorySetState35(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setCategoryNamesState38(s: MutableState<List<String>>, v: List<String>) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setCategoriesState41(s: MutableState<List<Category>>, v: List<Category>) { s.value = v }
/**
 * The parameter is non-null, so this setter cannot clear the image Uri.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun setUriState53(s: MutableState<Uri?>, v: Uri) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setPickerSetState2(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setPickerNamesState5(s: MutableState<List<String>>, v: List<String>) { s.value = v }
@Suppress("NOTHING_TO_INLINE")
private inline fun setPickerTextState8(s: MutableState<String>, v: String) { s.value = v }
