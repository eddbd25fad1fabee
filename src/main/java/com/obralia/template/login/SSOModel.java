/*
 * Request and reply shapes for the single sign-on calls, with @SerializedName mapping snake_case
 * keys to the fields. LoginSuccess carries no data and is posted on the EventBus as a signal.
 */
package com.obralia.template.login;

import com.google.gson.annotations.SerializedName;

public class SSOModel {
    public class SSOTokenResponse {
        @SerializedName("access_token")
        public String accessToken;
    }

    public static class LoginRequest {
        public LoginRequest (String token) {
            loginToken = token;
        }

        @SerializedName("login_token")
        public String loginToken;
    }

    public class SSOSessionTokenResponse {
        @SerializedName("session_token")
        public String sessionToken;
    }

    public static class LoginSuccess {}
}
