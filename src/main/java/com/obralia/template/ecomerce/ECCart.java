/*
 * Holds the shopping cart as one process-wide instance and stores it as Gson JSON in the
 * SharedPreferences file "ECCart" under the key "ec_cart". initialize must be called with a
 * Context before any method that saves, because save uses that context. The same call loads any
 * stored cart into memory. Changes to the item list post a CartUpdate event carrying the new item
 * count on the default EventBus, so listeners can refresh.
 */
package com.obralia.template.ecomerce;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obralia.template.ecomerce.connect.EcomerceService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ECCart {

    //region Singleton
    private static ECCart ourInstance = new ECCart();

    public static ECCart getInstance() {
        return ourInstance;
    }

    public static void initialize(Context context) {
        ECCart.getInstance().setContext(context);
    }
    //endregion

    private Context mContext;
    /**
     * The items list is created once and refilled in place, so a list returned by getItems stays
     * the live cart.
     */
    private Cart mMemory;

    private Gson gson;

    public class Cart {
        public String shippingId;
        public String remark;
        public List<CartData> items;
    }

    private static String TAG = "ECCart";

    private ECCart() {
        mMemory = new Cart();
        mMemory.items = new ArrayList<>();
        gson = new Gson();
    }

    public void setContext(Context ct) {
        mContext = ct;
        String json = mContext.getSharedPreferences("ECCart", Context.MODE_PRIVATE).getString("ec_cart", null);
        if (json != null) {
            // The stored JSON must contain a non-null items list, or addAll throws.
            Cart saved = gson.fromJson(json, Cart.class);
            mMemory.shippingId = saved.shippingId;
            mMemory.remark = saved.remark;
            mMemory.items.clear();
            mMemory.items.addAll(saved.items);
            EventBus.getDefault().post(new EcomerceService.CartUpdate(mMemory.items.size()));
        }
    }

    public List<CartData> getItems() {
        // Each read also posts the current count, so listeners are refreshed whenever the cart is
        // read.
        EventBus.getDefault().post(new EcomerceService.CartUpdate(mMemory.items.size()));
        return mMemory.items;
    }

    public void setRemark(String remark) {
        mMemory.remark = remark;
        save();
    }

    public String getRemark() {
        return mMemory.remark;
    }

    public void setShippingAddress(String shippingId) {
        // Not written to storage here; the new value is stored by the next call that saves.
        mMemory.shippingId = shippingId;
    }

    public void adjustQuantity(int index, int quantity) {
        // index must be within the items list; the quantity is stored as given.
        mMemory.items.get(index).quantity = quantity;
        save();
    }

    public void addItem(CartData data) {
        boolean update = false;
        for (CartData item: mMemory.items) {
            // An item with the same itemId is merged: quantities add, and price and name take the
            // new values. For example, 2 in the cart plus 3 added gives 5.
            if (item.itemId == data.itemId) {
                update = true;
                item.quantity = item.quantity + data.quantity;
                item.price = data.price;
                item.itemName = data.itemName;

            }
        }

        if (!update) {
            mMemory.items.add(data);
        }

        EventBus.getDefault().post(new EcomerceService.CartUpdate(mMemory.items.size()));
        save();
    }

    public void removeItem(int index) {
        mMemory.items.remove(index);
        EventBus.getDefault().post(new EcomerceService.CartUpdate(mMemory.items.size()));
        save();
    }

    private void save() {
        String json = gson.toJson(mMemory);
        SharedPreferences.Editor pref = mContext.getSharedPreferences("ECCart", Context.MODE_PRIVATE).edit();
        pref.putString("ec_cart",  json);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        pref.apply();
    }

    public void clear() {
        mMemory.shippingId = null;
        mMemory.remark = null;
        mMemory.items.clear();
        save();

        // The count of 0 is posted after the empty cart has been saved.
        EventBus.getDefault().post(new EcomerceService.CartUpdate(0));
    }

    //region model
    public static class CartData {
        public String categoryName;
        public int itemId;
        public String itemName;
        public String image;
        public int quantity;
        public int minimum;
        public float price;
    }
    //endregion
}
