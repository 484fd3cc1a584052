/*
 * Builds the board-aware rows of the show-less sheet from the user's boards response. It picks the
 * board whose remote id matches the item's board link and stores that board's version and id into
 * references the submit handler reads later. For each non-board section link it adds a Remove/Undo
 * toggle when the link is one of that board's subsections, and a follow toggle otherwise. Removal
 * choices go into a set shared with the submit step.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref
import app.ads.ActionSheet
import app.ads.TextFormatter

internal class BoardsTopicConsumer(
    private val sheet: ActionSheet,
    private val versionRef: Ref.IntRef,
    private val boardIdRef: Ref.ObjectRef<String>,
    private val list: List<FeedSectionLink>,
    private val link: FeedSectionLink,
    private val activity: FlipboardActivity,
    private val followedSections: MutableSet<Section>,
    private val removedSections: MutableSet<FeedSectionLink>
) : Consumer<Any> {
    override fun accept(value: Any) {
        val boardsResponse = value as BoardsResponse
        onBoardsLoaded(boardsResponse)
    }

    fun onBoardsLoaded(boardsResponse: BoardsResponse) {
        sheet.setLoading(false)
        // Only entries with both a non-empty board id and a non-empty remote id are kept; a board
        // without a board id is ignored.
        val sections = boardsResponse.results.filter {
            !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty()
        }
        val board = sections.firstOrNull {
            it.remoteid == link.remoteid
        }
        // With no match nothing is added, and the version reference keeps the -1 set in
        // addDisinterestOptions, so the board update is skipped at submit.
        if (board != null) {
            versionRef.element = board.version
            boardIdRef.element = board.boardId

            for (feedSectionLink in list) {
                // Example: non-board links [A, B], where the board's subsections contain only B,
                // give a Remove row for B and a follow row for A (if A matches a known section).
                val cluster =
                    board.subsections.firstOrNull { it.remoteid == feedSectionLink.remoteid }
                if (cluster != null) {
                    sheet.addView(
                        ItemActionMenu.createToggleItemView(
                            activity = activity,
                            actionSheet = sheet,
                            nameText = feedSectionLink.title.let { TextFormatter.formatTopicTitle(it) },
                            unSelectedResId = R.string.remove_button,
                            selectedResId = R.string.undo_button,
                            showMuteWithLess = false,
                            actionButtonClicked = { selectedTopic: Boolean ->
                                toggleRemovedSection(
                                    removedSections,
                                    feedSectionLink,
                                    selectedTopic
                                )
                            }
                        )
                    )
                } else {
                    ItemActionMenu.addFollowedSectionOption(activity, sheet, followedSections, feedSectionLink)
                }
            }
        }
    }

    private fun toggleRemovedSection(
        selectedTopics: MutableSet<FeedSectionLink>,
        sl: FeedSectionLink,
        actionButtonClicked: Boolean
    ) {
        if (actionButtonClicked) {
            selectedTopics.add(sl)
        } else {
            selectedTopics.remove(sl)
        }
    }
}
