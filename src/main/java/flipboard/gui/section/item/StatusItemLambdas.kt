/*
 * Holds reusable Compose content lambdas that each render one localized string. Five have a
 * RowScope receiver and use the theme's menu-item typography; four take no receiver and set no
 * style. Each is an object-level val, so every caller gets the same lambda instance.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R
import theme.AppTheme

object StatusItemLambdas {
    /**
     * The RowScope receiver means these lambdas can be called only inside a Row-scoped slot.
     */
    val copyButtonItem: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.copy_button),
            style = AppTheme.Typography.menuItem()
        )
    }

    val flagInappropriateItem: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.flag_inappropriate),
            style = AppTheme.Typography.menuItem()
        )
    }

    val blockUserConfirmItem: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.block_user_confirm_button),
            style = AppTheme.Typography.menuItem()
        )
    }

    val hideConfirmItem: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.hide_confirm_button),
            style = AppTheme.Typography.menuItem()
        )
    }

    val moreButtonItem: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.more_button),
            style = AppTheme.Typography.menuItem()
        )
    }

    /**
     * With no receiver or explicit style, the text takes whatever style the surrounding content
     * provides.
     */
    val areYouSureMessage: @Composable () -> Unit = {
        Text(text = stringResource(R.string.are_you_sure))
    }

    val reportAuthorAlertMessage: @Composable () -> Unit = {
        Text(text = stringResource(R.string.report_author_alert_message))
    }

    val blockUserAlertMessage: @Composable () -> Unit = {
        Text(text = stringResource(R.string.block_user_alert_message))
    }

    /**
     * Unlike the other item lambdas, this one has no RowScope receiver and no menu-item style.
     */
    val showLessMuteUserItem: @Composable () -> Unit = {
        Text(text = stringResource(R.string.show_less_mute_user))
    }
}
