/*
 * The host's part of the start, under Robolectric (the host that runs this app here, through
 * JUnit): a stand-in for the device's launcher. It starts the POS server stand-in (unless
 * -Dpos.server.url names a running one), puts the device stand-ins in place (keystore, built-in
 * print service), launches MainActivity, then leaves a screenshot of the first screen in
 * target/launcher-screen.png and prints the screen's texts.
 * Run: mvn -B -q test -Dtest=PosLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package cm.ict4u.zbilling.net.pos.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosLauncher {
    private val server = PosStubServer()
    private val url: String = System.getProperty("pos.server.url")
        ?: server.start(Integer.getInteger("pos.stub.port", 0))

    init {
        AndroidKeyStoreStandIn.install()
        ElitePrintService.install(ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        app.waitForIdle()
        val root = app.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/launcher-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("POS server: $url (type it on the shop-code screen; shop code DEMO01)")
        println("Screenshot: ${file.absolutePath}")
        app.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node ->
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
                texts.forEach { println("  ${it.text}") }
            }
        server.stop()
    }
}
