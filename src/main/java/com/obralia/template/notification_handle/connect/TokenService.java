/*
 * Posts a device token, a uuid and a platform name as form fields to ws/update_token, and reads
 * back a status and a results string.
 */
package com.obralia.template.notification_handle.connect;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class TokenService {
    public static  class Result {
        private String status;
        private String results;

        public String getStatus() {
            return status;
        }

        public String getResults() {
            // A missing results value comes back as an empty string, never null.
            return results != null ? results : "";
        }
    }


    public interface API {
        @FormUrlEncoded
        @POST("ws/update_token")
        Call<Result> updateToken(@Field("token") String token ,  @Field("uuid") String uuid ,@Field("platform") String platform);
    }
}
