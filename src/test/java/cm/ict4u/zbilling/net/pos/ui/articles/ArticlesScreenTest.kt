/*
 * Tests the product list and article form against the stub server. Each test signs in, syncs the
 * shop's catalog into the local database, then drives the screens through Compose semantics. It
 * checks both the server's state and the local catalog. showArticles switches between list and
 * form through one state variable, so leaving the form returns to the list. Fields are addressed
 * by their index among editable text nodes, so the tests depend on the form's field order: name at
 * 0, price at 1 and barcode at 3.
 */
package cm.ict4u.zbilling.net.pos.ui.articles

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.ui.StubBackend
import cm.ict4u.zbilling.net.pos.ui.StubBackend.Companion.ok
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** The product list and form over the stand-in POS server, as MainNavigation joins them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
class ArticlesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance gets its own server and its own in-memory databases.
     */
    private val backend = StubBackend()
    private val server = backend.server
    private val catalog = backend.catalog
    /**
     * Seed identifiers, used exactly as the stub server defines them.
     */
    private val shop = "5b1a0c2e-0001-4000-8000-000000000001"
    private val water = "5b1a0c2e-0004-4000-8000-000000000001"

    @Before
    fun setUp() = runBlocking {
        backend.signIn()
        ok(catalog.sync(shop))
        Unit
    }

    // The database is left open: the list's live query still runs until the rule disposes it.
    @After
    fun tearDown() = backend.down()

    /** The list, and the form opened from it (null: list, "": new article, else its uuid). */
    private fun showArticles(start: String? = null, onLeave: () -> Unit = {}) = rule.setContent {
        // A test can open straight into a form by passing its start value.
        var form by remember { mutableStateOf(start) }
        val open = form
        if (open == null) {
            // The new-article action sets "" and a tapped row sets its uuid; the last callback
            // does nothing here.
            ArticlesScreen(shop, catalog, { form = "" }, { form = it }, {})
        } else {
            // An empty id becomes null so the form creates an article instead of editing one.
            // Leaving calls onLeave first, then returns to the list.
            ArticleFormScreen(shop, open.ifEmpty { null }, catalog, { onLeave(); form = null })
        }
    }

    /**
     * Index among all nodes that accept text input, in composition order.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Matches the exact text and waits up to 30 seconds, because saves go through the server.
     */
    private fun await(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun createdArticleIsOnServerAndInList() {
        showArticles()
        click("+  Nouvel article")
        click("Choisir…")
        // Picks an existing category and adds a new one in the same dialog, so the article gets
        // both.
        click("Boissons")
        rule.onNodeWithText("Nouvelle catégorie").performTextInput("Entretien")
        click("Valider")
        field(0).performTextInput("Savon 200 g")
        // The decimal comma must be read as 750.5.
        field(1).performTextInput("750,5")
        field(3).performTextInput("6151100000999")
        click("Créer l'article")
        await("Article créé. Vous pouvez lui ajouter une photo.")

        // single fails if the article was created zero times or more than once.
        val p = server.state.products.single { it.name == "Savon 200 g" }
        assertEquals(750.5, p.price, 0.0)
        assertEquals("6151100000999", p.barcode)
        // Category uuids on the server are mapped back to names and compared as a set, so order
        // does not matter.
        val names = p.categoryUuids.map { id -> server.state.categories.first { it.uuid == id }.name }
        assertEquals(setOf("Boissons", "Entretien"), names.toSet())
        // The ‹ control leaves the form and returns to the list, which must show the new article.
        click("\u2039")
        await("Savon 200 g")
        // Searching with 12 of the 13 barcode digits must still find the article and show its full
        // barcode.
        rule.onNodeWithText("Nom, référence ou code-barres…").performTextInput("615110000099")
        await("6151100000999")
    }

    @Test
    fun editedPriceIsSaved() {
        showArticles()
        await("Eau minérale 1,5 L")
        click("Eau minérale 1,5 L")
        await("Enregistrer")
        // Clears the field first; otherwise the typed value would be appended to the current
        // price.
        field(1).performTextClearance()
        field(1).performTextInput("550")
        click("Enregistrer")
        await("Article enregistré.")
        // The server, not just the screen, must hold the new price.
        assertEquals(550.0, server.state.product(water)!!.price, 0.0)
    }

    @Test
    fun cameraPhotoIsUploaded() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Stands in for the camera app: a picture behind the shared file's uri, and success.
        val camera = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                val jpeg = ByteArrayOutputStream().also {
                    Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
                }.toByteArray()
                // input is the uri the form hands the capture contract, so the generated 2000 ×
                // 1500 JPEG becomes readable there.
                shadowOf(app.contentResolver).registerInputStreamSupplier(input as Uri) { jpeg.inputStream() }
                // Reporting true tells the form the picture was taken, and no camera activity ever
                // runs.
                dispatchResult(code, true)
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = camera
            }) { ArticleFormScreen(shop, water, catalog, {}) }
        }
        await("Prendre une photo")
        click("Prendre une photo")
        await("Photo enregistrée.")
        val image = server.state.product(water)!!.image!!
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(image, 0, image.size)
        // The 2000-pixel-wide picture is stored 1280 wide, so the upload is expected to be scaled
        // down.
        assertEquals(1280, bitmap.width)
        // After the upload, the local catalog row also carries an image URL.
        assertNotNull(runBlocking { catalog.findByUuid(shop, water) }!!.imageUrl)
    }

    @Test
    fun removedArticleIsGone() {
        // Becomes true when the form leaves after the removal; the test waits for that before
        // checking.
        var left = false
        showArticles(water) { left = true }
        await("Retirer du catalogue de la boutique")
        click("Retirer du catalogue de la boutique")
        // The second click confirms the removal in the dialog.
        click("Retirer")
        rule.waitUntil(30_000) { left }
        // The article must be gone from both the server and the local catalog.
        assertNull(server.state.product(water))
        assertNull(runBlocking { catalog.findByUuid(shop, water) })
    }

    @Test
    fun formWithoutNameOrReadablePriceIsRefused() {
        // The count is taken first so the final check shows that neither refused attempt reached
        // the server.
        val before = server.state.products.size
        showArticles("")
        // With a price but no name, the form refuses on the name first.
        field(1).performTextInput("1 500")
        click("Créer l'article")
        rule.onNodeWithText("La désignation est obligatoire.").assertExists()
        field(0).performTextInput("Savon")
        // Once a name is given, the price "1 500" is still refused as not a valid number.
        click("Créer l'article")
        rule.onNodeWithText("Le prix doit être un nombre valide.").assertExists()
        assertEquals(before, server.state.products.size)
    }
}
