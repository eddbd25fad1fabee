package com.obralia.template.food;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obralia.template.AppTestCase;
import com.obralia.template.food.connect.FoodService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers shared by the food tests: an empty cart per test, hosting, rows, dialogs. */
public abstract class FoodTestCase extends AppTestCase {
    /** The last cart count posted on EventBus, as the home screen's tab badge receives it. */
    protected Integer badge;

    @Before
    public void emptyCart() {
        FOCart.initialize(RuntimeEnvironment.getApplication());
        FOCart.getInstance().clear();
        EventBus.getDefault().register(this);
        badge = null;
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object data) {
        if (data instanceof FoodService.CartUpdate) badge = ((FoodService.CartUpdate) data).counter;
    }

    /** Shows an android.app.Fragment as the content of a plain activity. */
    static <T extends Fragment> T host(T fragment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the screen started, checked to be of the given class. */
    static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The row view at an adapter position, after laying the list out on a tall screen. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(com.obralia.template.R.id.recycleView);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** Presses a dialog button; support dialogs handle the press through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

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
