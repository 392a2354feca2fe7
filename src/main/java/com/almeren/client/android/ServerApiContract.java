/*
 * Declares the server's HTTP endpoints as a Retrofit interface: device attachment, EULA config and
 * opt-in, data sync, client config, demographics, user info and impression reporting. Each method
 * returns a Retrofit Call that the caller must enqueue or execute. Relative paths resolve against
 * the base URL of the Retrofit instance that creates the interface.
 */
package com.almeren.client.android;

import com.almeren.client.android.annotations.Cacheable;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

 public interface ServerApiContract {

     // ----------------------------------------------------------------------
     // Device
     // ----------------------------------------------------------------------

     @POST("user/me/device")
     @Cacheable
     Call<Void> attachDevice(@Body RequestBody body);

     // ----------------------------------------------------------------------
     // EULA
     // ----------------------------------------------------------------------

     @GET("eula")
     Call<EulaConfigResponse> getEulaConfig();

     @GET("user/me/user_eula")
     @Cacheable
     Call<EulaDto> getUserEula();

     /**
      * The body is a prebuilt request body, so the caller chooses its media type.
      */
     @POST("user/me/optin")
     @Cacheable
     Call<Void> updateEulaOptIn(@Body RequestBody userEula);

     // ----------------------------------------------------------------------
     // Location
     // ----------------------------------------------------------------------

     @POST("sync")
     @Cacheable
     Call<Void> syncData(@Header("Content-Encoding") String contentEncoding,
                         @Header("Content-type") String contentType, @Body RequestBody body);

     // ----------------------------------------------------------------------
     // Client Config
     // ----------------------------------------------------------------------

     @GET("user/client_config")
     @Cacheable
     Call<ClientConfigDto> getClientConfig();

     // ----------------------------------------------------------------------
     // Demographics
     // ----------------------------------------------------------------------

     @PUT("user/me/demographic")
     @Cacheable
     Call<Void> syncDemographics(@Body RequestBody demographicsPayloadDto);

     /**
      * Shares the path of syncDemographics, but takes a typed object that the Retrofit converter
      * serializes instead of a prebuilt body.
      */
     @PUT("user/me/demographic")
     @Cacheable
     Call<Void> updateDemographics(@Body DomainDemographic updatePayload);

     // ----------------------------------------------------------------------
     // User
     // ----------------------------------------------------------------------

     @GET("user/me/info")
     @Cacheable
     Call<UserDto> getUser();

     // ----------------------------------------------------------------------
     // Entity Impressions
     // ----------------------------------------------------------------------


     @GET // Url is constructed dynamically.
     @Cacheable
     Call<Void> syncImpression(@Url String url, @Query("partner") String partner,
                               @Query("payload_device_identifier") String payloadDeviceIdentifier,
                               @Query("payload_device_identifier_type") String payloadDeviceIdentifierType,
                               @Query("payload_user_id") String payloadUserId,
                               @Query("payload_timestamp") String payloadTimestamp,
                               @Query("payload_campaign_identifier") String payloadCampaignIdentifier,
                               @Query("payload_type") String payloadType,
                               @Query("version") String version);

}
