/*
 * Defines the first-version privilege API as a Retrofit interface together with the Gson-mapped
 * models for its requests and responses. The list call returns PrivilegeResults wrapping a list of
 * Data entries. The per-id claim and check calls each return a status plus a code, an expiry
 * timestamp and a mode. The confirm call posts an AgentRequest with a pin and a code. Data and
 * Code convert raw fields when read: image names become media URLs through Connector, and numeric
 * expiry timestamps become Date objects or date strings through Util.
 */
package com.obralia.template.privilege.connect;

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

public class PrivilegeService {
    public static final String CODE_CHANGE = "code_change_notification";

    /**
     * Field names match the JSON keys directly, so renaming a field changes what Gson reads into
     * it.
     */
    public class ConditionMessage {
        public boolean five_min;
        public int point;
        public String total_max;
        public String user_max;
    }

    public class Condition {
        /**
         * Maps the JSON key five_min onto a Java-style field name.
         */
        @SerializedName("five_min")
        private boolean fiveMin;
        private int point;

        public boolean isFiveMinute() {
            return fiveMin;
        }

        public int getPoint() {
            return point;
        }
    }

    /**
     * Static, unlike most models here, so it can be created without a PrivilegeService instance;
     * its setters let code and expiry be filled in locally.
     */
    public static class Code {
        private String code;

        public Date getExpired() {
            // Converts the stored numeric expiry through Util on every call rather than caching a
            // Date.
            return Util.dateFromTimestamp(expired_at);
        }

        private long expired_at;
        private String mode;

        public String getCode() {
            return code;
        }
        public String getMode() {
            return mode;
        }
        public void setCode(String code) {
            this.code = code;
        }
        public void setExpired(long expired) {
            this.expired_at = expired;
        }
    }

    public class Data {
        private int id;
        private String name;
        private String detail;
        private String thumbnail;
        private String image;
        private long expired;

        /**
         * public is a Java keyword, so the JSON key is mapped onto a differently named field.
         */
        @SerializedName("public")
        private Boolean isPublic;

        private boolean has_code;

        private Code code;
        private Condition condition;
        private ConditionMessage condition_message;

        public int getId() {
            return id;
        }
        public String getTitle() {
            return this.name;
        }
        public String getDate() {
            return Util.dateStringFromTimestamp(expired);
        }

        public boolean isPublic() {
            // The Boolean wrapper stays null when the JSON key is missing; comparing with TRUE
            // treats that null as not public.
            return Boolean.TRUE.equals(isPublic);
        }

        public Code getCode() {
            return code;
        }

        public boolean isHasCode() {
            return has_code;
        }

        public String getName() {
            return name;
        }

        public String getDetail() {
            return detail;
        }
        public String getThumbnail() {
            // Expands the stored name into a media URL through Connector; the raw value has no
            // getter.
            return Connector.generateMediaUrl(thumbnail);
        }

        public String getImage() {
            return Connector.generateMediaUrl(image);
        }

        public Condition getCondition() {
            return condition;
        }

        /**
         * The unconverted timestamp, alongside getDate, which formats the same value through Util.
         */
        public long getRawExpired() {
            return this.expired;
        }

        public void setCode(Code code) {
            this.code = code;
        }

        public void setHasCode(boolean has_code) {
            this.has_code = has_code;
        }

        public ConditionMessage getConditionMessage () {
            return this.condition_message;
        }
    }

    public class Result {
        private List<Data> data;

        public List<Data> getData() {
            return data;
        }
    }

    public class PrivilegeResults {
        private String status;
        private Result results;

        public String getStatus() {
            return status;
        }

        public Result getResults() {
            return results;
        }
    }

    public class GetPrivilegeResults {
        private String status;
        private Claim results;

        public String getStatus() {
            return status;
        }

        public Claim getResults() {
            return results;
        }
    }

    /**
     * Payload of claimPrivilege; it has the same fields as Right plus a point count.
     */
    public class Claim {
        private String code;
        private long expired_at;
        private String mode;
        private String message;
        private int point;

        public String getCode() {
            return code;
        }
        public long getExpiredTimestamp() {
            return this.expired_at;
        }
        public String getMode() {
            return mode;
        }
        public String getMessage() {
            return this.message;
        }
        public int getPoint() {
            return this.point;
        }
    }


    public class CheckRightResults {
        private String status;
        private Right results;

        public String getStatus() {
            return status;
        }

        public Right getResults() {
            return results;
        }
    }

    public class Right {
        private String code;
        private long expired_at;
        private String mode;
        private String message;

        public String getCode() {
            return code;
        }
        public long getExpiredTimestamp() {
            return this.expired_at;
        }
        public String getMode() {
            return mode;
        }
        public String getMessage () {
            return this.message;
        }
    }

    // AGENT
    public static class AgentRequest {
        public String pin;
        public String code;
    }

    public class AgentMessage {
        public String message;
    }

    public class AgentConfirmResults {
        public String status;
        public AgentMessage results;
    }

    // API
    public interface API {
        /**
         * Each path is relative to the Retrofit base URL; the {pid} templates below are filled
         * from the int argument.
         */
        @GET("v1/privilege")
        Call<PrivilegeResults> listPrivilege();

        @GET("v1/privilege/{pid}")
        Call<GetPrivilegeResults> claimPrivilege(@Path("pid") int pid);

        @GET("v1/privilege/check/{pid}")
        Call<CheckRightResults> checkPrivilegeRight(@Path("pid") int pid);

        /**
         * The AgentRequest is serialized as the JSON request body.
         */
        @POST("v1/privilege/confirm")
        Call<AgentConfirmResults> confirmAgent(@Body AgentRequest request);
    }
}
