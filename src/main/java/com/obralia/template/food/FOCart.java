/*
 * Holds a single shared shopping cart in memory and mirrors it as JSON in private
 * SharedPreferences under the key "fo_cart". initialize must run with a Context before any setter,
 * because setContext loads the saved cart and every save call writes through that Context. Calls
 * that change the number of items, and getItems, post a FoodService.CartUpdate carrying the
 * current item count on the default EventBus so listeners can refresh. Most setters save the whole
 * cart after each change; setShippingAddress changes only memory.
 */
package com.obralia.template.food;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obralia.template.food.connect.FoodService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FOCart {
    /**
     * Created eagerly when the class loads; the private constructor gives the one Cart its empty
     * item list.
     */
    private static FOCart ourInstance = new FOCart();

    private Context mContext;
    private Gson gson;
    /**
     * Runs before the constructor body, which then fills in items, so items is never null once an
     * instance exists.
     */
    private Cart mMemory = new FOCart.Cart();
    private static String TAG = "FOCart";

    /**
     * Inner class serialized whole by Gson in save and read back in setContext.
     */
    public class Cart {
        public String shippingDate;
        public String shippingId;
        public String remark;
        public List<CartData> items;
    }

    /**
     * One cart line; the cart screen totals rows as quantity times price and keeps quantity at or
     * above minimum through its buttons.
     */
    public static class CartData {
        public int menuId;
        public String menuName;
        public int additionalId;
        public String additionalName;
        public int boxId;
        public String boxName;
        public int boxPrice;
        public String image;
        public String size;
        public int price;
        public int quantity;
        public int minimum;
    }

    public static FOCart getInstance() {
        return ourInstance;
    }

    /**
     * Call this before any method that saves, because save dereferences mContext.
     */
    public static void initialize (Context context) {
        FOCart.getInstance().setContext(context);
    }

    /**
     * Restores the saved cart. The saved items replace the current list, so the live list stays the
     * same object.
     */
    public void setContext (Context context) {
        mContext = context;
        SharedPreferences pref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String json = pref.getString("fo_cart", null);
        if (json != null) {
            FOCart.Cart saved = gson.fromJson(json, FOCart.Cart.class);
            mMemory.shippingId = saved.shippingId;
            mMemory.shippingDate = saved.shippingDate;
            mMemory.remark = saved.remark;
            mMemory.items.clear();
            mMemory.items.addAll(saved.items);
            EventBus.getDefault().post(new FoodService.CartUpdate(mMemory.items.size()));
        }
    }

    private FOCart () {
        mMemory.items = new ArrayList<>();
        gson = new Gson();
    }

    /**
     * Returns the live list, so callers that keep it see later adds and removes; it also posts the
     * count each time it is called.
     */
    public List<CartData> getItems () {
        EventBus.getDefault().post(new FoodService.CartUpdate(mMemory.items.size()));
        return mMemory.items;
    }

    public void setRemark (String remark) {
        mMemory.remark = remark;
        save();
    }

    public String getRemark () {
        return mMemory.remark;
    }

    public void setShippingDate (String date) {
        mMemory.shippingDate = date;
        save();
    }

    /**
     * Not saved here; it is written out with the next change that calls save.
     */
    public void setShippingAddress (String shippingId) {
        mMemory.shippingId = shippingId;
    }

    public String getShippingDate () {
        return mMemory.shippingDate;
    }

    /**
     * The index must be a valid position in items or get throws; no check against the row's
     * minimum is made here.
     */
    public void adjustQuantity(int index, int quantity) {
        CartData row = mMemory.items.get(index);
        row.quantity = quantity;
        save();
    }

    /**
     * Duplicates are allowed: the same menu can appear as several rows.
     */
    public void addItem (CartData data) {
        mMemory.items.add(data);
        EventBus.getDefault().post(new FoodService.CartUpdate(mMemory.items.size()));
        save();
    }

    /**
     * Removes by position, so every later row moves up one place.
     */
    public void removeItem (int index) {
        mMemory.items.remove(index);
        EventBus.getDefault().post(new FoodService.CartUpdate(mMemory.items.size()));
        save();
    }

    /**
     * The whole cart is rewritten on each change; apply commits to disk in the background.
     */
    private void save () {
        String json = gson.toJson(mMemory);
        SharedPreferences.Editor pref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        pref.putString("fo_cart", json);
        pref.apply();
    }

    /**
     * Saved first, then the zero count is posted, so listeners reacting to the event already find
     * the stored cart empty.
     */
    public void clear () {
        mMemory.shippingId = null;
        mMemory.shippingDate = null;
        mMemory.remark = null;
        mMemory.items.clear();
        save();
        EventBus.getDefault().post(new FoodService.CartUpdate(0));
    }

}
