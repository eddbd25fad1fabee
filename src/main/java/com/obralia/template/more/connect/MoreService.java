/*
 * Declares a Retrofit interface for three GET requests and the plain classes their JSON bodies are
 * read into. getMoreMenu and getContact both decode into MoreResults, which holds one Result with
 * info, partner, a list of other entries and a list of contacts. getBranch decodes into
 * BranchResults, which holds a list of BranchResult, each carrying a Location. No code here
 * assigns any field: the classes only expose getters over values filled in when a response body is
 * deserialized.
 */
package com.obralia.template.more.connect;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public class MoreService {

    /**
     * Retrofit generates the implementation of this interface. Each method returns a Call that
     * sends nothing until it is executed or enqueued. The paths are relative to the base URL of
     * the Retrofit instance that creates the service.
     */
    public interface API {
        @GET("more/more")
        Call<MoreResults> getMoreMenu();

        /**
         * Shares the MoreResults shape with getMoreMenu. Callers read the contact entries through
         * Result.getContact.
         */
        @GET("v1/contact")
        Call<MoreResults> getContact();

        @GET("v1/branch")
        Call<BranchResults> getBranch();
    }

    /**
     * There are no setters or constructors, so status and results hold only what deserialization
     * put there.
     */
    public class MoreResults {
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
     * The contacts field is exposed through getContact. Each getter returns its field as it
     * stands, so a field the body did not supply comes back null.
     */
    public class Result {
        private Info info;
        private Partner partner;
        private List<Other> other;
        private List<Contact> contacts;

        public Info getInfo() {
            return info;
        }

        public Partner getPartner() {
            return partner;
        }

        public List<Other> getOther() {
            return other;
        }

        public List<Contact> getContact() {
            return contacts;
        }
    }

    public class Info {
        private String name;
        private String partner_link;
        private String obralia_link;

        /**
         * Returns partner_link. The getter name is spelled as it stands and callers must use that
         * spelling.
         */
        public String getPartherLink() {
            return partner_link;
        }

        public String getObraliaLink() {
            return obralia_link;
        }

        public String getName() {
            return name;
        }
    }

    public class Partner {
        private String bundle_id;
        private String name;
        /**
         * id is stored but has no getter, so callers cannot read it.
         */
        private int id;

        public String getBundleId() {
            return bundle_id;
        }

        public String getName() {
            return name;
        }
    }

    public class Other {
        private String link;
        private String type;
        private String name;

        public String getLink() {
            return link;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    public class Contact {
        private String type;
        private String value;
        private int id;
        private String name;

        public String getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Unlike MoreResults, which wraps a single Result, results here is a list with one entry per
     * branch.
     */
    public class BranchResults {
        private String status;
        private List<BranchResult> results;

        public String getStatus() {
            return status;
        }

        public List<BranchResult> getResults() {
            return results;
        }
    }


    public class BranchResult {
        private int id ;
        private String name;
        /**
         * tel_name and content have no getters, so only name, id, tel and the location are
         * readable.
         */
        private String tel_name;
        private String tel;
        private String content;
        private Location l;


        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        public String getTel() {
            return tel;
        }

        /**
         * Returns the field l. The getter is the only way to reach the coordinates.
         */
        public Location getLocation() {
            return l;
        }
    }

    public class Location {
        /**
         * Both coordinates are primitive doubles, so a missing value reads as 0.0 rather than
         * null.
         */
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
