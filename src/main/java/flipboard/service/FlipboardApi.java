/*
 * Declares the app server's HTTP endpoints as a Retrofit interface. Retrofit builds the
 * implementation, and each method's annotations set the verb and path and say how arguments
 * travel: as query parameters, form fields, headers, multipart parts or a raw body. Every method
 * except fetchStaticFile returns an RxJava Observable, so no request goes out until it is
 * subscribed. fetchStaticFile returns a Call that must be executed or enqueued. Many endpoints are
 * shared by several methods that differ only in which parameters they send, such as the
 * updateBoard, updateAccountProfile, flagItem, editMagazine and sectionSearch groups.
 */
package flipboard.service;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import retrofit2.Call;
import retrofit2.Response;

import io.reactivex.rxjava3.core.Observable;

import com.flipboard.data.models.Mention;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import db.MagazineInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public interface FlipboardApi {

    /**
     * Each id in idList becomes its own boardId parameter, so ["a","b"] sends boardId=a&boardId=b,
     * and an empty list sends none.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> idList);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @POST("v1/flipboard/login/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * updateProfilePrivacy, updateApEnabled and updateProfileDetails all post to
     * updateAccountProfile, and each sends only its own fields.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfilePrivacy(@Field("privateProfile") boolean profilePrivacyInfo);

    /**
     * authEndpoint is marked encoded, so slashes in it stay path separators and it can name a path
     * of several segments. Every authData entry becomes a form field, and a null key or value
     * makes Retrofit throw. A "password" entry in the map would be sent alongside the separate
     * password field.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    Observable<UserInfo> loginWithEndpoint(@Path(value = "authEndpoint", encoded = true) String authEndpoint, @FieldMap Map<String, String> authData, @Field("password") String password);

    @POST("v1/social/shortenURL/{uid}")
    @FormUrlEncoded
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url, @Field("oid") String oid);

    /**
     * This call mixes the body and the URL: force goes in the query string, and the rest goes in
     * the form body. Each MentionLink becomes one link field, turned into text by Retrofit's
     * string converter (toString unless a converter factory supplies one). A null commentId leaves
     * out the parent field.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> postReply(@Field("oid") String itemID, @Field("text") String text, @Field("link") List<MentionLink> mentionLinks, @Field("parent") String commentId, @Query("force") boolean force);

    /**
     * version goes in the query string, and each section becomes a repeated sections field in the
     * body. addCarouselFavoriteSection posts to the same endpoint with a single section given by
     * id, title and image.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * The leading slash makes this path resolve from the host root, dropping any path segments of
     * the base URL, unlike the relative paths elsewhere.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> fetchEduUsers();

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> fetchContributorMagazines(@Query("contributorid") String contributorId);

    /**
     * This is a POST with no form body: the email travels in the query string.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    /**
     * leaveCommunity and joinCommunity take the same target and differ only in the unjoin and join
     * paths.
     */
    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunity(@Query("target") String communityName);

    @POST("v1/curator/createMagazine/{uid}")
    @FormUrlEncoded
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String magazine_title, @Field("description") String magazine_description, @Field("magazineVisibility") String magazineVisibility);

    @POST("v1/flipboard/loginWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    /**
     * sections is a single string, so several ids must already be combined into that one value.
     * The reply comes back unparsed as a ResponseBody, which the consumer must close.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> fetchFeedSections(@Query("sections") String sectionIds);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> fetchCommunityMemberships(@Query("ownerid") String ownerId);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> fetchSectionContentGuide(@Query("section") String sectionId);

    /**
     * The fixed type=user stays in the URL, and revision is appended after it. A null revision is
     * left out.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> fetchUserState(@Query("revision") Integer revision);

    /**
     * This is one of several methods on the updateBoard endpoint. Each sends boardId and version
     * plus only the lists it names, one parameter per element. Here null or empty lists add
     * nothing, and a null ranking is omitted.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId, @Query("addExclusion")  List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdReport(@Url String url,
            @Header("Cookie") Set<String> cookie,
            @Part(value = "screenshot.jpg")RequestBody screenshot,
            @Part(value = "ad.json")RequestBody ad,
            @Part(value = "metadata.json")RequestBody metadata);

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    /**
     * ts is sent as the decimal text of a long. The parameter name says seconds, so passing
     * milliseconds would make the value 1000 times too large.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> submitNegativePreference(@Query("type") String type, @Query("entity") String target, @Query("context") String context, @Query("ts") long timeStampSeconds, @Query("undo") boolean undo);

    /**
     * The varargs array repeats edu_id once per value, so ("a","b") sends edu_id=a&edu_id=b.
     * Called with no values, it sends the same request as fetchEduUsers.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> fetchEduUsersById(@Query("edu_id") String... filterValue);

    @POST("v1/social/activity/{uid}")
    @FormUrlEncoded
    Observable<CommentaryResult<FeedItem>> fetchActivity(@Field("oid") List<String> itemIds);

    /**
     * This is the POST form of board creation, where each section id becomes an addSection field.
     * createBoardFromTopic sends a GET with query parameters instead.
     */
    @POST("v1/flipboard/createBoard/{uid}")
    @FormUrlEncoded
    Observable<BoardsResponse> createBoard(@Field("title") String title,
                                              @Field("description") String description,
                                              @Field("addSection") List<String> sectionIds);

    /**
     * removeBookmark uses DELETE on this same path.
     */
    @POST("v1/social/bookmark/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<Object>> bookmarkItem(@Field("oid") String oid, @Field("userid") String userId);

    /**
     * Both indexes are form fields and version is a query value. All three are primitives, so they
     * are always sent.
     */
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * optOutCarouselFavorites and optInCarouselFavorites post to the same optoutCarouselFavorite
     * path. They differ only in the field name: removeSections here, addSections there. Any
     * Iterable works, and each element becomes one field.
     */
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    @FormUrlEncoded
    Observable<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> sectionIds);

    /**
     * The injectLocal=true flag is part of the path string, so every call sends it.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> fetchRecommendedBoards();

    /**
     * Both ids are form fields: moveId names the magazine to move, and anchorId the one it should
     * follow.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfterMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    /**
     * Inclusions are added and removed in one request. Either list may be null or empty so that
     * only the other side changes.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardInclusions(@Query("boardId") String boardId, @Query("addInclusion") List<String> addInclusions, @Query("removeInclusion") List<String> removeInclusions, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    /**
     * Any argument left null is dropped from the query, so this one method serves several kinds of
     * report. flagItemWithType, flagSectionItem and reportUser call the same endpoint with fewer
     * parameters.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid,
                                           @Query("section") String sectionId,
                                           @Query("url") String url,
                                           @Query("type") String type,
                                           @Query("commentid") String cid,
                                           @Query("fuid") String fuid);

    /**
     * As in loginWithEndpoint, every context entry becomes a form field, and a null key or value
     * makes Retrofit throw.
     */
    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    Observable<UserInfo> loginWithXAuth(@FieldMap Map<String, String> context, @Field("password") String password, @Field("loginService") String loginService);

    /**
     * Nothing is sent until the returned Call is executed or enqueued. The two conditional headers
     * follow HTTP caching: given a stored ETag or date, the server may answer 304 with no body.
     * Passing null omits a header, so null for both fetches the file unconditionally. The file
     * name is not marked encoded, so Retrofit percent-encodes it as one path segment.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path(value = "fileName", encoded = false) String filename,
                                     @Header("If-None-Match") String etag,
                                     @Header("If-Modified-Since") String lastModified,
                                     @Query("lang") String lang,
                                     @Query("locale") String locale);

    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> fetchFollowers(@Query("serviceUserid") String userId, @Query("pageKey") String pageKey);

    /**
     * searchSections, searchSectionsWithCount, searchSectionsMedium and searchSectionsBasic all
     * call sectionSearch. They differ in the fixed categories and nostream flags and in whether
     * the reply is parsed into a SearchResultStream or returned raw.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSections(@Query("q") String query, @Query("see_more") String seeMore);

    @POST("v1/flipboard/updateAccount/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> updateAccountCredentials(@Field("email") String email, @Field("password") String password);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> fetchThanksLists(@Query("pageKey") String pageKey);

    /**
     * The four fixed key parameters pair by position with the four value parameters, which
     * Retrofit appends in declaration order: visibility, title, description, then the invite flag.
     * Every value must be non-null, because a null one would be dropped and the values after it
     * would pair with the wrong keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazineSettings(@Query("target") String sectionId, @Query("value") String visibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean magazineContributorsCanInviteOthers);

    /**
     * This POST carries both query parameters and a body. The body is serialized by the converter
     * factory the Retrofit instance was built with.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String queryId,
                                   @Query("section") String sectionId,
                                   @Query("type") String type,
                                   @Query("needsSignedUrl") boolean needsSignedUrl,
                                   @Body AdReportingBodyFlapWrapper body);

    /**
     * Each id repeats serviceUserid, so several users are unfollowed in one call. followUsers
     * sends the same parameters to the follow path.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> userIds, @Query("service") String service, @Query("username") String username);

    /**
     * unblockUsers and blockUsers take the same arguments and differ only in path, with one
     * serviceUserid per list element.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @POST("v1/userstate/addCarouselFavorites/{uid}")
    @FormUrlEncoded
    Observable<AddFavoritesResponse> addCarouselFavoriteSection(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String images);

    /**
     * The report type is fixed in the path string, so only the reported user and the section vary.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid, @Query("section") String section);

    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    @FormUrlEncoded
    Observable<FavoritesResponse> optInCarouselFavorites(@Field("addSections") Iterable<String> sectionIds);

    /**
     * This is a DELETE on the path bookmarkItem posts to. With no form body, both ids go in the
     * query string.
     */
    @DELETE("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> removeBookmark(@Query("oid") String itemId, @Query("userid") String userId);

    /**
     * Here oid carries the comment id, while postReply uses oid for the item.
     */
    @POST("v1/social/replyRemove/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String commentId, @Field("target") String targetId);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedWithLimit(@Query("sections") String sectionIds, @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pageKey, @Query("ngl") boolean ngl);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String communityName);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> fetchMagazineContributors(@Query("sectionid") String containerId);

    /**
     * This POST has neither a body nor parameters.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * A null count leaves out aggregate_result_count. Otherwise the call matches searchSections
     * without see_more.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsWithCount(@Query("q") String searchTerm, @Query("aggregate_result_count") Integer count);

    /**
     * Both values are primitives and always sent. localTime carries whatever long the caller
     * passes.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> fetchCarouselFavorites(@Query("version") int version, @Query("localTime") long currentElapsedTime);

    /**
     * registerNotification sends only the registration id. unregisterNotification also sends the
     * user id.
     */
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    /**
     * Unlike the streaming updateFeed calls, nostream=1 and flushCache=1 are fixed here, and the
     * reply is parsed whole into a FeedItemStream.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> refreshFeed(@Query("sections") String sections);

    /**
     * The static headers declare a deflate-compressed form body, and Retrofit does not compress
     * bodies, so formEncodedUserState must already be form-encoded and deflated. userid and
     * revision join the fixed type=user in the query string, and a null revision is omitted.
     */
    @POST("v1/social/putState/{uid}?type=user")
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    Observable<UserState> saveUserState(@Query("userid") long currentUserId, @Query("revision") Integer revision, @Body RequestBody formEncodedUserState);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> fetchPackages();

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteItem(@Query("oid") String itemId, @Query("vote") String vote);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateApEnabled(@Field("apEnabled") boolean allowAP);

    /**
     * Without nostream, the reply is handed back raw for the caller to parse and close.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String seeMore);

    @GET("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> fetchUnreadCount(@Query("service") String service);

    /**
     * This is the GET form of board creation. Title, root topic and sections travel as query
     * parameters, with one addSection per id.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardFromTopic(@Query("title") String title, @Query("rootTopic") String rootTopic,
                                                       @Query("addSection") List<String> sectionIds);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid);

    /**
     * This call combines fixed query parameters, a QueryMap and a raw body. Each queryOptions
     * value is turned into text by the string converter, and a null map, key or value makes
     * Retrofit throw. The body is passed through untouched, so it must already be form-encoded.
     * Streaming applies as in updateFeedWithLimit.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedFull(@Query("sections") String sectionIds,
                                               @Query("wasAutoRefresh") boolean wasAutoRefresh,
                                               @Query("limit") int limit, @Query("coverSections") String coverSections,
                                               @Query("ngl") boolean ngl,
                                               @QueryMap Map<String, Object> queryOptions,
                                               @Body RequestBody formEncodedCacheState);

    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsBasic(@Query("q") String query);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusion(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    /**
     * Removing sections and adding exclusions happen in one request, so both changes reach the
     * board together.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSection,
                                                           @Query("addExclusion") List<String> addExclusion, @Query("version") int version);

    /**
     * boardIds is a single string, so several ids must already be combined. fetchBoards calls the
     * same path with no filter.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> fetchBoardsByIds(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSection(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    /**
     * This sends the same fields as loginWithSso but to connectWithSSOWithToken. The argument
     * named serviceUserId fills the api_server_url field.
     */
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> connectSsoAccount(@Field("service") String ssoService, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String serviceUserId);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String requestedUsername);

    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> loginWithSso(@Field("service") String ssoService, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String serviceUserId);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> fetchBoards();

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid);

    /**
     * The query name here is revisions, plural, while fetchUserState sends revision.
     * currentRevision is an int, so it is always sent.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> fetchUserInfo(@Query("revisions") int currentRevision);

    /**
     * uploadAvatar and uploadImage share the uploadImage endpoint and differ only in the fixed
     * type. The RequestBody is sent as given, with its own content type.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody file);

    /**
     * title and description are dropped when null, so either can be changed alone. version is
     * always sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId,
                                                     @Query("title") String title,
                                                     @Query("description") String description,
                                                     @Query("version") int version);

    /**
     * This is the same endpoint as fetchCommunityMembers with filter=experts fixed. A null pageKey
     * is left out.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> fetchExpertMembers(@Query("target") String spaceId, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult<FeedItem>> fetchComments(@Query("oid") String oid);

    @POST("v1/flipboard/updateEmail/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @GET("v1/social/share/{uid}")
    Observable<FlapObjectResult<Object>> fetchShareInfo(@Query("oid") String oid);

    /**
     * SL-Token travels as a header, not a form field, and a null token omits it.
     */
    @POST("v1/flipboard/connect/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> connectAccount(@Field("email") String username, @Field("realName") String name, @Field("password") String password, @Field("image") String profileImageURL, @Field("from") String service, @Header("SL-Token") String token);

    /**
     * The field name event_data.rootTopic is sent literally, dot included. A null rootTopic is
     * left out.
     */
    @POST("v1/social/shortenSection/{uid}")
    @FormUrlEncoded
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionid, @Field("title") String title, @Field("imageURL") String imageURL, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String requestedEmail);

    /**
     * generateUsername is a primitive, so it is sent on every call, even when a username is given.
     */
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> updateProfileDetails(@Field("realName") String name,
                                                 @Field("image") String imagePath,
                                                 @Field("description") String description,
                                                 @Field("username") String username,
                                                 @Field("generateUsername") boolean generateUsername);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> fetchBlockedUsers(@Query("service") String service);

    /**
     * This Observable form of fetchStaticFile also takes extra query fields, with the same null
     * rules as any QueryMap. It returns the Response, so a 304 status and headers such as ETag
     * reach the caller instead of becoming an error.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> fetchStaticFileWithHeaders(@Path(value = "fileName", encoded = false) String filename,
                                     @Header("If-None-Match") String etag,
                                     @Header("If-Modified-Since") String lastModified,
                                     @Query("lang") String lang,
                                     @Query("locale") String locale,
                                     @QueryMap Map<String, Object> fields);

    /**
     * The path ends in a literal 0 where most calls have {uid}. email and token go in the query
     * string of a POST with no body.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    /**
     * premium=1 is fixed in the path, and the reply is parsed into a ConfigContentGuide.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> fetchContentGuide();

    /**
     * The coordinates are sent as the decimal text of the doubles, and pageKey=local is fixed in
     * the path.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> fetchNearbyLocations(@Query("lat") double currentLat, @Query("lon") double currentLon);

    /**
     * This is the editMagazine endpoint with the single key magazinePinnedItem. itemId fills
     * target, and pinnedItemId fills value.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> editMagazinePinnedItem(@Query("target") String itemId, @Query("value") String pinnedItemId);

    /**
     * Each magazine id repeats addMagazines, and version is always sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazineIds, @Query("version") int version);

    @POST("v1/social/lengthenURL/{uid}")
    @FormUrlEncoded
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    /**
     * This flags the same way as flagItem, but has no comment or user parameters.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithType(@Query("oid") String oid,
                                                           @Query("section") String sectionId,
                                                           @Query("url") String url,
                                                           @Query("type") String type);

    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> fetchCommunityMembers(@Query("target") String spaceId, @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * Only the section and type are sent, with no item.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSectionItem(@Query("section") String sectionId, @Query("type") String type);

    /**
     * Each oid repeats the oid parameter, and global is always sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult<FeedItem>> fetchCommentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    /**
     * Accounts to mention whose name or username contains query; service "activity" searches
     * fediverse accounts, no service the app's own.
     */
    @GET("v1/social/userSearch/{uid}")
    Observable<FlapObjectResult<List<Mention>>> searchMentions(@Query("q") String query, @Query("service") String service);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> fetchMagazines(@Query("ownerid") String ownerId);

    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> userIds, @Query("service") String service, @Query("username") String username);

    /**
     * Flips a link (an article, or an image uploaded with uploadImage) into the magazine with the
     * given target, with an optional caption. itemId names the item being reflipped, if any.
     */
    @POST("v1/social/shareWithComment/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<String>> flip(@Field("target") String magazineTarget, @Field("url") String url, @Field("text") String caption, @Field("oid") String itemId);

    /**
     * Uploads an image to flip; the result is its URL.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Image")
    Observable<FlapObjectResult<String>> uploadImage(@Body RequestBody image);

    /**
     * Follows a section: it joins the user's sections. feedId is the feed the follow came from.
     */
    @POST("v1/userstate/followSection/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult> followSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("feedType") String feedType, @Field("feedId") String feedId, @Field("navFrom") String navFrom);

    /**
     * Only the section id and navFrom are sent, while followSection also sends title, feed type
     * and feed id.
     */
    @POST("v1/userstate/unfollowSection/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult> unfollowSection(@Field("sectionid") String sectionId, @Field("navFrom") String navFrom);

    @POST("v1/curator/removeContributor/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<Map<String, Object>>> removeContributor(@Field("target") String magazineTarget, @Field("contributorid") String contributorId);

    /** The title, cover and description of the magazine with the given target. */
    @GET("v1/curator/magazineInfo/{uid}")
    Observable<FlapObjectResult<MagazineInfo>> fetchMagazineInfo(@Query("target") String magazineTarget);

    /** Whether the user gets notifications about the magazine with the given auth target. */
    @GET("v1/users/magazineNotifications/{uid}")
    Observable<FlapObjectResult<Boolean>> fetchMagazineNotifications(@Query("target") String authTarget);

    /**
     * One call applies enabled to every target in authTargets, each sent as its own target field.
     */
    @POST("v1/users/magazineNotifications/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult> updateMagazineNotifications(@Field("enabled") boolean enabled, @Field("target") List<String> authTargets);

    /** Mutes a source for the user: type "domain" (value a domain) or "user" (value a user id or username on service). */
    @GET("v1/social/mute/{uid}")
    Observable<FlipboardBaseResponse> mute(@Query("type") String type, @Query("value") String value, @Query("service") String service);

    /**
     * This takes the same type, value and service as mute and undoes it.
     */
    @GET("v1/social/unmute/{uid}")
    Observable<FlipboardBaseResponse> unmute(@Query("type") String type, @Query("value") String value, @Query("service") String service);

    /** Marks the items with the given ids unread in the feed feedId. */
    @POST("v1/social/markUnread/{uid}")
    @FormUrlEncoded
    Observable<FlipboardBaseResponse> markUnread(@Field("sectionid") String feedId, @Field("oid") List<String> itemIds);

    /** Removes the item from the magazine (or group) with the given target. */
    @POST("v1/curator/removeItem/{uid}")
    @FormUrlEncoded
    Observable<FlipboardBaseResponse> removeItem(@Field("target") String magazineTarget, @Field("oid") String itemId);

    /** Same endpoint as editMagazineSettings, with the single key magazineCoverItem: the item shown as the cover. */
    @GET("v1/curator/editMagazine/{uid}?key=magazineCoverItem")
    Observable<FlipboardBaseResponse> editMagazineCoverItem(@Query("target") String magazineTarget, @Query("value") String itemId);

    /** The items of the collection a promoted ad shows. */
    @GET("v1/ads/collection/{uid}")
    Observable<flipboard.model.FeedItemStream> adCollection(@Query("id") String id, @Query("lineItemId") String lineItemId, @Query("adIndex") Integer adIndex, @Query("filter") String filter, @Query("lang") String lang, @Query("stationId") String stationId, @Query("limit") int limit);

    /** The brand-safety keys of an ad's brand-safety id. */
    @GET("v1/ads/brandSafety/{uid}")
    Observable<flipboard.model.BrandSafetyKeys> brandSafetyKeys(@Query("id") String id);

    /** The ads the server places in the feed of a section, for the pages from pageIndex on. */
    @GET("v1/ads/query/{uid}")
    Observable<FlapObjectResult<List<flipboard.model.Ad>>> adQuery(@Query("section_id") String sectionId, @Query("page_index") int pageIndex, @Query("pages_since_last_ad") int pagesSinceLastAd);
}
