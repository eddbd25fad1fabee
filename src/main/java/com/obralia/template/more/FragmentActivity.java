/*
 * Sets the toolbar title from the title extra. On a first start, it creates the fragment by
 * reflection from the class extra and adds it to the container. After recreation, it instead looks
 * up the fragment the manager restored. Either way mFragment ends up holding the shown fragment,
 * so onActivityResult can pass every result on to it.
 */
package com.obralia.template.more;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obralia.template.R;

/**
 * Shows one android.app.Fragment, named by the "class" extra, under a toolbar titled by the
 * "title" extra. Activity results are handed on to that fragment, because screens such as
 * FeedbackFragment start the photo picker on the activity.
 */
public class FragmentActivity extends AppCompatActivity {

    Toolbar mToolbar;
    Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }

        if (savedInstanceState == null) {
            try {
                // Must be a fully qualified android.app.Fragment subclass name with a public
                // no-arg constructor.
                mFragment = (Fragment) Class.forName(getIntent().getStringExtra("class")).newInstance();
                getFragmentManager().beginTransaction().add(R.id.fragmentContainer, mFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else {
            // The fragment manager brought the fragment back itself.
            mFragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returning true here means the Up press is not passed to super.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment receives every result, whatever request code it carries, after the
        // activity's own handling.
        super.onActivityResult(requestCode, resultCode, data);
        // mFragment is null when reflection failed or nothing was restored into the container.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
