/*
 * Rebuilds the folder's image list from the JSON extra with Gson and pages through it, one Slide
 * fragment per image, starting at the passed index. The toolbar title is blank and Up closes the
 * screen. The list is fixed for the activity's lifetime, so the page count never changes after the
 * adapter is set.
 */
package com.obralia.template.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.gallery.connect.GalleryService;

/**
 * Full-screen pager over the images of one gallery folder, one Slide per image. It needs the
 * "json" extra (the folder's GalleryFolderDetailResponse) and opens at the "index" extra.
 */
public class ImageSlide extends AppCompatActivity {

    GalleryService.GalleryFolderDetailResponse mData;
    ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slide);

        // The activity must be started with extras. A missing "index" reads as 0, which opens the
        // first image.
        String json = getIntent().getExtras().getString("json");
        int index = getIntent().getExtras().getInt("index");
        mData = new Gson().fromJson(json, GalleryService.GalleryFolderDetailResponse.class);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter keeps only the fragments near the current page and saves the
        // state of the rest, which keeps memory bounded for long folders.
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Slide takes the media path and makes the full URL itself.
                return Slide.newInstance(mData.results.get(position).image);
            }

            @Override
            public int getCount() {
                return mData.results.size();
            }
        });
        // This runs after setAdapter so the index has pages to refer to. ViewPager limits an
        // out-of-range index to the first or last page.
        mPager.setCurrentItem(index);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
