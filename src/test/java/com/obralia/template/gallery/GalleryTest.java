/*
 * Tests the gallery screens against the server object from AppTestCase. The folder grid, opened in
 * the More tab's FragmentActivity, shows each folder's name and photo count and opens the tapped
 * folder. The folder screen shows its photos and starts ImageSlide at the tapped index with the
 * folder's JSON. The slide pager starts at that photo and swipes. Empty data shows the empty
 * label, and HTTP errors leave both grids empty and close the loading dialog.
 */
package com.obralia.template.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.obralia.template.AppTestCase;
import com.obralia.template.R;
import com.obralia.template.gallery.connect.GalleryService;
import com.obralia.template.more.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class GalleryTest extends AppTestCase {


    /** The Gallery row of the More tab, as it opens it. */
    Activity showFolders() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("class", GalleryFragment.class.getName()).putExtra("title", "Gallery");
        return Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
    }

    GalleryFolderActivity openFolder(int id, String name) {
        Intent intent = new Intent().putExtra("folder_id", id).putExtra("folder_name", name);
        return Robolectric.buildActivity(GalleryFolderActivity.class, intent).setup().get();
    }

    @Test
    public void foldersShowCoverNameAndCountAndOpenTheTappedFolder() {
        Activity host = showFolders();
        final RecyclerView grid = host.findViewById(R.id.recycleView);
        // The test waits for the laid-out child count as well as the adapter count, because the
        // texts are read from child views, which exist only after layout.
        waitUntil(() -> grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3);
        assertEquals("River branch opening", text(grid.getChildAt(0), R.id.folderName));
        // The folder detail is the photo count followed by a fixed suffix: 3 for the first folder
        // and 0 for the empty third one.
        assertEquals("3 \u0e23\u0e39\u0e1b", text(grid.getChildAt(0), R.id.folderDetail));
        assertEquals("0 \u0e23\u0e39\u0e1b", text(grid.getChildAt(2), R.id.folderDetail));
        assertEquals(View.GONE, host.findViewById(R.id.empty).getVisibility());

        // Child 1 is the folder with id 2, and both its id and name travel as extras.
        grid.getChildAt(1).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(GalleryFolderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("folder_id", 0));
        assertEquals("Summer menu", started.getStringExtra("folder_name"));
    }

    @Test
    public void folderShowsItsPhotosAndOpensTheSlideAtTheTappedOne() {
        final GalleryFolderActivity activity = openFolder(1, "River branch opening");
        final RecyclerView grid = activity.findViewById(R.id.recycleView);
        waitUntil(() -> grid.getChildCount() == 3);
        // The title joins the folder name with its photo count and the same suffix.
        assertEquals("River branch opening (3 \u0e23\u0e39\u0e1b)", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        grid.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSlide.class.getName(), started.getComponent().getClassName());
        // The index is the tapped position, and the "json" extra carries the whole folder so the
        // slide screen can page through every photo.
        assertEquals(2, started.getIntExtra("index", -1));
        GalleryService.GalleryFolderDetailResponse json =
                new Gson().fromJson(started.getStringExtra("json"), GalleryService.GalleryFolderDetailResponse.class);
        assertEquals("/media/gallery/1/c.png", json.results.get(2).image);
    }

    @Test
    public void slideStartsAtTheTappedPhotoAndSwipes() {
        // Fresco is initialized here because the slide fragments load their image through a Fresco
        // view.
        Fresco.initialize(RuntimeEnvironment.getApplication()); // as BaseActivity does at start
        GalleryFolderActivity folder = openFolder(1, "River branch opening");
        final RecyclerView grid = folder.findViewById(R.id.recycleView);
        waitUntil(() -> grid.getChildCount() == 3);
        grid.getChildAt(1).performClick();

        // The slide screen is built from the exact Intent the folder screen started, so its extras
        // are the real ones.
        ImageSlide slide = Robolectric.buildActivity(ImageSlide.class, shadowOf(folder).getNextStartedActivity()).setup().get();
        ViewPager pager = slide.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("/media/gallery/1/b.png", shownSlide(slide).getArguments().getString("media_url"));
        assertTrue(shownSlide(slide).mFrescoView.hasController());

        // Changing the page moves the visible hint to another fragment, so the test waits until
        // the shown slide carries the third photo's path.
        pager.setCurrentItem(2);
        waitUntil(() -> "/media/gallery/1/c.png".equals(shownSlide(slide).getArguments().getString("media_url")));
    }

    /**
     * Returns the first Slide fragment whose user-visible hint is set, which the pager gives only
     * to the current page, or null if none is found.
     */
    static Slide shownSlide(ImageSlide activity) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof Slide && f.getUserVisibleHint()) return (Slide) f;
        }
        return null;
    }

    @Test
    public void emptyGalleryAndEmptyFolderShowTheEmptyLabel() {
        GalleryFolderActivity activity = openFolder(3, "Coming soon");
        final View empty = activity.findViewById(R.id.empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        // An empty folder keeps its plain name as the title, with no count added.
        assertEquals("Coming soon", activity.getSupportActionBar().getTitle());

        // Replacing the gallery list in the server state with an empty array makes the folder grid
        // come back empty.
        server.state().add("gallery", new JsonArray());
        final View noFolders = showFolders().findViewById(R.id.empty);
        waitUntil(() -> noFolders.getVisibility() == View.VISIBLE);
    }

    @Test
    public void httpErrorsLeaveTheGridsEmptyAndDismissTheLoading() {
        answerHttpErrors();
        final RecyclerView folders = showFolders().findViewById(R.id.recycleView);
        GalleryFolderActivity activity = openFolder(1, "River branch opening");
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());
        // One second of looper time lets any late callback land before the grids are checked for
        // zero rows.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, folders.getAdapter().getItemCount());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }
}
