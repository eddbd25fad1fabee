/*
 * Declares the food-ordering HTTP endpoints as a Retrofit interface and holds the plain data
 * classes that Gson maps request and response JSON onto. A caller builds API from a Retrofit
 * instance, calls a method to get a Call, and then executes or enqueues it. The body arrives as
 * one of the response classes. Each of these carries a status string, and all but OrderResponse
 * also carry a results payload. BillingData and ShippingData work in both directions: they are
 * read from responses and also sent as PATCH or POST bodies. OrderShippingData and HistoryShipping
 * both turn their ISO-style date string into a day-first display form.
 */
package com.obralia.template.food.connect;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class FoodService {

    /**
     * Each method only builds a Call, and nothing is sent until the caller runs execute or enqueue
     * on it. Ids are Strings substituted into the {id} path segment, so a numeric id must be
     * converted first; for example, 12 becomes "12".
     */
    public interface API {
        @GET("food/menu")
        Call<FoodMenuResponse> getFoodMenu();

        @GET("food/menu/category/{id}")
        Call<MenuResponse> getMenuByCategory(@Path("id") String id);

        @GET("food/menu/{id}")
        Call<MenuDetailResponse> getMenuDetailById(@Path("id") String id);

        @POST("food/order")
        Call<OrderResponse> submitOrder(@Body OrderData body);

        @GET("food/billing")
        Call<BillingResponse> getBillingAddress();

        /**
         * The PATCH body has the same BillingData shape that getBillingAddress returns, so a
         * fetched object can be edited and sent back.
         */
        @PATCH("food/billing")
        Call<BillingUpdateComplete> updateBillingAddress(@Body BillingData body);

        @GET("food/shipping")
        Call<ShippingResponse> getShippingList();

        /**
         * The add, update and delete calls all decode into ShippingUpdateComplete. Update and
         * delete identify the target address by the id in the path, not by the body.
         */
        @POST("food/shipping")
        Call<ShippingUpdateComplete> addShippingAddress(@Body ShippingData body);

        @PATCH("food/shipping/{id}")
        Call<ShippingUpdateComplete> updateShippingAddress(@Path("id") String id, @Body ShippingData body);

        @DELETE("food/shipping/{id}")
        Call<ShippingUpdateComplete> deleteShippingAddress(@Path("id") String id);

        @GET("food/history")
        Call<HistoryResponse> getHistoryOrder();

        @GET("food/order/{id}")
        Call<OrderDetailResponse> getOrderDetail(@Path("id") String id);
    }

    //region Model
    public class FoodMenuResponse {
        public String status;
        public FoodMenuResult results;
    }

    public static class FoodMenuResult {
        public List<FoodCategory> category;
        public List<FoodMenu> recommend;
    }

    public class FoodCategory {
        public int id;
        public String name;
    }

    public class FoodMenu {
        public int id;
        public String name;
        public int price;
        public String image;
        public boolean is_large;
        public FoodCategory category;
    }

    public class MenuResponse {
        public String status;
        public List<FoodMenu> results;
    }

    public class Additional {
        public int id;
        public String name;
        public int price;
    }

    public class Box {
        public int id;
        public String name;
        public int price;
    }

    /**
     * Repeats FoodMenu's fields and adds minimum plus the Additional and Box lists. Each entry in
     * those lists has its own id, name and price.
     */
    public class DetailResult {
        public int id;
        public String name;
        public int price;
        public String image;
        public boolean is_large;
        public FoodCategory category;
        public int minimum;
        public List<Additional> additional;
        public List<Box> box;
    }

    public class MenuDetailResponse {
        public String status;
        public DetailResult results;
    }

    /**
     * Built by the caller and serialized as the POST body for submitOrder. Its items become a JSON
     * array of OrderItem objects.
     */
    public static class OrderData {
        public List<OrderItem> items;
        public String shipping;
        public int shipping_address;
        public String remark;
    }

    /**
     * Every field is a primitive, so each one appears in the serialized item. Gson writes 0 or
     * false for any value the caller never set.
     */
    public static class OrderItem {
        public int menu;
        public int additional;
        public int quantity;
        public int box;
        public boolean size;
    }

    public class OrderResponse {
        public String status;
    }

    public class BillingResponse {
        public String status;
        public BillingData results;
    }

    public static class BillingData {
        public String name;
        public String address;
        public String ampher;
        public String province;
        public String tax;
        public String zip;
    }

    public class BillingUpdateComplete {
        public String status;
        public String results;
    }

    public class ShippingResponse {
        public String status;
        public ShippingResult results;
    }

    public static class ShippingData {
        public int id;
        public String name;
        public String address;
        public String phone_number;
    }

    public class ShippingResult {
        public List<ShippingData> data;
    }

    public class ShippingUpdateComplete {
        public String status;
        public String results;
    }

    public class OrderDetailResponse {
        public String status;
        public OrderDetailResult results;
    }

    public class OrderDetailResult {
        public OrderDetail order;
        public List<OrderDetailItem> items;

    }

    public class OrderDetailItem {
        public int id;
        public int price;
        public int no;
        public int quantity;
        public int sum_row;
        public FoodMenu menu;
        public Additional additional;
    }

    public class OrderDetail {
        public int id;
        public String order_id;
        public int quantity;
        public String note;
        public int total;
        public String order_size;
        public String status;

        /**
         * package is a reserved Java keyword, so this JSON key is mapped onto package_data. In
         * order details it decodes to an object with id, name and price.
         */
        @SerializedName("package")
        public OrderPackageData package_data;
        public OrderShippingData shipping;
        public OrderDetailCustomer customer;
    }

    public class OrderPackageData {
        public int id;
        public String name;
        public int price;
    }

    public class OrderShippingData {
        public String phone_number;
        public int fee;
        public String address;
        public String date;
        /**
         * Parses date as year-month-day, a literal T, the time and a numeric zone offset such as
         * +0700. It then reformats the result as day/month/year hour:minute. Any failure,
         * including a null date or a differently shaped string, prints the stack trace and returns
         * null, so callers must handle null.
         */
        public String getDate() {
            String result = null;
            try {
                // A new formatter is built on each call because SimpleDateFormat keeps mutable
                // parsing state and is not thread-safe.
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date parsed = dateParser.parse(date);
                // Calendar.getInstance uses the device's default time zone, so the fields are
                // local time rather than the offset written in the string. For example, 10:00 at
                // +0000 reads back as hour 17 on a device set to +0700.
                Calendar cal = Calendar.getInstance();
                cal.setTime(parsed);
                int year = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar months are zero-based
                int month = cal.get(Calendar.MONTH) + 1;
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                // %02d pads day, month, hour and minute to two digits, while the year prints as
                // is. For example, day 5, month index 2 and 9:07 give "05/03/" followed by the
                // year and then " 09:07".
                result = String.format("%02d/%02d/%d %02d:%02d", day, month, year, hour, minute);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public class OrderDetailCustomer {
        public int id;
        public String name;
        public String phone_number;
        public OrderDetailCustomerBilling billing;
    }

    public class OrderDetailCustomerBilling {
        public String name;
        public String address;
        public String ampher;
        public String province;
        public String tax;
        public String zip;
    }

    public class HistoryResponse {
        public String status;
        public List<HistoryItem> results;
    }

    public class HistoryItem {
        public int id;
        public String order_id;
        public int quantity;
        public int total;
        public String order_size;
        public String status;

        /**
         * This is the same JSON key as OrderDetail.package_data, but history entries carry it as a
         * plain string, so the two classes map it to different types.
         */
        @SerializedName("package")
        public String package_name;
        public HistoryCustomer customer;
        public HistoryShipping shipping;
    }

    public class HistoryCustomer {
        public int id;
        public String name;
        public String phone_number;
    }

    public class HistoryShipping {
        public String phone_number;
        public int fee;
        public String address;
        public String date;
        /**
         * Same conversion as OrderShippingData.getDate: local-time day/month/year hour:minute on
         * success, and null after printing the stack trace on any failure.
         */
        public String getDate() {
            String result = null;
            try {
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date parsed = dateParser.parse(date);
                Calendar cal = Calendar.getInstance();
                cal.setTime(parsed);
                int year = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar months are zero-based
                int month = cal.get(Calendar.MONTH) + 1;
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                result = String.format("%02d/%02d/%d %02d:%02d", day, month, year, hour, minute);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    //endregion

    public static class CartUpdate {
        /**
         * Holds the single count passed to the constructor. Nothing in this class changes it
         * afterwards.
         */
        public int counter;
        public CartUpdate(int counter) {
            this.counter = counter;
        }
    }
}
