package androidx.compose.animation

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.unit.IntOffset

/** Vertical slides: A slides in, D slides out, each by the offset that [offset] gives for the full height. */
object g_2 {
  fun A(spec: FiniteAnimationSpec<IntOffset>, offset: (Int) -> Int): EnterTransition = slideInVertically(spec, offset)

  fun D(spec: FiniteAnimationSpec<IntOffset>, offset: (Int) -> Int): ExitTransition = slideOutVertically(spec, offset)
}
