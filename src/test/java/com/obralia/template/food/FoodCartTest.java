/*
 * Tests the food cart held by the single FOCart instance. The flow runs from adding a menu item,
 * through the cart screen's quantity steppers, delete confirmation, delivery date and remark, to
 * the checks made before ordering. Lines are added either through FOMenuDetail's quantity dialog
 * or directly with line, and assertions read FOCart as well as the views, so both must agree. The
 * test also subscribes to EventBus to see when the code asks for a login.
 */
package com.obralia.template.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FoodCartTest extends FoodTestCase {
    boolean loginAsked;

    @Before
    public void listen() {
        // Registering per test and unregistering afterwards keeps the default bus from delivering
        // events to instances of finished tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onNeedLogin(Connector.NeedLogin event) {
        // Set when NeedLogin is posted; the proceed test checks it after answering the log-in
        // prompt.
        loginAsked = true;
    }

    /** Opens the quantity dialog of a menu detail screen, types the text and presses OK. */
    private static void enterQuantity(FOMenuDetail detail, String quantity) {
        // Each call opens a fresh dialog from the submit button, so a refused entry can be
        // followed by another on the same screen.
        detail.findViewById(R.id.submitBtn).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.inputField)).setText(quantity);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addToCartRefusesLowOrNonNumericQuantitiesAndCountsLines() {
        // the home screen with the food cart on its second tab
        Config.getInstance().getConfig().cfg_active_profile = "carts";
        // The profile is changed before the launch so the home screen is built with the food cart
        // on tab 1, whose badge counts cart lines.
        ActivityController<BaseActivity> home = BaseActivityTest.launch();
        TextView badge = (TextView) ((TabLayout) home.get().findViewById(R.id.tab_layout)).getTabAt(1)
                .getCustomView().findViewById(R.id.badgeView);
        assertEquals(View.GONE, badge.getVisibility());

        FOMenuDetail detail = start(FOMenuDetail.class,
                new Intent().putExtra("data", "{\"id\":1,\"name\":\"Chicken Rice\",\"is_large\":false}"));
        waitUntil(() -> list(detail).getAdapter().getItemCount() == 7);
        // Row 6 is the option whose price and box the added line records: 65 and box 2.
        row(list(detail), 6).performClick();

        enterQuantity(detail, "5");
        assertEquals("Please enter a number of at least 10", ShadowToast.getTextOfLatestToast());
        enterQuantity(detail, "ten");
        // A non-numeric entry is refused with the same message as one below the minimum of 10.
        // Neither adds a line or closes the screen.
        assertEquals("Please enter a number of at least 10", ShadowToast.getTextOfLatestToast());
        assertEquals(0, FOCart.getInstance().getItems().size());
        assertFalse(detail.isFinishing());

        enterQuantity(detail, "12");
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        FOCart.CartData added = FOCart.getInstance().getItems().get(0);
        assertEquals(65, added.price);
        assertEquals(12, added.quantity);
        assertEquals(2, added.boxId);
        assertEquals("normal", added.size);
        // The badge counts lines, not units: twelve of one dish show 1.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // a Size L menu has no box
        FOMenuDetail large = start(FOMenuDetail.class,
                new Intent().putExtra("data", "{\"id\":3,\"name\":\"Party Tray Fried Rice\",\"is_large\":true}"));
        waitUntil(() -> list(large).getAdapter().getItemCount() == 3);
        // The large menu has three rows and none is tapped. A quantity of 1 is accepted, and the
        // line takes its box name and size from the large setting.
        enterQuantity(large, "1");
        FOCart.CartData tray = FOCart.getInstance().getItems().get(1);
        assertEquals(300, tray.price);
        assertEquals("Size L", tray.boxName);
        assertEquals("sizel", tray.size);
        assertEquals("2", badge.getText().toString());
        home.pause().stop().destroy();

        // the home screen created again restores the saved lines once
        home = BaseActivityTest.launch();
        // Two lines, not four: launching the home screen again does not add the saved lines a
        // second time.
        assertEquals(2, FOCart.getInstance().getItems().size());
        assertEquals("2", ((TextView) ((TabLayout) home.get().findViewById(R.id.tab_layout)).getTabAt(1)
                .getCustomView().findViewById(R.id.badgeView)).getText().toString());
        home.pause().stop().destroy();
    }

    @Test
    public void cartChangesQuantityDeletesLinePicksDateAndKeepsRemark() throws Exception {
        FOCart.getInstance().addItem(line(1, "Chicken Rice", 1, 55, 10, 10));
        FOCart.getInstance().addItem(line(2, "Pad Thai", 1, 65, 12, 10));
        FOCartFragment cart = open(FOCartFragment.class);
        RecyclerView list = (RecyclerView) cart.getView().findViewById(R.id.recycleView);
        View summary = row(list, 2);
        assertEquals("22", text(summary, R.id.quantityLabel));
        // Worked totals: 10 × 55 + 12 × 65 = 550 + 780 = 1330, and 10 + 12 = 22 units. The summary
        // sits after the two lines, at position 2.
        assertEquals("฿1330", text(summary, R.id.totalLabel));
        assertEquals(View.GONE, summary.findViewById(R.id.empty).getVisibility());

        // quantity: not below the minimum
        View first = row(list, 0);
        // A line at its minimum of 10 cannot step down. Stepping up to 11 raises the total by 55
        // to 1385, and stepping back to 10 disables the button again.
        assertFalse(first.findViewById(R.id.stepDownBtn).isEnabled());
        first.findViewById(R.id.stepUpBtn).performClick();
        assertEquals("11", text(first, R.id.quantityLabel));
        assertEquals(11, FOCart.getInstance().getItems().get(0).quantity);
        assertEquals("฿1385", text(summary, R.id.totalLabel));
        first = row(list, 0);
        first.findViewById(R.id.stepDownBtn).performClick();
        assertFalse(first.findViewById(R.id.stepDownBtn).isEnabled());
        assertEquals(10, FOCart.getInstance().getItems().get(0).quantity);

        // delete after confirming; the line that moves up can still step down
        row(list, 0).findViewById(R.id.trashBtn).performClick();
        // The negative button cancels the delete, leaving both lines.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, FOCart.getInstance().getItems().size());
        View padThai = row(list, 1);
        row(list, 0).findViewById(R.id.trashBtn).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, FOCart.getInstance().getItems().size());
        // taps that land before the list is laid out again have no row and change nothing
        int dialogs = ShadowDialog.getShownDialogs().size();
        padThai.findViewById(R.id.stepUpBtn).performClick();
        padThai.findViewById(R.id.stepDownBtn).performClick();
        padThai.findViewById(R.id.trashBtn).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(12, FOCart.getInstance().getItems().get(0).quantity);
        assertEquals("Pad Thai", text(row(list, 0), R.id.titleLabel));
        // After relayout, Pad Thai is at position 0 and, at 12 against a minimum of 10, can step
        // down. The summary, now at position 1, shows 12 × 65 = 780.
        assertTrue(row(list, 0).findViewById(R.id.stepDownBtn).isEnabled());
        assertEquals("฿780", text(row(list, 1), R.id.totalLabel));

        // date, then time
        summary.findViewById(R.id.chooseDate).performClick();
        // Showing a picker commits a fragment transaction; executing pending ones lets
        // findFragmentByTag find it at once.
        cart.getFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) cart.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // Months are zero-based here, so (2030, 0, 5) is 5 January, shown day first as 05/01/2030.
        // Confirming the date opens the time picker, and 9:05 completes the label.
        date.onDayOfMonthSelected(2030, 0, 5);
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        cart.getFragmentManager().executePendingTransactions();
        TimePickerDialog time = (TimePickerDialog) cart.getFragmentManager().findFragmentByTag("TimePickerDialog");
        ((RadialPickerLayout) time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker))
                .setTime(new Timepoint(9, 5));
        time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("05/01/2030 09:05", text(summary, R.id.shippingDateLabel));
        assertEquals("05/01/2030 09:05", FOCart.getInstance().getShippingDate());

        // the remark is kept when proceeding
        login("alice@example.com", "alice123");
        ((EditText) summary.findViewById(R.id.remarkField)).setText("No chilli");
        // The user is logged in and a date is chosen, so submit goes on to FOConfirm and the
        // remark typed in the summary row is saved into the cart on the way.
        cart.getView().findViewById(R.id.submitBtn).performClick();
        next(cart.getActivity(), FOConfirm.class);
        assertEquals("No chilli", FOCart.getInstance().getRemark());
    }

    @Test
    public void proceedAsksToLogInThenNeedsItemsThenADate() throws Exception {
        FOCartFragment cart = open(FOCartFragment.class);
        View submit = cart.getView().findViewById(R.id.submitBtn);
        // With an empty cart the list holds only the summary row, whose empty view is shown.
        assertEquals(View.VISIBLE, row((RecyclerView) cart.getView().findViewById(R.id.recycleView), 0)
                .findViewById(R.id.empty).getVisibility());

        submit.performClick();
        AlertDialog ask = dialog();
        assertEquals("Please log in first.", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The prompt's positive button posts NeedLogin, which loginAsked records.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(loginAsked);

        login("alice@example.com", "alice123");
        submit.performClick();
        assertEquals("Your cart is empty", ShadowToast.getTextOfLatestToast());

        // The checks run in order: login first, then at least one line, then a delivery date.
        FOCart.getInstance().addItem(line(1, "Chicken Rice", 1, 55, 10, 10));
        submit.performClick();
        assertEquals("Please choose the delivery date and time", ShadowToast.getTextOfLatestToast());

        // a date whose time picker is cancelled is no delivery date
        row((RecyclerView) cart.getView().findViewById(R.id.recycleView), 1).findViewById(R.id.chooseDate).performClick();
        cart.getFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) cart.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // OK is pressed without choosing a day, so the picker's default date is kept; the time
        // picker is then cancelled.
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        cart.getFragmentManager().executePendingTransactions();
        TimePickerDialog time = (TimePickerDialog) cart.getFragmentManager().findFragmentByTag("TimePickerDialog");
        time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_cancel).performClick();
        // Clearing the toasts means the next assertion sees a toast produced by this submit, not
        // the same text shown earlier.
        ShadowToast.reset();
        submit.performClick();
        assertEquals("Please choose the delivery date and time", ShadowToast.getTextOfLatestToast());
        // No started activity confirms the order screen was never opened.
        assertNull(shadowOf(cart.getActivity()).getNextStartedActivity());
    }
}
