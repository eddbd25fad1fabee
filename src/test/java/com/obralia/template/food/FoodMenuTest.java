/*
 * Robolectric tests that drive the food menu screens against the server object from AppTestCase.
 * They cover the home list of sizes and recommended menus, the path from size to category to a
 * searchable menu grid, an empty category, the detail screen's additional and box choices with the
 * price that follows the box, and behaviour on HTTP errors, a stopped server and a screen
 * destroyed mid-load. Each test starts a screen through the FoodTestCase or AppTestCase helpers.
 * It uses waitUntil to run the main looper until the adapter holds the expected count, then clicks
 * rows and reads the Intent started next.
 */
package com.obralia.template.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obralia.template.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FoodMenuTest extends FoodTestCase {
    /**
     * JSON strings for the "data" extra of FOMenu and FOMenuDetail, in the same form the tests
     * build inline, so the error and lifecycle tests open the same category and dish.
     */
    static final String RICE_DISHES = "{\"id\":1,\"name\":\"Rice dishes\"}";
    static final String CHICKEN_RICE = "{\"id\":1,\"name\":\"Chicken Rice\",\"is_large\":false}";

    @Test
    public void homeShowsCategoryRowsAndRecommendedMenus() {
        FOMenuFragment home = open(FOMenuFragment.class);
        RecyclerView list = (RecyclerView) home.getView().findViewById(R.id.recycleView);
        // Seven rows make up the whole home list: the Categories header, two size rows, the
        // Recommended header and three menus. The asserts below read them by position, so waiting
        // for this count means both answers have been bound.
        waitUntil(() -> list.getAdapter().getItemCount() == 7);

        assertEquals("Categories", text(row(list, 0), R.id.textLabel));
        assertEquals("Normal", text(row(list, 1), R.id.textLabel));
        assertEquals("Size L", text(row(list, 2), R.id.textLabel));
        assertEquals("Recommended", text(row(list, 3), R.id.textLabel));
        assertEquals("Chicken Rice", text(row(list, 4), R.id.textLabel));
        // The home row's price of 50 is the base that the detail test's totals build on.
        assertEquals("฿50", text(row(list, 4), R.id.priceLabel));
        assertEquals("Party Tray Fried Rice", text(row(list, 6), R.id.textLabel));
        assertEquals("Size L", text(row(list, 6), R.id.extraLabel));

        // a recommended menu opens its detail
        row(list, 5).performClick();
        // The detail screen gets the tapped menu as JSON in the "data" extra, so checking that the
        // string names the dish is enough to show that row 5 was the one passed on.
        Intent detail = next(home.getActivity(), FOMenuDetail.class);
        assertTrue(detail.getStringExtra("data").contains("Pad Thai"));
    }

    @Test
    public void sizeThenCategoryThenSearchableMenus() {
        FOMenuFragment home = open(FOMenuFragment.class);
        RecyclerView homeList = (RecyclerView) home.getView().findViewById(R.id.recycleView);
        waitUntil(() -> homeList.getAdapter().getItemCount() == 7);

        // Row 2 is the "Size L" row, and its Intent carries the size key the category screen
        // filters by.
        row(homeList, 2).performClick();
        Intent pick = next(home.getActivity(), FOCategorySelect.class);
        assertEquals("sizel", pick.getStringExtra("size"));
        FOCategorySelect select = start(FOCategorySelect.class, pick);
        assertEquals("Size L", ((Toolbar) select.findViewById(R.id.toolbar)).getTitle());
        // Three rows are shown for this size, with "Noodles" second.
        assertEquals(3, list(select).getAdapter().getItemCount());
        assertEquals("Noodles", text(row(list(select), 1), R.id.textLabel));

        row(list(select), 0).performClick();
        // Tapping category row 0 starts FOMenu, whose toolbar takes the category name from the
        // extra it was given.
        FOMenu menus = start(FOMenu.class, next(select, FOMenu.class));
        assertEquals("Rice dishes", ((Toolbar) menus.findViewById(R.id.toolbar)).getTitle());
        // The "Rice dishes" category holds two menus, so the search below can narrow the list from
        // 2 to 1 and back.
        waitUntil(() -> list(menus).getAdapter().getItemCount() == 2);
        assertEquals("Chicken Rice", text(row(list(menus), 0), R.id.textLabel));

        SearchView search = (SearchView) ((Toolbar) menus.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        View chicken = row(list(menus), 0);
        // setQuery with submit false filters as the user types, and the adapter count drops at
        // once to the one menu whose name contains "Tray".
        search.setQuery("Tray", false);
        // a tap that lands before the filtered grid is laid out again has no row and opens nothing
        chicken.performClick();
        assertNull(shadowOf(menus).getNextStartedActivity());
        assertEquals(1, list(menus).getAdapter().getItemCount());
        assertEquals("Party Tray Fried Rice", text(row(list(menus), 0), R.id.textLabel));
        // An empty query matches every menu, so both rows come back.
        search.setQuery("", false);
        assertEquals(2, list(menus).getAdapter().getItemCount());

        // After the filter is cleared, row 1 is the tray dish again, and its JSON is what reaches
        // the detail screen.
        row(list(menus), 1).performClick();
        assertTrue(next(menus, FOMenuDetail.class).getStringExtra("data").contains("Party Tray"));
    }

    @Test
    public void emptyCategoryShowsTheEmptyText() {
        // Category 9 has no menus on the server, so the screen shows the empty text and binds zero
        // rows.
        Intent intent = new Intent().putExtra("data", "{\"id\":9,\"name\":\"Drinks\"}");
        FOMenu menus = start(FOMenu.class, intent);
        TextView empty = (TextView) menus.findViewById(R.id.empty);
        waitUntil(() -> empty.getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, list(menus).getAdapter().getItemCount());
    }

    @Test
    public void detailPicksAdditionalAndBoxAndPriceFollowsTheBox() {
        Intent intent = new Intent().putExtra("data", "{\"id\":1,\"name\":\"Chicken Rice\",\"is_large\":false}");
        FOMenuDetail detail = start(FOMenuDetail.class, intent);
        RecyclerView list = list(detail);
        // detail, header, 2 additionals, header, 2 boxes
        waitUntil(() -> list.getAdapter().getItemCount() == 7);
        TextView submit = (TextView) detail.findViewById(R.id.submitBtn);
        // The label is the home price of 50 plus the preselected box's surcharge of 5. The 15 for
        // the premium box below gives 65 in the same way, and the minimum order of 10 is shown
        // alongside.
        assertEquals("Add to cart ฿55 (minimum 10)", submit.getText().toString());
        assertEquals("หมวดหมู่: Rice dishes", text(row(list, 0), R.id.categoryLabel));
        assertEquals("Fried egg", text(row(list, 3), R.id.textLabel));
        assertEquals("Premium box (+15)", text(row(list, 6), R.id.textLabel));
        // Row 2, the first additional, starts checked, so a default is always chosen.
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.checkbox)).isChecked());

        // Additionals are a single choice: checking row 3 clears row 2, and the boxes in rows 5
        // and 6 behave the same way.
        row(list, 3).performClick();
        assertTrue(((CheckBox) row(list, 3).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(list, 2).findViewById(R.id.checkbox)).isChecked());

        row(list, 6).performClick();
        assertEquals("Add to cart ฿65 (minimum 10)", submit.getText().toString());
        assertTrue(((CheckBox) row(list, 6).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(list, 5).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void menuScreensSurviveHttpErrors() {
        // With the server answering errors, all three screens are opened at once. The test waits
        // for the last loading dialog to close, and idleFor gives late callbacks time to arrive
        // before the list is checked.
        answerHttpErrors();
        FOMenuFragment home = open(FOMenuFragment.class);
        FOMenuDetail detail = start(FOMenuDetail.class, new Intent().putExtra("data", CHICKEN_RICE));
        FOMenu menus = start(FOMenu.class, new Intent().putExtra("data", RICE_DISHES));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        idleFor(1000);
        assertEquals(0, list(menus).getAdapter().getItemCount());

        // with nothing loaded, a size opens no category list and add to cart asks nothing
        row((RecyclerView) home.getView().findViewById(R.id.recycleView), 1).performClick();
        assertNull(shadowOf(home.getActivity()).getNextStartedActivity());
        detail.findViewById(R.id.submitBtn).performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuScreensSayWhenTheNetworkFails() {
        // Stopping the server turns every request into a connection failure, and each screen shows
        // one toast. That is why the count is awaited at 1, 2 and 3 as each screen starts.
        server.stop();
        open(FOMenuFragment.class);
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        start(FOMenu.class, new Intent().putExtra("data", RICE_DISHES));
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        // The failure also closes the loading dialog rather than leaving it up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        FOMenuDetail detail = start(FOMenuDetail.class, new Intent().putExtra("data", CHICKEN_RICE));
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Could not load data. Please try again.", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.submitBtn).performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void leavingTheMenuWhileItLoadsClosesItsDialog() {
        ActivityController<FOMenu> menus;
        // Holding the monitor on the server state keeps the request unanswered, so the activity
        // goes through destroy while its loading dialog is still up.
        synchronized (server.state()) { // the server answers only once the screen is gone
            menus = Robolectric.buildActivity(FOMenu.class, new Intent().putExtra("data", RICE_DISHES)).setup();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            menus.pause().stop().destroy();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the lock is released the late answer still fills the destroyed screen's adapter
        // with both menus, which shows that the late callback neither fails nor reopens the
        // dialog.
        waitUntil(() -> list(menus.get()).getAdapter().getItemCount() == 2);
    }
}
