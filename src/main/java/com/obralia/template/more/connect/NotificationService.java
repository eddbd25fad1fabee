/*
 * Declares a Retrofit interface for fetching notifications and the classes the response JSON is
 * read into. Result and Link store raw values and convert them on each getter call. Timestamps
 * held as seconds are formatted into text, and stored media names are turned into full URLs
 * through Connector.generateMediaUrl.
 */
package com.obralia.template.more.connect;

import com.obralia.template.common.Connector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public class NotificationService {

    public interface API {
        @GET("v1/notification")
        Call<NotificationResults> getNotification();
    }

    public class NotificationResults {
        private String status;
        private List<Result> results;

        public String getStatus() {
            return status;
        }

        public List<Result> getResults() {
            return results;
        }
    }

    public class Result {
        private int id;
        private String command;
        private String message;
        /**
         * Stored as seconds since the epoch, because getCreatedAt multiplies it by 1000 before
         * building a Date.
         */
        private long created_at;
        private String sender;
        private String sender_image;
        private Link link;

        public String getSender() {
            return sender;
        }

//        Wed, Oct 05 12:12 AM
        public String getCreatedAt() {
            // Date takes milliseconds: created_at 1500 becomes 1500000 ms.
            Date createdDate = new Date(created_at * 1000);
            // A new formatter is built on every call. It uses the device's default locale and time
            // zone, so the same created_at can print differently on different devices. hh is the
            // 12-hour clock, and a adds the AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd hh:mm a");
            return sdf.format(createdDate);
        }

        public String getSenderImage() {

            // The URL is rebuilt from sender_image on every call rather than stored.
            return Connector.generateMediaUrl(sender_image);
        }

        public Link getLink() {
            return link;
        }

        public String getCommand() {
            return command;
        }

        public int getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }
    }

    public class Link {
        private int id;
        private String name;
        private String image;
        private String thumbnail;
        private String detail;
        private int share;
        private int like;
        /**
         * Seconds since the epoch, converted in getUpdatedAt. Because the field is a long, the
         * multiplication by 1000 cannot overflow int range.
         */
        private long updated_at;

        public int getLike() {
            return like;
        }

        public String getName() {
            return name;
        }

        public String getUpdatedAt() {

            Date updatedDate = new Date(updated_at * 1000);
            // Same pattern, locale and time-zone behaviour as getCreatedAt.
            SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd hh:mm a");
            return sdf.format(updatedDate);
        }

        public String getDetail() {
            return detail;
        }

        public String getImage() {
            // image and thumbnail both hold media names that are expanded into full URLs only when
            // read.
            return Connector.generateMediaUrl(image);
        }

        public String getThumbnail() {
            return Connector.generateMediaUrl(thumbnail);
        }

        public int getId() {
            return id;
        }

        public int getShare() {
            return share;
        }
    }
}
