/*
 * Declares the service's endpoints for Retrofit, which builds the implementation from these
 * annotations. Each method returns an unstarted Call that the caller must execute or enqueue, and
 * Gson maps the JSON reply onto the named result class by field name. Every method takes a
 * @HeaderMap whose entries go out as extra request headers. ServiceGenerator's interceptor adds
 * the Cookie header on top of them.
 */
package com.tordaren.forinstagram.WebService;

import com.tordaren.forinstagram.PojoResult.HighlightsResult;
import com.tordaren.forinstagram.PojoResult.ReelsMediaResult;
import com.tordaren.forinstagram.PojoResult.ReelsTrayResult;
import com.tordaren.forinstagram.PojoResult.SearchRecentUserResult;
import com.tordaren.forinstagram.PojoResult.SearchSuggestedUserResult;
import com.tordaren.forinstagram.PojoResult.SearchUserResult;
import com.tordaren.forinstagram.PojoResult.SearchUserV2Result;
import com.tordaren.forinstagram.PojoResult.UserResult;
import com.tordaren.forinstagram.PojoResult.UserStoryResult;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/** The photo-sharing service's private API, relative to ServiceGenerator.getBaseUrl(). */
public interface IRest {

    /**
     * q carries the search text, and count is sent as text exactly as given.
     */
    @GET("api/v1/users/search/")
    Call<SearchUserResult> getSearchedUser(@Query("q") String query, @Query("count") String count, @HeaderMap Map<String, String> params);

    @GET("api/v1/fbsearch/topsearch_flat/")
    Call<SearchUserV2Result> getSearchedUserV2(@Query("count") String count, @Query("query") String query, @Query("context") String context, @HeaderMap Map<String, String> params);

    /**
     * The type=users query is fixed in the path, so no parameter is needed for it.
     */
    @GET("api/v1/fbsearch/suggested_searches/?type=users")
    Call<SearchSuggestedUserResult> getSuggestedSearchedUser(@HeaderMap Map<String, String> params);

    @GET("api/v1/fbsearch/recent_searches/")
    Call<SearchRecentUserResult> getRecentSearchedUser(@HeaderMap Map<String, String> params);

    /** The body is RequestHelper.buildReelsRequest: a form with user_ids (a JSON array), _uid and _csrftoken. */
    @POST("api/v1/feed/reels_media/")
    Call<ResponseBody> getReelByUser(@Body RequestBody body, @Query("supported_capabilities_version") String version, @HeaderMap Map<String, String> params);

    /**
     * Same endpoint and body as getReelByUser, but Gson parses the reply into ReelsMediaResult
     * instead of returning it raw.
     */
    @POST("api/v1/feed/reels_media/")
    Call<ReelsMediaResult> getReelsMedia(@Body RequestBody body, @Query("supported_capabilities_version") String version, @HeaderMap Map<String, String> params);

    @GET("api/v1/feed/reels_tray/")
    Call<ReelsTrayResult> getReelsTray(@HeaderMap Map<String, String> params);

    @GET("api/v1/accounts/current_user/")
    Call<UserResult> getCurrentUser(@HeaderMap Map<String, String> params);

    /**
     * Retrofit URL-encodes pk into the path. The same holds for the story and highlights calls
     * below.
     */
    @GET("api/v1/users/{pk}/info/")
    Call<UserResult> getUserInfo(@Path("pk") String pk, @HeaderMap Map<String, String> params);

    @GET("api/v1/feed/user/{pk}/story/")
    Call<UserStoryResult> getUserStory(@Path("pk") String pk, @HeaderMap Map<String, String> params);

    @GET("api/v1/highlights/{pk}/highlights_tray/")
    Call<HighlightsResult> getHighlights(@Path("pk") String pk, @HeaderMap Map<String, String> params);

    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl, @HeaderMap Map<String, String> params);
}
