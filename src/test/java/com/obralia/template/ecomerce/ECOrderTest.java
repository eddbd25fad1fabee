/*
 * Exercises the shop's order flow against the fake server held by the base class, whose JSON state
 * the tests read and edit through server.state(). Each test fills the cart singleton, opens
 * screens through the base helpers and waits for asynchronous loads. It then checks rows, toasts,
 * started intents and the stored orders. The seeded state holds one order with id 1, so a newly
 * placed order gets id 2 and the order count stays 1 after a refusal. Some tests switch the server
 * to HTTP errors or stop it to check how each screen reports failure.
 */
package com.obralia.template.ecomerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obralia.template.R;
import com.obralia.template.common.Connector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cart, checkout, order, history and detail, bank list, transfer notice. */
public class ECOrderTest extends ECTestBase {

    /**
     * Presses the positive button of the newest dialog, then drains the main looper so work posted
     * by the click has run before the caller asserts.
     */
    static void confirmLatestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A linear search of the stored orders by id. It returns null when nothing matches, so callers
     * that chain calls on the result expect the order to exist.
     */
    JsonObject order(int id) {
        for (com.google.gson.JsonElement o : server.state().getAsJsonArray("shop_orders"))
            if (o.getAsJsonObject().get("id").getAsInt() == id) return o.getAsJsonObject();
        return null;
    }

    @Test
    public void cartChangesQuantityDeletesLinesAndShowsTotals() {
        // The bag starts at 2 with its step-down disabled, so 2 is its floor. The totals are 2*150
        // + 1*250 = 550 over 3 pieces.
        inCart(104, "Canvas Tote Bag", 150, 2, 2);
        inCart(101, "Logo T-shirt", 250, 1, 1);
        Activity activity = host(ECCartFragment.class);
        RecyclerView list = list(activity);
        // With two lines, the summary row sits at position 2, right after the item rows.
        View summary = row(list, 2);
        assertEquals("3", text(summary, R.id.quantityLabel));
        assertEquals("฿550", text(summary, R.id.totalLabel));

        View bag = row(list, 0);
        assertEquals("Canvas Tote Bag", text(bag, R.id.titleLabel));
        assertFalse(bag.findViewById(R.id.stepDownBtn).isEnabled());
        // Stepping up to 3 gives 3*150 + 250 = 700 on the same summary view and re-enables
        // step-down.
        bag.findViewById(R.id.stepUpBtn).performClick();
        assertEquals("3", text(bag, R.id.quantityLabel));
        assertEquals("฿700", text(summary, R.id.totalLabel));
        assertTrue(bag.findViewById(R.id.stepDownBtn).isEnabled());
        // Stepping back to 2 writes through to the cart singleton and disables the button again.
        bag.findViewById(R.id.stepDownBtn).performClick();
        assertEquals(2, ECCart.getInstance().getItems().get(0).quantity);
        assertFalse(bag.findViewById(R.id.stepDownBtn).isEnabled());

        // Deleting a line asks for confirmation first. Only after the positive button is the line
        // removed, leaving 2*150 = 300 with the summary now at row 1.
        row(list, 1).findViewById(R.id.trashBtn).performClick();
        confirmLatestDialog();
        assertEquals(1, ECCart.getInstance().getItems().size());
        assertEquals("฿300", text(row(list, 1), R.id.totalLabel));

        // With no lines left, row 0 becomes the empty view and submit is disabled.
        row(list, 0).findViewById(R.id.trashBtn).performClick();
        confirmLatestDialog();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.empty).getVisibility());
        assertFalse(activity.findViewById(R.id.submitBtn).isEnabled());
    }

    public static class LoginCatcher {
        boolean asked;

        @Subscribe
        public void onEvent(Connector.NeedLogin event) {
            asked = true;
        }
    }

    @Test
    public void checkoutAsksToLogInThenConfirmShowsAddressesAndTotals() throws Exception {
        inCart(104, "Canvas Tote Bag", 150, 3, 2);
        inCart(101, "Logo T-shirt", 250, 2, 1);
        Activity activity = host(ECCartFragment.class);
        LoginCatcher catcher = new LoginCatcher();
        EventBus.getDefault().register(catcher);
        // Unregistering in finally keeps this catcher off the process-wide bus even if an assert
        // fails, so it cannot see events from later tests.
        try {
            // While logged out, submit shows a notice instead of starting the confirm screen.
            // Confirming the notice posts the login request and still starts nothing.
            activity.findViewById(R.id.submitBtn).performClick();
            assertEquals("Please log in first.", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.message)).getText().toString());
            confirmLatestDialog();
            assertTrue(catcher.asked);
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            EventBus.getDefault().unregister(catcher);
        }

        login("alice@example.com", "alice123");
        ((EditText) row(list(activity), 2).findViewById(R.id.remarkField)).setText("Leave at the door");
        activity.findViewById(R.id.submitBtn).performClick();
        Intent intent = next(activity, ECConfirm.class);
        assertEquals("Leave at the door", ECCart.getInstance().getRemark());

        final ECConfirm confirm = start(ECConfirm.class, intent);
        final RecyclerView list = list(confirm);
        // Addresses arrive asynchronously, so the test waits for the billing name before reading
        // the header row.
        waitUntil(() -> "Alice Walker Co., Ltd.".equals(text(row(list, 0), R.id.billingName)));
        View header = row(list, 0);
        assertEquals("Alice Walker", text(header, R.id.shippingName));
        assertEquals("12 River Road, Bang Rak, Bangkok 10500", text(header, R.id.shippingAddress));
        assertEquals("0105558000001", text(header, R.id.billingTax));
        assertEquals("Canvas Tote Bag", text(row(list, 1), R.id.titleLabel));
        assertEquals("3 pcs", text(row(list, 1), R.id.quantityLabel));
        // Row 0 is the address header, rows 1 and 2 are the lines and row 3 is the summary: 3*150
        // + 2*250 = 950 over 5 pieces.
        View summary = row(list, 3);
        assertEquals("5", text(summary, R.id.quantityLabel));
        assertEquals("฿950", text(summary, R.id.totalLabel));
        assertEquals("Leave at the door", text(summary, R.id.remarkLabel));
    }

    @Test
    public void placingTheOrderStoresItEmptiesTheCartAndOpensItsSummary() throws Exception {
        login("alice@example.com", "alice123");
        inCart(104, "Canvas Tote Bag", 150, 3, 2);
        inCart(101, "Logo T-shirt", 250, 2, 1);
        ECCart.getInstance().setRemark("Ring twice");
        final ECConfirm confirm = start(ECConfirm.class, null);
        // Submit is pressed only once the billing data field is set, the same readiness check the
        // other order tests use.
        waitUntil(() -> confirm.mBillingRawData != null);
        confirm.findViewById(R.id.submitBtn).performClick();
        waitUntil(confirm::isFinishing);

        // The new order gets id 2 because order 1 is already seeded. Its stored values match the
        // cart: 950 over 5 pieces, two lines, and the remark as the note.
        JsonObject order = order(2);
        assertEquals("create", order.get("status").getAsString());
        assertEquals(950, order.get("total").getAsInt());
        assertEquals(5, order.get("quantity").getAsInt());
        assertEquals("Ring twice", order.get("note").getAsString());
        assertEquals(2, order.getAsJsonArray("items").size());
        // Once the order is stored, the cart is emptied.
        assertEquals(0, ECCart.getInstance().getItems().size());

        Intent intent = next(confirm, ECHistoryDetail.class);
        // The order id travels as the id extra, and the detail title shows it as EC followed by
        // five zero-padded digits.
        assertEquals(2, intent.getIntExtra("id", 0));
        final ECHistoryDetail summary = start(ECHistoryDetail.class, intent);
        waitUntil(() -> summary.mData != null);
        assertEquals("EC00002", summary.getSupportActionBar().getTitle());
        assertEquals("Your order has been placed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderIsRefusedWithoutAnAddressOrForASoldOutItem() throws Exception {
        // This item is the one the shop tests show as sold out, and the first account has no
        // shipping address.
        inCart(102, "Striped T-shirt", 290, 1, 1);
        login("bob@example.com", "bob12345");
        final ECConfirm noAddress = start(ECConfirm.class, null);
        waitUntil(() -> noAddress.mBillingRawData != null);
        noAddress.findViewById(R.id.submitBtn).performClick();
        // This is asserted with no wait, so the missing-address check runs before any request is
        // sent.
        assertEquals(noAddress.getString(R.string.fo_confirm_err_shipping), ShadowToast.getTextOfLatestToast());

        login("alice@example.com", "alice123");
        final ECConfirm soldOut = start(ECConfirm.class, null);
        waitUntil(() -> soldOut.mBillingRawData != null);
        soldOut.findViewById(R.id.submitBtn).performClick();
        // The loading dialog closing marks the server's refusal. Nothing is stored, the cart keeps
        // its line and the screen stays open.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your order could not be placed.", ShadowToast.getTextOfLatestToast());
        assertFalse(soldOut.isFinishing());
        assertEquals(1, server.state().getAsJsonArray("shop_orders").size());
        assertEquals(1, ECCart.getInstance().getItems().size());
    }

    @Test
    public void placingTheOrderSaysWhenItFails() throws Exception {
        login("alice@example.com", "alice123");
        inCart(104, "Canvas Tote Bag", 150, 3, 2);
        final ECConfirm confirm = start(ECConfirm.class, null);
        waitUntil(() -> confirm.mBillingRawData != null);

        // An HTTP error status and a stopped server give two different toasts, so the screen tells
        // the two failures apart.
        answerHttpErrors();
        confirm.findViewById(R.id.submitBtn).performClick();
        waitUntil(() -> "Your order could not be placed.".equals(ShadowToast.getTextOfLatestToast()));
        // Stopping the server turns the next submit into a connection failure. After both failures
        // the screen stays open and the cart is untouched.
        server.stop();
        confirm.findViewById(R.id.submitBtn).performClick();
        waitUntil(() -> "Connection failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(confirm.isFinishing());
        assertEquals(1, ECCart.getInstance().getItems().size());
    }

    @Test
    public void orderScreensSurviveHttpErrors() throws Exception {
        login("alice@example.com", "alice123");
        inCart(104, "Canvas Tote Bag", 150, 3, 2);
        // Each screen must drop its loading dialog after an error answer. The confirm screen is
        // checked by its dialog field being cleared, the others by the newest dialog no longer
        // showing.
        answerHttpErrors();
        final ECConfirm confirm = start(ECConfirm.class, null);
        waitUntil(() -> confirm.mDialog == null);
        start(ECBank.class, null);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        start(ECHistoryDetail.class, new Intent().putExtra("id", 1));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingWhileLoadingClosesTheLoadingDialogs() throws Exception {
        login("alice@example.com", "alice123");
        ActivityController<ECConfirm> confirm;
        ActivityController<ECHistoryDetail> detail;
        // Both screens are built and destroyed while the lock is held, so their requests are still
        // pending when they go. Their dialogs must therefore close on destroy rather than on a
        // response.
        synchronized (server.state()) { // the server answers only once the screens are gone
            confirm = Robolectric.buildActivity(ECConfirm.class).setup();
            detail = Robolectric.buildActivity(ECHistoryDetail.class, new Intent().putExtra("id", 1)).setup();
            // Each screen shows exactly one loading dialog as it starts.
            assertEquals(2, ShadowDialog.getShownDialogs().size());
            confirm.pause().stop().destroy();
            detail.pause().stop().destroy();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
    }

    @Test
    public void orderScreensSayWhenTheyCannotLoad() {
        // With the server stopped, each screen reports the failed load, and the count passed rises
        // by one with each screen opened.
        server.stop();
        start(ECBank.class, null);
        saysCouldNotLoad(1);
        start(ECHistoryDetail.class, new Intent().putExtra("id", 1));
        saysCouldNotLoad(2);
        start(ECHistory.class, null);
        saysCouldNotLoad(3);
    }

    @Test
    public void historyListsTheOrdersAndOpensTheirDetail() throws Exception {
        login("alice@example.com", "alice123");
        Activity activity = host(ECCartFragment.class);
        // The cart's options menu is what opens the order history.
        shadowOf(activity).clickMenuItem(R.id.order);
        final ECHistory history = start(ECHistory.class, next(activity, ECHistory.class));
        final RecyclerView list = list(history);
        // The seeded account has exactly one order, id 1.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("EC00001", text(row, R.id.orderIdLabel));
        assertEquals("Awaiting payment", text(row, R.id.orderStatusLabel));
        assertEquals("฿800", text(row, R.id.totalPriceLabel));
        assertEquals("4 pcs", text(row, R.id.quantityLabel));
        // The date shows a two-digit day and month, a four-digit year, the hour and minute, then a
        // fixed suffix.
        assertTrue(text(row, R.id.orderDateLabel).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\dน."));

        row.performClick();
        Intent intent = next(history, ECHistoryDetail.class);
        assertEquals(1, intent.getIntExtra("id", 0));
        final ECHistoryDetail detail = start(ECHistoryDetail.class, intent);
        final RecyclerView items = list(detail);
        waitUntil(() -> detail.mData != null);
        // The detail rows follow the confirm layout: the address header at 0, the lines from 1 and
        // the summary at 3.
        assertEquals("Alice Walker", text(row(items, 0), R.id.shippingName));
        assertEquals("0105558000001", text(row(items, 0), R.id.billingTax));
        assertEquals("Logo T-shirt", text(row(items, 1), R.id.titleLabel));
        assertEquals("2 pcs", text(row(items, 1), R.id.quantityLabel));
        assertEquals("฿800", text(row(items, 3), R.id.totalLabel));
        assertEquals("Gift wrap, please", text(row(items, 3), R.id.remarkLabel));
        // An order awaiting payment shows the transfer area and the bank menu item, and a load
        // with no errors leaves no toast.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.transferContainer).getVisibility());
        assertTrue(detail.mMenu.findItem(R.id.menu_bank).isVisible());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Picking the bank menu item opens the bank list.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bank));
        next(detail, ECBank.class);
    }

    @Test
    public void bankListShowsTheShopAccountsAndReturnsThePickedOne() {
        final ECBank bank = start(ECBank.class, null);
        final RecyclerView list = list(bank);
        // The shop state holds three accounts.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Kasikornbank", text(row(list, 0), R.id.titleLabel));
        // The detail line joins the account number and the rest of the account data with a dash.
        assertEquals("123-4-56789-0 - Sandee Cafe Co., Ltd. (Silom branch)", text(row(list, 0), R.id.detailLabel));
        assertEquals("Siam Commercial Bank", text(row(list, 1), R.id.titleLabel));

        // Picking a row finishes the screen with RESULT_OK and returns the bank code and account
        // as extras.
        row(list, 1).performClick();
        assertTrue(bank.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bank).getResultCode());
        Intent result = shadowOf(bank).getResultIntent();
        assertEquals("scb", result.getStringExtra("name"));
        assertEquals("987-6-54321-0", result.getStringExtra("account"));
    }

    @Test
    public void bankWithAnUnknownCodeShowsItsCodeOnARecycledRow() {
        JsonArray banks = server.state().getAsJsonObject("shop").getAsJsonArray("banks");
        // Thirty copies of the first bank plus one with an unknown code give 3 + 30 + 1 = 34 rows,
        // so the last position is 33.
        for (int i = 0; i < 30; i++) banks.add(banks.get(0).deepCopy());
        JsonObject other = banks.get(0).deepCopy().getAsJsonObject();
        other.addProperty("name", "tmb");
        banks.add(other);
        final int last = banks.size() - 1;
        final RecyclerView list = list(start(ECBank.class, null));
        waitUntil(() -> list.getAdapter().getItemCount() == last + 1);

        // a short screen, scrolled down so that rows of the top come back for the bottom
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        // Scrolls 100 px at a time, at most 100 times, until the last row is bound. By then that
        // row reuses a holder that showed a known bank.
        for (int i = 0; i < 100 && list.findViewHolderForAdapterPosition(last) == null; i++) list.scrollBy(0, 100);
        View row = list.findViewHolderForAdapterPosition(last).itemView;
        assertEquals("tmb", text(row, R.id.titleLabel));
        // The unknown code shows as the title, and the image left on the recycled row is cleared.
        assertNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void transferNoticeMarksTheOrderAndReloadsTheHistory() throws Exception {
        login("alice@example.com", "alice123");
        // The history screen stays open so its reload can be checked on the same list once the
        // transfer is reported.
        final ECHistory history = start(ECHistory.class, null);
        final RecyclerView list = list(history);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        final ECHistoryDetail detail = start(ECHistoryDetail.class, new Intent().putExtra("id", 1));
        waitUntil(() -> detail.mData != null);

        // Submit on the detail starts the payment screen for a result, with the order number and
        // id as extras. The amount field starts at the order total of 800.
        detail.findViewById(R.id.submitBtn).performClick();
        ShadowActivity.IntentForResult pay = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ECHistoryDetail.TRANSFER_COMPLETE, pay.requestCode);
        assertEquals("EC00001", pay.intent.getStringExtra("order_number"));
        assertEquals(1, pay.intent.getIntExtra("order_id", 0));
        final ECPayment payment = start(ECPayment.class, pay.intent);
        assertEquals("EC00001", text(payment.findViewById(android.R.id.content), R.id.orderLabel));
        assertEquals("800", ((EditText) payment.findViewById(R.id.amountField)).getText().toString());

        // Validation runs in order: a bank first, then the transfer date.
        payment.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please choose a bank.", ShadowToast.getTextOfLatestToast());
        payment.findViewById(R.id.bankLabel).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(ECBank.class.getName(), pick.intent.getComponent().getClassName());
        // The picked bank's extras set the label to the account, a dash, then the detail extra.
        shadowOf(payment).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("name", "kbank")
                .putExtra("account", "123-4-56789-0").putExtra("detail", "Silom branch"));
        assertEquals("123-4-56789-0 - Silom branch", text(payment.findViewById(android.R.id.content), R.id.bankLabel));

        payment.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please choose the transfer date.", ShadowToast.getTextOfLatestToast());
        payment.findViewById(R.id.dateLabel).performClick();
        // The date picker is added as a fragment through a posted transaction, so the looper is
        // idled before looking it up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(payment.getFragmentManager().findFragmentByTag("DatePickerDialog"));
        // DatePicker months count from zero, so month 0 is stored as 01, and the time callback
        // supplies 09:05.
        payment.onDateSet(null, 2024, 0, 5);
        payment.onTimeSet(null, 9, 5, 0);

        // While the stored order is not in the create status, the server refuses the notice and
        // the screen stays open. Restoring create lets the next submit through.
        order(1).addProperty("status", "complete");
        payment.findViewById(R.id.submitBtn).performClick();
        waitUntil(() -> "The transfer notice could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());

        order(1).addProperty("status", "create");
        payment.findViewById(R.id.submitBtn).performClick();
        waitUntil(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        JsonObject order = order(1);
        // Acceptance stores the status transfered, along with the transfer's bank code, formatted
        // date and amount.
        assertEquals("transfered", order.get("status").getAsString());
        JsonArray transfers = order.getAsJsonArray("transfers");
        assertEquals("kbank", transfers.get(0).getAsJsonObject().get("bank").getAsString());
        assertEquals("05/01/2024 09:05", transfers.get(0).getAsJsonObject().get("date").getAsString());
        assertEquals(800, transfers.get(0).getAsJsonObject().get("amount").getAsInt());

        // Delivering RESULT_OK to the detail closes it, and the kept history list then shows the
        // new status.
        shadowOf(detail).receiveResult(pay.intent, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
        waitUntil(() -> "Transfer notified".equals(text(row(list, 0), R.id.orderStatusLabel)));
    }
}
