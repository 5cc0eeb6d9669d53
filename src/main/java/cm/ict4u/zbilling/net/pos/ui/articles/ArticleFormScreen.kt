package cm.ict4u.zbilling.net.pos.ui.articles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.TextStyle
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.domain.model.Category
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.ui.components.BarcodeScannerView
import cm.ict4u.zbilling.net.pos.ui.pos.productBarcodeFormats
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight

import coil3.compose.AsyncImage

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ArticleFormScreen(
    shopUuid: String,
    productUuid: String?,
    catalogRepository: CatalogRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, so a save, upload or deletion
    // still running at that point is cancelled with it.
    val scope = rememberCoroutineScope()

    val article = remember { mutableStateOf<Product?>(null) }
    // Only an existing article has anything to load, so a new article opens straight on the empty
    // form.
    val isLoading = remember { mutableStateOf(productUuid != null) }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val ref = remember { mutableStateOf("") }
    val barcode = remember { mutableStateOf("") }
    val purchasePrice = remember { mutableStateOf("") }
    val controlQty = remember { mutableStateOf(false) }
    val selectedCategoryUuids = remember { mutableStateOf<Set<String>>(emptySet()) }
    val newCategoryNames = remember { mutableStateOf<List<String>>(emptyList()) }
    val allCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val showCategoryPicker = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val pendingPhotoUri = remember { mutableStateOf<Uri?>(null) }

    // Existing articles come from the local catalogue; categories are always reloaded.
    LaunchedEffect(productUuid) {
        if (productUuid != null) {
            val product = catalogRepository.findByUuid(shopUuid, productUuid)
            if (product != null) {
                fillForm(article, name, price, ref, barcode, controlQty, selectedCategoryUuids, newCategoryNames, product)
            } else {
                errorMessage.value = "Article introuvable dans le catalogue local."
            }
            // Loading ends whether or not the article was found. When it is missing, article stays
            // null and the form behaves as a creation form.
            isLoading.value = false
        }
        // This runs after the product lookup, so a category error replaces any "not found"
        // message.
        when (val result = catalogRepository.allCategories(shopUuid)) {
            is ApiResult.Success -> allCategories.value = result.data
            is ApiResult.Error -> errorMessage.value = result.message
        }
    }

    // GetContent hands back null when the user leaves the picker without choosing, and nothing is
    // uploaded then.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploadPhoto(scope, article, isSaving, errorMessage, successMessage, context, catalogRepository, shopUuid, uri)
        }
    }
    // TakePicture reports only success, not the file, so the target URI is read back from
    // pendingPhotoUri, which launchCamera sets before launching. A cancelled capture reports false
    // and uploads nothing.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingPhotoUri.value
        if (success && uri != null) {
            uploadPhoto(scope, article, isSaving, errorMessage, successMessage, context, catalogRepository, shopUuid, uri)
        }
    }
    // When permission is granted, the capture continues here, since takePhoto stopped after
    // asking.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchCamera(context, cameraLauncher, pendingPhotoUri)
        } else {
            errorMessage.value = "L'accès à la caméra est nécessaire pour prendre une photo."
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, enabled = !isSaving.value) {
                Text("←", fontSize = 22.sp)
            }
            // While an existing article is loading, or when it was not found, productUuid is set,
            // so the title already reads "Modifier".
            Text(
                if (article.value == null && productUuid == null) "Nouvel article" else "Modifier l'article",
                modifier = Modifier.padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        if (isLoading.value) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 40.dp))
        } else {
            FieldLabel("DÉSIGNATION *")
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            FieldLabel("PRIX DE VENTE (FCFA) *")
            OutlinedTextField(
                value = price.value,
                onValueChange = { price.value = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )

            FieldLabel("CATÉGORIES *")
            Surface(
                onClick = { showCategoryPicker.value = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.background,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                // Names of existing selected categories come first, in the order of allCategories,
                // followed by pending new names. A selected UUID missing from allCategories, for
                // example because the category load failed, is not shown but is still sent on
                // save.
                val selectedNames = allCategories.value
                    .filter { selectedCategoryUuids.value.contains(it.uuid) }
                    .map { it.name } + newCategoryNames.value
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (selectedNames.isEmpty()) "Choisir…" else selectedNames.joinToString(", "),
                        modifier = Modifier.weight(1.0f),
                        color = if (selectedNames.isEmpty()) {
                            MaterialTheme.colorScheme.outline
                        } else {
                            MaterialTheme.colorScheme.onBackground
                        },
                    )
                    Text("›", color = MaterialTheme.colorScheme.outline, fontSize = 20.sp)
                }
            }

            FieldLabel("RÉFÉRENCE")
            OutlinedTextField(
                value = ref.value,
                onValueChange = { ref.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Facultatif") },
                singleLine = true,
            )

            FieldLabel("CODE-BARRES")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = barcode.value,
                    // Barcodes are capped at 40 characters.
                    onValueChange = { barcode.value = it.take(40) },
                    modifier = Modifier.weight(1.0f),
                    singleLine = true,
                )
                OutlinedButton(
                    onClick = { showScanner.value = true },
                    modifier = Modifier.height(56.dp),
                ) { Text("Scanner") }
            }

            FieldLabel("PRIX D'ACHAT (FCFA)")
            OutlinedTextField(
                value = purchasePrice.value,
                onValueChange = { purchasePrice.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(if (article.value == null) "Facultatif" else "Laisser vide pour ne pas le changer")
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1.0f).padding(end = 12.dp)) {
                    Text("Contrôler le stock", fontWeight = FontWeight.Bold)
                    Text(
                        "Une vente au-delà du stock est refusée.",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(checked = controlQty.value, onCheckedChange = { controlQty.value = it })
            }

            // The else branch runs only when article is non-null.
            val stockText = if (article.value == null) {
                "Un article est créé avec un stock de 0. Les entrées de stock se font dans le back-office."
            } else {
                "Stock actuel : " + formatQuantity(article.value!!.stock) +
                    ". Les entrées de stock se font dans le back-office."
            }
            Text(
                stockText,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )

            errorMessage.value?.let { message ->
                Text(message, modifier = Modifier.padding(top = 14.dp), color = MaterialTheme.colorScheme.error)
            }
            successMessage.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier.padding(top = 14.dp),
                    color = ZbGreenDark,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Validation runs synchronously in saveArticle before any coroutine starts, so a
            // rejected form never sets isSaving.
            Button(
                onClick = {
                    saveArticle(
                        scope, article, name, price, ref, barcode, purchasePrice, controlQty,
                        selectedCategoryUuids, newCategoryNames, isSaving, errorMessage, successMessage,
                        catalogRepository, shopUuid, allCategories,
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(52.dp),
                enabled = !isSaving.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
            ) {
                if (isSaving.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp).size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                }
                Text(if (article.value == null) "Créer l'article" else "Enregistrer", fontWeight = FontWeight.Bold)
            }

            // Photo and deletion are only available once the article exists.
            article.value?.let { product ->
                FieldLabel("PHOTO")
                // Without an image URL, no preview is drawn, only the buttons.
                product.imageUrl?.let { imageUrl ->
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(0.5f).aspectRatio(1.0f).clip(RoundedCornerShape(14.dp)),
                        placeholder = ColorPainter(ZbGreenLight),
                        error = ColorPainter(ZbGreenLight),
                        contentScale = ContentScale.Crop,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        onClick = { takePhoto(context, permissionLauncher, cameraLauncher, pendingPhotoUri) },
                        modifier = Modifier.weight(1.0f),
                        enabled = !isSaving.value,
                    ) { Text("Prendre une photo") }
                    OutlinedButton(
                        onClick = { galleryLauncher.launch("image/*") },
                        modifier = Modifier.weight(1.0f),
                        enabled = !isSaving.value,
                    ) { Text("Galerie") }
                }
                TextButton(
                    onClick = { showDeleteDialog.value = true },
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    enabled = !isSaving.value,
                ) { Text("Supprimer l'article", color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // The dialog receives the current values as a starting point and edits its own copies. Only
    // onConfirm writes them back, so Annuler or dismissing discards the changes.
    if (showCategoryPicker.value) {
        CategoryPickerDialog(
            allCategories.value,
            selectedCategoryUuids.value,
            newCategoryNames.value,
            onConfirm = { uuids, names ->
                selectedCategoryUuids.value = uuids
                newCategoryNames.value = names
                showCategoryPicker.value = false
            },
            onDismiss = { showCategoryPicker.value = false },
        )
    }

    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    article.value?.let { product ->
                        scope.launch {
                            // isSaving disables the back button, save, photo and delete controls
                            // while the request runs.
                            isSaving.value = true
                            errorMessage.value = null
                            // On success the screen is left through onBack. On error the form
                            // stays open with the message shown.
                            when (val result = catalogRepository.deleteProduct(shopUuid, product.uuid)) {
                                is ApiResult.Success -> onBack()
                                is ApiResult.Error -> errorMessage.value = result.message
                            }
                            isSaving.value = false
                        }
                    }
                }) {
                    Text("Supprimer", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) { Text("Annuler") }
            },
            title = { Text("Supprimer l'article ?", fontWeight = FontWeight.Bold) },
            text = { Text("« ${article.value?.name.orEmpty()} » sera retiré du catalogue.") },
        )
    }

    // This is drawn after the form with an opaque background, so it covers the form completely
    // until a code is read or the user cancels.
    if (showScanner.value) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .safeDrawingPadding(),
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
                Text(
                    "Scannez le code-barres de l'article",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
                BarcodeScannerView(
                    {
                        // A scanned value gets the same 40-character cap as typed input.
                        barcode.value = it.take(40)
                        showScanner.value = false
                    },
                    Modifier.fillMaxWidth().aspectRatio(1.0f),
                    productBarcodeFormats,
                )
                OutlinedButton(
                    onClick = { showScanner.value = false },
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                ) { Text("Annuler") }
            }
        }
    }
}

@Composable
private fun FieldLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.outline,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Copies a loaded or saved product into the form fields. Pending new category names are cleared,
 * because after a save they come back as real categories in product.categories. The purchase price
 * field is not touched.
 */
private fun fillForm(
    article: MutableState<Product?>,
    name: MutableState<String>,
    price: MutableState<String>,
    ref: MutableState<String>,
    barcode: MutableState<String>,
    controlQty: MutableState<Boolean>,
    selectedCategoryUuids: MutableState<Set<String>>,
    newCategoryNames: MutableState<List<String>>,
    product: Product,
) {
    article.value = product
    name.value = product.name
    price.value = formatPriceForInput(product.price)
    ref.value = product.reference.orEmpty()
    barcode.value = product.barcode.orEmpty()
    controlQty.value = product.controlQty
    selectedCategoryUuids.value = product.categories.map { it.uuid }.toSet()
    newCategoryNames.value = emptyList()
}

/**
 * If the camera permission is already held, capture starts at once. Otherwise the request result
 * continues in the permissionLauncher callback.
 */
private fun takePhoto(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoUri: MutableState<Uri?>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        launchCamera(context, cameraLauncher, pendingPhotoUri)
    } else {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

private fun launchCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoUri: MutableState<Uri?>,
) {
    // The camera app writes the picture into a cache file shared through the FileProvider.
    val photoFile = File.createTempFile("article_", ".jpg", context.cacheDir)
    // The authority must match a FileProvider declared for this package as
    // "<packageName>.fileprovider". FileProvider throws IllegalArgumentException when no provider
    // matches.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
    // This must be stored before launching, because the TakePicture callback only receives a
    // boolean.
    pendingPhotoUri.value = uri
    cameraLauncher.launch(uri)
}

private fun uploadPhoto(
    scope: CoroutineScope,
    article: MutableState<Product?>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    context: Context,
    catalogRepository: CatalogRepository,
    shopUuid: String,
    uri: Uri,
) {
    // Without a saved article there is no UUID to attach the photo to, so nothing happens. The
    // photo buttons are only shown once an article exists.
    val product = article.value ?: return
    scope.launch {
        isSaving.value = true
        errorMessage.value = null
        successMessage.value = null
        val jpegBytes = loadScaledJpeg(context, uri)
        if (jpegBytes == null) {
            errorMessage.value = "Impossible de lire l'image sélectionnée."
            // isSaving has to be reset before this early return, or every control would stay
            // disabled.
            isSaving.value = false
            return@launch
        }
        when (val result = catalogRepository.uploadProductPhoto(shopUuid, product.uuid, jpegBytes)) {
            is ApiResult.Success -> {
                val updated = result.data
                // A success without an updated article is reported as an error, and the current
                // article is kept.
                if (updated != null) {
                    article.value = updated
                    successMessage.value = "Photo enregistrée."
                } else {
                    errorMessage.value = "Le serveur n'a pas renvoyé l'article mis à jour."
                }
            }
            is ApiResult.Error -> errorMessage.value = result.message
        }
        isSaving.value = false
    }
}

private fun saveArticle(
    scope: CoroutineScope,
    article: MutableState<Product?>,
    name: MutableState<String>,
    price: MutableState<String>,
    ref: MutableState<String>,
    barcode: MutableState<String>,
    purchasePrice: MutableState<String>,
    controlQty: MutableState<Boolean>,
    selectedCategoryUuids: MutableState<Set<String>>,
    newCategoryNames: MutableState<List<String>>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    catalogRepository: CatalogRepository,
    shopUuid: String,
    allCategories: MutableState<List<Category>>,
) {
    // Surrounding spaces are dropped, and a name made only of spaces counts as empty.
    val trimmedName = name.value.trim()
    if (trimmedName.isEmpty()) {
        errorMessage.value = "La désignation est obligatoire."
        return
    }
    // A comma is accepted as the decimal separator: "1500,5" becomes 1500.5. An empty entry, or
    // one with a space inside such as "1 500", gives null and blocks the save.
    val parsedPrice = price.value.trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toDoubleOrNull()
    if (parsedPrice == null) {
        errorMessage.value = "Le prix doit être un nombre valide."
        return
    }
    // A blank purchase price is sent as null, in line with the placeholder that tells the user to
    // leave it empty to keep the current value.
    val purchaseValue = if (purchasePrice.value.trim().isEmpty()) null else {
        purchasePrice.value.trim().replace(',', '.').toDoubleOrNull()
    }
    val selectedUuids = selectedCategoryUuids.value
    val newNames = newCategoryNames.value
    // The request is built from the field values at tap time, so edits made while saving do not
    // change it. Reference and barcode are sent trimmed, as empty strings when blank.
    val fields = ProductUpsert(
        name = trimmedName,
        price = parsedPrice,
        reference = ref.value.trim(),
        barcode = barcode.value.trim(),
        purchasePrice = purchaseValue,
        controlQty = controlQty.value,
        categoryRefs = selectedUuids.toList(),
        newCategoryNames = newNames,
    )
    scope.launch {
        isSaving.value = true
        errorMessage.value = null
        successMessage.value = null
        // After a successful creation, fillForm sets article, so the next tap updates that article
        // instead of creating another.
        val currentArticle = article.value
        val result = if (currentArticle == null) {
            catalogRepository.createProduct(shopUuid, fields)
        } else {
            catalogRepository.updateProduct(shopUuid, currentArticle.uuid, fields)
        }
        when (result) {
            is ApiResult.Success -> {
                val saved = result.data
                if (saved != null) {
                    fillForm(article, name, price, ref, barcode, controlQty, selectedCategoryUuids, newCategoryNames, saved)
                    successMessage.value = "Article enregistré."
                    // New categories may have been created with the article.
                    val categoriesResult = catalogRepository.allCategories(shopUuid)
                    // A failed refresh keeps the previous list. The article itself is already
                    // saved at this point.
                    if (categoriesResult is ApiResult.Success) {
                        allCategories.value = categoriesResult.data
                    }
                }
            }
            is ApiResult.Error -> errorMessage.value = result.message
        }
        // This is reached on every path of the coroutine, so the controls are re-enabled after
        // both success and error.
        isSaving.value = false
    }
}

/**
 * Edits a working copy of the selection and of the pending new names. Nothing changes in the form
 * until Valider is pressed.
 */
@Composable
private fun CategoryPickerDialog(
    categories: List<Category>,
    selected: Set<String>,
    newNames: List<String>,
    onConfirm: (Set<String>, List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so the initial values are only taken when the dialog enters
    // composition. Since it is removed when closed, each opening starts again from the form's
    // current values.
    val workingSelection = remember { mutableStateOf(selected) }
    val workingNewNames = remember { mutableStateOf(newNames) }
    val draftName = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(workingSelection.value, workingNewNames.value) }) {
                Text("Valider", color = ZbGreenDark, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annuler") }
        },
        title = { Text("Catégories", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Cochez les catégories ci-dessous, ou ajoutez-en une nouvelle " +
                        "en la saisissant (elle sera créée à la validation).",
                    color = MaterialTheme.colorScheme.outline,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = draftName.value,
                        onValueChange = { draftName.value = it },
                        modifier = Modifier.weight(1.0f),
                        textStyle = TextStyle(fontSize = 14.sp),
                        label = { Text("Nouvelle catégorie", modifier = Modifier.padding(0.dp), color = MaterialTheme.colorScheme.outline) },
                        singleLine = true,
                    )
                    // Blank names are ignored. A name matching an existing category is rejected
                    // ignoring case, so "boissons" is blocked by "Boissons". Pending names are
                    // compared with exact case, so "Snacks" does not block "snacks". A rejected
                    // name stays in the field.
                    OutlinedButton(onClick = {
                        val trimmed = draftName.value.trim()
                        if (trimmed.isNotEmpty()
                            && !categories.any { it.name.equals(trimmed, ignoreCase = true) }
                            && !workingNewNames.value.contains(trimmed)) {
                            workingNewNames.value = workingNewNames.value + trimmed
                            draftName.value = ""
                        }
                    }) { Text("Ajouter") }
                }
                // The empty hint appears only when there are neither existing categories nor
                // pending names.
                if (categories.isEmpty() && workingNewNames.value.isEmpty()) {
                    Text("Aucune catégorie pour l'instant.", modifier = Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.outline)
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (category in categories) {
                            item {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(
                                        checked = workingSelection.value.contains(category.uuid),
                                        onCheckedChange = { checked ->
                                            val current = workingSelection.value
                                            workingSelection.value = if (checked) current + category.uuid else current - category.uuid
                                        },
                                    )
                                    Text(category.name, modifier = Modifier.padding(start = 4.dp))
                                }
                            }
                        }
                        for (pendingName in workingNewNames.value) {
                            item {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        "$pendingName (en attente)",
                                        modifier = Modifier.weight(1.0f),
                                        color = MaterialTheme.colorScheme.onBackground,
                                    )
                                    // This removes the pending name by value. Adding never lets an
                                    // exact duplicate in, so only that entry goes.
                                    TextButton(onClick = { workingNewNames.value = workingNewNames.value - pendingName }) { Text("✕") }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
