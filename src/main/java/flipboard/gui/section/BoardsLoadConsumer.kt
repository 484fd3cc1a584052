/*
 * Handles the board-info response for the show-less sheet. It clears the sheet's loading state and
 * writes the board id and board version into references that the sheet's submit handler reads
 * later. It then adds the show-less rows, and turns on the per-topic mute control only when both
 * values are known.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref
import app.ads.ActionSheet

internal class BoardsLoadConsumer(
    private val sheet: ActionSheet,
    private val boardIdRef: Ref.ObjectRef<String>,
    private val section: Section,
    private val versionRef: Ref.IntRef,
    private val list: List<FeedSectionLink>,
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val selectedTopics: MutableSet<FeedSectionLink>,
    private val topicsToMute: MutableSet<FeedSectionLink>,
    private val followedSections: MutableSet<Section>,
    private val muteDomain: Ref.BooleanRef,
    private val muteProfile: Ref.BooleanRef
) : Consumer<Any> {
    override fun accept(value: Any) {
        // The stream is typed as Any, so this cast throws ClassCastException on any other kind of
        // emission.
        val boardsResponse = value as BoardsResponse
        onBoardInfoLoaded(boardsResponse)
    }

    fun onBoardInfoLoaded(response: BoardsResponse) {
        sheet.setLoading(false)
        /**
         * Boards grouping information when available
         */
        val boardSection = response.results.firstOrNull()
        // The board id comes from the section, not from the response, so it is set even when
        // results is empty.
        boardIdRef.element = section.getBoardId()
        // Falls back to -1 when the response has no results: with no board version, mute-with-less
        // is not offered.
        versionRef.element = boardSection?.version ?: -1
        ItemActionMenu.addShowLessOptions(
            list, activity, sheet,
            item, selectedTopics, topicsToMute, followedSections, muteDomain, muteProfile,
            versionRef.element != -1 && boardIdRef.element != null
        )
    }
}
