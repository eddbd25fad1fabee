/*
 * Shows the news list in a RecyclerView and fetches it with Retrofit each time the view is created
 * and on each pull-to-refresh. onCreateView wires up the adapter, a click handler and the refresh
 * listener, then starts a load. The click handler opens ReadNewsActivity and passes the tapped
 * item's id as the string extra "news_id". loadNews enqueues the request. Its callback replaces
 * the adapter's data only when a body arrives with status "ok", and it stops the refresh spinner
 * in every outcome.
 */
package com.obralia.template.news;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.news.adapter.NewsAdapter;
import com.obralia.template.news.connect.NewsService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NewsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewsFragment extends Fragment {

    /**
     * Assigned in onCreateView and used by the loadNews callbacks, so loadNews must not run before
     * the view has been created.
     */
    private SwipeRefreshLayout mRefreshControl;


    /**
     * Created only once and reattached to each new RecyclerView, so items already loaded stay in
     * the adapter when the view is recreated.
     */
    private NewsAdapter mAdapter;

    public NewsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NewsFragment.
     */
    public static NewsFragment newInstance() {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        // The bundle is empty, and onCreate reads nothing from it.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        // On a recreated view, the previous list shows until the fresh loadNews response arrives.
        if (mAdapter == null) {
            mAdapter = new NewsAdapter();
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        recyclerView.setAdapter(mAdapter);

        // A LinearLayoutManager with no orientation argument lays the rows out in a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter.setOnItemClickListener(new NewsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                Intent intent = new Intent(getActivity(), ReadNewsActivity.class);
                // position is the adapter position of the tapped row at the moment of the click.
                NewsService.Data news = mAdapter.getItem(position);
                // Concatenating with "" turns the int id into a String. ReadNewsActivity reads the
                // extra with getString, which returns null when the value stored under the key is
                // not a String.
                intent.putExtra("news_id", "" + news.getId());
                startActivity(intent);
            }
        });

        mRefreshControl = (SwipeRefreshLayout) view.findViewById(R.id.refreshControl);
        mRefreshControl.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadNews();
                    }
                }
        );

        // Sets the colour of the refresh spinner.
        mRefreshControl.setColorSchemeResources(R.color.primaryColor);

        // Fetches on every view creation, so returning to the fragment or recreating its view
        // loads the list again.
        loadNews();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void loadNews() {

        // Uses the shared Retrofit from the Connector singleton, but creates a new service proxy
        // on each call.
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        NewsService.API service = retrofit.create(NewsService.API.class);
        Call<NewsService.NewsResults> call = service.listNews();

        call.enqueue(new Callback<NewsService.NewsResults>() {
            @Override
            public void onResponse(Call<NewsService.NewsResults> call, Response<NewsService.NewsResults> response) {
                // An empty body or a status other than "ok" leaves the previous list on screen.
                if(response.body() != null && response.body().getStatus().equals("ok")) {
                    mAdapter.setNews(response.body().getResults());
                    // Redraws every row after the whole list has been replaced.
                    mAdapter.notifyDataSetChanged();
                }
                // Runs in both branches, so the spinner stops even when the response carries no
                // usable data.
                mRefreshControl.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<NewsService.NewsResults> call, Throwable t) {
                // On a network failure only the spinner stops; the list keeps whatever it showed
                // before.
                mRefreshControl.setRefreshing(false);
            }
        });

    }
}
