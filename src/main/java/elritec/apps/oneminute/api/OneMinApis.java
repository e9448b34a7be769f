/*
 * Retrofit interface for the service's REST endpoints. Every method takes a Callback and returns
 * void, so each call is asynchronous and its result arrives in the callback. OneMinApisUtil builds
 * the only implementation, which adds the auth header and maps JSON field names. Form endpoints
 * send @Field values as form-encoded bodies, and the post upload is sent as multipart.
 */
package elritec.apps.oneminute.api;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface OneMinApis {
    @FormUrlEncoded
    @POST("/users/register.json")
    void register(@Field("platform") String platform, @Field("language") String language, Callback<User> callback);

    @FormUrlEncoded
    @PUT("/users/notification_token.json")
    void updateNotificationToken(@Field("token") String token, Callback<Void> callback);

    @PUT("/users/notification_ack.json")
    void notificationAck(Callback<Void> callback);

    @FormUrlEncoded
    @PUT("/users/notification_settings.json")
    void updateNotificationSettings(@Field("type") String type, @Field("enabled") int enabled, Callback<Void> callback);

    @Multipart
    @POST("/posts.json")
    void posts(@Part("image") TypedFile image, @Part("notification_id") long notificationId, @Part("is_onboarding") boolean isOnboarding, @Part("location") String location, Callback<HomeFeedItem> callback);

    @GET("/posts/feed.json")
    void homeFeed(@Query("notification_id") String notificationId, @Query("paging_key") String pagingKey, Callback<HomeFeedResponse> callback);

    @GET("/posts/my_feed.json")
    void myFeed(@Query("paging_key") String pagingKey, Callback<BaseFeedResponse> callback);

    @GET("/posts/first_oneminutes.json")
    void firstOneminutesFeed(@Query("paging_key") String pagingKey, Callback<BaseFeedResponse> callback);

    @FormUrlEncoded
    @POST("/posts/likes.json")
    void likePost(@Field("post_id") long postId, @Field("count") int likeCount, Callback<Void> callback);

    @GET("/likes.json")
    void getObtainedLikes(Callback<LikeTotal> callback);

    @POST("/posts/{post_id}/spam_report.json")
    void spamReport(@Path("post_id") String postId, Callback<Void> callback);

    @POST("/notifications/request_for_onboarding.json")
    void requestOnboardingNotification(Callback<Void> callback);

    @FormUrlEncoded
    @POST("/notifications.json")
    void sendNotificationToAllUsers(@Field("pass") String pass, @Field("title_en") String titleEn, @Field("message_en") String messageEn, @Field("expire_sec") int expireSec, Callback<Void> callback);
}
