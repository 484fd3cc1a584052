package app.flip.ui

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.URLUtil
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import caption.FlipContent
import com.flipboard.data.models.Magazine
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The state of the flip screens: which screen shows, the content being flipped and its status,
 * and the flip itself. The screens go forward with [selectMagazine], [submitCaption],
 * [onAddFromLinkClicked] and back with [navigateBack].
 */
class CoreAction : ViewModel() {
  enum class Screen { SelectMagazines, SelectContent, SelectUrl, AddCaption }

  /** Work on the content, shown under it: in progress, or failed. */
  sealed class Status {
    object None : Status()
    object Processing : Status()
    object Flipping : Status()
    object ImageError : Status()
    class WebError(val url: String) : Status()
  }

  data class UiState(val content: ContentState? = null, val status: Status = Status.None)

  private val app get() = FlipboardApp.getInstance()
  private val backStack = ArrayDeque<Screen>()
  private val subscriptions = CompositeDisposable()
  private val _screen = MutableStateFlow(Screen.SelectMagazines)
  private val _isLoading = MutableStateFlow(false)
  private val _uiState = MutableStateFlow(UiState())
  private var selectedMagazine: Magazine? = null

  val screen: StateFlow<Screen> = _screen
  val isLoading: StateFlow<Boolean> = _isLoading
  val uiState: StateFlow<UiState> = _uiState
  var targetServiceId = "flipboard"
  val targetServiceName: String get() = targetServiceId.replaceFirstChar { it.uppercase() }
  var fromSection: Section? = null
  var navFrom = "other_app"
  var cameraImageUri: Uri? = null
  var reflipItem: FeedItem? = null
  var isNavFromItemPromoted = false
  var referUrl: String? = null
  var hasPreselectedContent = false
  var isResendEmailDialogVisible by mutableStateOf(false)

  private fun show(next: Screen) {
    backStack.addLast(_screen.value)
    _screen.value = next
  }

  private fun setContent(content: ContentState) {
    _uiState.value = UiState(content)
  }

  private fun setStatus(status: Status) {
    _uiState.value = _uiState.value.copy(status = status)
  }

  /** Goes to the previous screen; true when there is none, so the flip screens close. */
  fun navigateBack(): Boolean {
    _screen.value = backStack.removeLastOrNull() ?: return true
    return false
  }

  fun skipMagazineSelection() {
    backStack.clear()
    _screen.value = Screen.SelectContent
  }

  /**
   * Reads the image at [uri] (after a moment for a camera image, which is still being written) and
   * uploads it; it becomes the content. [onDone] gets the error, if any.
   */
  fun processImage(context: Context, uri: Uri, enableDelay: Boolean, onDone: (Throwable?) -> Unit) {
    setStatus(Status.Processing)
    val shared = hasPreselectedContent
    subscriptions.add(
      Observable.timer(if (enableDelay) CAMERA_DELAY_MS else 0L, TimeUnit.MILLISECONDS, Schedulers.io())
        .map { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
        .flatMap { app.getApiClient().api().uploadImage(it.toRequestBody("image/jpeg".toMediaType())) }
        .map { if (it.success) it.result else throw IOException(it.errormessage ?: it.errorcode) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ url ->
          setContent(if (shared) ContentState.SharedImage(url) else ContentState.Image(url))
          if (_screen.value == Screen.SelectContent) show(Screen.AddCaption)
          onDone(null)
        }, { error ->
          setStatus(Status.ImageError)
          onDone(error)
        })
    )
  }

  /** A file for the camera to write a photo to, shared through the app's file provider. */
  fun createCameraImageUri(context: Context): Uri? {
    val file = File(context.cacheDir, "camera/flip-${System.currentTimeMillis()}.jpg")
    if (!file.parentFile!!.isDirectory && !file.parentFile!!.mkdirs()) return null
    return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
  }

  fun isCameraAvailable(context: Context): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

  fun clearStatus() = setStatus(Status.None)

  /** Content is there and nothing is running on it, so a chosen magazine can take it at once. */
  fun isReadyToFlip(magazine: Magazine): Boolean = _uiState.value.content != null && _uiState.value.status == Status.None

  fun selectMagazine(magazine: Magazine) {
    selectedMagazine = magazine
    show(if (_uiState.value.content == null) Screen.SelectContent else Screen.AddCaption)
  }

  /** The caption is written; the magazine to flip into is chosen next. */
  fun submitCaption() = show(Screen.SelectMagazines)

  fun dismissMagazinePicker() {
    if (backStack.isNotEmpty()) navigateBack()
  }

  /**
   * Flips the content with the caption of [content] into [magazine] (or the one chosen before).
   * [onComplete] gets the magazine's title, or the error. A server that wants the e-mail address
   * confirmed first gets the resend dialog instead.
   */
  fun flipItem(magazine: Magazine?, content: FlipContent, onComplete: (String?, Throwable?) -> Unit) {
    val target = magazine ?: selectedMagazine ?: return onComplete(null, IllegalStateException("No magazine chosen"))
    val url = when (val state = _uiState.value.content) {
      is ContentState.Preview -> state.url
      is ContentState.Image -> state.url
      is ContentState.Link -> state.url
      is ContentState.Url -> state.url
      null -> return onComplete(null, IllegalStateException("Nothing to flip"))
    }
    setStatus(Status.Flipping)
    _isLoading.value = true
    subscriptions.add(
      app.getApiClient().api().flip(target.magazineTarget, url, content.text.ifBlank { null }, reflipItem?.id)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { _isLoading.value = false }
        .subscribe({ result ->
          setStatus(Status.None)
          when {
            result.success -> onComplete(target.title, null)
            result.errorcode == EMAIL_NOT_CONFIRMED -> isResendEmailDialogVisible = true
            else -> onComplete(null, IOException(result.errormessage ?: result.errorcode))
          }
        }, { error ->
          setStatus(Status.None)
          onComplete(null, error)
        })
    )
  }

  fun isMagazinesMovedToTopOfList(): Boolean = false

  /** The screens animate one over another, with system back going through [navigateBack]. */
  fun isOnBackCallbackEnabled(): Boolean = true

  fun isContentValid(content: FlipContent): Boolean =
    _uiState.value.content != null && _uiState.value.status == Status.None && !content.hasPendingMention()

  fun userDisplayName(): String = app.currentUser().name ?: app.currentUser().username ?: ""

  fun serviceAvatarUrl(service: String): String? = if (service == "flipboard") app.currentUser().image else null

  fun onAddFromLinkClicked() = show(Screen.SelectUrl)

  /** The page chosen in the in-app browser becomes the content, and its caption is written next. */
  fun onWebsiteSelectionComplete(url: String) {
    if (URLUtil.isNetworkUrl(url)) setContent(ContentState.Web(url)) else setStatus(Status.WebError(url))
    _screen.value = Screen.AddCaption
  }

  fun resendVerificationEmail() {
    subscriptions.add(
      app.getApiClient().api().updateEmail(userEmail()).subscribeOn(Schedulers.io()).subscribe({}, {})
    )
  }

  fun userEmail(): String? = app.currentUser().email

  /** A paused screen drops its prompt; the next flip asks again. */
  fun pause() {
    isResendEmailDialogVisible = false
  }

  /**
   * The item to flip, as the intent describes it: an item of the app being reflipped, a link
   * shared from another app (a share link of the app when [referUrl] is set), or a link.
   */
  fun loadItem(
    url: String,
    itemThumbnail: String?,
    itemTitle: String?,
    flipAttributionAvatar: String?,
    flipAttributionName: String?,
    itemAttributionName: String?,
    itemType: String?,
    itemText: String?,
    itemSocialId: String?,
    itemService: String?,
    timeCreated: Long,
  ) {
    setContent(
      when {
        reflipItem != null && itemType == "image" && itemText != null -> ContentState.ImageWithText(itemThumbnail ?: url, itemText)
        reflipItem != null -> ContentState.Preview(itemTitle, itemThumbnail, url, itemAttributionName ?: flipAttributionName)
        referUrl != null -> ContentState.SharedLink(url)
        navFrom == "other_app" -> ContentState.Url(url)
        else -> ContentState.Link(url, itemTitle)
      }
    )
  }

  override fun onCleared() = subscriptions.dispose()

  companion object {
    private const val CAMERA_DELAY_MS = 500L
    private const val EMAIL_NOT_CONFIRMED = "email_not_confirmed"
  }
}
