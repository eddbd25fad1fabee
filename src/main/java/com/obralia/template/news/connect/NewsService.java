/*
 * Declares the Retrofit endpoints for the news list, a single news item and the landing popups,
 * along with the response models they return. listNews yields NewsResults, whose Result holds a
 * list of Data; getNews yields NewsDetailResults wrapping one Data; getLanding yields
 * LandingResponse with its Popup list. The news models have no setters, so their values come only
 * from whatever builds them from the response bodies.
 */
package com.obralia.template.news.connect;

import com.obralia.template.common.Connector;
import com.obralia.template.common.Util;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class NewsService {
    public interface  API {
        @GET("v1/news")
        Call<NewsResults> listNews();

        /**
         * Retrofit puts the id into the {news_id} segment of the path and URL-encodes it.
         */
        @GET("v1/news/{news_id}")
        Call<NewsDetailResults> getNews(@Path("news_id") String id);
        
        @GET("v1/popup")
        Call<LandingResponse> getLanding();
    }


    public class Gallery{
        private int id;

        /**
         * Returned as stored, unlike Data.getImage and Data.getThumbnail, which pass their paths
         * through Connector.generateMediaUrl.
         */
        public String getUrl() {
            return url;
        }

        private String url;

        public String getThumbnail() {
            return thumbnail;
        }

        private String thumbnail;

        public int getId() {
            return id;
        }



    }


    public class Data {
        private int id;
        private String name;
        private long updated_at;
        private String image;
        private String thumbnail;
        private String detail;
        private List<Gallery> gallery;


        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDate() {
            // updated_at is in seconds. It is a long, so the product does not overflow int. The
            // formatter shows it in the device's zone.
            Date date = new Date( updated_at * 1000);
            return Util.dateStringFromDate(date);
        }

        public String getDetail() {
            return detail;
        }

        /**
         * Builds the full media URL from the stored image value on every call.
         */
        public String getImage() {
            return Connector.generateMediaUrl(image);
        }

        public String getThumbnail() {
            return Connector.generateMediaUrl(thumbnail);
        }

        public List<Gallery> getGallery() {
            return gallery;
        }

    }

    public class Result {
        private List<Data> data;
        public List<Data> getData() {
            return data;
        }
    }

    public class NewsResults {
        private String status;
        private Result results;
        public String getStatus() {
            return status;
        }

        public Result getResults() {
            return results;
        }
    }

    public class DetailResult {
        private Data data;

        public Data getData() {
            return data;
        }
    }

    public class NewsDetailResults {
        private String status;
        private DetailResult results;
        public String getStatus() {
            return status;
        }

        public DetailResult getResults() {
            return results;
        }
    }


    //LandingResponse
    public class Popup{
        public List<PopupItem> popups;
    }

    public class  PopupItem {
        public String title;
        public String image;
    }

    /**
     * Same status and results shape as NewsResults, but with public fields instead of getters.
     */
    public class  LandingResponse {
        public String status;
        public Popup results;
    }
}
