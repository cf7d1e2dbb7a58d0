/*
 * Hosts the whole Compose UI in one activity. It gets the shared ClearImageViewModel through its
 * factory and works out once whether the device is a television. It hands both to ClearImageApp,
 * together with the picture-in-picture state and a callback that enters that mode. The
 * picture-in-picture flag is Compose state fed by the activity's mode-change listener, so the UI
 * recomposes whenever the window enters or leaves that mode.
 */
package org.prirevia.clearimageiptv

import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider
import org.prirevia.clearimageiptv.ui.ClearImageApp
import org.prirevia.clearimageiptv.ui.ClearImageViewModel
import org.prirevia.clearimageiptv.ui.theme.ClearBlue
import org.prirevia.clearimageiptv.ui.theme.ClearCoral
import org.prirevia.clearimageiptv.ui.theme.ClearCyan
import org.prirevia.clearimageiptv.ui.theme.ClearNavy
import org.prirevia.clearimageiptv.ui.theme.ClearNavyRaised

class MainActivity : ComponentActivity() {
    /**
     * Held in mutableStateOf so that reading it inside setContent recomposes ClearImageApp when
     * the listener below changes it.
     */
    private var inPictureInPicture by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider keeps the same instance across configuration changes, so a rotation
        // does not reload the library; the factory is needed because the view model is built with
        // the application.
        val viewModel = ViewModelProvider(this, ClearImageViewModel.Factory(application))[ClearImageViewModel::class.java]
        val uiMode = getSystemService(UiModeManager::class.java)
        // A device counts as a television if either the current UI mode says so or the leanback
        // feature is present; a null UiModeManager leaves only the feature check.
        val isTelevision = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // isInPictureInPictureMode reports both entry and exit, so the flag follows the window
        // both ways.
        addOnPictureInPictureModeChangedListener { inPictureInPicture = it.isInPictureInPictureMode }
        setContent {
            MaterialTheme(colorScheme = colors) {
                Surface(color = ClearNavy) {
                    ClearImageApp(viewModel, isTelevision, inPictureInPicture, ::enterPictureInPicture)
                }
            }
        }
    }

    /**
     * PictureInPictureParams needs API 26 (O); below it this call does nothing.
     */
    private fun enterPictureInPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 16:9 ratio matches the frame the item cards use for video.
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        }
    }

    private companion object {
        // Dark scheme from the theme colours, with white text on ClearNavy.
        val colors = darkColorScheme(
            primary = ClearCyan,
            onPrimary = ClearNavy,
            secondary = ClearCoral,
            tertiary = ClearBlue,
            background = ClearNavy,
            onBackground = Color.White,
            surface = ClearNavy,
            onSurface = Color.White,
            surfaceVariant = ClearNavyRaised,
            onSurfaceVariant = Color(0xFFB4C0D6),
            secondaryContainer = ClearBlue,
            onSecondaryContainer = Color.White
        )
    }
}
