/*
 * Shows the list of privileges in a RecyclerView with swipe-to-refresh and loads it from the
 * server through loadPrivilege. A load starts when the view is created, on a swipe, on a login or
 * logout local broadcast, and on an EventBus ReloadPrivilegeEvent; each accepted response replaces
 * the adapter's data and toggles the empty-list label. The EventBus registration lasts from
 * onCreate to onDestroy, while the broadcast receiver lasts from onCreateView to onDestroyView.
 * Tapping a row opens ReadPrivilegeActivity with that row's data passed as a JSON string.
 */
package com.obralia.template.privilege;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.member.connect.MemberService;
import com.obralia.template.privilege.adapter.PrivilegeAdapter;
import com.obralia.template.privilege.connect.Events;
import com.obralia.template.privilege.connect.PrivilegeServiceV2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PrivilegeFragment extends Fragment {


    /**
     * Set in onCreateView and used later by the asynchronous callbacks in loadPrivilege.
     */
    SwipeRefreshLayout mRefreshControl;
    TextView emptyView;
    PrivilegeAdapter mAdapter;

    BroadcastReceiver mReceiver;

    public static PrivilegeFragment newInstance() {
        PrivilegeFragment fragment = new PrivilegeFragment();
        // The arguments bundle is empty, because the fragment takes no parameters.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here, not in onCreateView, ties the subscription to the fragment's lifetime
        // rather than to its view's.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_privilege, container, false);


        emptyView = (TextView) view.findViewById(R.id.empty);

        RecyclerView recycleView = (RecyclerView) view.findViewById(R.id.recycleView);
        mAdapter = new PrivilegeAdapter();
        recycleView.setAdapter(mAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Rows are recycled when the list leaves the window, which stops their countdown timers.
        layoutManager.setRecycleChildrenOnDetach(true);
        recycleView.setLayoutManager(layoutManager);



        mAdapter.setItemClickListener(new PrivilegeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PrivilegeServiceV2.Detail data, int position) {
                Intent intent = new Intent(getActivity(), ReadPrivilegeActivity.class);
                Gson gson = new Gson();
                // Gson turns the clicked Detail into a JSON string, so the receiving activity must
                // read the extra under the same key, json, and parse it back.
                String json = gson.toJson(data);

                intent.putExtra("json", json);
                startActivity(intent);
            }
        });



        mRefreshControl = (SwipeRefreshLayout)view.findViewById(R.id.refreshControl);
        mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by the swipe is stopped in both callbacks of loadPrivilege.
                loadPrivilege();
            }
        });

        loadPrivilege();

        // Login and logout broadcasts both arrive here, and each one reloads the list.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //reload
                loadPrivilege();
            }
        };
        // One receiver serves both actions, so the single unregisterReceiver in onDestroyView
        // removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver , new IntentFilter(MemberService.LOGIN_NOTIFICATION));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver , new IntentFilter(MemberService.LOGOUT_NOTIFICATION));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers in its default POSTING mode, so this runs on the thread that posted the
     * event.
     */
    @Subscribe
    public void onEvent(Events.ReloadPrivilegeEvent event){
        loadPrivilege();
    }

    public void loadPrivilege() {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        // A new service proxy is created on every load, while the Retrofit instance comes from the
        // shared Connector.
        PrivilegeServiceV2.API service = retrofit.create(PrivilegeServiceV2.API.class);
        Call<PrivilegeServiceV2.PrivilegeResults> call = service.listPrivilege();
        // Retrofit on Android runs these callbacks on the main thread, so they can change views
        // directly.
        call.enqueue(new Callback<PrivilegeServiceV2.PrivilegeResults>() {
            @Override
            public void onResponse(Call<PrivilegeServiceV2.PrivilegeResults> call, Response<PrivilegeServiceV2.PrivilegeResults> response) {
                //update data
                if (response.body() != null && response.body().status.equals("ok")) {
                    // Reached only when there is a body and its status is exactly "ok"; an error
                    // response or any other status keeps the current list.
                    mAdapter.setPrivilege(response.body().results);
                    mAdapter.notifyDataSetChanged();


                    // The empty label shows only when there are zero rows, e.g. three privileges
                    // hide it and none show it.
                    if (response.body().results.data.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }

                }
                // Runs whatever the status, so the spinner stops even when the data was not
                // accepted.
                mRefreshControl.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PrivilegeServiceV2.PrivilegeResults> call, Throwable t) {
                // A network or conversion failure leaves the adapter and the empty label as they
                // were.
                t.printStackTrace();
                mRefreshControl.setRefreshing(false);
            }
        });


    }

}
