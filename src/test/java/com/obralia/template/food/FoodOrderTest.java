package com.obralia.template.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.fakes.RoboMenuItem;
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
        JsonArray orders = server.state().getAsJsonArray("food_orders");
        return orders.get(orders.size() - 1).getAsJsonObject();
    }

    @Test
    public void confirmShowsDefaultAddressesAndTotals() throws Exception {
        FOConfirm confirm = confirm("alice@example.com", "alice123");
        RecyclerView list = list(confirm);
        waitUntil(() -> text(row(list, 0), R.id.billingName).equals("Alice Walker Co., Ltd."));
        View header = row(list, 0);
        assertEquals("Alice Walker", text(header, R.id.shippingName));
        assertEquals("0812345678", text(header, R.id.shippingPhone));
        assertEquals("0105558000001", text(header, R.id.billingTax));
        assertEquals("Pad Thai", text(row(list, 2), R.id.titleLabel));
        assertEquals("12 กล่อง", text(row(list, 2), R.id.quantityLabel));
        View summary = row(list, 3);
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

        row(list, 0).findViewById(R.id.addressContainer).performClick();
        Intent picker = next(confirm, FOShipping.class);
        assertEquals("picker", picker.getStringExtra("mode"));
        FOShipping shipping = start(FOShipping.class, picker);
        waitUntil(() -> list(shipping).getAdapter().getItemCount() == 3);
        row(list(shipping), 1).performClick();
        assertTrue(shipping.isFinishing());
        assertEquals("Alice (office)", text(row(list, 0), R.id.shippingName));

        row(list, 0).findViewById(R.id.billingContainer).performClick();
        FOBilling billing = start(FOBilling.class, next(confirm, FOBilling.class));
        EditText name = (EditText) billing.findViewById(R.id.nameField);
        waitUntil(() -> name.getText().toString().equals("Alice Walker Co., Ltd."));
        name.setText("Alice Trading");
        billing.findViewById(R.id.saveButton).performClick();
        waitUntil(billing::isFinishing);
        waitUntil(() -> text(row(list, 0), R.id.billingName).equals("Alice Trading"));
        assertEquals("Alice Trading", server.state().getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonObject("billing").get("name").getAsString());
    }

    @Test
    public void placeOrderIsStoredAndEmptiesTheCart() throws Exception {
        FOConfirm confirm = confirm("alice@example.com", "alice123");
        waitUntil(() -> text(row(list(confirm), 0), R.id.billingName).equals("Alice Walker Co., Ltd."));
        confirm.findViewById(R.id.submitBtn).performClick();
        waitUntil(confirm::isFinishing);

        assertEquals("Your order has been placed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, FOCart.getInstance().getItems().size());
        assertEquals(Integer.valueOf(0), badge);
        JsonObject order = lastOrder();
        assertEquals(1, order.get("user_id").getAsInt());
        assertEquals(1330, order.get("total").getAsInt());
        assertEquals(22, order.get("quantity").getAsInt());
        assertEquals("No chilli", order.get("note").getAsString());
        assertEquals("12 River Road, Bang Rak, Bangkok 10500", order.getAsJsonObject("shipping").get("address").getAsString());
        assertEquals(2, order.getAsJsonArray("items").size());
    }

    @Test
    public void placeOrderWithoutAShippingAddressIsRefused() throws Exception {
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
        FoodService.OrderData open = new FoodService.OrderData();
        FoodService.OrderItem item = new FoodService.OrderItem();
        item.menu = 3;
        item.additional = 1;
        item.quantity = 2;
        item.size = true;
        open.items = java.util.Collections.singletonList(item);
        open.shipping = "05/01/2030 09:05";
        open.shipping_address = 2;
        Connector.getInstance().getRetrofit().create(FoodService.API.class).submitOrder(open).execute();

        FOCartFragment cart = host(new FOCartFragment());
        cart.onOptionsItemSelected(new RoboMenuItem(R.id.order));
        FOOrder orders = start(FOOrder.class, next(cart.getActivity(), FOOrder.class));
        assertEquals("My orders", ((Toolbar) orders.findViewById(R.id.toolbar)).getTitle());
        List<Fragment> tabs = orders.getSupportFragmentManager().getFragments();
        assertEquals(2, tabs.size());
        RecyclerView all = (RecyclerView) tabs.get(0).getView().findViewById(R.id.recycleView);
        RecyclerView inProgress = (RecyclerView) tabs.get(1).getView().findViewById(R.id.recycleView);
        waitUntil(() -> all.getAdapter().getItemCount() == 2 && inProgress.getAdapter().getItemCount() == 1);

        View newest = row(all, 0);
        assertEquals("FO00002", text(newest, R.id.orderIdLabel));
        assertEquals(" รายการใหม่ ", text(newest, R.id.orderStatusLabel));
        assertEquals("กล่อง Size L", text(newest, R.id.detailLabel));
        View done = row(all, 1);
        assertEquals("FO00001", text(done, R.id.orderIdLabel));
        assertEquals(" เรียบร้อย ", text(done, R.id.orderStatusLabel));
        assertEquals("01/06/2024 10:30", text(done, R.id.orderDateLabel));
        assertEquals("550 บาท", text(done, R.id.totalPriceLabel));
        assertEquals("10 กล่อง", text(done, R.id.quantityLabel));
        assertEquals("Paper box", text(done, R.id.detailLabel));
        assertEquals("FO00002", text(row(inProgress, 0), R.id.orderIdLabel));

        done.performClick();
        assertEquals(1, next(orders, FOHistoryDetail.class).getIntExtra("id", 0));
    }

    @Test
    public void orderDetailShowsAddressesItemsAndSummary() throws Exception {
        login("alice@example.com", "alice123");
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
        assertEquals("฿55", text(line, R.id.priceLabel));
        View summary = row(list, 2);
        assertEquals("10", text(summary, R.id.quantityLabel));
        assertEquals("฿550", text(summary, R.id.totalLabel));
        assertEquals("01/06/2024 10:30", text(summary, R.id.sendDateLabel));
        assertEquals("Please ring the bell", text(summary, R.id.remarkLabel));
    }
}
