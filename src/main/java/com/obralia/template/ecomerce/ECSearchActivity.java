/*
 * Shows a search field that is expanded from the start and has a hint. Each submitted query is
 * forwarded to ECBrowseCategoryActivity as the "keyword" extra. Nothing is searched while the user
 * types, and this screen stays below the results, so Back returns to it.
 */
package com.obralia.template.ecomerce;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obralia.template.R;

/**
 * Takes a keyword from the user. Submitting it opens ECBrowseCategoryActivity in search mode,
 * which sends the keyword to the server and shows the results.
 */
public class ECSearchActivity extends AppCompatActivity {

    SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecsearch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.ec_search_activity_title);
        }

        mSearchView = (SearchView) findViewById(R.id.searchView);
        // With false, the field stays open for typing instead of collapsing to a search icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getResources().getString(R.string.ec_search_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchKeyword(query);
                // Returning true marks the submit as handled, so the SearchView does not launch
                // its own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the default behaviour, so there is no
                // live search.
                return false;
            }
        });
    }

    /**
     * ECBrowseCategoryActivity switches to search mode when it finds the "keyword" extra. The
     * SearchView never submits a blank query.
     */
    public void searchKeyword(String keyword) {
        Intent intent = new Intent(this, ECBrowseCategoryActivity.class);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
