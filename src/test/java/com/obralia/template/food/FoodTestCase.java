/*
 * Base class for the food tests, adding to AppTestCase's server and waiting helpers. It empties
 * the shared cart before each test and provides ways to host a fragment, let time pass on the main
 * looper, reach and press dialogs, and build cart lines with fixed extras.
 */
package com.obralia.template.food;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.obralia.template.AppTestCase;
import com.obralia.template.more.FragmentActivity;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers shared by the food tests: an empty cart per test, hosting, rows, dialogs. */
public abstract class FoodTestCase extends AppTestCase {
    /**
     * FOCart is a process-wide singleton, so clearing it before each test keeps lines from one
     * test out of the next.
     */
    @Before
    public void emptyCart() {
        FOCart.initialize(RuntimeEnvironment.getApplication());
        FOCart.getInstance().clear();
    }

    /** Opens a fragment as More's "Food menu" / "Food cart" rows do, in more.FragmentActivity. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(Class<T> type) {
        Intent intent = new Intent().putExtra("class", type.getName()).putExtra("title", "Food");
        Activity activity = start(FragmentActivity.class, intent);
        return (T) activity.getFragmentManager().findFragmentById(com.obralia.template.R.id.fragmentContainer);
    }

    /** Runs the main looper for a while, so that answers the screens show nothing of have come. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Returns null when no dialog has been shown, and throws ClassCastException if the latest
     * dialog is not a support AlertDialog.
     */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** Presses a dialog button; support dialogs handle the press through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Only the menu, name, box id, price, quantity and minimum vary. The additional and the box
     * name and surcharge of 5 are the same on every line built here.
     */
    static FOCart.CartData line(int menuId, String name, int boxId, int price, int quantity, int minimum) {
        FOCart.CartData row = new FOCart.CartData();
        row.menuId = menuId;
        row.menuName = name;
        row.additionalId = 1;
        row.additionalName = "No extra";
        row.boxId = boxId;
        row.boxName = "Paper box";
        row.boxPrice = 5;
        row.size = "normal";
        row.price = price;
        row.quantity = quantity;
        row.minimum = minimum;
        return row;
    }
}
