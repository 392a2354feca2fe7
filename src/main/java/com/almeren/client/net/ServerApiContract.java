/*
 * Declares the backend HTTP endpoints as a Retrofit interface. BaseApiClient creates the
 * implementation, and each method returns an unstarted Call that is enqueued there or by other
 * callers. Paths are relative to the client's base URL. The Gson converter serializes the bodies,
 * except in setDemographics, which takes a prebuilt RequestBody. Every method carries the
 * Cacheable annotation.
 */
package com.almeren.client.net;

import com.almeren.client.android.annotations.Cacheable;
import com.almeren.client.net.dto.AnswerDTO;
import com.almeren.client.net.dto.DemographicDTO;
import com.almeren.client.net.dto.EmailSubscriptionDTO;
import com.almeren.client.net.dto.PanelUserAndPanelDTO;
import com.almeren.client.net.dto.PanelUserDTO;
import com.almeren.client.net.dto.PayoutDTO;
import com.almeren.client.net.dto.PrizeDTO;
import com.almeren.client.net.dto.QuestionDTO;
import com.almeren.client.net.dto.UsageDTO;
import com.almeren.client.net.dto.UserDTO;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServerApiContract {
    @Cacheable
    @PUT("user/me")
    Call<Void> updateUser(@Body UserDTO user);

    @Cacheable
    @POST("user")
    Call<Void> createUser(@Body UserDTO user);

    @Cacheable
    @GET("user/me")
    Call<UserDTO> getUser();

    @Cacheable
    @GET("user/me/survey_question")
    Call<QuestionDTO> getSurveyQuestionForUser();

    @Cacheable
    @GET("panel_user/{panelUserId}/survey_question")
    Call<QuestionDTO> getSurveyQuestion(@Path("panelUserId") String panelUserId);

    @Cacheable
    @POST("panel_user/{panelUserId}/survey_question")
    Call<Void> postSurveyQuestionAnswer(
            @Path("panelUserId") String panelUserId,
            @Body AnswerDTO answer);

    /**
     * prizeId and quantity are primitives, so both are always present. The payout DTO travels in
     * the request body.
     */
    @Cacheable
    @POST("panel_user/{panelUserId}/prize/{prizeId}")
    Call<Void> redeemPrize(
            @Path("panelUserId") String panelUserId,
            @Path("prizeId") int prizeId,
            @Body PayoutDTO payout,
            @Query("quantity") int quantity);

    @Cacheable
    @GET("user/me/demographic")
    Call<DemographicDTO> getDemographics();

    @Cacheable
    @PUT("user/me/demographic")
    Call<Void> setDemographics(@Body RequestBody data);

    /**
     * A null version drops the version query parameter entirely, which BaseApiClient relies on
     * when no sync version is requested.
     */
    @Cacheable
    @PUT("panel_user/{id}")
    Call<PanelUserDTO> updatePanelUser(@Path("id") String panelUserId, @Query("version") Integer version, @Body PanelUserDTO panelUser);

    @Cacheable
    @PUT("user/me/email_subscriptions")
    Call<Void> updateEmailSubscriptions(@Body EmailSubscriptionDTO subscription);

    @Cacheable
    @GET("panel_user")
    Call<List<PanelUserDTO>> getPanelUsers();

    @Cacheable
    @GET("panel_user/{id}")
    Call<PanelUserDTO> getPanelUser(@Path("id") String panelUserId);

    /**
     * The email is sent in the query string under the key e, not in a body.
     */
    @Cacheable
    @GET("user/password_reset")
    Call<Void> resetPassword(@Query("e") String email);

    /**
     * Retrofit drops any null argument, so a search can be sent with only some of the e, p, d and
     * locale parameters.
     */
    @Cacheable
    @GET("panel_user/search")
    Call<List<PanelUserAndPanelDTO>> searchPanelUsers(@Query("e") String email, @Query("p") String postalCode, @Query("d") String distanceValue, @Query("locale") String localeDistance);

    @Cacheable
    @GET("user/me/email_verification")
    Call<Void> sendVerificationEmail();

    @Cacheable
    @GET("panel_user/{id}/prize")
    Call<List<PrizeDTO>> getPrizes(@Path("id") String panelUserId);

    /**
     * A null start or end omits that bound from the query, so either side of the range can be left
     * open.
     */
    @Cacheable
    @GET("panel_user/{id}/usage")
    Call<List<UsageDTO>> getUsage(@Path("id") String panelUserId,
                                  @Query("start") Long startEpochDay,
                                  @Query("end") Long endEpochDay);
    /**
     * This takes the same optional start and end pair as getUsage and leaves out null bounds the
     * same way.
     */
    @Cacheable
    @GET("panel_user/{id}/payout")
    Call<List<PayoutDTO>> getPayout(
            @Path("id") String panelUserId,
            @Query("start") Long startEpochDay,
            @Query("end") Long endEpochDay);
}
