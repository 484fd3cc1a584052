/*
 * Downloads an item's largest image on an IO thread with one shared OkHttp client and writes it as
 * a .jpg into the app's external pictures folder. It then shows a success or error toast on the
 * main thread.
 */
package flipboard.util

import android.os.Environment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import theme.ThemeUtils

/** Saves items' images to the device. */
object ImageDownloader {
  /**
   * Built on the first download and reused by every later one.
   */
  private val client by lazy { OkHttpClient() }

  /** Downloads [item]'s largest image into the device's pictures folder and says whether it worked. */
  fun download(activity: FlipboardActivity, item: FeedItem, section: Section) {
    // With no image URL, nothing downloads and no toast appears.
    val url = item.image?.largestAvailableUrl ?: return
    val folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    Observable.fromCallable {
      // use closes the response even when check throws, and a non-2xx status leads to the error
      // toast.
      client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        check(response.isSuccessful) { "HTTP ${response.code}" }
        // The file is named by item id, else by the current millis; an existing file with that
        // name is overwritten.
        File(folder, "${item.id ?: System.currentTimeMillis()}.jpg").also { it.writeBytes(response.body!!.bytes()) }
      }
    }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { ThemeUtils.showToast(activity, R.string.image_saved) },
        { ThemeUtils.showToast(activity, R.string.something_wrong_error_message) },
      )
  }
}
