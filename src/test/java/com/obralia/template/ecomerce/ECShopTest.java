/*
 * Walks the storefront, search, category levels, product grid and detail screen against the base
 * class's fake server, then adds items to the cart. Screens open through the base helpers. Loads
 * are awaited by watching adapter counts or view visibility. Navigation is checked through the
 * intent each click starts, often by searching its JSON data extra for a name or id. The last test
 * also watches the cart badge on the home screen and the cart saved in shared preferences.
 */
package com.obralia.template.ecomerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;
import com.obralia.template.common.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Storefront, search, category tree, category grid, product detail, add to cart. */
public class ECShopTest extends ECTestBase {

    @Test
    public void storefrontShowsSearchCategoriesAndRecommendedItems() {
        Activity activity = host(ECProductFragment.class);
        final RecyclerView list = list(activity);
        // Seven rows: the search row at 0, the categories header, the all-categories row, the
        // recommended header, then three products at positions 4 to 6.
        waitUntil(() -> list.getAdapter().getItemCount() == 7);

        assertEquals("Categories", text(row(list, 1), R.id.textLabel));
        assertEquals("All categories", text(row(list, 2), R.id.textLabel));
        assertEquals("Recommended", text(row(list, 3), R.id.textLabel));
        View cell = row(list, 4);
        assertEquals("Logo T-shirt", text(cell, R.id.textLabel));
        assertEquals("฿250", text(cell, R.id.priceLabel));
        // A product in stock keeps the sold-out label INVISIBLE, so the label still takes up its
        // space.
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.soldoutLabel).getVisibility());
        assertEquals("Canvas Tote Bag", text(row(list, 6), R.id.textLabel));

        // Each click starts a screen. The search row opens the search screen, the all-categories
        // row passes the category tree as JSON, and a product passes its own JSON.
        row(list, 0).performClick();
        next(activity, ECSearchActivity.class);
        row(list, 2).performClick();
        assertTrue(next(activity, ECBrowseActivity.class).getStringExtra("data").contains("T-shirts"));
        row(list, 5).performClick();
        assertTrue(next(activity, ECProductDetail.class).getStringExtra("data").contains("\"id\":103"));
    }

    @Test
    public void searchByKeywordShowsMatchesOrTheEmptyView() {
        ECSearchActivity search = start(ECSearchActivity.class, null);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("cap", true);
        Intent intent = next(search, ECBrowseCategoryActivity.class);
        assertEquals("cap", intent.getStringExtra("keyword"));

        ECBrowseCategoryActivity results = start(ECBrowseCategoryActivity.class, intent);
        final RecyclerView list = list(results);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Keyword results title the screen with the query and hide the empty view when something
        // matched.
        assertEquals("Search: cap", results.getSupportActionBar().getTitle());
        assertEquals("Baseball Cap", text(row(list, 0), R.id.textLabel));
        assertEquals(View.GONE, results.findViewById(R.id.empty).getVisibility());

        final ECBrowseCategoryActivity none = start(ECBrowseCategoryActivity.class,
                new Intent().putExtra("keyword", "umbrella"));
        // A keyword with no match shows the empty view instead.
        waitUntil(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void categoryTreeOpensLevelsThenALeafGrid() {
        Activity activity = host(ECProductFragment.class);
        final ECProductFragment store = fragment(activity);
        // The test waits for the category list before clicking row 2, which passes that tree to
        // the next screen.
        waitUntil(() -> store.mAdapter.categoryList != null);
        row(list(activity), 2).performClick();

        ECBrowseActivity top = start(ECBrowseActivity.class, next(activity, ECBrowseActivity.class));
        assertEquals("Categories", top.getSupportActionBar().getTitle());
        // Each level titles the screen with the parent's name. Row 0, which has a level below it,
        // shows the accessory, while row 1 hides it.
        assertEquals("Clothing (3)", text(row(list(top), 0), R.id.textLabel));
        assertEquals(View.VISIBLE, row(list(top), 0).findViewById(R.id.accessoryItem).getVisibility());
        assertEquals(View.INVISIBLE, row(list(top), 1).findViewById(R.id.accessoryItem).getVisibility());

        row(list(top), 0).performClick();
        ECBrowseActivity clothing = start(ECBrowseActivity.class, next(top, ECBrowseActivity.class));
        assertEquals("Clothing", clothing.getSupportActionBar().getTitle());
        assertEquals("T-shirts (2)", text(row(list(clothing), 0), R.id.textLabel));
        assertEquals("Caps", text(row(list(clothing), 1), R.id.textLabel));

        // A leaf opens the product grid with its own category JSON, id 12.
        row(list(clothing), 1).performClick();
        assertTrue(next(clothing, ECBrowseCategoryActivity.class).getStringExtra("data").contains("\"id\":12"));
    }

    @Test
    public void categoryGridLoadsItsProductsAndFiltersThem() {
        ECBrowseCategoryActivity grid = start(ECBrowseCategoryActivity.class,
                new Intent().putExtra("data", "{\"id\":11,\"name\":\"T-shirts\",\"sub_category\":[]}"));
        final RecyclerView list = list(grid);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("T-shirts", grid.getSupportActionBar().getTitle());
        assertEquals("Striped T-shirt", text(row(list, 1), R.id.textLabel));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.soldoutLabel).getVisibility());

        // Filtering through the search view is synchronous on the loaded list, and an empty query
        // restores every row.
        grid.mSearchView.setQuery("Striped", false);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        assertTrue(next(grid, ECProductDetail.class).getStringExtra("data").contains("\"id\":102"));
        grid.mSearchView.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void categoryGridAndSearchSurviveHttpErrors() {
        // After HTTP errors the dialog still closes, and filtering the empty list yields no rows
        // instead of failing.
        answerHttpErrors();
        ECBrowseCategoryActivity grid = start(ECBrowseCategoryActivity.class,
                new Intent().putExtra("data", "{\"id\":11,\"name\":\"T-shirts\",\"sub_category\":[]}"));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        grid.mSearchView.setQuery("Striped", false);
        assertEquals(0, list(grid).getAdapter().getItemCount());

        start(ECBrowseCategoryActivity.class, new Intent().putExtra("keyword", "cap"));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shopScreensSayWhenTheyCannotLoad() {
        // Each screen reports the failed load, and the count passed grows by one per screen.
        server.stop();
        host(ECProductFragment.class);
        saysCouldNotLoad(1);
        start(ECBrowseCategoryActivity.class,
                new Intent().putExtra("data", "{\"id\":11,\"name\":\"T-shirts\",\"sub_category\":[]}"));
        saysCouldNotLoad(2);
        start(ECBrowseCategoryActivity.class, new Intent().putExtra("keyword", "cap"));
        saysCouldNotLoad(3);
        start(ECProductDetail.class, new Intent().putExtra("data", "{\"id\":101,\"name\":\"Logo T-shirt\"}"));
        saysCouldNotLoad(4);
    }

    @Test
    public void productDetailShowsItsRowsAndSoldOutBlocksTheCart() {
        final ECProductDetail detail = start(ECProductDetail.class,
                new Intent().putExtra("data", "{\"id\":101,\"name\":\"Logo T-shirt\"}"));
        // The container turns VISIBLE once the product has loaded. Rows 2 to 5 then show the code,
        // the category, 1 and the price.
        waitUntil(() -> detail.findViewById(R.id.containerView).getVisibility() == View.VISIBLE);
        assertEquals("TS-001", text(detail.findViewById(R.id.row2), R.id.detailLabel));
        assertEquals("T-shirts", text(detail.findViewById(R.id.row3), R.id.detailLabel));
        assertEquals("1", text(detail.findViewById(R.id.row4), R.id.detailLabel));
        assertEquals("฿250", text(detail.findViewById(R.id.row5), R.id.detailLabel));
        assertEquals(View.GONE, detail.findViewById(R.id.soldoutLabel).getVisibility());
        assertTrue(detail.findViewById(R.id.submitBtn).isEnabled());

        // A sold-out product shows the label and disables adding to the cart.
        final ECProductDetail soldout = start(ECProductDetail.class,
                new Intent().putExtra("data", "{\"id\":102,\"name\":\"Striped T-shirt\"}"));
        waitUntil(() -> soldout.findViewById(R.id.containerView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, soldout.findViewById(R.id.soldoutLabel).getVisibility());
        assertFalse(soldout.findViewById(R.id.submitBtn).isEnabled());
    }

    /** Opens the quantity dialog on a loaded detail screen, types the value and confirms. */
    static void addToCart(ECProductDetail detail, String quantity) {
        detail.findViewById(R.id.submitBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.inputField);
        field.setText(quantity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive click lets work posted by the confirmation run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the detail for the given JSON and waits until its container is VISIBLE, the sign that
     * the product has loaded.
     */
    static ECProductDetail loaded(String json) {
        final ECProductDetail detail = start(ECProductDetail.class, new Intent().putExtra("data", json));
        waitUntil(() -> detail.findViewById(R.id.containerView).getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void addToCartChecksTheMinimumAndMergesLines() {
        // the home screen with the shop cart on its fourth tab
        Config.getInstance().getConfig().cfg_active_profile = "carts";
        ActivityController<BaseActivity> home = BaseActivityTest.launch();
        TextView badge = (TextView) ((TabLayout) home.get().findViewById(R.id.tab_layout)).getTabAt(3)
                .getCustomView().findViewById(R.id.badgeView);
        // The fourth tab's badge starts GONE while the cart is empty.
        assertEquals(View.GONE, badge.getVisibility());

        ECProductDetail bag = loaded("{\"id\":104,\"name\":\"Canvas Tote Bag\"}");
        bag.findViewById(R.id.submitBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The quantity field is prefilled with the product's floor of 2, and the dialog is then
        // dismissed unused.
        assertEquals("2", ((EditText) dialog.findViewById(R.id.inputField)).getText().toString());
        dialog.dismiss();

        // A quantity below the floor and non-numeric input both get the same toast, keep the
        // screen open and add nothing.
        for (String refused : new String[]{"1", "two"}) {
            addToCart(bag, refused);
            assertEquals("Please enter a whole number of at least 2 pcs.", ShadowToast.getTextOfLatestToast());
            assertFalse(bag.isFinishing());
        }
        assertEquals(0, ECCart.getInstance().getItems().size());

        // An accepted quantity finishes the screen and shows the confirmation toast.
        addToCart(bag, "3");
        assertTrue(bag.isFinishing());
        assertEquals(bag.getString(R.string.fo_add_cart_complete), ShadowToast.getTextOfLatestToast());
        // Adding the same product again merges into its line, giving 3 + 2 = 5, so the badge,
        // which counts lines, still reads 1.
        addToCart(loaded("{\"id\":104,\"name\":\"Canvas Tote Bag\"}"), "2");
        assertEquals("1", badge.getText().toString());
        addToCart(loaded("{\"id\":101,\"name\":\"Logo T-shirt\"}"), "1");

        // The merged line keeps the stored price and category, and the cart is also saved as JSON
        // under the ec_cart key.
        List<ECCart.CartData> items = ECCart.getInstance().getItems();
        assertEquals(2, items.size());
        assertEquals(5, items.get(0).quantity);
        assertEquals(150f, items.get(0).price, 0);
        assertEquals("Accessories", items.get(0).categoryName);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ECCart", 0)
                .getString("ec_cart", "").contains("\"itemId\":101"));
        home.pause().stop().destroy();
    }
}
