/*
 * Retrofit endpoints for single sign-on: exchange a grant code for a token, post a login token to
 * get an access token, and request a session token. The leading slashes resolve each path from the
 * host root.
 */
package com.obralia.template.login;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/*****    API Configuration   *****/
public interface SSOInterface {
    @GET("/grant")
    Call<ResponseBody> getSSOToken (
            @Query("code") String code
    );

    @POST("/bridge/login")
    Call<SSOModel.SSOTokenResponse> loginWithToken (
            @Body SSOModel.LoginRequest request
    );

    @POST("/bridge/request_sso_session")
    Call<SSOModel.SSOSessionTokenResponse> requestSessionToken ();
}
