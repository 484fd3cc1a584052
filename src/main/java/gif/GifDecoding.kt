package gif

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import androidx.annotation.RequiresApi
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.asImage
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.decode.ImageSource
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import java.nio.ByteBuffer
import kotlinx.coroutines.runInterruptible
import okio.ByteString.Companion.encodeUtf8

/** Lets an image loader show animated GIFs. */
object GifDecoding {

  /** Adds the GIF decoder to [builder]; before Android 9 GIFs keep the default (first frame). */
  fun addDecoders(builder: ComponentRegistry.Builder) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.add(GifDecoder.Factory())
  }
}

/** Decodes a GIF with the platform's ImageDecoder into a drawable that plays its frames. */
@RequiresApi(Build.VERSION_CODES.P)
class GifDecoder(private val source: ImageSource) : Decoder {

  override suspend fun decode(): DecodeResult = runInterruptible {
    val bytes = source.source().use { it.readByteArray() }
    val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
    (drawable as? AnimatedImageDrawable)?.start()
    DecodeResult(drawable.asImage(), isSampled = false)
  }

  /** Takes the sources that start with a GIF header. */
  class Factory : Decoder.Factory {
    override fun create(result: SourceFetchResult, options: Options, imageLoader: ImageLoader): Decoder? =
      if (result.source.source().rangeEquals(0, GIF_HEADER)) GifDecoder(result.source) else null
  }

  private companion object {
    val GIF_HEADER = "GIF8".encodeUtf8()
  }
}
