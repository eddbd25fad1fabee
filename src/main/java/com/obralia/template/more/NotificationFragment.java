/*
 * Shows notifications fetched from the server through Retrofit, with pull-to-refresh and an
 * empty-state view. onCreateView inflates the layout and passes it to setupView, which connects
 * the adapter, list, empty label and refresh control, then loads only when the adapter holds
 * nothing. loadNotification fills the adapter from the reply, and tapping a "news" row opens
 * ReadNewsActivity.
 */
package com.obralia.template.more;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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

public class NotificationFragment extends Fragment implements NotificationAdapter.OnNotificationClickListener {
    /**
     * Created once and kept for the fragment's life, so a rebuilt view reuses rows already loaded
     * instead of fetching again.
     */
    NotificationAdapter mAdapter;
    SwipeRefreshLayout mRefreshControl;
    RelativeLayout emptyLabel;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        setupView(view);
        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setupView(View view) {
        if (mAdapter == null) {
            mAdapter = new NotificationAdapter();
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        // The listener must be set before the adapter is attached, because NotificationAdapter's
        // holders register a click handler only if a listener exists when they are created.
        mAdapter.setListener(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyLabel = (RelativeLayout) view.findViewById(R.id.empty);

        mRefreshControl = (SwipeRefreshLayout) view.findViewById(R.id.refreshControl);
        mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotification();
            }
        });

        // A fresh adapter, or one whose last result was null or empty, triggers a load; otherwise
        // the kept rows are shown as they are.
        if (mAdapter.isEmpty()) {
            loadNotification();
        }
    }

    /**
     * The request runs asynchronously, and both callbacks stop the spinner whether the load came
     * from a swipe or from setupView.
     */
    public void loadNotification() {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        NotificationService.API service = retrofit.create(NotificationService.API.class);
        Call<NotificationService.NotificationResults> call = service.getNotification();
        call.enqueue(new Callback<NotificationService.NotificationResults>() {
            @Override
            public void onResponse(Call<NotificationService.NotificationResults> call, Response<NotificationService.NotificationResults> response) {
                if (response.body() != null) {
                    // A missing body or a status other than "ok" leaves the old rows and empty
                    // label as they were.
                    if (response.body().getStatus().equals("ok")) {
                        List<NotificationService.Result> results = response.body().getResults();
                        mAdapter.setResult(results);
                        mAdapter.notifyDataSetChanged();
                        // For example, an "ok" reply with zero results empties the list and shows
                        // the empty label, while three results hide it.
                        if (results.size() > 0) emptyLabel.setVisibility(View.GONE);
                        else emptyLabel.setVisibility(View.VISIBLE);
                    }
                }
                mRefreshControl.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<NotificationService.NotificationResults> call, Throwable t) {
                mRefreshControl.setRefreshing(false);
            }
        });
    }

    @Override
    public void onItemClick(NotificationService.Result data, int position) {
        // Other commands do nothing here; the link id is turned into text by concatenation, so the
        // news screen receives it as a string under "news_id".
        if (data.getCommand().equals("news")) {
            Intent intent = new Intent(this.getActivity(), ReadNewsActivity.class);
            intent.putExtra("news_id", ""+data.getLink().getId());
            startActivity(intent);
        }
    }
}
