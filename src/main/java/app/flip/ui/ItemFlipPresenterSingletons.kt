package app.flip.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * Composable lambdas used by the item flip presenter.
 */
internal object ItemFlipPresenterSingletons {

    /**
     * The string is resolved with stringResource, so it is read from resources each time the
     * lambda is composed.
     */
    val titleLambda: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.confirm_email_header_title),
        )
    }
}
