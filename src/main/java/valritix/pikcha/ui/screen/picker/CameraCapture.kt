/*
 * Launches the system camera once for a fresh file and turns its result into one of three
 * callbacks, while a black full-screen backdrop with a close button stays beneath it. The effect
 * creates the file, stores its uri string in saveable state and only then launches the TakePicture
 * contract, because the launcher callback reads that stored string back. Any result other than a
 * saved picture with a known uri goes to onClose.
 */
package valritix.pikcha.ui.screen.picker

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import valritix.pikcha.R
import valritix.pikcha.ui.components.CircleIconButton
import valritix.pikcha.ui.components.PikchaIcons
import java.io.File

/**
 * Съёмка системной камерой: снимок пишется в новый файл в cacheDir/camera/, отданный камере через
 * FileProvider. Готовый снимок приходит в [onCaptured], отмена — в [onClose], отсутствие
 * приложения камеры — в [onFailure].
 */
@Composable
fun CameraCapture(
    onCaptured: (Uri) -> Unit,
    onFailure: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Переживает пересоздание активности, пока камера на экране, чтобы результат нашёл свой файл.
    var shot by rememberSaveable { mutableStateOf<String?>(null) }
    // TakePicture returns only a boolean, so the uri of the written file has to come from state
    // rather than from the result.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = shot?.let(Uri::parse)
        if (saved && uri != null) onCaptured(uri) else onClose()
    }
    LaunchedEffect(Unit) {
        // After recreation the restored uri is non-null, so the camera is not launched a second
        // time and the pending result still finds its file.
        if (shot != null) return@LaunchedEffect
        val uri = newShotUri(context)
        shot = uri.toString()
        try {
            camera.launch(uri)
        } catch (e: ActivityNotFoundException) {
            onFailure()
        }
    }
    Box(modifier.fillMaxSize().background(Color.Black).statusBarsPadding()) {
        CircleIconButton(
            icon = PikchaIcons.close,
            contentDescription = stringResource(R.string.cancel),
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
            containerColor = Color.White.copy(alpha = 0.12f), contentColor = Color.White,
        )
    }
}

/** Новый файл на каждый снимок, так что у каждого снимка свой uri. */
private fun newShotUri(context: Context): Uri {
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    // createTempFile puts a random part between the prefix and the suffix, so repeated calls never
    // return the same file.
    val file = File.createTempFile("shot_", ".jpg", dir)
    // The authority string must match a FileProvider declared for the app whose paths cover
    // cacheDir/camera, or getUriForFile throws IllegalArgumentException.
    return FileProvider.getUriForFile(context, "valritix.pikcha.fileprovider", file)
}
