/*
 * Provides a Compose screen that creates or edits a shop's catalogue article, attaches a photo to
 * it and removes it from the shop. ArticleFormScreen holds every field as remembered state and
 * passes those state objects to top-level helpers. The helpers validate input, call
 * CatalogRepository in the screen's coroutine scope and write the results back. fillForm is the
 * only place that copies a Product into the form fields. The photo and removal controls appear
 * only once article holds a product, so a new article must be saved before either can be used. The
 * category picker keeps its own copy of the choice and hands it back only on confirm, and
 * loadScaledJpeg shrinks pictures before they are uploaded.
 */
package cm.ict4u.zbilling.net.pos.ui.articles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.domain.model.Category
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.domain.model.ProductDraft
import cm.ict4u.zbilling.net.pos.ui.components.BarcodeScannerView
import cm.ict4u.zbilling.net.pos.ui.pos.productBarcodeFormats
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDanger
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight

import coil3.compose.AsyncImage

import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.floor
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits the product named by productUuid, or starts an empty form when it is null. onBack is
 * called by the back button and after a successful removal. While a request runs, isSaving
 * disables the back, save, photo and removal buttons.
 */
@Composable
fun ArticleFormScreen(
    shopUuid: String,
    productUuid: String?,
    catalogRepository: CatalogRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Every request started by the helpers runs in this scope, so it is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Holds the product as last loaded or returned by the server. Null means the article does not
    // exist yet: saveArticle then creates it, and the photo and removal section stays hidden.
    val article = remember { mutableStateOf<Product?>(null) }
    // Starts true only when an existing product must be looked up, so a new form shows its fields
    // at once.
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
    // Existing categories are chosen by uuid. Names typed in the picker that match no category
    // wait in newCategoryNames until a save sends them.
    val selectedCategoryUuids = remember { mutableStateOf<Set<String>>(emptySet()) }
    val newCategoryNames = remember { mutableStateOf<List<String>>(emptyList()) }
    val allCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val showCategoryPicker = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // rememberSaveable keeps the camera target across activity recreation while the camera app is
    // in front, so the TakePicture callback can still find the file that was written.
    val pendingPhotoUri = rememberSaveable { mutableStateOf<Uri?>(null) }

    // Existing articles come from the local catalogue; categories are always reloaded.
    LaunchedEffect(productUuid) {
        // If the lookup misses, article stays null, so the form behaves as a new article while
        // showing the error. isLoading is cleared in both cases.
        if (productUuid != null) {
            val product = catalogRepository.findByUuid(shopUuid, productUuid)
            if (product != null) {
                fillForm(article, name, price, ref, barcode, controlQty, selectedCategoryUuids, newCategoryNames, product)
            } else {
                errorMessage.value = "Article introuvable dans le catalogue local."
            }
            isLoading.value = false
        }
        // If this load fails, allCategories stays empty, and the picker can then only queue new
        // names.
        when (val result = catalogRepository.allCategories(shopUuid)) {
            is ApiResult.Success -> allCategories.value = result.data
            is ApiResult.Error -> errorMessage.value = result.message
        }
    }

    // GetContent returns null when the user backs out of the picker, and nothing is uploaded then.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploadPhoto(scope, article, isSaving, errorMessage, successMessage, context, catalogRepository, shopUuid, uri)
        }
    }
    // TakePicture reports only success. The picture itself is in the file whose uri launchCamera
    // stored before starting the camera.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingPhotoUri.value
        if (success && uri != null) {
            uploadPhoto(scope, article, isSaving, errorMessage, successMessage, context, catalogRepository, shopUuid, uri)
        }
    }
    // Reached only when takePhoto found the camera permission missing. A grant goes straight on to
    // the camera.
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
                Text("\u2039", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp)
            }
            // After a creation, article is set, so the title switches to editing. A failed lookup
            // also shows the editing title, because productUuid is not null.
            Text(
                if (article.value == null && productUuid == null) "Nouvel article" else "Modifier l'article",
                modifier = Modifier.padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // Only the spinner is shown until the lookup has finished.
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
                // Lists chosen existing categories in allCategories order, then the pending new
                // names. For example, selected "Boissons" plus new "Snacks" gives "Boissons,
                // Snacks". A selected uuid that is missing from allCategories shows no name.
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
                placeholder = { Text("Générée automatiquement si vide") },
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
            // fillForm never writes this field. It therefore starts empty even for an existing
            // article, and keeps what was typed after a save.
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

            // The !! holds because this branch is taken only when article.value is not null. For
            // example, a stock of 2.5 shows "Stock actuel : 2,5.".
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

            // There is one error slot and one success slot. Save and upload clear both when their
            // request starts; removal clears only the error.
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

            // Validation runs synchronously on the click. Only a valid form starts a request, and
            // that request sets isSaving, which disables this button.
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
                // Nothing is drawn until the product has an imageUrl. The light green painter
                // fills the square while loading and when loading fails.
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
                    // takePhoto asks for the camera permission first when it is not yet granted.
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
                // Only opens the confirmation dialog; nothing is sent from here.
                TextButton(
                    onClick = { showDeleteDialog.value = true },
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    enabled = !isSaving.value,
                ) { Text("Retirer du catalogue de la boutique", color = ZbDanger, fontWeight = FontWeight.Bold) }
            }
        }
    }

    // The dialog receives the current choice as its starting values and writes it back only
    // through onConfirm. Dismissing the dialog drops its edits.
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

    // Removal asks first; only "Retirer" sends the request, and the screen is left on success.
    if (showDeleteDialog.value) {
        // Tapping outside the dialog or pressing Annuler only hides it.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = {
                confirmRemoveButton(scope, catalogRepository, shopUuid, onBack, showDeleteDialog, article, isSaving, errorMessage)
            },
            dismissButton = { cancelRemoveButton(showDeleteDialog) },
            title = { Text("Retirer cet article ?") },
            text = { removeWarningText(article) },
        )
    }

    // Shown while showScanner is true, after the form content.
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
                        // Uses the same 40-character cap as typed input. Closing the scanner here
                        // means one scan fills the field per opening.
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

/**
 * The small bold caption in the outline colour placed above each form field.
 */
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
 * Copies a product into the form fields and makes it the current article. It runs after loading
 * and after each successful save, so the fields show what the server returned. Pending new names
 * are cleared and purchasePrice is left untouched. For example, a price of 1500.0 is written as
 * "1500" and a null barcode as an empty string.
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
    ref.value = product.ref.orEmpty()
    barcode.value = product.barcode.orEmpty()
    controlQty.value = product.controlQty
    selectedCategoryUuids.value = product.categoryUuids.toSet()
    newCategoryNames.value = emptyList()
}

/**
 * Goes straight to the camera when CAMERA is already granted. Otherwise the request result arrives
 * in permissionLauncher's callback, which calls launchCamera itself on a grant.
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

/**
 * The uri must be stored before launching, because TakePicture's result holds only a boolean. The
 * callback reads the target from pendingPhotoUri.
 */
private fun launchCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoUri: MutableState<Uri?>,
) {
    val uri = context.newPhotoUri()
    pendingPhotoUri.value = uri
    cameraLauncher.launch(uri)
}

/**
 * Does nothing without a saved article, since the image is sent for its uuid. Otherwise it marks
 * the screen busy, clears both messages, scales the picture off the main thread and uploads it. On
 * success the returned product replaces article, which updates the shown photo. isSaving is
 * cleared after the read-failure path and after either response.
 */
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
    val product = article.value ?: return
    scope.launch {
        isSaving.value = true
        errorMessage.value = null
        successMessage.value = null
        // A null result covers a missing stream, an image that cannot be decoded, and any
        // exception raised while scaling.
        val jpegBytes = loadScaledJpeg(context, uri)
        if (jpegBytes == null) {
            errorMessage.value = "Impossible de lire l'image sélectionnée."
            isSaving.value = false
            return@launch
        }
        when (val result = catalogRepository.uploadProductImage(shopUuid, product.uuid, jpegBytes)) {
            is ApiResult.Success -> {
                article.value = result.data
                successMessage.value = "Photo enregistrée."
            }
            is ApiResult.Error -> errorMessage.value = result.message
        }
        isSaving.value = false
    }
}

/**
 * Validates in a fixed order and stops at the first failure, showing its message without starting
 * a request: name, sale price, purchase price, then categories. A valid form becomes one
 * ProductDraft. The draft is sent as a creation when article is null and as an update otherwise.
 */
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
    val trimmedName = name.value.trim()
    if (trimmedName.isEmpty()) {
        errorMessage.value = "La désignation est obligatoire."
        return
    }
    // A comma is accepted as the decimal separator: "12,5" becomes 12.5. An empty field becomes
    // null and gets the invalid-number message rather than a message of its own.
    val parsedPrice = price.value.trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toDoubleOrNull()
    if (parsedPrice == null) {
        errorMessage.value = "Le prix doit être un nombre valide."
        return
    }
    // Zero and negative values such as "-3" parse successfully but are refused here.
    if (parsedPrice <= 0) {
        errorMessage.value = "Le prix de vente doit être supérieur à 0."
        return
    }
    // A blank purchase price is sent as null, in line with the placeholder that tells the user to
    // leave it empty to keep the current value. One that is filled in must be a number.
    val purchaseValue = if (purchasePrice.value.trim().isEmpty()) null else {
        purchasePrice.value.trim().replace(',', '.').toDoubleOrNull()
    }
    // For example, "abc" yields null in a non-blank field and is refused. A field of spaces also
    // yields null, but that null is kept as the value.
    if (purchasePrice.value.isNotBlank() && purchaseValue == null) {
        errorMessage.value = "Le prix d'achat n'est pas un nombre."
        return
    }
    val selectedUuids = selectedCategoryUuids.value
    val newNames = newCategoryNames.value
    // At least one category, existing or new, must be chosen.
    if (selectedUuids.isEmpty() && newNames.isEmpty()) {
        errorMessage.value = "Choisissez au moins une catégorie."
        return
    }
    // ref and barcode are sent trimmed and may be empty strings. categoryUuids follows the set's
    // iteration order.
    val fields = ProductDraft(
        name = trimmedName,
        price = parsedPrice,
        ref = ref.value.trim(),
        barcode = barcode.value.trim(),
        buyPrice = purchaseValue,
        controlQty = controlQty.value,
        categoryUuids = selectedUuids.toList(),
        newCategoryNames = newNames,
    )
    // The draft is built before launching, so edits made while the request runs are not included.
    scope.launch {
        isSaving.value = true
        errorMessage.value = null
        successMessage.value = null
        // Whether to create or update is decided from article at this point, and the same value
        // chooses the success message.
        val currentArticle = article.value
        val result = if (currentArticle == null) {
            catalogRepository.createProduct(shopUuid, fields)
        } else {
            catalogRepository.updateProduct(shopUuid, currentArticle.uuid, fields)
        }
        when (result) {
            is ApiResult.Success -> {
                // The form stays open after a creation so that a photo can be added.
                fillForm(article, name, price, ref, barcode, controlQty, selectedCategoryUuids, newCategoryNames, result.data)
                successMessage.value = if (currentArticle == null) "Article créé. Vous pouvez lui ajouter une photo." else "Article enregistré."
                // New categories may have been created with the article.
                val categoriesResult = catalogRepository.allCategories(shopUuid)
                // A failed reload is ignored, so the previous list and the success message both
                // stay.
                if (categoriesResult is ApiResult.Success) {
                    allCategories.value = categoriesResult.data
                }
            }
            is ApiResult.Error -> errorMessage.value = result.message
        }
        isSaving.value = false
    }
}

// Asks for the removal of the article from this shop's catalogue.
private fun removeFromCatalog(
    scope: CoroutineScope,
    selectedProduct: MutableState<Product?>,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    catalogRepository: CatalogRepository,
    shopUuid: String,
    onBack: () -> Unit,
) {
    val product = selectedProduct.value ?: return
    // isBusy is set before the coroutine starts, so the buttons disable on the same click. On
    // success it stays true because onBack leaves the screen; only an error re-enables the
    // buttons.
    isBusy.value = true
    errorMessage.value = null
    scope.launch {
        when (val result = catalogRepository.removeFromCatalog(shopUuid, product.uuid)) {
            is ApiResult.Success -> onBack()
            is ApiResult.Error -> {
                errorMessage.value = result.message
                isBusy.value = false
            }
        }
    }
}

@Composable
private fun removeWarningText(selectedProduct: MutableState<Product?>) {
    // The dialog opens only from the section shown for an existing article, so this is that
    // article's trimmed designation.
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
    // Hides the dialog before sending the request. Progress and any error then show on the form.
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
        Text("Retirer", color = ZbDanger)
    }
}

@Composable
private fun cancelRemoveButton(showConfirmRemove: MutableState<Boolean>) {
    TextButton(onClick = { showConfirmRemove.value = false }) {
        Text("Annuler")
    }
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
    // are not picked up while the dialog stays shown. Since it is removed when closed, each
    // opening starts again from the form's current values.
    val selected = remember { mutableStateOf(selectedUuids) }
    // newSelected holds the pending names in the same way, and newName holds text that has not yet
    // been added.
    val newSelected = remember { mutableStateOf(newNames) }
    val newName = remember { mutableStateOf("") }

    // Both buttons read the same local states, so the confirm button sees every toggle made in the
    // body.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Catégories", fontWeight = FontWeight.Bold) },
        text = { CategoryPickerBody(categories, newName, selected, newSelected) },
        confirmButton = {
            CategoryPickerConfirmButton(
                categories,
                onConfirm,
                newName,
                selected,
                newSelected,
            )
        },
        dismissButton = { CategoryPickerCancelButton(onDismiss) },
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
    if (name.isEmpty()) return
    // The match ignores case: typing "boissons" when "Boissons" exists selects that category
    // instead of queueing a duplicate.
    val existing = categories.firstOrNull { it.name.equals(name, ignoreCase = true) }
    if (existing != null) {
        selected.value = selected.value + existing.uuid
    } else if (newNames.value.none { it.equals(name, ignoreCase = true) }) {
        newNames.value = newNames.value + name
    }
    // The field is cleared whether the name was selected, queued or ignored. Blank text returned
    // earlier and left the field as it was.
    newName.value = ""
}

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
        Text(
            "Cochez les catégories ci-dessous, ou ajoutez-en une nouvelle " +
                "en la saisissant (elle sera créée à la validation).",
            modifier = Modifier.padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.outline,
        )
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
        // The empty hint needs both lists to be empty, because pending names also appear as rows.
        if (allCategories.isEmpty() && newCategoryNamesState.value.isEmpty()) {
            Text("Aucune catégorie pour l'instant.", modifier = Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.outline)
        }
        // The list is capped at 320dp and scrolls on its own inside the dialog.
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
                        // list instead of keeping it unselected. addNewName never queues the same
                        // name twice, so only that entry goes.
                        newCategoryNamesState.value = newCategoryNamesState.value - name
                    }
                )
            }
            for (cat in allCategories) {
                // checked is read on each composition, while the toggle re-reads the set at tap
                // time to decide whether to add or remove.
                val checked = cat.uuid in selectedUuidsState.value
                CategoryCheckRow(cat.name, checked, {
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
    // Adding first means text that was typed but never added with Ajouter is still included in the
    // confirmed choice. onConfirm then receives the local values.
    TextButton(onClick = {
        addNewName(allCategories, newNameTextState, selectedUuidsState, newCategoryNamesState)
        onConfirm(selectedUuidsState.value, newCategoryNamesState.value)
    }) { Text("Valider") }
}

@Composable
fun CategoryPickerCancelButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Annuler") }
}

// A checkbox row for choosing a category; tapping the row or the checkbox toggles it.
@Composable
private fun CategoryCheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // The checkbox ignores its new value and runs the same toggle as the row, so either target
    // flips the state once per tap.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Text(label)
    }
}
// endregion

/** Quantité sans ".0" pour les valeurs entières, virgule décimale sinon : "3", "2,5". */
private fun formatQuantity(quantity: Double): String {
    // Whole values go through toLong, so they show no ".0" and no exponent. For example,
    // 12000000.0 gives "12000000" rather than Double's "1.2E7".
    if (quantity == floor(quantity)) return quantity.toLong().toString()
    return quantity.toString().replace('.', ',')
}

/** A price as the price field takes it back: "1500", "0.5" (point, which the parser reads too). */
private fun formatPriceForInput(price: Double): String = formatQuantity(price).replace(',', '.')

/**
 * A new cache file for the camera app to write the picture into, shared through the FileProvider
 * declared for this package as "<packageName>.fileprovider" (res/xml/file_paths: the cache dir).
 * FileProvider throws IllegalArgumentException when no provider matches.
 */
private fun Context.newPhotoUri(): Uri {
    // createTempFile makes a fresh, empty file with a unique name between the prefix and the
    // suffix, so each shot has its own target.
    val photoFile = File.createTempFile("article_", ".jpg", cacheDir)
    return FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
}

/**
 * Reads the picture at [uri] and re-encodes it as a JPEG whose longer side is at most
 * [maxSide] pixels, so a camera shot is not uploaded at full size. Null when it can't be read.
 */
private suspend fun loadScaledJpeg(context: Context, uri: Uri, maxSide: Int = 1280): ByteArray? =
    withContext(Dispatchers.IO) {
        // Any exception from the resolver or the decoder becomes a null result through getOrNull.
        runCatching {
            // The first pass reads only the dimensions and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // Picks the largest power of two that still leaves the longer side at or above
            // maxSide. With 4000x3000 and 1280, 4000/2 = 2000 passes, so sample becomes 2; 4000/4
            // = 1000 fails, so the decode gives about 2000x1500. Unknown bounds of -1 keep sample
            // at 1.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            // The second pass opens a new stream, since the first one was consumed. A null stream
            // or a null bitmap ends with null.
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: return@runCatching null
            // Scales to an exact fit: 1280/2000 = 0.64 turns 2000x1500 into 1280x960. A picture
            // already within maxSide, such as 800x600, keeps its size and is only re-encoded.
            val scale = maxSide.toFloat() / max(decoded.width, decoded.height)
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
            } else decoded
            // Re-encodes at JPEG quality 85 into memory. This byte array is what
            // uploadProductImage receives.
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        }.getOrNull()
    }
