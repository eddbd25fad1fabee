/*
 * Declares the Retrofit endpoints for feedback and the Gson models their JSON replies map onto.
 * The GET call returns a FeedbackResults whose single Result describes one template, including its
 * list of Form entries. The multipart POST sends an optional file and three text parts and returns
 * a SubmitResults with a status and a results string.
 */
package com.obralia.template.feedback.connect;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class FeedbackService {

    public interface API {

        @GET("v1/comment")
        public Call<FeedbackResults> getTemplate();

        @Multipart
        @POST("v2/comment")
        public Call<SubmitResults> submitFeedback(
                @Part("attach\"; filename=\"upload.jpg\" ") RequestBody file,
                @Part("android") String token,
                @Part("template") String templateId,
                @Part("answer") String answer
        );

    }

    /**
     * Gson fills these private fields by reflection from the reply's "status" and "results" keys,
     * so they need no setters.
     */
    public class SubmitResults {
        private String status;
        private String results;

        public String getStatus() {
            return status;
        }

        public String getResults () { return results; }
    }

    public class Result {
        private int id;
        private String name;
        /**
         * The JSON key "desc" maps onto description; the other fields use their JSON key names as
         * written.
         */
        @SerializedName("desc")
        private String description;
        /**
         * Boxed Boolean, so a key missing from the reply leaves null, and unboxing a getter's
         * result would then throw.
         */
        private Boolean branch_bind;
        private Boolean allow_attach;
        private long updated_at;
        private List<Form> form;

        public String getName() {
            return name;
        }

        public List<Form> getForm() {
            return form;
        }

        public Boolean isBranchBind() {
            return branch_bind;
        }

        public int getId() {
            return id;
        }

        public Boolean isAllowAttach() {
            return allow_attach;
        }
    }

    public class FeedbackResults {
        private String status;
        private Result results;

        public String getStatus() {
            return status;
        }

        public Result getResults() {
            return results;
        }
    }

    /**
     * One form entry: a title, a type string and a list of content strings, all read as sent.
     */
    public class Form {
        private String title;
        private String type;
        private List<String> content;

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public List<String> getContent() {
            return content;
        }
    }
}
