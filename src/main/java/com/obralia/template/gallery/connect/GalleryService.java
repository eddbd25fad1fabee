/*
 * Declares the Retrofit endpoints for the photo gallery and the plain classes that the converter
 * fills from each reply. Callers list the folders, then fetch one folder's images by its id,
 * report a share of a folder, and download an image file by its full address.
 */
package com.obralia.template.gallery.connect;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public class GalleryService {
    public class GalleryFolderResponse {
        public String status;
        public List<GalleryFolder> results;
    }

    public class GalleryFolder {
        public int id;
        public String name;
        public String description;
        public int total_image;
        public String cover_image;
    }

    public GalleryService () {
    }

    /*****    API Configuration   *****/
    public interface API {
        @GET("gallery/folder")
        Call<GalleryFolderResponse> getGalleryFolder();

        @GET("gallery/folder/{folder_id}")
        Call<GalleryFolderDetailResponse> getGallery (@Path("folder_id") String folderId);

        @GET("gallery/folder/share_counter/{folder_id}")
        Call<GalleryShareCounterResponse> updateShareCounter (@Path("folder_id") String folderId);

        @GET
        Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);
    }

    public class GalleryFolderDetailResponse {
        public String status;
        public List<GalleryImage> results;
    }

    public class GalleryImage {
        public String image;
        public String thumbnail;
    }

    public class GalleryShareCounterResponse {
        public String status;
        /**
         * Unlike the other responses, results here is a single string rather than a list.
         */
        public String results;
    }
}
