package com.obralia.template.ecomerce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obralia.template.AppTestCase;
import com.obralia.template.more.FragmentActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shop tests: the cart starts empty (BaseActivity's initialize) and helpers read what a
 * RecyclerView shows.
 */
public abstract class ECTestBase extends AppTestCase {

    @Before
    public void emptyCart() {
        ECCart.initialize(RuntimeEnvironment.getApplication());
        ECCart.getInstance().clear();
    }

    /** Opens a shop fragment the way More's "Shop" and "Shop cart" rows do. */
    static FragmentActivity host(Class<? extends Fragment> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("class", type.getName()).putExtra("title", "Shop");
        return Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity host) {
        return (T) host.getFragmentManager().findFragmentById(com.obralia.template.R.id.fragmentContainer);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity started by the given one, checked for its class. */
    static Intent next(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(com.obralia.template.R.id.recycleView);
    }

    /** The row shown at an adapter position, after laying the list out tall enough for all rows. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Puts a line in the cart as ECProductDetail.doAddCart builds it. */
    static void inCart(int itemId, String name, float price, int quantity, int minimum) {
        ECCart.CartData data = new ECCart.CartData();
        data.itemId = itemId;
        data.itemName = name;
        data.price = price;
        data.quantity = quantity;
        data.minimum = minimum;
        data.categoryName = "Shop";
        data.image = "/media/shop/item.png";
        ECCart.getInstance().addItem(data);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
