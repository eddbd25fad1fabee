/*
 * Prepares the shop tests. Before every test the shared ECCart is emptied. Static helpers open a
 * shop fragment inside a FragmentActivity, fetch it from its container, wait for a failure toast,
 * and seed cart lines directly.
 */
package com.obralia.template.ecomerce;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.obralia.template.AppTestCase;
import com.obralia.template.more.FragmentActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shop tests: the cart starts empty (BaseActivity's initialize); the shop fragments open as More's
 * rows open them.
 */
public abstract class ECTestBase extends AppTestCase {

    @Before
    public void emptyCart() {
        // ECCart is one process-wide instance that outlives a test, so it is initialized against
        // the test application and then cleared. Without this, lines from an earlier test would
        // change later counts and totals.
        ECCart.initialize(RuntimeEnvironment.getApplication());
        ECCart.getInstance().clear();
    }

    /** Opens a shop fragment the way More's "Shop" and "Shop cart" rows do. */
    static FragmentActivity host(Class<? extends Fragment> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("class", type.getName()).putExtra("title", "Shop");
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and its view built before the caller looks at it.
        return Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity host) {
        // The cast is unchecked: a wrong type argument only fails where the caller uses the
        // result.
        return (T) host.getFragmentManager().findFragmentById(com.obralia.template.R.id.fragmentContainer);
    }

    /** Waits for the screen's toast, the count-th of the test, to say the load failed. */
    static void saysCouldNotLoad(int count) {
        // count is the total number of toasts shown so far in the test, so a second failure toast
        // on the same screen is checked with 2.
        waitUntil(() -> ShadowToast.shownToastCount() == count);
        assertEquals("Could not load data. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /** Puts a line in the cart as ECProductDetail.doAddCart builds it. */
    static void inCart(int itemId, String name, float price, int quantity, int minimum) {
        ECCart.CartData data = new ECCart.CartData();
        data.itemId = itemId;
        data.itemName = name;
        data.price = price;
        data.quantity = quantity;
        data.minimum = minimum;
        // Category and image are fixed, so only id, name, price, quantity and minimum differ
        // between seeded lines.
        data.categoryName = "Shop";
        data.image = "/media/shop/item.png";
        ECCart.getInstance().addItem(data);
    }

}
