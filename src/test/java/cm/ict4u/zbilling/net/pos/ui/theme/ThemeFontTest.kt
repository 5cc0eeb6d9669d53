/*
 * Checks the SpaceMono family: a text in the register style first renders inside the theme. The
 * family is then resolved directly through a font resolver at normal and at bold weight.
 */
package cm.ict4u.zbilling.net.pos.ui.theme

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import android.graphics.Typeface
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeFontTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun spaceMonoFontsLoadFromResources() {
        compose.setContent {
            ZBillingPosTheme { Text("12 500 FCFA", style = RegisterDisplayStyle.copy(fontSize = 20.sp)) }
        }
        compose.onNodeWithText("12 500 FCFA").assertExists()

        val resolver = createFontFamilyResolver(ApplicationProvider.getApplicationContext<android.content.Context>())
        val regular = resolver.resolve(SpaceMono, FontWeight.Normal).value as Typeface
        val bold = resolver.resolve(SpaceMono, FontWeight.Bold).value as Typeface
        // The normal face must not be the platform default. Bold passes if the typeface reports
        // bold, or at least differs from the normal face.
        assertNotEquals(Typeface.DEFAULT, regular)
        assertTrue(bold.isBold || bold != regular)
    }
}
