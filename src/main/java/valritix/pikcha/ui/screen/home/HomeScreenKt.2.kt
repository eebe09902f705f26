package valritix.pikcha.ui.screen.home

import androidx.compose.runtime.Composable
import valritix.pikcha.ui.theme.PikchaTheme

// This excerpt of the home screen file holds the preview composables for the home screen.
// Each one wraps its content in the app theme with its default settings.

@Composable
private fun HomeGroupsPreview() {
    // Private visibility limits these preview composables to callers within this same file.
    PikchaTheme {

    }
}

@Composable
private fun HomeEmptyPreview() {
    PikchaTheme {

    }
}

@Composable
private fun HomeOfflineUploadingPreview() {
    PikchaTheme {

    }
}
