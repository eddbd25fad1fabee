/*
 * Gson data shapes for the login and profile calls. RequestLogin is static and is built directly
 * by callers. The response classes are filled by Gson, with JSON keys equal to field names unless
 * @SerializedName renames them.
 */
package com.obralia.template.custom;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MitrModel {
    public static class RequestLogin {
        /**
         * Serialized as personal_id and quota_number in the request body.
         */
        @SerializedName("personal_id")
        String personalId;
        @SerializedName("quota_number")
        String quotaNumber;

        public RequestLogin(String aPersonalId, String aQuotaNumber) {
            personalId = aPersonalId;
            quotaNumber = aQuotaNumber;
        }
    }

    public class LoginResponse {
        public String status;
        public LoginData results;
    }

    public class LoginData {
        @SerializedName("access_token")
        public String accessToken;
    }

    public class ProfileResponse {
        public String status;
        public ProfileResults results;

    }

    public class ProfileResults {
        public String outputMessage;
        /**
         * A nested "results" key sits inside the outer results, so the list arrives as
         * results.results. outputMessage is compared against fixed text in MitrProfileActivity.
         */
        @SerializedName("results")
        public List<Profile> profiles;
    }

    /**
     * Every value is read as a String under a key equal to its field name; the profile screen uses
     * only the first profile in the list.
     */
    public class Profile {
        public String bpCode;
        public String bpTitle;
        public String bpFirstName;
        public String bpLastName;
        public String profileMobile;
        public String profileTel;
        public String profileEmail;
        public String profileBirthDate;
        public String comCode;
        public String profileIdNo;
        public String villageNo;
        public String roadName;
        public String postCode;
        public String tumboneName;
        public String amphurName;
        public String provinceName;
        public String countryName;
        public String houseNo;
        public String placeName;
        public String soiName;
    }
}
