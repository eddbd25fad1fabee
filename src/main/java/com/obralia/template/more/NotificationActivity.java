/*
 * Lists notifications in a pull-to-refresh list and opens a news article when a news notification
 * is tapped. loadNotification runs once in onCreate and again on each swipe. Its callbacks swap in
 * the new list, toggle the empty view and stop the refresh spinner. The activity is itself the
 * adapter's click listener, so taps arrive in onItemClick with the tapped entry.
 */
package com.obralia.template.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.more.adapter.NotificationAdapter;
import com.obralia.template.more.connect.NotificationService;
import com.obralia.template.news.ReadNewsActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.OnNotificationClickListener {

    Toolbar mToolbar;
    NotificationAdapter mAdapter;
    SwipeRefreshLayout mRefreshControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Notification");
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mAdapter = new NotificationAdapter();
        mAdapter.setListener(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        mRefreshControl = (SwipeRefreshLayout) findViewById(R.id.refreshControl);
        mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe starts a new request; the spinner stays on until that request's
                // callback turns it off.
                loadNotification();
            }
        });

        loadNotification();
    }

    public void loadNotification() {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        NotificationService.API service = retrofit.create(NotificationService.API.class);
        Call<NotificationService.NotificationResults> call = service.getNotification();
        call.enqueue(new Callback<NotificationService.NotificationResults>() {
            @Override
            public void onResponse(Call<NotificationService.NotificationResults> call, Response<NotificationService.NotificationResults> response) {
                // A null body (non-2xx reply) or a status other than "ok" keeps the previous list
                // and empty view as they were, though the spinner is still stopped below.
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    List<NotificationService.Result> results = response.body().getResults();
                    mAdapter.setResult(results);
                    mAdapter.notifyDataSetChanged();
                    // The empty view is shown for a zero-length list and hidden otherwise, so it
                    // always matches the latest ok reply.
                    if (results.size() > 0) {
                        findViewById(R.id.empty).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.empty).setVisibility(View.VISIBLE);
                    }
                }

                // Placed after the status check, so the spinner stops for every reply, ok or not.
                mRefreshControl.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<NotificationService.NotificationResults> call, Throwable t) {
                // A failed request also stops the spinner and leaves the shown list unchanged.
                mRefreshControl.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow enabled in onCreate arrives as android.R.id.home and closes this screen.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(NotificationService.Result data, int position) {
        // Only the "news" command opens anything. The linked id is sent as a string extra, so id
        // 42 goes under news_id as "42". Other commands are ignored.
        if (data.getCommand().equals("news")) {
            Intent intent = new Intent(this, ReadNewsActivity.class);
            intent.putExtra("news_id", "" + data.getLink().getId());
            startActivity(intent);
        }
    }
}
