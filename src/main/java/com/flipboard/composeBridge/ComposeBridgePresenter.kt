package com.flipboard.composeBridge

import androidx.compose.runtime.Composable
import androidx.lifecycle.DefaultLifecycleObserver

/**
 * A Compose screen that [ComposeBridgeActivity] hosts.
 */
interface ComposeBridgePresenter {
  @Composable
  fun ContentView()

  fun createLifecycleObserver(): DefaultLifecycleObserver
}
