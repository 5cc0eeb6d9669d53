package cm.ict4u.zbilling.net.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * Camera preview that decodes the codes of the given formats and hands each read text to
 * [onScanned]. The camera runs while the screen is resumed; the caller asks for the permission.
 * A code held in front of the camera is reported once, not on every frame.
 */
@Composable
fun BarcodeScannerView(
    onScanned: (String) -> Unit,
    modifier: Modifier = Modifier,
    formats: Collection<BarcodeFormat> = listOf(BarcodeFormat.QR_CODE),
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnScanned by rememberUpdatedState(onScanned)
    val view = remember(formats) {
        BarcodeView(context).apply { decoderFactory = DefaultDecoderFactory(formats) }
    }
    DisposableEffect(view, lifecycleOwner) {
        var last: String? = null
        view.decodeContinuous(BarcodeCallback { result ->
            val text = result.text ?: return@BarcodeCallback
            if (text != last) {
                last = text
                currentOnScanned(text)
            }
        })
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> view.resume()
                Lifecycle.Event.ON_PAUSE -> view.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            view.stopDecoding()
            view.pause()
        }
    }
    AndroidView(factory = { view }, modifier = modifier)
}
