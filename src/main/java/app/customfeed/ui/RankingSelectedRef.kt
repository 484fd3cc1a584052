/*
 * Callback that hands each selected FeedFilterSet, imported here as BoardRanking, to
 * onRankingSelected.
 */
package app.customfeed.ui

import feeds.FeedFilterSet as BoardRanking

internal class RankingSelectedRef(
    private val state: CustomFeedState,
) : Function1<BoardRanking, Unit> {
    public override operator fun invoke(ranking: BoardRanking) {
        state.onRankingSelected(ranking)
    }
}
