package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.core.Observable

/**
 * The server calls of the item menus (flag, bookmark, follow, boards, negative preferences), each a
 * stream that makes its request when subscribed.
 */
class FlapClient(private val api: FlipboardApi) {
  /** Reports the item [oid] (found at [url]) as [type] (such as "offtopic" or "paywall") in the section or topic [sectionOrTopicId]. */
  fun flagItem(oid: String?, sectionOrTopicId: String?, url: String?, type: String): Observable<FlipboardBaseResponse> =
    api.flagItemWithType(oid, sectionOrTopicId, url, type)

  fun bookmark(oid: String?, uid: String): Observable<FlapObjectResult<Any>> = api.bookmarkItem(oid, uid)

  fun unbookmark(oid: String?, uid: String): Observable<FlapObjectResult<Any>> = api.removeBookmark(oid, uid)

  /** Follows the users [userIds] on [service]. */
  fun follow(userIds: List<String?>, service: String?, username: String?): Observable<FlapObjectResult<*>> =
    api.followUsers(userIds.filterNotNull(), service, username)

  fun getBoardInfo(boardId: String?): Observable<BoardsResponse> = api.fetchBoardsByIds(boardId)

  /** Takes [removeSections] out of the board [boardId] and keeps [addExclusions] out of it; [version] is the board's current one. */
  fun updateBoardRemoveSectionsAndAddExclusions(boardId: String, removeSections: List<String>, addExclusions: List<String>, version: Int): Observable<BoardsResponse> =
    api.updateBoardRemoveSection(boardId, removeSections, addExclusions, version)

  /** Tells the server the user wants less of [entity] (a topic id or a url, by [type]) in the feed [context]; [ts] in seconds. */
  fun negativePreferences(type: String, entity: String?, context: String?, ts: Long, undo: Boolean): Observable<FlapObjectResult<*>> =
    api.submitNegativePreference(type, entity, context, ts, undo)
}
