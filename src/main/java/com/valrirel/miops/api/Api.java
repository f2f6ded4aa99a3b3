/*
 * Declares Retrofit endpoints that all post form fields to one script path under the base URL.
 * Callers pick the operation through the "action" field and add that operation's own fields. Gson
 * parses each reply into Data or DataFU. getTheServiceInstance builds the client on first use and
 * returns the same service proxy to every later caller. The base URL is read from the api.url
 * system property, with a built-in default.
 */
package com.valrirel.miops.api;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class Api {
    /**
     * Every method posts to the same relative path "api.php", so the action value passed by the
     * caller is the only thing that tells the requests apart.
     */
    public interface TheService {

        @FormUrlEncoded
        @POST("api.php")
        Call<Data> register(
                @Field("action") String action,
                @Field("name") String name,
                @Field("surname") String surname,
                @Field("email") String email,
                @Field("password") String password,
                @Field("country") String country,
                @Field("language") String language,
                @Field("g-recaptcha-response") String captcha
        );

        @FormUrlEncoded
        @POST("api.php")
        Call<Data> login(
                @Field("action") String action,
                @Field("email") String email,
                @Field("password") String password
        );

        @FormUrlEncoded
        @POST("api.php")
        Call<DataFU> setUserAndDevice(
                @Field("action") String action,
                @Field("email") String email,
                @Field("user") String user,
                @Field("device") String device,
                @Field("language") String language,
                @Field("country") String country,
                @Field("ios_version") String ios_version,
                @Field("ios_model") String ios_model,
                @Field("android_version") String android_version,
                @Field("android_model") String android_model
        );

        @FormUrlEncoded
        @POST("api.php")
        Call<Data> resetPassword(
                @Field("action") String action,
                @Field("email") String email

        );

        /**
         * The bulb ramping count and duration are Integer, so a caller may pass null; Retrofit
         * leaves a field with a null value out of the form. The other counts are int and are
         * always sent.
         */
        @FormUrlEncoded
        @POST("api.php")
        Call<Data> smartDeviceStatistics(
                @Field("action") String action,
                @Field("device_os") int device_os,
                @Field("device_id") String device_id,
                @Field("lightning_count") int lightning_count,
                @Field("lightning_duration") int lightning_duration,
                @Field("sound_count") int sound_count,
                @Field("sound_duration") int sound_duration,
                @Field("timelapse_count") int timelapse_count,
                @Field("timelapse_duration") int timelapse_duration,
                @Field("laser_count") int laser_count,
                @Field("laser_duration") int laser_duration,
                @Field("hdr_count") int hdr_count,
                @Field("hdr_duration") int hdr_duration,
                @Field("diy_count") int diy_count,
                @Field("diy_duration") int diy_duration,
                @Field("bulb_ramping_count") Integer bulb_ramping_count,
                @Field("bulb_ramping_duration") Integer bulb_ramping_duration,
                @Field("scenario_count") int scenario_count,
                @Field("scenario_duration") int scenario_duration,
                @Field("email") String email,
                @Field("country") String country,
                @Field("language") String language

        );

        @FormUrlEncoded
        @POST("api.php")
        Call<Data> smartUpgrade(
                @Field("action") String action,
                @Field("device_id") String device_id,
                @Field("email") String email
        );

        /**
         * Sends only the action field. The reply is parsed as DataFU, which holds version numbers
         * and a download URL.
         */
        @FormUrlEncoded
        @POST("api.php")
        Call<DataFU> checkSmartFirmwareVersion(
                @Field("action") String action
        );
    }

    /**
     * Read once when the class loads, so setting the property later has no effect. Retrofit
     * requires a base URL that ends in '/', which the default does.
     */
    private static final String API_URL = System.getProperty("api.url", "https://www.api-service.example/");
    private static TheService instance;

    /**
     * The first call builds the Retrofit client with a Gson converter and caches the proxy; later
     * calls return that cached proxy.
     */
    public static TheService getTheServiceInstance() {
        if (instance == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(API_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            instance = retrofit.create(TheService.class);
        }

        return instance;
    }
}
