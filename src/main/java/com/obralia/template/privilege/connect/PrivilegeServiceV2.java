/*
 * Describes the second-version privilege API for Retrofit and the Gson models it exchanges; the
 * adapter fills its cards from these models. Listing returns PrivilegeResults wrapping a list of
 * Detail entries. A single entry can be fetched by id, used with or without an extra form body,
 * and confirmed with a pin and a code. Unlike version one, expiry values arrive as strings and are
 * parsed into Date objects through Util when read.
 */
package com.obralia.template.privilege.connect;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.obralia.template.common.Connector;
import com.obralia.template.common.Util;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class PrivilegeServiceV2 {
    /**
     * Extra payload of a use response, filled from the JSON key object.
     */
    public class ErrorObject {
        public String message;
        public int point;
    }

    public class Condition {
        @SerializedName("five_min")
        public boolean isFiveMinute;
        public int point;
        @SerializedName("total_max")
        public String maxTotalUse;
        @SerializedName("user_max")
        public String maxUsePerUser;
    }

    /**
     * Flags mapped from the JSON keys email, address, phonenumber and receiver onto need-prefixed
     * field names.
     */
    public class DeliverField {
        @SerializedName("email")
        public boolean needEmail;

        @SerializedName("address")
        public boolean needAddress;

        @SerializedName("phonenumber")
        public boolean needPhoneNumber;

        @SerializedName("receiver")
        public boolean needReceiverName;
    }

    public static class Code {
        public String code;
        /**
         * Kept as a string; getExpired parses it on each call, and the adapter starts no countdown
         * when that Date is null.
         */
        public String expired_at;
        public String mode;

        public Date getExpired() {
            return Util.dateFromString(this.expired_at);
        }
    }

    public class Message {
        public String message;
    }

    public class Detail {
        public int id;
        public String name;
        public String detail;

        /**
         * Private so callers go through the getters, which expand the names into media URLs.
         */
        private String thumbnail;
        private String image;

        public String getThumbnail() { return Connector.generateMediaUrl(this.thumbnail); }
        public String getImage() { return Connector.generateMediaUrl(this.image); }

        public Date getExpiredDate() {
            return Util.dateFromString(this.expired);
        }

        /**
         * Raw expiry string, read only through getExpiredDate.
         */
        private String expired;

        @SerializedName("has_code")
        public boolean hasCode;

        @SerializedName("public")
        public boolean isPublic;

        public Code code;
        public Condition condition;

        /**
         * A plain list of strings here, unlike the structured condition message of version one.
         */
        @SerializedName("condition_message")
        public List<String> conditionMessage;

        @SerializedName("can_use")
        public boolean canUse;

        @SerializedName("is_deliver")
        public boolean isDeliver;

        @SerializedName("deliver_field")
        public DeliverField deliverField;
    }

    public class PrivilegeResults {
        public String status;
        public Result results;
    }

    public class Result {
        public List<Detail> data;
    }

    public class DetailResponse {
        public String status;
        public Detail results;
    }

    public class ConfirmResponse {
        public String status;
        public Message results;
    }

    public class UseResponse {
        public String status;
        public Code results;

        /**
         * Filled from the JSON key object; it carries a message and a point count.
         */
        @SerializedName("object")
        public ErrorObject errorObject;
    }

    public static class ConfirmRequest {
        public String code;
        public String pin;

        /**
         * Takes pin first although the fields declare code first; both are strings, so swapped
         * arguments would still compile.
         */
        public ConfirmRequest(String pin, String code) {
            this.code = code;
            this.pin = pin;
        }
    }

    public static class ExtraInactiveForm {
        public String receiver;
        public String address;
        public String phone_number;
        public String email;
        public String zip;
    }

    // API
    public interface API {
        @GET("v2/privilege")
        Call<PrivilegeResults> listPrivilege();

        @GET("v2/privilege/{privilege_id}")
        Call<DetailResponse> getPrivilegeDetail(@Path("privilege_id") int pid);

        @POST("v2/privilege/confirm")
        Call<ConfirmResponse> agentConfirmPrivilege(@Body ConfirmRequest input);

        /**
         * Same endpoint as usePrivilege but sends no request body.
         */
        @POST("v2/privilege/{privilege_id}/use")
        Call<UseResponse> usePrivilegeWithOutParams(@Path("privilege_id") int pid);

        /**
         * The form body is annotated Nullable.
         */
        @POST("v2/privilege/{privilege_id}/use")
        Call<UseResponse> usePrivilege(@Path("privilege_id") int pid, @Body @Nullable ExtraInactiveForm input);
    }
}
