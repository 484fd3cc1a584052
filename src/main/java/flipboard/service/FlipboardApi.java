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

import Ib.l_2;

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
     * The board ids go out as repeated boardId parameters, for example boardId=a&boardId=b.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    l_2<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> idList);

    @GET("v1/flipboard/customizeBoard/{uid}")
    l_2<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /**
     * A null forgetCurrentAccount leaves that field out of the form body entirely.
     */
    @POST("v1/flipboard/login/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateProfilePrivacy(@Field("privateProfile") boolean profilePrivacyInfo);

    /**
     * encoded = true passes authEndpoint through without escaping, so a value like "v1/a/b"
     * becomes several path segments. Retrofit rejects null keys or values in authData.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    l_2<UserInfo> loginWithEndpoint(@Path(value = "authEndpoint", encoded = true) String authEndpoint, @FieldMap Map<String, String> authData, @Field("password") String password);

    @POST("v1/social/shortenURL/{uid}")
    @FormUrlEncoded
    l_2<ShortenURLResponse> shortenURL(@Field("url") String url, @Field("oid") String oid);

    /**
     * Only force goes in the query string; all other arguments are form fields in the body.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    l_2<FlapObjectResult<Map<String, Object>>> postReply(@Field("oid") String itemID, @Field("text") String text, @Field("link") List<MentionLink> mentionLinks, @Field("parent") String commentId, @Query("force") boolean force);

    /**
     * version goes in the query string, while the sections are sent as repeated form fields.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * The leading slash resolves this path against the host root and ignores any path in the base
     * URL. Most other paths here are relative.
     */
    @GET("/v1/users/edu")
    l_2<UserCommsResponse> fetchEduUsers();

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    l_2<FlapObjectResult> removeCarouselFavorites(@Query("version") int version, @Field("sections") List<String> contributors);

    @GET("v1/curator/contributorMagazines/{uid}")
    l_2<MagazineListResult> fetchContributorMagazines(@Query("contributorid") String containerId);

    /**
     * Not form-encoded: the email travels in the query string of a POST with no body.
     */
    @POST("v1/flipboard/requestMagicLink")
    l_2<FlapObjectResult> requestMagicLink(@Query("email") String email);

    @GET("v1/community/unjoin/{uid}")
    l_2<CommunityListResult> leaveCommunity(@Query("target") String communityName);

    @POST("v1/curator/createMagazine/{uid}")
    @FormUrlEncoded
    l_2<CreateMagazineResponse> createMagazine(@Field("title") String magazine_title, @Field("description") String magazine_description, @Field("magazineVisibility") String magazineVisibility);

    @POST("v1/flipboard/loginWithToken/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    @GET("v1/users/updateFeed/{uid}")
    l_2<ResponseBody> fetchFeedSections(@Query("sections") String sectionIds);

    @GET("v1/community/member/{uid}")
    l_2<CommunityListResult> fetchCommunityMemberships(@Query("ownerid") String ownerId);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    l_2<ContentGuideResponse> fetchSectionContentGuide(@Query("section") String sectionId);

    /**
     * revision is appended after the fixed type=user. If revision is null, only type=user is sent.
     */
    @GET("v1/social/getState/{uid}?type=user")
    l_2<UserState> fetchUserState(@Query("revision") Integer revision);

    /**
     * All updateBoard methods share one GET endpoint. Only the set of query parameters differs,
     * and version is always sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId, @Query("addExclusion")  List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @Multipart
    @PUT
    l_2<Response<ResponseBody>> uploadAdReport(@Url String url,
            @Header("Cookie") Set<String> cookie,
            @Part(value = "screenshot.jpg")RequestBody screenshot,
            @Part(value = "ad.json")RequestBody ad,
            @Part(value = "metadata.json")RequestBody metadata);

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    l_2<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    @GET("v1/flipboard/negativePreferences/{uid}")
    l_2<FlapObjectResult> submitNegativePreference(@Query("type") String type, @Query("entity") String target, @Query("context") String context, @Query("ts") long timeStampSeconds, @Query("undo") boolean boolVal);

    /**
     * With no ids passed, no edu_id parameter is sent and the request matches fetchEduUsers.
     */
    @GET("/v1/users/edu")
    l_2<UserCommsResponse> fetchEduUsersById(@Query("edu_id") String... filterValue);

    @POST("v1/social/activity/{uid}")
    @FormUrlEncoded
    l_2<CommentaryResult<FeedItem>> fetchActivity(@Field("oid") List<String> itemIds);

    @POST("v1/flipboard/createBoard/{uid}")
    @FormUrlEncoded
    l_2<BoardsResponse> createBoard(@Field("title") String title,
                                              @Field("description") String description,
                                              @Field("addSection") List<String> sectionIds);

    @POST("v1/social/bookmark/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult<Object>> bookmarkItem(@Field("oid") String oid, @Field("userid") String userId);

    /**
     * version is in the query string, while both indexes are in the form body.
     */
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * Shares its endpoint with optInCarouselFavorites. Only the field name (removeSections vs
     * addSections) distinguishes the two.
     */
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    @FormUrlEncoded
    l_2<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> sectionIds);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    l_2<RecommendedBoards> fetchRecommendedBoards();

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    l_2<FlapObjectResult> moveMagazineAfterMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardInclusions(@Query("boardId") String boardId, @Query("addInclusion") List<String> addInclusions, @Query("removeInclusion") List<String> removeInclusions, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItem(@Query("oid") String oid,
                                           @Query("section") String sectionId,
                                           @Query("url") String url,
                                           @Query("type") String type,
                                           @Query("commentid") String cid,
                                           @Query("fuid") String fuid);

    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    l_2<UserInfo> loginWithXAuth(@FieldMap Map<String, String> context, @Field("password") String password, @Field("loginService") String loginService);

    /**
     * Unlike most methods here, this returns a plain Call, which the caller must execute or
     * enqueue. Because encoded = false, a "/" in filename is percent-encoded and stays inside one
     * segment. A null etag or lastModified drops that conditional header.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path(value = "fileName", encoded = false) String filename,
                                     @Header("If-None-Match") String etag,
                                     @Header("If-Modified-Since") String lastModified,
                                     @Query("lang") String lang,
                                     @Query("locale") String locale);

    @GET("v1/social/followers/{uid}?service=flipboard")
    l_2<UserListResult> fetchFollowers(@Query("serviceUserid") String userId, @Query("pageKey") String pageKey);

    /**
     * The fixed categories and nostream parameters come first; q and see_more are appended after
     * them.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSections(@Query("q") String query, @Query("see_more") String seeMore);

    @POST("v1/flipboard/updateAccount/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> updateAccountCredentials(@Field("email") String email, @Field("password") String password);

    @GET("v1/social/getMyThanksLists/{uid}")
    l_2<MyListResult> fetchThanksLists(@Query("pageKey") String pageKey);

    /**
     * The server pairs each value with the key at the same position. With the args (v, t, d,
     * true), visibility=v, title=t, description=d and the invite flag=true. A null value is
     * dropped, which shifts every later value onto the wrong key, so none of these may be null.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    l_2<FlipboardBaseResponse> editMagazineSettings(@Query("target") String sectionId, @Query("value") String visibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean magazineContributorsCanInviteOthers);

    /**
     * No form encoding here: the wrapper body is serialized by the configured converter.
     */
    @POST("v1/social/flagAd/{uid}")
    l_2<AdReportResponse> flagAd(@Query("queryId") String queryId,
                                   @Query("section") String sectionId,
                                   @Query("type") String type,
                                   @Query("needsSignedUrl") boolean needsSignedUrl,
                                   @Body AdReportingBodyFlapWrapper body);

    @GET("v1/social/unfollow/{uid}")
    l_2<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> userIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unblock/{uid}")
    l_2<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @POST("v1/userstate/addCarouselFavorites/{uid}")
    @FormUrlEncoded
    l_2<AddFavoritesResponse> addCarouselFavoriteSection(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String images);

    /**
     * Uses the flagItem endpoint with the type fixed to reportUser in the URL.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    l_2<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid, @Query("section") String section);

    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    @FormUrlEncoded
    l_2<FavoritesResponse> optInCarouselFavorites(@Field("addSections") Iterable<String> sectionIds);

    /**
     * A DELETE with no body, so both ids travel as query parameters.
     */
    @DELETE("v1/social/bookmark/{uid}")
    l_2<FlapObjectResult<Object>> removeBookmark(@Query("oid") String itemId, @Query("userid") String userId);

    @POST("v1/social/replyRemove/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String commentId, @Field("target") String targetId);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    l_2<ResponseBody> updateFeedWithLimit(@Query("sections") String sectionIds, @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pageKey, @Query("ngl") boolean ngl);

    @GET("v1/community/join/{uid}")
    l_2<CommunityListResult> joinCommunity(@Query("target") String communityName);

    @GET("v1/curator/magazineContributors/{uid}")
    l_2<ContributorsResponse> fetchMagazineContributors(@Query("sectionid") String containerId);

    @POST("v1/flipboard/logout/{uid}")
    l_2<Object> logout();

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSectionsWithCount(@Query("q") String searchTerm, @Query("aggregate_result_count") Integer count);

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    l_2<FavoritesResponse> fetchCarouselFavorites(@Query("version") int version, @Query("localTime") long currentElapsedTime);

    @GET("v1/social/registerNotification/{uid}")
    l_2<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    /**
     * nostream=1 and flushCache=1 are fixed here. Unlike the streaming updateFeed calls, this one
     * returns a parsed FeedItemStream.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    l_2<FeedItemStream> refreshFeed(@Query("sections") String sections);

    /**
     * The deflate header only labels the body. The caller must compress the form-encoded state
     * before passing it in.
     */
    @POST("v1/social/putState/{uid}?type=user")
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    l_2<UserState> saveUserState(@Query("userid") long currentUserId, @Query("revision") Integer revision, @Body RequestBody formEncodedUserState);

    @GET("v1/packages/listPackages/{uid}")
    l_2<ListStoryboardsResponse> fetchPackages();

    @GET("v1/social/vote/{uid}")
    l_2<FlapObjectResult> voteItem(@Query("oid") String itemId, @Query("vote") String vote);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateApEnabled(@Field("apEnabled") boolean allowAP);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    l_2<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String seeMore);

    @GET("v1/social/unreadCount/{uid}")
    l_2<UnreadNotificationsResponse> fetchUnreadCount(@Query("service") String service);

    /**
     * Same path as createBoard but sent as a GET, so every value goes in the query string.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoardFromTopic(@Query("title") String title, @Query("rootTopic") String rootTopic,
                                                       @Query("addSection") List<String> sectionIds);

    @POST("v1/social/unlike/{uid}")
    l_2<FlapObjectResult> unlikeItem(@Query("oid") String oid);

    /**
     * queryOptions are added after the named query parameters. The cache state is sent as the
     * request body. As with updateFeedWithLimit, the streamed body must be read and closed by the
     * caller.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    l_2<ResponseBody> updateFeedFull(@Query("sections") String sectionIds,
                                               @Query("wasAutoRefresh") boolean wasAutoRefresh,
                                               @Query("limit") int limit, @Query("coverSections") String coverSections,
                                               @Query("ngl") boolean ngl,
                                               @QueryMap Map<String, Object> queryOptions,
                                               @Body RequestBody formEncodedCacheState);

    @GET("v1/social/sectionSearch/{uid}")
    l_2<ResponseBody> searchSectionsBasic(@Query("q") String query);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardExclusion(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSection,
                                                           @Query("addExclusion") List<String> addExclusion, @Query("version") int version);

    @GET("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> fetchBoardsByIds(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> removeBoardSection(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    @GET("v1/social/block/{uid}")
    l_2<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    /**
     * api_server_url is filled from serviceUserId. Callers must pass the value that this field
     * expects.
     */
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> connectSsoAccount(@Field("service") String ssoService, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String serviceUserId);

    @GET("v1/flipboard/checkUsername/{uid}")
    l_2<CheckUsernameResponse> checkUsername(@Query("username") String requestedUsername);

    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> loginWithSso(@Field("service") String ssoService, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String serviceUserId);

    @GET("v1/social/unregisterNotification/{uid}")
    l_2<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    @GET("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> fetchBoards();

    @POST("v1/social/like/{uid}")
    l_2<FlapObjectResult> likeItem(@Query("oid") String oid);

    /**
     * Fixed states and refreshFlipboard flags come first; revisions is appended after them.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    l_2<UserInfo> fetchUserInfo(@Query("revisions") int currentRevision);

    /**
     * The avatar is posted as the raw body, and the type comes from the fixed query parameter.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    l_2<FlapObjectResult<String>> uploadAvatar(@Body RequestBody file);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId,
                                                     @Query("title") String title,
                                                     @Query("description") String description,
                                                     @Query("version") int version);

    @GET("v1/community/members/{uid}?filter=experts")
    l_2<ContributorsResponse> fetchExpertMembers(@Query("target") String spaceId, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/social/comments/{uid}")
    l_2<CommentaryResult<FeedItem>> fetchComments(@Query("oid") String oid);

    @POST("v1/flipboard/updateEmail/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @GET("v1/social/share/{uid}")
    l_2<FlapObjectResult<Object>> fetchShareInfo(@Query("oid") String oid);

    /**
     * A null token omits the SL-Token header.
     */
    @POST("v1/flipboard/connect/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> connectAccount(@Field("email") String username, @Field("realName") String name, @Field("password") String password, @Field("image") String profileImageURL, @Field("from") String service, @Header("SL-Token") String token);

    @POST("v1/social/shortenSection/{uid}")
    @FormUrlEncoded
    l_2<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionid, @Field("title") String title, @Field("imageURL") String imageURL, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @GET("v1/flipboard/checkEmail/{uid}")
    l_2<CheckEmailResponse> checkEmail(@Query("email") String requestedEmail);

    @POST("v1/flipboard/updateAccountProfile/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> updateProfileDetails(@Field("realName") String name,
                                                 @Field("image") String imagePath,
                                                 @Field("description") String description,
                                                 @Field("username") String username,
                                                 @Field("generateUsername") boolean generateUsername);

    @GET("v1/social/blocks/{uid}")
    l_2<BlockedUsersResponse> fetchBlockedUsers(@Query("service") String service);

    /**
     * The Response wrapper exposes the status and headers, for example a 304 after If-None-Match
     * or a new ETag. Entries in fields are appended as extra query parameters.
     */
    @GET("v1/static/{fileName}")
    l_2<Response<ResponseBody>> fetchStaticFileWithHeaders(@Path(value = "fileName", encoded = false) String filename,
                                     @Header("If-None-Match") String etag,
                                     @Header("If-Modified-Since") String lastModified,
                                     @Query("lang") String lang,
                                     @Query("locale") String locale,
                                     @QueryMap Map<String, Object> fields);

    /**
     * Uses a fixed 0 segment where most other paths carry {uid}.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    l_2<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    @GET("v1/static/contentGuide.json?premium=1")
    l_2<ConfigContentGuide> fetchContentGuide();

    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    l_2<NearbyLocationResponse> fetchNearbyLocations(@Query("lat") double currentLat, @Query("lon") double currentLon);

    /**
     * Same endpoint as editMagazineSettings, but with the single key magazinePinnedItem.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    l_2<FlipboardBaseResponse> editMagazinePinnedItem(@Query("target") String itemId, @Query("value") String pinnedItemId);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazineIds, @Query("version") int version);

    @POST("v1/social/lengthenURL/{uid}")
    @FormUrlEncoded
    l_2<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItemWithType(@Query("oid") String oid,
                                                           @Query("section") String sectionId,
                                                           @Query("url") String url,
                                                           @Query("type") String type);

    @GET("v1/community/members/{uid}")
    l_2<ContributorsResponse> fetchCommunityMembers(@Query("target") String spaceId, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagSectionItem(@Query("section") String sectionId, @Query("type") String type);

    @GET("v1/social/commentary/{uid}")
    l_2<CommentaryResult<FeedItem>> fetchCommentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    /**
     * Accounts to mention whose name or username contains query; service "activity" searches
     * fediverse accounts, no service the app's own.
     */
    @GET("v1/social/userSearch/{uid}")
    l_2<FlapObjectResult<List<Mention>>> searchMentions(@Query("q") String query, @Query("service") String service);

    @GET("v1/curator/magazines/{uid}")
    l_2<MagazineListResult> fetchMagazines(@Query("ownerid") String ownerId);

    @GET("v1/social/follow/{uid}")
    l_2<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> userIds, @Query("service") String service, @Query("username") String username);

    /**
     * Flips a link (an article, or an image uploaded with uploadImage) into the magazine with the
     * given target, with an optional caption. itemId names the item being reflipped, if any.
     */
    @POST("v1/social/shareWithComment/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult<String>> flip(@Field("target") String magazineTarget, @Field("url") String url, @Field("text") String caption, @Field("oid") String itemId);

    /**
     * Uploads an image to flip; the result is its URL.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Image")
    l_2<FlapObjectResult<String>> uploadImage(@Body RequestBody image);

    /**
     * Follows a section: it joins the user's sections. feedId is the feed the follow came from.
     */
    @POST("v1/userstate/followSection/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult> followSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("feedType") String feedType, @Field("feedId") String feedId, @Field("navFrom") String navFrom);

    @POST("v1/userstate/unfollowSection/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult> unfollowSection(@Field("sectionid") String sectionId, @Field("navFrom") String navFrom);

    @POST("v1/curator/removeContributor/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult<Map<String, Object>>> removeContributor(@Field("target") String magazineTarget, @Field("contributorid") String contributorId);

    /** The title, cover and description of the magazine with the given target. */
    @GET("v1/curator/magazineInfo/{uid}")
    l_2<FlapObjectResult<MagazineInfo>> fetchMagazineInfo(@Query("target") String magazineTarget);

    /** Whether the user gets notifications about the magazine with the given auth target. */
    @GET("v1/users/magazineNotifications/{uid}")
    l_2<FlapObjectResult<Boolean>> fetchMagazineNotifications(@Query("target") String authTarget);

    @POST("v1/users/magazineNotifications/{uid}")
    @FormUrlEncoded
    l_2<FlapObjectResult> updateMagazineNotifications(@Field("enabled") boolean enabled, @Field("target") List<String> authTargets);

    /** Mutes a source for the user: type "domain" (value a domain) or "user" (value a user id or username on service). */
    @GET("v1/social/mute/{uid}")
    l_2<FlipboardBaseResponse> mute(@Query("type") String type, @Query("value") String value, @Query("service") String service);

    @GET("v1/social/unmute/{uid}")
    l_2<FlipboardBaseResponse> unmute(@Query("type") String type, @Query("value") String value, @Query("service") String service);

    /** Marks the items with the given ids unread in the feed feedId. */
    @POST("v1/social/markUnread/{uid}")
    @FormUrlEncoded
    l_2<FlipboardBaseResponse> markUnread(@Field("sectionid") String feedId, @Field("oid") List<String> itemIds);

    /** Removes the item from the magazine (or group) with the given target. */
    @POST("v1/curator/removeItem/{uid}")
    @FormUrlEncoded
    l_2<FlipboardBaseResponse> removeItem(@Field("target") String magazineTarget, @Field("oid") String itemId);

    /** Same endpoint as editMagazineSettings, with the single key magazineCoverItem: the item shown as the cover. */
    @GET("v1/curator/editMagazine/{uid}?key=magazineCoverItem")
    l_2<FlipboardBaseResponse> editMagazineCoverItem(@Query("target") String magazineTarget, @Query("value") String itemId);

    /** The items of the collection a promoted ad shows. */
    @GET("v1/ads/collection/{uid}")
    l_2<flipboard.model.FeedItemStream> adCollection(@Query("id") String id, @Query("lineItemId") String lineItemId, @Query("adIndex") Integer adIndex, @Query("filter") String filter, @Query("lang") String lang, @Query("stationId") String stationId, @Query("limit") int limit);

    /** The brand-safety keys of an ad's brand-safety id. */
    @GET("v1/ads/brandSafety/{uid}")
    l_2<flipboard.model.BrandSafetyKeys> brandSafetyKeys(@Query("id") String id);

    /** The ads the server places in the feed of a section, for the pages from pageIndex on. */
    @GET("v1/ads/query/{uid}")
    l_2<FlapObjectResult<List<flipboard.model.Ad>>> adQuery(@Query("section_id") String sectionId, @Query("page_index") int pageIndex, @Query("pages_since_last_ad") int pagesSinceLastAd);
}
