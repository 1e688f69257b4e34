// Stand-in for the crash reporter SDK's server API (a Retrofit interface); the loopback replacement
// server feedbackserver.FeedbackServer answers it.
package com.bugsee.library.serverapi;

import com.bugsee.library.serverapi.data.CreateSessionResponse;
import com.bugsee.library.serverapi.data.EmptyResponse;
import com.bugsee.library.serverapi.data.feedback.AddMessageRequest;
import com.bugsee.library.serverapi.data.feedback.AddMessageResponse;
import com.bugsee.library.serverapi.data.feedback.GetMessagesResponse;
import com.bugsee.library.serverapi.data.feedback.MarkMessageAsReadRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BugseeService {
    @POST("sessions")
    Call<CreateSessionResponse> createSession(@Header("X-Api-Key") String appToken);

    /** Messages newer than since, oldest first. */
    @GET("feedback/messages")
    Call<GetMessagesResponse> getFeedbackMessagesSinceNow(@Header("X-Api-Key") String appToken, @Header("Authorization") String accessToken,
            @Query("since") String since, @Query("count") int count, @Query("greeting") boolean greeting);

    /** The count messages just before before. */
    @GET("feedback/messages/previous")
    Call<GetMessagesResponse> getFeedbackMessages(@Header("X-Api-Key") String appToken, @Header("Authorization") String accessToken,
            @Query("before") String before, @Query("count") int count, @Query("greeting") boolean greeting);

    @POST("feedback/messages")
    Call<AddMessageResponse> addFeedbackMessage(@Header("X-Api-Key") String appToken, @Header("Authorization") String accessToken,
            @Body AddMessageRequest request);

    @POST("feedback/messages/read")
    Call<EmptyResponse> markFeedbackMessageAsRead(@Header("X-Api-Key") String appToken, @Header("Authorization") String accessToken,
            @Body MarkMessageAsReadRequest request);
}
