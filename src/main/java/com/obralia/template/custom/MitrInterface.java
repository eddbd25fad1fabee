/*
 * Retrofit calls for a JSON login body and a bodiless profile POST; the leading slashes resolve
 * both from the host root, dropping any path in the base URL.
 */
package com.obralia.template.custom;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MitrInterface {
    @POST("/custom/mitphol_login")
    Call<MitrModel.LoginResponse> loginWithMitr(@Body MitrModel.RequestLogin aRequestLogin);

    @POST("/custom/mitphol_profile")
    Call<MitrModel.ProfileResponse> getUserProfile();
}
