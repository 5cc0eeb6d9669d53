package cm.ict4u.zbilling.net.pos.ui.articles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.domain.model.Category
import cm.ict4u.zbilling.net.pos.domain.model.Product
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Asks for the camera permission first when it has not been granted yet.
private fun takePhoto(
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: MutableState<Uri?>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        launchCamera(context, camera, photoUri)
    } else {
        // The camera is not started on this path; only the permission request is launched.
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}

private fun launchCamera(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: MutableState<Uri?>,
) {
    val uri = context.newPhotoUri()
    // The URI is kept in state before launching, so it is already set when the camera returns its
    // result.
    photoUri.value = uri
    camera.launch(uri)
}

private fun removeFromCatalog(
    scope: CoroutineScope,
    selectedProduct: MutableState<Product?>,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    catalogRepository: CatalogRepository,
    shopUuid: String,
    onBack: () -> Unit,
) {
    // With no product selected nothing happens, and the busy and error states stay as they were.
    val product = selectedProduct.value ?: return
    isBusy.value = true
    // The previous error is cleared before the request so a stale message never shows beside a new
    // attempt.
    errorMessage.value = null
    scope.launch {
        when (val result = catalogRepository.removeFromCatalog(shopUuid, product.uuid)) {
            is ApiResult.Success -> onBack()
            is ApiResult.Error -> {
                errorMessage.value = result.message
                // Busy is cleared only on error; on success the screen is left through onBack
                // while still busy.
                isBusy.value = false
            }
        }
    }
}

@Composable
private fun removeWarningText(selectedProduct: MutableState<Product?>) {
    val name = selectedProduct.value?.name?.trim()
    Text(
        "« $name » ne sera plus vendu dans cette boutique. Sa fiche, son stock et son " +
            "historique restent dans l'entreprise. Pour le remettre au catalogue, il " +
            "faudra passer par le back-office.",
    )
}

@Composable
private fun confirmRemoveButton(
    scope: CoroutineScope,
    catalogRepository: CatalogRepository,
    shopUuid: String,
    onBack: () -> Unit,
    showConfirmRemove: MutableState<Boolean>,
    selectedProduct: MutableState<Product?>,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    TextButton(
        onClick = {
            showConfirmRemove.value = false
            removeFromCatalog(
                scope,
                selectedProduct,
                isBusy,
                errorMessage,
                catalogRepository,
                shopUuid,
                onBack,
            )
        },
    ) {
        Text("Retirer")
    }
}

@Composable
private fun cancelRemoveButton(showConfirmRemove: MutableState<Boolean>) {
    TextButton(onClick = { showConfirmRemove.value = false }) {
        Text("Annuler")
    }
}

@Composable
private fun FieldLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        letterSpacing = 1.sp,
        color = MaterialTheme.colorScheme.outline,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
    )
}

// region Dialogue de choix des catégories
@Composable
private fun CategoryPickerDialog(
    categories: List<Category>,
    selectedUuids: Set<String>,
    newNames: List<String>,
    onConfirm: (Set<String>, List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once from the arguments; edits stay local until confirm, and later argument changes
    // are not picked up while the dialog stays shown.
    val selected = remember { mutableStateOf(selectedUuids) }
    val newSelected = remember { mutableStateOf(newNames) }
    val newName = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choisir les catégories") },
        text = { categoryPickerContent(categories, newName, selected, newSelected) },
        confirmButton = {
            categoryPickerConfirmButton(
                categories,
                onConfirm,
                newName,
                selected,
                newSelected,
            )
        },
        dismissButton = { categoryPickerDismissButton(onDismiss) },
    )
}

// Selects an existing category with the typed name, or queues it as a new one.
private fun addNewName(
    categories: List<Category>,
    newName: MutableState<String>,
    selected: MutableState<Set<String>>,
    newNames: MutableState<List<String>>,
) {
    val name = newName.value.trim()
    // Blank input returns before the field is cleared, so typed spaces stay in it.
    if (name.isEmpty()) return
    // Case-insensitive match, so typing "boissons" selects an existing "Boissons" instead of
    // queuing a duplicate.
    val existing = categories.firstOrNull { it.name.equals(name, ignoreCase = true) }
    if (existing != null) {
        selected.value = selected.value + existing.uuid
    } else if (newNames.value.none { it.equals(name, ignoreCase = true) }) {
        newNames.value = newNames.value + name
    }
    // Cleared even when the name was already selected or queued.
    newName.value = ""
}
// endregion
