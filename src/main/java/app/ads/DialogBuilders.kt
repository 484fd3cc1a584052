package app.ads

import w6.b_2

object DialogBuilders {
  fun withTitle(builder: b_2, title: String): b_2 = builder.apply { setTitle(title) }
}
