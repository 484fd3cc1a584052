/*
 * Hosts one of several Compose screens: createIntent stores the screen's enum name as an extra,
 * and onCreate maps it back to a presenter, then attaches that presenter's lifecycle observer and
 * content.
 */
package com.flipboard.composeBridge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import app.commentary.CommentaryPresenter
import app.flip.ui.ItemFlipPresenter
import customfeed.CustomFeedPresenter
import flipboard.activities.FlipboardActivity

/**
 * Hosts the Compose screen that its intent names. Content shared from another app (which names no
 * screen) opens the flip screen.
 */
class ComposeBridgeActivity : FlipboardActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing extra means ItemFlip; valueOf throws on a name that matches no constant.
    val screen = intent.getStringExtra(EXTRA_SCREEN)?.let(ComposeBridgeScreen::valueOf) ?: ComposeBridgeScreen.ItemFlip
    val presenter: ComposeBridgePresenter? = when (screen) {
      ComposeBridgeScreen.ItemFlip -> ItemFlipPresenter.createPresenter(this, intent)
      ComposeBridgeScreen.Commentary -> CommentaryPresenter.fromIntent(this, intent)
      ComposeBridgeScreen.CustomFeeds -> CustomFeedPresenter.fromIntent(this, intent)
    }
    // A presenter that cannot be built from the intent closes the activity before any content is
    // set.
    if (presenter == null) {
      finish()
      return
    }
    // The observer is added first, so the presenter follows this activity's lifecycle.
    lifecycle.addObserver(presenter.createLifecycleObserver())
    setContent { MaterialTheme { presenter.ContentView() } }
  }

  companion object {
    private const val EXTRA_SCREEN = "compose_bridge_screen"

    fun createIntent(context: Context, screen: ComposeBridgeScreen): Intent =
      Intent(context, ComposeBridgeActivity::class.java).putExtra(EXTRA_SCREEN, screen.name)
  }
}
