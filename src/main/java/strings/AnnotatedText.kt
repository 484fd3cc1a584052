package strings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

/** [text] drawn in [color]. */
fun annotatedText(text: String, color: Color): AnnotatedString = AnnotatedString(text, SpanStyle(color = color))
