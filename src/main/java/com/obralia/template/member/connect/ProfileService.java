/*
 * Defines the profile read, profile update and password change calls, with their bodies and
 * replies. getProfile returns a ProfileResults envelope holding a Profile. updateProfile and
 * changePassword return envelopes whose results is a plain string. Request classes are static and
 * filled through setters; their snake_case fields are the JSON keys under Gson's default naming.
 */
package com.obralia.template.member.connect;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class ProfileService {
    public class Profile {
        private String name;
        private String mobile;
        private String address;
        private String gender;
        /**
         * Birthday travels as the raw_birthday string, and getBirthday returns it unparsed, unlike
         * the Date getters in the member services.
         */
        private String raw_birthday;
        private String postcode;
        private String email;

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getGender() {
            return gender;
        }

        public String getBirthday() {
            return raw_birthday;
        }

        public String getAddress() {
            return address;
        }

        public String getEmail() {
            return email;
        }

        public String getPostCode() {
            return postcode;
        }
    }

    /**
     * Has no email field, so an update built from this class sends only the six fields set here.
     */
    public static class ProfileRequest {
        private String name;
        private String gender;
        private String mobile;
        private String address;
        private String raw_birthday;
        private String postcode;

        public void setName(String name) {
            this.name = name;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * setBirthday fills raw_birthday, so the setter name and the wire key differ.
         */
        public void setBirthday(String birthday) {
            this.raw_birthday = birthday;
        }

        public void setPostcode(String postcode) {
            this.postcode = postcode;
        }
    }

    public class ProfileResults {
        private Profile results;
        private String status;

        public String getStatus() {
            return status;
        }

        public Profile getResults() {
            return results;
        }
    }

    /**
     * Reply to the profile update. It is a separate type from MemberServiceV2.ProfileResponse
     * despite the shared name, and its results is a plain string.
     */
    public class ProfileResponse {
        private String results;
        private String status;

        public String getStatus() {
            return status;
        }

        public String getResults() {
            return results;
        }
    }

    public class PasswordResponse {
        private String results;
        private String status;

        public String getStatus() {
            return status;
        }

        public String getResults() {
            return results;
        }
    }

    /**
     * The current and new passwords are sent together in one POST body to
     * v1/profile/change_password.
     */
    public static class PasswordRequest {
        private String current_password;
        private String new_password;

        public void setCurrentPassword(String currentPassword) {
            this.current_password = currentPassword;
        }

        public void setNewPassword(String newPassword) {
            this.new_password = newPassword;
        }
    }

    public interface API {

        @GET("v1/profile")
        Call<ProfileResults> getProfile();

        /**
         * Uses the same v1/profile path as getProfile; only the HTTP method selects read or
         * update.
         */
        @POST("v1/profile")
        Call<ProfileResponse> updateProfile(@Body ProfileRequest request);

        @POST("v1/profile/change_password")
        Call<PasswordResponse> changePassword(@Body PasswordRequest request);
    }

}
