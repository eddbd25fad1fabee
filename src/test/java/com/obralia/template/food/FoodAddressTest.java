/*
 * Covers the food shipping-address list and the billing form against the test server, after
 * logging in a seeded user. fill types the three shipping fields, taps save and waits for the form
 * to finish, which it does whether the server accepts or refuses. Tests then compare the list
 * rows, the toasts, and the server's shipping and users arrays. The list loads again when its
 * screen is paused and resumed, which is how the tests see server changes.
 */
package com.obralia.template.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obralia.template.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FoodAddressTest extends FoodTestCase {

    private JsonArray addresses() {
        // Read live, not copied, so each call sees the server's current entries.
        return server.state().getAsJsonArray("shipping");
    }

    private static void fill(FOShippingAdd form, String name, String phone, String address) {
        ((TextView) form.findViewById(R.id.nameField)).setText(name);
        ((TextView) form.findViewById(R.id.phoneField)).setText(phone);
        ((TextView) form.findViewById(R.id.addressField)).setText(address);
        form.findViewById(R.id.saveButton).performClick();
        waitUntil(form::isFinishing);
    }

    @Test
    public void shippingListAddsAnAddressAndRefusesAnEmptyField() throws Exception {
        login("alice@example.com", "alice123");
        ActivityController<FOShipping> controller = Robolectric.buildActivity(FOShipping.class).setup();
        FOShipping shipping = controller.get();
        // Three rows: the user's two addresses and a last row that opens the add form, as the
        // click on position 2 shows.
        waitUntil(() -> list(shipping).getAdapter().getItemCount() == 3);
        assertEquals("Alice (office)", text(row(list(shipping), 1), R.id.nameField));
        assertEquals("021234567", text(row(list(shipping), 1), R.id.phoneField));

        row(list(shipping), 2).performClick();
        FOShippingAdd form = start(FOShippingAdd.class, next(shipping, FOShippingAdd.class));
        assertEquals("Add shipping address", ((Toolbar) form.findViewById(R.id.toolbar)).getTitle());
        fill(form, "Alice (gym)", "020000000", "1 Sathorn Road, Bangkok");
        assertEquals("Profile saved.", ShadowToast.getTextOfLatestToast());
        JsonObject added = addresses().get(addresses().size() - 1).getAsJsonObject();
        assertEquals("Alice (gym)", added.get("name").getAsString());
        // The new address is stored under the logged-in user's id, which is 1 here.
        assertEquals(1, added.get("user_id").getAsInt());

        // Pausing and resuming makes the list load again, now four rows with the add row at
        // position 3.
        controller.pause().resume();
        waitUntil(() -> list(shipping).getAdapter().getItemCount() == 4);

        // the server refuses an empty field: nothing stored, no success message
        row(list(shipping), 3).performClick();
        int toasts = ShadowToast.shownToastCount();
        fill(start(FOShippingAdd.class, next(shipping, FOShippingAdd.class)), "Alice (club)", "", "2 Silom Road");
        // An unchanged toast count shows the refusal shows no success message, and the stored list
        // keeps its four entries.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(4, addresses().size());
    }

    @Test
    public void shippingEditsAndDeletesAnAddress() throws Exception {
        login("alice@example.com", "alice123");
        ActivityController<FOShipping> controller = Robolectric.buildActivity(FOShipping.class).setup();
        FOShipping shipping = controller.get();
        waitUntil(() -> list(shipping).getAdapter().getItemCount() == 3);

        row(list(shipping), 0).findViewById(R.id.settingButton).performClick();
        // The row's settings dialog offers edit at item 0 and delete at item 1.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent edit = next(shipping, FOShippingAdd.class);
        FOShippingAdd form = start(FOShippingAdd.class, edit);
        // The edit form carries the list's title rather than the add form's, and opens filled with
        // the stored entry.
        assertEquals("Shipping addresses", ((Toolbar) form.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Alice Walker", ((TextView) form.findViewById(R.id.nameField)).getText().toString());
        fill(form, "Alice Walker", "0811111111", "12 River Road, Bang Rak, Bangkok 10500");
        assertEquals("0811111111", addresses().get(0).getAsJsonObject().get("phone_number").getAsString());
        controller.pause().resume();
        waitUntil(() -> text(row(list(shipping), 0), R.id.phoneField).equals("0811111111"));

        row(list(shipping), 1).findViewById(R.id.settingButton).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        // Delete waits for the confirmation's positive button; afterwards the entry is gone from
        // both the list and the server.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list(shipping).getAdapter().getItemCount() == 2);
        assertEquals(2, addresses().size());
        for (int i = 0; i < addresses().size(); i++)
            assertFalse("Alice (office)".equals(addresses().get(i).getAsJsonObject().get("name").getAsString()));
    }

    @Test
    public void billingLoadsThenSavesAndStaysOpen() throws Exception {
        login("carol@example.com", "carol123");
        FOBilling billing = start(FOBilling.class, new Intent());
        EditText name = (EditText) billing.findViewById(R.id.nameField);
        waitUntil(() -> name.getText().toString().equals("Carol Lee"));
        assertEquals("Chiang Mai", ((EditText) billing.findViewById(R.id.provinceField)).getText().toString());
        assertEquals("", ((EditText) billing.findViewById(R.id.taxField)).getText().toString());

        ((EditText) billing.findViewById(R.id.taxField)).setText("3500100000003");
        billing.findViewById(R.id.saveButton).performClick();
        waitUntil(() -> "Profile saved.".equals(ShadowToast.getTextOfLatestToast()));
        // Saving billing keeps the screen open, unlike the shipping form, which finishes after
        // save.
        assertFalse(billing.isFinishing());
        // Index 2 of users is the logged-in user, whose billing object holds the saved fields.
        JsonObject stored = server.state().getAsJsonArray("users").get(2).getAsJsonObject().getAsJsonObject("billing");
        assertEquals("3500100000003", stored.get("tax").getAsString());
        assertEquals("Carol Lee", stored.get("name").getAsString());
        // Fields the test never touched are stored too, so the whole form is sent, not only the
        // changed tax.
        assertEquals("50000", stored.get("zip").getAsString());
    }

    @Test
    public void billingSurvivesHttpErrors() throws Exception {
        login("carol@example.com", "carol123");
        answerHttpErrors();
        FOBilling billing = start(FOBilling.class, new Intent());
        ((EditText) billing.findViewById(R.id.taxField)).setText("3500100000003");
        billing.findViewById(R.id.saveButton).performClick();
        // With every request answered by an HTTP error the loading dialog still closes. The extra
        // half second gives a late toast time to appear; none does, and the stored tax stays
        // empty.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        idleFor(500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(billing.isFinishing());
        assertEquals("", server.state().getAsJsonArray("users").get(2).getAsJsonObject()
                .getAsJsonObject("billing").get("tax").getAsString());
    }
}
