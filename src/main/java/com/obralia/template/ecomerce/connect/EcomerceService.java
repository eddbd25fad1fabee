/*
 * Declares a Retrofit HTTP interface for a shop backend, along with the data classes its requests
 * send and its responses map into. Each API method returns a Retrofit Call, which the caller must
 * execute or enqueue. Request bodies such as SearchParams, OrderData and OrderItem are static
 * nested classes, so callers can build them directly. Most response classes are inner (non-static)
 * classes. Response wrappers pair a status string with a results payload that nests product,
 * category, order and history types. HistoryItem.getDate turns its raw order_date string into a
 * display string.
 */
package com.obralia.template.ecomerce.connect;

import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public class EcomerceService {
    /**
     * The paths are relative, so they resolve against the base URL of whichever Retrofit instance
     * creates this interface.
     */
    public interface API {
        @GET("ecomerce/history")
        Call<HistoryResponse> getHistoryOrder();

        @GET("ecomerce/item")
        Call<ProductListResponse> getProductList();

        /**
         * The id string is placed into the URL path, and Retrofit URL-encodes it by default.
         */
        @GET("ecomerce/item/category/{id}")
        Call<ProductByCategoryResponse> getProductByCategory(@Path("id") String id);

        @GET("ecomerce/item/{id}")
        Call<ProductDetailResponse> getProductDetailById(@Path("id") String id);

        /**
         * Search is a POST with the keyword in the body, and it answers with the same list shape
         * as the category query.
         */
        @POST("ecomerce/item/search")
        Call<ProductByCategoryResponse> searchProduct(@Body SearchParams params);

        @GET("ecomerce/bank")
        Call<BankResponse> getBank();

        @GET("ecomerce/order/{id}")
        Call<OrderDetailResponse> getOrderDetail(@Path("id") String id);

        @POST("ecomerce/order")
        Call<OrderResponse> submitOrder(@Body OrderData data);

        @Multipart
        @POST("ecomerce/transfer_notice")
        Call<TransferResponse> transferNotify(
                @Part("order") RequestBody order,
                @Part("bank") RequestBody bank,
                @Part("date") RequestBody date,
                @Part("amount") RequestBody amount,
                @Nullable @Part MultipartBody.Part slip);
    }

    public class TransferResponse {
        public String status;
    }

    /**
     * Carries a cart count set at construction; because it is static, it can be created without an
     * EcomerceService instance.
     */
    public static class CartUpdate {
        public CartUpdate(int counter) {
            this.counter = counter;
        }
        public int counter;
    }

    public static class SearchParams {
        public String keyword;
    }

    /**
     * Request body for submitOrder: a free-text remark, a shipping address id and the list of
     * order lines.
     */
    public static class OrderData {
        public String remark;
        public int shipping_address;
        public List<OrderItem> items;
    }

    /**
     * One order line, pointing to a product by its integer id together with the quantity wanted.
     */
    public static class OrderItem {
        public int item;
        public int quantity;
    }

    public class BankResponse {
        public String status;
        public List<Bank> results;
    }

    public class Bank {
        public String name;
        public String account;
        public String detail;
    }

    public class OrderResponse {
        public String status;
        public OrderResult results;
    }

    public class OrderResult {
        public String message;
        public Order order;
    }

    public class Order {
        public int id;
        public String order_id;
    }

    public class OrderDetailResponse {
        public String status;
        public OrderDetailResult results;
    }

    public class OrderDetailResult {
        public OrderDetail order;
        public List<OrderDetailItem> items;
    }

    /**
     * One row of an order detail, holding both the product object and its category object next to
     * the row's numbers.
     */
    public class OrderDetailItem {
        public int id;
        public int no;
        public int price;
        public int quantity;
        public int sum_row;
        public ProductCategory category;
        public ProductItem item;
    }

    /**
     * The order header in an order detail, linking the customer (with billing data) and the
     * shipping data.
     */
    public class OrderDetail {
        public String order_id;
        public int id;
        public String status;
        public int total;
        public int quantity;
        public String note;

        public OrderDetailCustomer customer;
        public OrderShippingData shipping;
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
        public String province;
        public String ampher;
        public String zip;
        public String tax;
    }

    public class OrderShippingData {
        public String address;
        public int fee;
        public String phone_number;
    }

    public class OrderPackageData {
        public int id;
        public String name;
        public int price;
    }

    public class HistoryResponse {
        public String status;
        public List<HistoryItem> results;
    }

    /**
     * One entry of the order history; order_date stays a raw string until getDate formats it.
     */
    public class HistoryItem {
        public int id;
        public int quantity;
        public String order_id;
        public String status;
        public int total;
        public String order_date;

        public HistoryCustomer customer;
        public HistoryShipping shipping;

        /**
         * Parses order_date with an ISO-like pattern that ends in a numeric zone offset. If
         * order_date is null or does not match, the exception is caught and its trace printed, and
         * null is returned, so callers must handle a null result.
         */
        public String getDate(){
            String result = null;
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date date = formatter.parse(this.order_date);
                // Calendar.getInstance uses the device's default time zone, so the fields read
                // below are in local time, whatever offset the string carried.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                // Calendar months are 0-based, hence the +1, and %02d pads the values. For
                // example, day 5 with month index 2 at 9:04 prints as 05/03/<year> 09:04 followed
                // by the fixed suffix.
                result = String.format("%02d/%02d/%d %02d:%02dน.", day, month + 1, year, hour, min);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public class HistoryCustomer {
        public int id;
        public String name;
        public String phone_number;
    }

    public class HistoryShipping {
        public String address;
        public int fee;
        public String phone_number;
    }


    public class ProductListResponse {
        public String status;
        public ProductListObject results;
    }

    public class ProductDetailResponse {
        public String status;
        public ProductItem results;
    }

    public class ProductByCategoryResponse {
        public String status;
        public List<ProductItem> results;
    }

    /**
     * The results of getProductList: a recommended product list and the top-level category list.
     * It is static, unlike the other response types.
     */
    public static class ProductListObject {
        public List<ProductItem> recommend;
        public List<ProductCategory> category;
        public String categoryName;
    }

    /**
     * Price is a float here, while prices in order details are ints.
     */
    public class ProductItem {
        public int id;
        public float price;
        public String name;
        public String code;
        public String image;
        public boolean is_soldout;
        public int minimum;

        public ProductCategory category;
    }

    /**
     * Categories nest through sub_category, so a category tree can be any depth.
     */
    public class ProductCategory {
        public int id;
        public String name;
        public String image;
        public int item_count;
        public boolean display_item_count;
        public List<ProductCategory> sub_category;
    }
}
