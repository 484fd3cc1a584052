package visibility

/** An ad view that its host tells when it comes into sight or leaves it. */
interface AdVisibilityListener {
  /** Returns whether the view counts as visible. */
  fun onVisibilityChanged(isVisible: Boolean): Boolean = isVisible
}
