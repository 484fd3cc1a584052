/*
 * Drives the item-flip compose screen inside a bridge activity. createPresenter reads the
 * launching intent and picks the preselected content: a shared image stream, a URL pulled from
 * shared text, or item details passed as extras. It seeds three activity-scoped view models and
 * returns null when the intent carries nothing to flip. ContentView collects the core view model's
 * screen and loading flows and shows the magazine picker, the content/caption step or the URL
 * step, while private callbacks launch the camera, gallery, login or magazine-creation flows and
 * end in flipItem, whose completion toasts and finishes or shows an error. The companion's intent
 * builders write the extras that createPresenter later reads.
 */
package app.flip.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.URLUtil
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.core.content.IntentCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.design.Text
import caption.FlipContent
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgePresenter
import com.flipboard.composeBridge.ComposeBridgeScreen
import com.flipboard.data.models.Magazine
import dialogs.ConfirmationDialog
import editor.CaptionEditorViewModel
import extras.FlipIntentExtras
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LoginRequest
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import login.LoginResult
import magazine.CreateMagazineActivity
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import toast.ToastHelper
import usage.UsageEvents
import util.AccountHelper
import util.UrlExtractor

/**
 * The view models come from activity.viewModels(), so they are scoped to the given activity and
 * shared with anything else there that asks for the same types; the result launchers are
 * registered in property initializers, so an instance must be built before that activity reaches
 * STARTED or registration throws.
 */
class ItemFlipPresenter(private val activity: FlipboardActivity) : ComposeBridgePresenter {

    /**
     * Lazy delegates: each view model is resolved on first access, which for composeViewModel is
     * the field setup in createPresenter right after construction.
     */
    private val composeViewModel: CoreAction by activity.viewModels()
    private val editorViewModel: CaptionEditorViewModel by activity.viewModels()
    private val magazinePickerViewModel: MagazinePickerViewModel by activity.viewModels()

    /**
     * TakePicture writes into the URI it is launched with and reports only a Boolean, which is why
     * startCameraAction parks that URI on the view model for onCameraResult.
     */
    private val cameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { onCameraResult(it) }

    /**
     * GetContent yields null when the user backs out of the picker; then nothing is processed and
     * the current state is left as is.
     */
    private val galleryLauncher = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            processImageUri(uri)
        }
    }

    /**
     * Used by launchSectionFlow; whatever the creation screen returns is handled in
     * onMagazinePicked.
     */
    private val magazinePickerLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onMagazinePicked(result) }

    /**
     * Picks the caption hint: an image gets the image-specific text; otherwise a target service
     * other than the default id gets the "post on <service name>" format; the default service with
     * no image yields null.
     */
    private fun captionPlaceholder(hasImage: Boolean) = if (hasImage) {
        activity.getString(R.string.flip_compose_caption_placeholder_with_image_text)
    } else if (composeViewModel.targetServiceId != "flipboard") {
        activity.getString(R.string.social_action_post_on_service_format, composeViewModel.targetServiceName)
    } else {
        null
    }

    /**
     * Only a true result from navigateBack finishes the activity; on false the activity stays open
     * on whatever screen the view model now holds.
     */
    private fun handleOnBackPressed() {
        if (composeViewModel.navigateBack()) {
            activity.finish()
        }
    }

    /**
     * Completion callback handed to every flipItem call; an error takes precedence over the title
     * and keeps the activity open, while success finishes it, with a toast only when a magazine
     * title is known.
     */
    private fun onComplete(magazineTitle: String?, error: Throwable?) {
        if (error != null) {
            showConnectivityError()
        } else {
            if (magazineTitle != null) {
                ToastHelper.showText(activity, activity.getString(R.string.flipped_into_format, magazineTitle))
            }
            activity.finish()
        }
    }

    /**
     * Opens magazine creation with the origin section's remote id (null when there is no section);
     * the outcome returns through magazinePickerLauncher.
     */
    private fun launchSectionFlow() {
        val section = composeViewModel.fromSection
        magazinePickerLauncher.launch(
            CreateMagazineActivity.createIntent(
                activity,
                false,
                composeViewModel.navFrom,
                section?.remoteId
            )
        )
    }

    /**
     * activeNetworkInfo needs the network-state permission, hence the lint suppression.
     */
    @SuppressLint("MissingPermission")
    private fun showConnectivityError() {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val activeNetwork = cm.activeNetworkInfo
        // No active network, or one that is not connected, is reported as offline; any other
        // failure, including one while connected, gets the generic message.
        val messageRes = if (activeNetwork == null || !activeNetwork.isConnected) {
            R.string.flip_error_offline
        } else {
            R.string.flip_error_generic
        }
        ToastHelper.showError(activity, messageRes)
    }

    /**
     * Only failures surface here, as a connectivity or generic toast; enableProcessDelay stays
     * false except on the camera path.
     */
    private fun processImageUri(imageUri: Uri, enableProcessDelay: Boolean = false) {
        composeViewModel.processImage(activity, imageUri, enableProcessDelay) { error ->
            if (error != null) {
                showConnectivityError()
            }
        }
    }

    private fun startCameraAction() {
        // When no capture URI can be created the camera is not launched and no message is shown;
        // the URI lives on the view model because the launcher callback receives only a Boolean.
        val imageUri = composeViewModel.createCameraImageUri(activity) ?: return
        composeViewModel.cameraImageUri = imageUri
        cameraLauncher.launch(imageUri)
    }

    private fun startGalleryAction() {
        // The MIME filter restricts the system picker to images.
        galleryLauncher.launch("image/*")
    }

    /**
     * Success with a stored URI processes it with the delay enabled and then clears the URI so it
     * is not reused; a cancelled or failed capture clears the status instead.
     */
    private fun onCameraResult(success: Boolean) {
        if (success) {
            val imagePath = composeViewModel.cameraImageUri
            if (imagePath != null) {
                processImageUri(imagePath, enableProcessDelay = true)
                composeViewModel.cameraImageUri = null
            }
        } else {
            composeViewModel.clearStatus()
        }
    }

    /**
     * The magazine list is refreshed first on every return, even a cancelled one; the flip then
     * happens only if the result has data, a "magazine_id" extra and an id that findMagazine
     * resolves, and otherwise nothing is flipped.
     */
    private fun onMagazinePicked(result: ActivityResult) {
        magazinePickerViewModel.refreshMagazines()
        val data = result.data ?: return
        val magazineId = data.getStringExtra("magazine_id") ?: return
        val magazine = magazinePickerViewModel.findMagazine(magazineId) ?: return
        composeViewModel.flipItem(magazine, editorViewModel.content.value, ::onComplete)
    }

    /**
     * Suggestion popups are closed unless the content still contains a mention being typed.
     */
    private fun onAccountChecked(content: FlipContent) {
        if (!content.hasPendingMention()) {
            editorViewModel.dismissMentions()
        }
    }

    /**
     * isNewPost is the caption-step flag: outside that step submit flips straight into the
     * picker's selected magazine; in it the keyboard is hidden, the caption submitted, and a
     * caption that is empty or whitespace-only is reset.
     */
    private fun onSubmitClicked(isNewPost: Boolean, content: FlipContent, keyboardController: SoftwareKeyboardController?) {
        if (!isNewPost) {
            composeViewModel.flipItem(magazinePickerViewModel.selectedMagazine, content, ::onComplete)
        } else {
            keyboardController?.hide()
            composeViewModel.submitCaption()
            if (content.text.isBlank()) {
                editorViewModel.resetCaption()
            }
        }
    }

    /**
     * A tap flips at once when the view model reports the magazine ready; otherwise the tap only
     * records the selection.
     */
    private fun onMagazineSelected(selectedMagazine: Magazine) {
        if (composeViewModel.isReadyToFlip(selectedMagazine)) {
            composeViewModel.flipItem(selectedMagazine, editorViewModel.content.value, ::onComplete)
        } else {
            composeViewModel.selectMagazine(selectedMagazine)
        }
    }

    /**
     * When login is required, magazine creation starts only after a successful login; otherwise it
     * starts directly.
     */
    private fun onLoginAndFlip() {
        if (AccountHelper.requiresLogin()) {
            AccountLoginActivity.startLogin(
                activity,
                composeViewModel.navFrom,
                LoginRequest(null)
            ) { result -> onLoginResult(result) }
        } else {
            launchSectionFlow()
        }
    }

    /**
     * A failed or cancelled login leaves the user on the current screen.
     */
    private fun onLoginResult(loginResult: LoginResult) {
        if (loginResult.isSuccess) {
            launchSectionFlow()
        }
    }

    private fun onPickerDismissed() {
        composeViewModel.dismissMagazinePicker()
    }

    private fun onEditorCompleted() {
        editorViewModel.resetCaption()
    }

    @Composable
    override fun ContentView() {
        val keyboardController = LocalSoftwareKeyboardController.current
        val screen by composeViewModel.screen.collectAsState()
        val isLoading by composeViewModel.isLoading.collectAsState()
        // Both flags are read once and kept for the lifetime of the composition
        val magazinesMovedToTopOfList = remember { composeViewModel.isMagazinesMovedToTopOfList() }
        val enableOnBackCallback = remember { composeViewModel.isOnBackCallbackEnabled() }

        // With the flag off, a Crossfade keyed on screen composes one screen at a time and
        // AddCaption renders nothing; with it on, three AnimatedVisibility blocks stay composed
        // and fade independently.
        if (!enableOnBackCallback) {
            Crossfade(
                targetState = screen,
                animationSpec = tween(600),
                label = "item flip content animation",
            ) { targetScreen ->
                when (targetScreen) {
                    CoreAction.Screen.SelectMagazines -> SelectMagazine(::handleOnBackPressed)
                    // The back button is shown only when magazines are not moved to the top of the
                    // list; this mode always passes false for the caption flag.
                    CoreAction.Screen.SelectContent -> SelectFlipContent(
                        false,
                        !magazinesMovedToTopOfList,
                        isLoading,
                    ) {
                        // The keyboard is hidden before navigating back so it does not linger over
                        // the next screen.
                        keyboardController?.hide()
                        handleOnBackPressed()
                    }
                    CoreAction.Screen.SelectUrl -> SelectUrlContent(::handleOnBackPressed)
                    CoreAction.Screen.AddCaption -> {}
                }
            }
        } else {
            AnimatedVisibility(
                visible = screen == CoreAction.Screen.SelectMagazines,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600)),
            ) {
                SelectMagazine(::handleOnBackPressed)
            }
            // SelectContent and AddCaption share one block, so the same editor instance stays on
            // screen and merely switches into caption mode instead of being torn down.
            AnimatedVisibility(
                visible = screen == CoreAction.Screen.SelectContent || screen == CoreAction.Screen.AddCaption,
                // The caption step slides in and out by its full size on top of the fade
                enter = if (screen == CoreAction.Screen.SelectContent) {
                    fadeIn(tween(600))
                } else {
                    slideInVertically(tween(600)) { it } + fadeIn(tween(600))
                },
                exit = if (screen == CoreAction.Screen.SelectContent) {
                    fadeOut(tween(600))
                } else {
                    slideOutVertically(tween(600)) { it } + fadeOut(tween(600))
                },
            ) {
                // The caption flag is derived from screen, so the content step turns into the
                // caption step in place.
                SelectFlipContent(
                    screen == CoreAction.Screen.AddCaption,
                    !magazinesMovedToTopOfList,
                    isLoading,
                ) {
                    keyboardController?.hide()
                    handleOnBackPressed()
                }
            }
            AnimatedVisibility(
                visible = screen == CoreAction.Screen.SelectUrl,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600)),
            ) {
                SelectUrlContent(::handleOnBackPressed)
            }
        }
        // Registered in both modes, so the system back press follows the same navigateBack path as
        // the on-screen back buttons.
        BackHandler { handleOnBackPressed() }
    }

    @Composable
    fun SelectFlipContent(
        isAddCaption: Boolean,
        showBackButton: Boolean,
        isLoading: Boolean,
        onBackPressed: () -> Unit,
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        // uiState drives both the screen and the placeholder lambda, which checks whether the
        // loaded content is an image.
        val uiState by composeViewModel.uiState.collectAsState()
        val mentions by editorViewModel.mentionSuggestions.collectAsState(initial = emptyList())
        val content = editorViewModel.content.value
        // Arguments are positional, so their order must match SelectFlipContentScreen's parameter
        // list exactly; the placeholder is passed as a lambda and evaluated only when the screen
        // asks for it.
        SelectFlipContentScreen(
            uiState,
            composeViewModel.targetServiceId,
            isAddCaption,
            composeViewModel.isContentValid(content),
            composeViewModel.isCameraAvailable(activity),
            editorViewModel.isSearchingMentions(),
            composeViewModel.userDisplayName(),
            composeViewModel.serviceAvatarUrl("flipboard"),
            mentions,
            showBackButton,
            isLoading,
            { captionPlaceholder(uiState.content is ContentState.Image) },
            editorViewModel.textFieldValue.value,
            content,
            { value ->
                editorViewModel.onTextChanged(value)
                // The callback hands back the same value it received after forwarding it to the
                // editor.
                value
            },
            { mention -> editorViewModel.insertMention(mention) },
            { onAccountChecked(content) },
            ::startGalleryAction,
            ::startCameraAction,
            composeViewModel::onAddFromLinkClicked,
            onBackPressed,
            composeViewModel::clearStatus,
            { onSubmitClicked(isAddCaption, content, keyboardController) },
        )
    }

    @Composable
    fun SelectMagazine(onBackPressed: () -> Unit) {
        // magazines is collected here so the picker recomposes when refreshMagazines or a search
        // or sort change updates the list.
        val magazines by magazinePickerViewModel.magazines.collectAsState()
        val content = editorViewModel.content.value
        MagazinePickerScreen(
            magazinePickerViewModel.sortType,
            magazines,
            composeViewModel.userDisplayName(),
            composeViewModel.serviceAvatarUrl("flipboard"),
            content,
            magazinePickerViewModel::updateSearchQuery,
            magazinePickerViewModel::updateMagazineSortType,
            { selectedMagazine -> onMagazineSelected(selectedMagazine) },
            { onLoginAndFlip() },
            { onPickerDismissed() },
            { onEditorCompleted() },
            onBackPressed,
        )
        // Composed alongside the picker on every pass; it appears only while the view model's
        // dialog flag is set.
        showResendEmailDialog()
    }

    @Composable
    fun SelectUrlContent(onBackPressed: () -> Unit) {
        // URL selection completes in the view model, which decides the next screen.
        SelectUrlContentScreen(composeViewModel::onWebsiteSelectionComplete, onBackPressed)
    }

    @Composable
    private fun showResendEmailDialog() {
        // Dismissing only clears the flag; confirming clears it and then asks the view model to
        // resend the verification email.
        AnimatedVisibility(visible = composeViewModel.isResendEmailDialogVisible) {
            val resendText = stringResource(R.string.verify_email_resend_email_button)
            val cancelText = stringResource(R.string.cancel_button)
            ConfirmationDialog(
                { composeViewModel.isResendEmailDialogVisible = false },
                resendText,
                {
                    composeViewModel.isResendEmailDialogVisible = false
                    composeViewModel.resendVerificationEmail()
                },
                dismissButtonText = cancelText,
                title = {
                    Text(stringResource(R.string.confirm_email_follow_up_completion_alert_title))
                },
                text = {
                    Text(
                        stringResource(
                            R.string.confirm_email_follow_up_completion_alert_message,
                            composeViewModel.userEmail() ?: ""
                        )
                    )
                },
            )
        }
    }

    /**
     * Only onPause is observed, and it is forwarded to the view model.
     */
    override fun createLifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) {
            composeViewModel.pause()
        }
    }

    companion object {

        /**
         * Validates the intent and builds a configured presenter, or shows a generic error toast
         * and returns null when the intent has no compose flag, reference link, stream or parsable
         * shared URL.
         */
        fun createPresenter(activity: FlipboardActivity, intent: Intent): ItemFlipPresenter? {
            val isNewComposeItem = intent.getBooleanExtra("isNewComposeItem", false)

            val referenceLink = intent.getStringExtra("referenceLink")
            // IntentCompat picks the typed or legacy getParcelableExtra overload according to the
            // platform version.
            val streamUri = IntentCompat.getParcelableExtra(
                intent,
                Intent.EXTRA_STREAM,
                Uri::class.java
            )?.toString()
            val sharedString = intent.getStringExtra(Intent.EXTRA_TEXT)
            var sharedUrl: String? = null
            var referUrl: String? = null
            // The trimmed shared text goes through UrlExtractor, then toHttpUrlOrNull, which gives
            // null for anything that is not a valid http(s) URL. A link on the share host whose
            // path starts with the prefix resource and carries url=A yields sharedUrl A and keeps
            // the whole link as referUrl. Without a url parameter sharedUrl stays null, other
            // links are used unchanged, and text with no parsable link leaves both null.
            sharedString?.let { shareValue ->
                val linkUri = UrlExtractor.extractUrl(shareValue.trim())
                val linkValue = linkUri?.toHttpUrlOrNull()
                // Share links wrap the real item url in the "url" query parameter
                if (linkValue?.host == "share.example"
                    && linkValue.encodedPath.startsWith(activity.getString(R.string.share_link_path_prefix))
                ) {
                    sharedUrl = linkValue.queryParameter("url")
                    referUrl = linkValue.toString()
                } else {
                    sharedUrl = linkValue?.toString()
                }
            }

            if (!(isNewComposeItem || referenceLink != null || streamUri != null || sharedUrl != null)) {
                ToastHelper.showToast(activity, R.string.flip_error_generic)
                return null
            }

            // Priority for the preselected item: an image stream, only when the intent's MIME type
            // starts with "image"; then a shared URL, typed "post"; then the itemType and
            // referenceLink extras, as written by createReflipIntent.
            val itemReferenceLink: String?
            val itemType: String?
            if (streamUri != null && intent.type?.startsWith("image") == true) {
                itemType = "image"
                itemReferenceLink = streamUri
            } else if (sharedUrl != null) {
                itemType = "post"
                itemReferenceLink = sharedUrl
            } else {
                // Fall back to the item details passed in the intent
                itemType = intent.getStringExtra("itemType")
                itemReferenceLink = intent.getStringExtra("referenceLink")
            }
            // A missing navFrom records an "other_app" usage event, and the same value becomes the
            // view model's navFrom below.
            val navFrom = FlipIntentExtras.getNavFrom(intent)
            if (navFrom == null) {
                UsageEvents.create(null, null, "other_app").submit()
            }

            // The presenter, and with it its result launchers, is created only after validation
            // passes.
            val presenter = ItemFlipPresenter(activity)
            val fromSection = FlipIntentExtras.getSection(intent)
            presenter.composeViewModel.fromSection = fromSection
            presenter.composeViewModel.reflipItem = FlipIntentExtras.getReflipItem(intent)
            presenter.composeViewModel.navFrom = navFrom ?: "other_app"
            presenter.composeViewModel.isNavFromItemPromoted = intent.getBooleanExtra("isNavFromItemPromoted", false)
            // A referUrl unwrapped from a share link takes precedence over the "referUrl" extra
            // set by createShareIntent.
            presenter.composeViewModel.referUrl = referUrl ?: intent.getStringExtra("referUrl")
            // Any reference link marks the content as preselected. Links that URLUtil.isNetworkUrl
            // rejects, such as a content stream URI, are processed as images, while http(s) links
            // are loaded with the item extras. dateCreated falls back to Long.MIN_VALUE when the
            // extra is absent.
            itemReferenceLink?.let {
                presenter.composeViewModel.hasPreselectedContent = true
                if (!URLUtil.isNetworkUrl(it)) {
                    val imageUri = Uri.parse(it)
                    presenter.processImageUri(imageUri)
                } else {
                    presenter.composeViewModel.loadItem(
                        url = it,
                        itemThumbnail = intent.getStringExtra("itemThumbnail"),
                        itemTitle = intent.getStringExtra("itemTitle"),
                        flipAttributionAvatar = intent.getStringExtra("flipAttributionAvatar"),
                        flipAttributionName = intent.getStringExtra("flipAttributionName"),
                        itemAttributionName = intent.getStringExtra("itemAttributionName"),
                        itemType = itemType,
                        itemText = intent.getStringExtra("itemText"),
                        itemSocialId = intent.getStringExtra("itemSocialId"),
                        itemService = intent.getStringExtra("itemService"),
                        timeCreated = intent.getLongExtra("dateCreated", Long.MIN_VALUE)
                    )
                }
            }

            // Initialize the magazine picker with the preselected magazine and the origin section
            presenter.magazinePickerViewModel.initialize(
                selectedMagazineId = intent.getStringExtra("selectedMagazineId"),
                originSectionId = fromSection?.remoteId,
                allowFlipIntoOriginSection = intent.getBooleanExtra("allowFlipIntoOriginSection", true),
            )

            // Default target service when none is specified
            val targetServiceId = intent.getStringExtra("targetServiceId")
                ?: "flipboard"
            // The resolved service id goes to both the compose and editor view models, so the
            // placeholder and posting target agree.
            presenter.composeViewModel.targetServiceId = targetServiceId

            // Applied after the target service is set, so the skip runs with the final
            // configuration in place.
            if (intent.getBooleanExtra("skipMagazineSelection", false)) {
                presenter.composeViewModel.skipMagazineSelection()
            }

            presenter.editorViewModel.setTargetService(targetServiceId)
            return presenter
        }

        /**
         * Writes the extras createPresenter reads for a reflip. Because it sets neither
         * isNewComposeItem, a stream nor shared text, createPresenter accepts the intent only when
         * referenceLink is non-null.
         */
        fun createReflipIntent(
            context: Context,
            fromSection: Section?,
            reflipItem: FeedItem,
            isNavFromItemPromoted: Boolean,
            referenceLink: String?,
            targetServiceId: String?,
            skipMagazineSelection: Boolean,
            itemThumbnail: String?,
            itemTitle: String?,
            flipAttributionAvatar: String?,
            flipAttributionName: String?,
            itemAttributionName: String?,
            itemType: String?,
            itemText: String?,
            itemSocialId: String?,
            service: String?,
            dateCreated: Long,
            navFrom: String,
        ) =
            ComposeBridgeActivity
                .createIntent(context, ComposeBridgeScreen.ItemFlip)
                .also { intent ->
                    FlipIntentExtras.putSection(intent, fromSection)
                    FlipIntentExtras.putReflipItem(intent, reflipItem)
                    FlipIntentExtras.putNavFrom(intent, navFrom)
                    // Flipping into the origin section is allowed unless that section's service is
                    // the default id; a null section gives null != "flipboard", so it is allowed.
                    intent.putExtra(
                        "allowFlipIntoOriginSection",
                        fromSection?.service != "flipboard"
                    )
                    intent.putExtra("skipMagazineSelection", skipMagazineSelection)
                    intent.putExtra("isNavFromItemPromoted", isNavFromItemPromoted)
                    intent.putExtra("targetServiceId", targetServiceId)
                    intent.putExtra("referenceLink", referenceLink)
                    intent.putExtra("itemThumbnail", itemThumbnail)
                    intent.putExtra("itemTitle", itemTitle)
                    intent.putExtra("flipAttributionAvatar", flipAttributionAvatar)
                    intent.putExtra("flipAttributionName", flipAttributionName)
                    intent.putExtra("itemAttributionName", itemAttributionName)
                    intent.putExtra("itemType", itemType)
                    intent.putExtra("itemText", itemText)
                    intent.putExtra("itemSocialId", itemSocialId)
                    intent.putExtra("itemService", service)
                    intent.putExtra("dateCreated", dateCreated)
                }

        /**
         * The url travels as plain-text EXTRA_TEXT, so createPresenter parses it exactly like text
         * shared from another app, including share-link unwrapping; the referUrl extra applies
         * only when no referUrl is unwrapped from a share link.
         */
        fun createShareIntent(
            context: Context,
            url: String,
            fromSection: Section?,
            navFrom: String,
            referUrl: String?,
        ): Intent =
            ComposeBridgeActivity
                .createIntent(context, ComposeBridgeScreen.ItemFlip)
                .also { intent ->
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, url)
                    intent.putExtra("referUrl", referUrl)
                    FlipIntentExtras.putSection(intent, fromSection)
                    FlipIntentExtras.putNavFrom(intent, navFrom)
                }

        /**
         * isNewComposeItem lets the intent pass validation without any content. Magazine selection
         * is skipped with the section preselected as the target magazine, and the section's own
         * service becomes the target service, so no item is preloaded.
         */
        fun createSectionIntent(
            context: Context,
            fromSection: Section,
            navFrom: String,
        ) = ComposeBridgeActivity
            .createIntent(context, ComposeBridgeScreen.ItemFlip)
            .also { intent ->
                FlipIntentExtras.putSection(intent, fromSection)
                FlipIntentExtras.putNavFrom(intent, navFrom)
                intent.putExtra("isNewComposeItem", true)
                intent.putExtra("skipMagazineSelection", true)
                intent.putExtra("targetServiceId", fromSection.service)
                intent.putExtra("selectedMagazineId", fromSection.remoteId)
            }
    }
}
