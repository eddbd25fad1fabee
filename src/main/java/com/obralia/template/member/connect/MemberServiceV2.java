/*
 * Models the v2 member dashboard and point history replies, and the two GET endpoints that return
 * them. ProfileResponse wraps a Profile that bundles the card (whose type is a Step), the user, an
 * experience block and the list of steps. HistoryResponse wraps a list of point entries.
 * @SerializedName maps snake_case keys onto camelCase fields, while date and image fields stay raw
 * strings that getters convert on each read.
 */
package com.obralia.template.member.connect;

import com.google.gson.annotations.SerializedName;
import com.obralia.template.common.Connector;
import com.obralia.template.common.Util;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public class MemberServiceV2 {
    public class Step {
        public Step() {

        }

        public int id;
        public String name;
        String image;

        public String detail;

        @SerializedName("card_value")
        public int cardValue;

        public String getImageUrl() {
            return Connector.generateMediaUrl(image);
        }
    }

    public class Card {
        public Card() {

        }

        @SerializedName("card_id")
        public String cardId;

        /**
         * card_type is read as a full Step object, so a card's type has the same id, name, image,
         * detail and card value fields as the step list.
         */
        @SerializedName("card_type")
        public Step cardType;

        String issue;
        String expired;
        public int point;

        public Date getIssueDate() {
            return Util.dateFromString(issue);
        }

        public Date getExpiredDate() {
            return Util.dateFromString(expired);
        }
    }

    public class User {
        public User() {

        }

        public int id;
        public String name;
        String image;

        public String getImageUrl() {
            // Returns null when no image path was sent, instead of building a media URL from null.
            return image != null ? Connector.generateMediaUrl(image) : null;
        }
    }

    public class Exp {
        public Exp() {

        }

        public int exp;

        @SerializedName("start_level")
        public int startLevel;

        /**
         * The next_level key is stored as nextLevelExp, so code reads it under a different name
         * from the wire key.
         */
        @SerializedName("next_level")
        public int nextLevelExp;

        @SerializedName("total_price")
        public int totalPrice;
    }

    public class Profile {
        public Profile() {

        }

        public Card card;
        public User user;
        public Exp status;

        @SerializedName("require_data")
        public boolean isRequireData;

        public List<Step> step;
    }

    public class ProfileResponse {
        public String status;
        public Profile results;
    }

    public class HistoryPoint {
        public HistoryPoint() {

        }

        public int point;
        public String reference;
        String datetime;

        /**
         * Util.dateFromString parses datetime on every call; the raw string field is
         * package-private.
         */
        public Date getTransactionDate() {
            return Util.dateFromString(datetime);
        }
    }

    public class HistoryResponse {
        public String status;
        public List<HistoryPoint> results;
    }


    public interface API {
        @GET("v2/member/dashboard")
        Call<ProfileResponse> getProfile();

        @GET("v2/member/history")
        Call<HistoryResponse> getHistoryPoint();
    }

}
