package com.flipboard.composeBridge

/** The screens that [ComposeBridgeActivity] can host. */
enum class ComposeBridgeScreen {
  ItemFlip,
  Commentary,
  CustomFeeds,
}
