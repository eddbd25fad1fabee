/*
 * Hosts a ViewPager with two tabs. The pager adapter builds a FOHistoryFragment for each tab from
 * a mode string, and the TabLayout takes its titles from getPageTitle. Up closes the screen.
 */
package com.obralia.template.food;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obralia.template.R;

/**
 * The user's food orders, opened from the cart's order menu. Two tabs host FOHistoryFragment:
 * mode "new" lists every order, any other mode ("process") leaves out cancelled and completed ones.
 */
public class FOOrder extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foorder);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.fo_order_title);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new OrderPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The TabLayout creates one tab per adapter page, titled by getPageTitle, and stays in
        // step with swipes in both directions.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class OrderPagerAdapter extends FragmentPagerAdapter {

        public OrderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets "new" and any other position gets "process". FragmentPagerAdapter
            // calls getItem only when the manager holds no fragment for that position yet.
            return FOHistoryFragment.newInstance(position == 0 ? "new" : "process");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.fo_order_tab_all : R.string.fo_order_tab_process);
        }

        @Override
        public int getCount() {
            // This count must match the two cases in getItem and getPageTitle, where every
            // position above 0 maps to the second tab.
            return 2;
        }
    }
}
