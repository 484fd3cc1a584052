package L.a_2

import androidx.compose.material.icons.Icons

/** The icon sets that the icon getters in N and M take: filled icons. */
object b_2 {
  @JvmField
  val a = Icons.Filled
}

object a_3 {
  @JvmField
  val a = Icons.Filled
}
