/*
 * Tests the order flow from a filled cart through to the stored order. The confirm screen loads
 * the logged-in user's default shipping and billing details, the pickers change them, and placing
 * an order stores it on the server and empties the cart. The tests also cover failure and retry,
 * leaving screens mid-load, an order without an address, and the history list and detail. FOCart
 * is a shared singleton that FoodTestCase clears before each test, so its contents come only from
 * confirm() or a test's own addItem calls. What a request stored is read back from server.state().
 */
package com.obralia.template.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.food.connect.FoodService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FoodOrderTest extends FoodTestCase {

    /** Logs in, fills the cart as the menu screens do, and opens the confirm screen. */
    private FOConfirm confirm(String email, String password) throws Exception {
        login(email, password);
        FOCart.getInstance().addItem(line(1, "Chicken Rice", 1, 55, 10, 10));
        FOCart.getInstance().addItem(line(2, "Pad Thai", 1, 65, 12, 10));
        FOCart.getInstance().setShippingDate("05/01/2030 09:05");
        FOCart.getInstance().setRemark("No chilli");
        return start(FOConfirm.class, new Intent());
    }

    private JsonObject lastOrder() {
        // Stored orders are appended to "food_orders", so the newest is the last element; on an
        // empty array the index -1 throws.
        JsonArray orders = server.state().getAsJsonArray("food_orders");
        return orders.get(orders.size() - 1).getAsJsonObject();
    }

    @Test
    public void confirmShowsDefaultAddressesAndTotals() throws Exception {
        FOConfirm confirm = confirm("alice@example.com", "alice123");
        RecyclerView list = list(confirm);
        // The billing name appears only once the address request has been answered, so the header
        // is read after that point.
        waitUntil(() -> text(row(list, 0), R.id.billingName).equals("Alice Walker Co., Ltd."));
        View header = row(list, 0);
        assertEquals("Alice Walker", text(header, R.id.shippingName));
        assertEquals("0812345678", text(header, R.id.shippingPhone));
        assertEquals("0105558000001", text(header, R.id.billingTax));
        assertEquals("Pad Thai", text(row(list, 2), R.id.titleLabel));
        // Row 1 holds the first cart line and row 2 the second, whose 12 boxes are shown with a
        // unit suffix.
        assertEquals("12 กล่อง", text(row(list, 2), R.id.quantityLabel));
        View summary = row(list, 3);
        // The summary adds up the lines: 10 + 12 = 22 boxes, and 10 × 55 + 12 × 65 = 550 + 780 =
        // 1,330.
        assertEquals("22", text(summary, R.id.quantityLabel));
        assertEquals("฿1,330", text(summary, R.id.totalLabel));
        assertEquals("05/01/2030 09:05", text(summary, R.id.sendDateLabel));
        assertEquals("No chilli", text(summary, R.id.remarkLabel));
    }

    @Test
    public void confirmChangesShippingAndBillingThroughThePickers() throws Exception {
        FOConfirm confirm = confirm("alice@example.com", "alice123");
        RecyclerView list = list(confirm);
        waitUntil(() -> text(row(list, 0), R.id.shippingName).equals("Alice Walker"));

        // Tapping the address area opens FOShipping in "picker" mode, where tapping a row chooses
        // that address instead of editing it.
        row(list, 0).findViewById(R.id.addressContainer).performClick();
        Intent picker = next(confirm, FOShipping.class);
        assertEquals("picker", picker.getStringExtra("mode"));
        FOShipping shipping = start(FOShipping.class, picker);
        // The user has three saved addresses.
        waitUntil(() -> list(shipping).getAdapter().getItemCount() == 3);
        // taps between a reload of the list and the next layout have no row: nothing picked or opened
        View office = row(list(shipping), 1);
        list(shipping).getAdapter().notifyDataSetChanged();
        // The dialog count is taken before the stale taps, so the next assert shows that the
        // setting button opened no dialog either.
        int dialogs = ShadowDialog.getShownDialogs().size();
        office.performClick();
        office.findViewById(R.id.settingButton).performClick();
        assertFalse(shipping.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // A row taken after layout has a position again, so it picks the second address, closes
        // the picker, and the confirm header shows the office address.
        row(list(shipping), 1).performClick();
        assertTrue(shipping.isFinishing());
        assertEquals("Alice (office)", text(row(list, 0), R.id.shippingName));

        // The billing screen is prefilled from the server. Saving writes the edited name back,
        // closes the screen, and the confirm header reloads with it.
        row(list, 0).findViewById(R.id.billingContainer).performClick();
        FOBilling billing = start(FOBilling.class, next(confirm, FOBilling.class));
        EditText name = (EditText) billing.findViewById(R.id.nameField);
        waitUntil(() -> name.getText().toString().equals("Alice Walker Co., Ltd."));
        name.setText("Alice Trading");
        billing.findViewById(R.id.saveButton).performClick();
        waitUntil(billing::isFinishing);
        waitUntil(() -> text(row(list, 0), R.id.billingName).equals("Alice Trading"));
        // The change is stored on the first user in the server state, the same user whose id 1 the
        // placed order carries.
        assertEquals("Alice Trading", server.state().getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonObject("billing").get("name").getAsString());
    }

    @Test
    public void placeOrderIsStoredAndEmptiesTheCart() throws Exception {
        FOConfirm confirm = confirm("alice@example.com", "alice123");
        waitUntil(() -> text(row(list(confirm), 0), R.id.billingName).equals("Alice Walker Co., Ltd."));
        confirm.findViewById(R.id.submitBtn).performClick();
        // The button is disabled while the order request is in flight, so a second tap cannot send
        // the order twice.
        assertFalse(confirm.findViewById(R.id.submitBtn).isEnabled());
        waitUntil(confirm::isFinishing);

        assertEquals("Your order has been placed", ShadowToast.getTextOfLatestToast());
        // The cart is emptied only after the server accepts the order.
        assertEquals(0, FOCart.getInstance().getItems().size());
        JsonObject order = lastOrder();
        assertEquals(1, order.get("user_id").getAsInt());
        // The stored total and quantity match the 1,330 and 22 shown on the confirm screen.
        assertEquals(1330, order.get("total").getAsInt());
        assertEquals(22, order.get("quantity").getAsInt());
        assertEquals("No chilli", order.get("note").getAsString());
        assertEquals("12 River Road, Bang Rak, Bangkok 10500", order.getAsJsonObject("shipping").get("address").getAsString());
        assertEquals(2, order.getAsJsonArray("items").size());
    }

    @Test
    public void placeOrderThatFailsIsShownAndCanBeTriedAgain() throws Exception {
        FOConfirm confirm = confirm("alice@example.com", "alice123");
        View submit = confirm.findViewById(R.id.submitBtn);
        // Waiting for the loading dialog to go away lets the screen's own loads succeed before
        // errors are switched on, so only the order request fails.
        waitUntil(() -> confirm.mDialog == null);
        answerHttpErrors();
        submit.performClick();
        assertFalse(submit.isEnabled());
        // An HTTP error and a connection failure give different toasts. After each one the button
        // is enabled again, the screen stays open, and the cart keeps both lines for a retry.
        waitUntil(() -> "Your order was not placed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(submit.isEnabled());

        server.stop();
        submit.performClick();
        waitUntil(() -> "Connection failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(submit.isEnabled());
        assertFalse(confirm.isFinishing());
        assertEquals(2, FOCart.getInstance().getItems().size());
    }

    @Test
    public void confirmAndHistorySurviveHttpErrors() throws Exception {
        login("alice@example.com", "alice123");
        FOCart.getInstance().addItem(line(1, "Chicken Rice", 1, 55, 10, 10));
        answerHttpErrors();
        FOConfirm confirm = start(FOConfirm.class, new Intent());
        // With every request failing, the shipping data is never set.
        waitUntil(() -> confirm.mDialog == null);
        assertNull(confirm.mShippingRawData);
        FOHistoryDetail detail = start(FOHistoryDetail.class, new Intent().putExtra("id", 1));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The history detail still binds two rows when its request fails.
        assertEquals(2, list(detail).getAdapter().getItemCount());
        FOOrder orders = start(FOOrder.class, new Intent());
        idleFor(1000);
        // Fragment 0 is the tab that lists all orders; it stays empty after the error.
        RecyclerView all = (RecyclerView) orders.getSupportFragmentManager().getFragments().get(0)
                .getView().findViewById(R.id.recycleView);
        assertEquals(0, all.getAdapter().getItemCount());
    }

    @Test
    public void leavingWhileLoadingClosesTheLoadingDialogs() throws Exception {
        login("alice@example.com", "alice123");
        ActivityController<FOConfirm> confirm;
        ActivityController<FOHistoryDetail> detail;
        // The same lock on the server state keeps both screens' requests unanswered, so both
        // loading dialogs are still up when the screens are destroyed.
        synchronized (server.state()) { // the server answers only once the screens are gone
            confirm = Robolectric.buildActivity(FOConfirm.class).setup();
            detail = Robolectric.buildActivity(FOHistoryDetail.class, new Intent().putExtra("id", 1)).setup();
            assertEquals(2, ShadowDialog.getShownDialogs().size());
            confirm.pause().stop().destroy();
            detail.pause().stop().destroy();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
        // the late answers do no harm
        waitUntil(() -> confirm.get().mBillingRawData != null && detail.get().mData != null);
    }

    @Test
    public void placeOrderWithoutAShippingAddressIsRefused() throws Exception {
        // This user has no shipping address, so the order is refused on the device: nothing new is
        // stored and the cart keeps its two lines.
        FOConfirm confirm = confirm("bob@example.com", "bob12345");
        waitUntil(() -> confirm.mDialog == null);
        int orders = server.state().getAsJsonArray("food_orders").size();
        confirm.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please add a shipping address", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, server.state().getAsJsonArray("food_orders").size());
        assertEquals(2, FOCart.getInstance().getItems().size());
    }

    @Test
    public void historyFromTheCartMenuListsOrdersInTwoTabs() throws Exception {
        login("alice@example.com", "alice123");
        // A second order is placed straight through the API. The server then holds the finished
        // order 1 and the new order 2, and the history tabs can be told apart by status.
        FoodService.OrderData open = new FoodService.OrderData();
        FoodService.OrderItem item = new FoodService.OrderItem();
        item.menu = 3;
        item.additional = 1;
        item.quantity = 2;
        item.size = true;
        open.items = java.util.Collections.singletonList(item);
        open.shipping = "05/01/2030 09:05";
        open.shipping_address = 2;
        // execute() runs the call on the test thread, so the order is stored before any screen
        // opens.
        Connector.getInstance().getRetrofit().create(FoodService.API.class).submitOrder(open).execute();

        FOCartFragment cart = open(FOCartFragment.class);
        Toolbar bar = (Toolbar) cart.getActivity().findViewById(R.id.toolbar);
        // The cart screen's toolbar holds the "Orders" item that opens FOOrder.
        assertEquals("Orders", bar.getMenu().findItem(R.id.order).getTitle());
        shadowOf(cart.getActivity()).clickMenuItem(R.id.order);
        FOOrder orders = start(FOOrder.class, next(cart.getActivity(), FOOrder.class));
        assertEquals("My orders", ((Toolbar) orders.findViewById(R.id.toolbar)).getTitle());
        List<Fragment> tabs = orders.getSupportFragmentManager().getFragments();
        assertEquals(2, tabs.size());
        RecyclerView all = (RecyclerView) tabs.get(0).getView().findViewById(R.id.recycleView);
        RecyclerView inProgress = (RecyclerView) tabs.get(1).getView().findViewById(R.id.recycleView);
        // The all-orders tab lists both orders, while the in-progress tab lists only the new one.
        waitUntil(() -> all.getAdapter().getItemCount() == 2 && inProgress.getAdapter().getItemCount() == 1);

        View newest = row(all, 0);
        // Orders are listed newest first, so the order placed just now is row 0.
        assertEquals("FO00002", text(newest, R.id.orderIdLabel));
        assertEquals(" รายการใหม่ ", text(newest, R.id.orderStatusLabel));
        // The detail label reflects the API order's size flag set to true.
        assertEquals("กล่อง Size L", text(newest, R.id.detailLabel));
        View done = row(all, 1);
        assertEquals("FO00001", text(done, R.id.orderIdLabel));
        assertEquals(" เรียบร้อย ", text(done, R.id.orderStatusLabel));
        assertEquals("01/06/2024 10:30", text(done, R.id.orderDateLabel));
        // The finished order has 10 boxes at 55, which gives the 550 shown.
        assertEquals("550 บาท", text(done, R.id.totalPriceLabel));
        assertEquals("10 กล่อง", text(done, R.id.quantityLabel));
        assertEquals("Paper box", text(done, R.id.detailLabel));
        assertEquals("FO00002", text(row(inProgress, 0), R.id.orderIdLabel));

        // a tap between a refresh of the list and the next layout has no row and opens nothing
        all.getAdapter().notifyDataSetChanged();
        done.performClick();
        assertNull(shadowOf(orders).getNextStartedActivity());
        row(all, 1).performClick();
        // The tapped row passes the order's id to the detail screen, not its row position.
        assertEquals(1, next(orders, FOHistoryDetail.class).getIntExtra("id", 0));
    }

    @Test
    public void orderDetailShowsAddressesItemsAndSummary() throws Exception {
        login("alice@example.com", "alice123");
        // The detail is loaded by the id extra, and the toolbar title becomes the order code once
        // the answer is bound.
        FOHistoryDetail detail = start(FOHistoryDetail.class, new Intent().putExtra("id", 1));
        Toolbar toolbar = (Toolbar) detail.findViewById(R.id.toolbar);
        waitUntil(() -> "FO00001".equals(toolbar.getTitle()));
        RecyclerView list = list(detail);
        View header = row(list, 0);
        assertEquals("Alice Walker", text(header, R.id.shippingName));
        assertEquals("12 River Road, Bang Rak, Bangkok 10500", text(header, R.id.shippingAddress));
        assertEquals("Alice Walker Co., Ltd.", text(header, R.id.billingName));
        View line = row(list, 1);
        assertEquals("Chicken Rice", text(line, R.id.titleLabel));
        assertEquals("Fried egg", text(line, R.id.additionalLabel));
        assertEquals("Paper box (+5)", text(line, R.id.boxLabel));
        // The line price is per box, and the summary's 550 is this 55 times the 10 boxes.
        assertEquals("฿55", text(line, R.id.priceLabel));
        View summary = row(list, 2);
        assertEquals("10", text(summary, R.id.quantityLabel));
        assertEquals("฿550", text(summary, R.id.totalLabel));
        assertEquals("01/06/2024 10:30", text(summary, R.id.sendDateLabel));
        assertEquals("Please ring the bell", text(summary, R.id.remarkLabel));
    }
}
