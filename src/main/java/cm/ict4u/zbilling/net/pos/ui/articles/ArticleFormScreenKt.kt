package cm.ict4u.zbilling.net.pos.ui.articles

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.domain.model.Category
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.domain.model.ProductDraft
import kotlinx.coroutines.launch

@Composable
fun ArticleFormScreen(
    shopUuid: String,
    catalogRepository: CatalogRepository,
    existing: Product?,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Si `existing` est non nul, on est en mode "modification", sinon "création"
    var article by remember { mutableStateOf(existing) }
    var isBusy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var infoMessage by remember { mutableStateOf<String?>(null) }

    var name by remember { mutableStateOf(existing?.name?.trim().orEmpty()) }
    var price by remember { mutableStateOf(existing?.let { formatQuantity(it.price).replace(',', '.') }.orEmpty()) }
    var ref by remember { mutableStateOf(existing?.ref.orEmpty()) }
    var barcode by remember { mutableStateOf(existing?.barcode.orEmpty()) }
    // Prix d'achat : facultatif (n'existe pas dans `Product`).
    var buyPrice by remember { mutableStateOf("") }
    var controlQty by remember { mutableStateOf(existing?.controlQty ?: false) }

    // Catégories : on pré-coche celles de l'article en cours de modification.
    var selectedCategoryUuids by remember { mutableStateOf(existing?.categoryUuids?.toSet().orEmpty()) }
    var newCategoryNames by remember { mutableStateOf(emptyList<String>()) }
    var newCategoryName by remember { mutableStateOf("") }
    // null tant que les catégories n'ont pas été chargées.
    var allCategories by remember { mutableStateOf<List<Category>?>(null) }

    // Recopie un article enregistré dans les champs du formulaire.
    fun fill(product: Product) {
        article = product
        name = product.name.trim()
        price = formatQuantity(product.price).replace(',', '.')
        ref = product.ref.orEmpty()
        barcode = product.barcode.orEmpty()
        controlQty = product.controlQty
        selectedCategoryUuids = product.categoryUuids.toSet()
        newCategoryNames = emptyList()
    }

    fun save() {
        // A comma is read as the decimal point, so "0,50" and "0.50" both give 0.5. Any other
        // separator, such as a space or an apostrophe, makes the parse return null and the sale
        // price is rejected below.
        val priceValue = price.replace(',', '.').toDoubleOrNull()
        val buyPriceValue = buyPrice.replace(',', '.').ifBlank { null }?.toDoubleOrNull()

        // Validations locales bloquantes, avant tout appel réseau :
        // - la désignation est obligatoire ;
        // - le prix de vente doit être un nombre strictement supérieur à 0 ;
        // - le prix d'achat, s'il est renseigné, doit être un nombre valide ;
        // - au moins une catégorie, existante ou nouvelle, doit être choisie.
        if (name.isBlank()) {
            errorMessage = "La désignation est obligatoire."
            return
        }
        if (priceValue == null || priceValue <= 0) {
            errorMessage = "Le prix de vente doit être supérieur à 0."
            return
        }
        if (buyPrice.isNotBlank() && buyPriceValue == null) {
            errorMessage = "Le prix d'achat n'est pas un nombre."
            return
        }
        if (selectedCategoryUuids.isEmpty() && newCategoryNames.isEmpty()) {
            errorMessage = "Choisissez au moins une catégorie."
            return
        }

        val draft = ProductDraft(name, priceValue, ref, barcode, buyPriceValue, controlQty, selectedCategoryUuids.toList(), newCategoryNames)
        // The busy flag is set before launching and disables every control, so a second save
        // cannot start while one is running.
        isBusy = true
        errorMessage = null
        infoMessage = null

        scope.launch {
            // Take a snapshot of the article before the call. fill() replaces it on success, and
            // the create/update message must reflect the state when the save began.
            val currentArticle = article
            val result = if (currentArticle != null) {
                catalogRepository.updateProduct(shopUuid, currentArticle.uuid, draft)
            } else {
                catalogRepository.createProduct(shopUuid, draft)
            }
            when (result) {
                is ApiResult.Success -> {
                    // Rester sur la même page après la création pour permettre l'ajout d'une photo.
                    fill(result.data)
                    // The purchase price field is hidden in edit mode and Product has no such
                    // field. Clearing it stops the same value from being sent again with every
                    // later update.
                    buyPrice = ""
                    infoMessage = if (currentArticle == null) "Article créé. Vous pouvez lui ajouter une photo." else "Article enregistré."
                    // Recharger les catégories après l'enregistrement pour que toute nouvelle catégorie créée
                    // apparaisse immédiatement et ne soit plus considérée comme "nouvelle".
                    val categoryResult = catalogRepository.allCategories(shopUuid)
                    // A failed reload is ignored because the article itself is already saved.
                    if (categoryResult is ApiResult.Success) {
                        allCategories = categoryResult.data
                    }
                }
                is ApiResult.Error -> {
                    errorMessage = result.message
                }
            }
            // Reached for both outcomes, so the form is always unlocked again.
            isBusy = false
        }
    }

    fun uploadPhoto(uri: Uri) {
        // A photo needs the uuid of a saved article, so nothing happens before the first save.
        val currentArticle = article ?: return
        isBusy = true
        errorMessage = null
        infoMessage = null
        scope.launch {
            val jpeg = loadReducedJpeg(context, uri)
            if (jpeg == null) {
                errorMessage = "Cette image n'a pas pu être lue."
                isBusy = false
                return@launch
            }
            val result = catalogRepository.uploadProductImage(shopUuid, currentArticle.uuid, jpeg)
            when (result) {
                is ApiResult.Success -> {
                    // Only the article is replaced. The form fields keep whatever the user has
                    // typed.
                    article = result.data
                    infoMessage = "Photo enregistrée."
                }
                is ApiResult.Error -> {
                    errorMessage = result.message
                }
            }
            isBusy = false
        }
    }

    // Choix de la nouvelle photo (uniquement en modification).
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploadPhoto(uri)
        }
    }

    // Runs once when the screen enters composition. Later refreshes happen only after a successful
    // save.
    LaunchedEffect(Unit) {
        val result = catalogRepository.allCategories(shopUuid)
        if (result is ApiResult.Success) {
            allCategories = result.data
        } else {
            // Anything that is not a Success is assumed to be an Error. The cast throws for any
            // other result type.
            errorMessage = (result as ApiResult.Error).message
        }
    }

    // Derived from article, not existing, so the screen switches to edit mode right after a
    // successful creation.
    val isEditing = article != null

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
        // En-tête : retour + titre.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Leaving is blocked while a request is running.
            IconButton(onBack, enabled = !isBusy) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Spacer(Modifier.width(8.dp))
            Text(if (isEditing) "Modifier un article" else "Nouvel article", style = MaterialTheme.typography.titleLarge)
        }

        Spacer(Modifier.height(12.dp))

        // Colonne scrollable contenant le formulaire lui-même.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text("Informations de l'article", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(name, onValueChange = { name = it }, label = { Text("Désignation *") }, singleLine = true, enabled = !isBusy, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(price, onValueChange = { price = it }, label = { Text("Prix de vente *") }, supportingText = { Text("Chiffres sans séparateur et l'unité (ex : 480 ou 0.50 = 0,50 FCFA, 1'500 CHF, 5 EUR)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, enabled = !isBusy, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(ref, onValueChange = { ref = it }, label = { Text("Référence") }, singleLine = true, enabled = !isBusy, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(barcode, onValueChange = { barcode = it }, label = { Text("Code-barres") }, singleLine = true, enabled = !isBusy, modifier = Modifier.fillMaxWidth())

            // The purchase price can be entered only when creating an article.
            if (!isEditing) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(buyPrice, onValueChange = { buyPrice = it }, label = { Text("Prix d'achat (facultatif)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, enabled = !isBusy, modifier = Modifier.fillMaxWidth())
            }

            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(controlQty, onCheckedChange = { controlQty = it }, enabled = !isBusy)
                Spacer(Modifier.width(8.dp))
                Text("Contrôler la quantité (stock)")
            }

            Spacer(Modifier.height(12.dp))
            Text("Catégorie *", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))

            if (allCategories == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Chargement des catégories...")
                }
            } else {
                if ((allCategories ?: emptyList()).isEmpty()) {
                    Text("Aucune catégorie existante : créez-en une ci-dessous.", color = MaterialTheme.colorScheme.outline)
                } else {
                    // Cases à cocher : plusieurs catégories possibles.
                    (allCategories ?: emptyList()).forEach { category ->
                        val checked = selectedCategoryUuids.contains(category.uuid)
                        // The whole row toggles the category. A new set is assigned instead of
                        // changing the old one, so the state change triggers recomposition.
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(enabled = !isBusy) { selectedCategoryUuids = if (checked) selectedCategoryUuids - category.uuid else selectedCategoryUuids + category.uuid }) {
                            // onCheckedChange is null so the click is handled once, by the row.
                            Checkbox(checked, onCheckedChange = null, enabled = !isBusy)
                            Spacer(Modifier.width(8.dp))
                            Text(category.name)
                        }
                    }
                }
                // Catégories ajoutées dans cette session, pas encore enregistrées côté serveur.
                newCategoryNames.forEachIndexed { index, categoryName ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        // Pending categories are always shown as checked and cannot be unticked.
                        // Removing one is the only way to deselect it.
                        Checkbox(true, onCheckedChange = null)
                        Text(categoryName, modifier = Modifier.weight(1f).padding(start = 8.dp))
                        // Removal works by position on a copy of the list, so the state change is
                        // observed.
                        IconButton({ newCategoryNames = newCategoryNames.toMutableList().also { list -> list.removeAt(index) } }, enabled = !isBusy) { Icon(Icons.Default.Close, "Retirer") }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    OutlinedTextField(newCategoryName, onValueChange = { newCategoryName = it }, label = { Text("Nouvelle catégorie") }, singleLine = true, enabled = !isBusy, modifier = Modifier.weight(1f))
                    // The name is trimmed and added only if it is non-empty and matches no pending
                    // or existing category, ignoring case. A rejected name stays in the field with
                    // no message.
                    IconButton({ val clean = newCategoryName.trim(); if (clean.isNotEmpty() && newCategoryNames.none { it.equals(clean, ignoreCase = true) } && allCategories.orEmpty().none { it.name.equals(clean, ignoreCase = true) }) { newCategoryNames = newCategoryNames + clean; newCategoryName = "" } }, enabled = newCategoryName.isNotBlank() && !isBusy) { Icon(Icons.Default.Add, "Ajouter la catégorie") }
                }
            }

            if (article != null) {
                Spacer(Modifier.height(12.dp))
                OutlinedButton({ picker.launch("image/*") }, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Image, null); Text("Changer la photo") }
            }
        }

        // Messages de retour et bouton d'enregistrement (restent toujours visibles).
        if (errorMessage != null) {
            // errorMessage is a delegated property and cannot be smart-cast, so the null check
            // just above is what guards the !!.
            Text(errorMessage!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        if (infoMessage != null) {
            Text(infoMessage!!, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }

        Button({ save() }, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
            if (isBusy) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.onPrimary)
            }
            Text("Enregistrer")
        }
    }
}
