package cm.ict4u.zbilling.net.pos.ui.articles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cm.ict4u.zbilling.net.pos.domain.model.Category

// Category picker dialog content: a row to type a new category name, then a scrollable
// list of the pending new names followed by the existing categories.
@Composable
fun CategoryPickerBody(
    allCategories: List<Category>,
    newNameTextState: MutableState<String>,
    selectedUuidsState: MutableState<Set<String>>,
    newCategoryNamesState: MutableState<List<String>>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = newNameTextState.value,
                onValueChange = { newNameTextState.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Nouvelle catégorie") },
                singleLine = true
            )
            TextButton(onClick = {
                addNewName(allCategories, newNameTextState, selectedUuidsState, newCategoryNamesState)
            }) { Text("Ajouter") }
        }
        // Capped at 320dp so a long category list scrolls inside the dialog.
        Column(
            modifier = Modifier
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            for (name in newCategoryNamesState.value) {
                CategoryCheckRow(
                    "$name (nouvelle)",
                    true,
                    {
                        // Pending names always show as checked; unchecking drops the name from the
                        // list instead of keeping it unselected. List minus removes only the first
                        // match, so a duplicated name loses one entry per tap.
                        newCategoryNamesState.value = newCategoryNamesState.value - name
                    }
                )
            }
            for (cat in allCategories) {
                val checked = cat.uuid in selectedUuidsState.value
                CategoryCheckRow(cat.name, checked, {
                    // Reads the current set inside the click rather than the captured checked
                    // value, and assigns a new set so the state change triggers recomposition.
                    selectedUuidsState.value = if (cat.uuid in selectedUuidsState.value) {
                        selectedUuidsState.value - cat.uuid
                    } else {
                        selectedUuidsState.value + cat.uuid
                    }
                })
            }
        }
    }
}

@Composable
fun CategoryPickerConfirmButton(
    allCategories: List<Category>,
    onConfirm: (Set<String>, List<String>) -> Unit,
    newNameTextState: MutableState<String>,
    selectedUuidsState: MutableState<Set<String>>,
    newCategoryNamesState: MutableState<List<String>>,
) {
    // Runs the same add step as the Ajouter button before reading the state, so a name still typed
    // in the field is handled before onConfirm receives the selection.
    TextButton(onClick = {
        addNewName(allCategories, newNameTextState, selectedUuidsState, newCategoryNamesState)
        onConfirm(selectedUuidsState.value, newCategoryNamesState.value)
    }) { Text("OK") }
}

@Composable
fun CategoryPickerCancelButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Annuler") }
}
