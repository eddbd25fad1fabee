/*
 * Declares the request and reply shapes for the member endpoints, plus a Retrofit interface that
 * sends them. Each call in API takes a request object built with setters, or a path value. It
 * returns a Call whose reply is read through a *Results wrapper that holds a status string and a
 * results payload. The snake_case field names are the JSON keys under Gson's default naming, so
 * renaming a field changes the wire format. The two notification names are shared strings that
 * screens broadcast and listen for around login and logout.
 */
package com.obralia.template.member.connect;

import com.obralia.template.common.Connector;
import com.obralia.template.common.Util;

import java.util.Date;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class MemberService {
    /**
     * Action string for local broadcasts about login; a receiver must register an IntentFilter
     * with this exact value to hear it.
     */
    public static String LOGIN_NOTIFICATION = "login_notification";
    /**
     * MoreFragment broadcasts this after clearing the access token and also listens for it to
     * redraw its list.
     */
    public static String LOGOUT_NOTIFICATION = "logout_notification";

    public class LoginResult {
        private String access_token;
        private String message;

        public String getAccessToken() {
            return access_token;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Outer envelope of the v1/login reply: a status string beside the LoginResult that carries
     * the token and message.
     */
    public class LoginResults {
        private String status;
        private LoginResult results;

        public String getStatus() {
            return status;
        }

        public LoginResult getResults() {
            return results;
        }
    }

    /**
     * Static, unlike the reply classes, so callers can build it without a MemberService instance.
     * The setters only fill fields that go into the POST body.
     */
    public static class LoginRequest {
        private String email;
        private String password;

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    public class FacebookResult {
        private String access_token;
        private String message;
        private String data;

        public String getMessage() {
            return message;
        }

        public String getAccessToken() {
            return access_token;
        }

        public String getData() {
            return data;
        }
    }

    public class FacebookResults {
        private String status;
        private FacebookResult results;

        public String getStatus() {
            return status;
        }

        public FacebookResult getResults() {
            return results;
        }
    }

    /**
     * Body for v1/fb/login; setFacebookId fills the facebook_id field, so the Java setter name and
     * the wire key differ.
     */
    public static class FacebookRequest {
        private String email;
        private String name;
        private String facebook_id;
        private String password;

        public void setEmail(String email) {
            this.email = email;
        }

        public void setFacebookId(String id) {
            this.facebook_id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    public class RegisterResult {
        private String access_token;
        private String message;

        public String getMessage() {
            return message;
        }

        public String getAccessToken() {
            return access_token;
        }
    }

    public class RegisterResults {
        private String status;
        private RegisterResult results;

        public String getStatus() {
            return status;
        }

        public RegisterResult getResults() {
            return results;
        }
    }

    public static class RegisterRequest {
        private String name;
        private String email;
        private String password;

        public void setName(String name) {
            this.name = name;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    /**
     * Here results is a plain string rather than a nested object, so the logout reply carries no
     * token.
     */
    public class LogoutResults {
        private String status;
        private String results;

        public String getStatus() {
            return status;
        }

        public String getResults() {
            return results;
        }
    }

    /**
     * Holds raw server values; the date and image getters convert them on every call instead of
     * storing the converted result.
     */
    public class Dashboard {
        private int point;
        private long expired;
        private String card_id;
        private boolean require_data;
        private User user;
        private String card_background;
        private long issue;

        public int getPoint() {
            return point;
        }

        /**
         * expired is kept as a raw long timestamp and turned into a Date by Util.dateFromTimestamp
         * each time it is read.
         */
        public Date getExpired() {
            return Util.dateFromTimestamp(expired);
        }

        public String getCardId() {
            return card_id;
        }

        public boolean getRequireData() {
            return require_data;
        }

        public User getUser() {
            return user;
        }

        /**
         * Returns a media URL that Connector.generateMediaUrl builds from the stored
         * card_background path, not the stored path itself.
         */
        public String getCardBackground() {
            return Connector.generateMediaUrl(card_background);
        }

        public Date getIssue() {
            return Util.dateFromTimestamp(issue);
        }
    }

    public class DashboardResults {
        private String status;
        private Dashboard results;

        public String getStatus() {
            return status;
        }

        public Dashboard getResults() {
            return results;
        }
    }

    public class User {
        private String name;
        private String image;
        private int id;

        public String getImage() {
            return image;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Only the public status field is modelled; nothing else of the activation reply is read.
     */
    public class ActivateResults {
        public String status;
    }

    /**
     * Paths are relative and resolve against the base URL of the Retrofit instance that creates
     * the interface, such as Connector's in MoreFragment. logout and getMyDashboard take no
     * arguments, so these calls carry nothing that names the member.
     */
    public interface API {

        @POST("v1/register")
        Call<RegisterResults> registerWithEmail(@Body RegisterRequest request);

        @POST("v1/login")
        Call<LoginResults> loginWithEmailPassword(@Body LoginRequest request);

        @POST("v1/logout")
        Call<LogoutResults> logout();

        @POST("v1/fb/login")
        Call<FacebookResults> loginOrRegisterWithFacebook(@Body FacebookRequest request);

        @GET("v1/dashboard")
        Call<DashboardResults> getMyDashboard();

        /**
         * The activation code is placed in a URL path segment of a GET, not in a body; Retrofit
         * URL-encodes path values by default.
         */
        @GET("v1/add/card/{activationCode}")
        Call<ActivateResults> activateCard(@Path("activationCode") String activationCode);
    }

}
