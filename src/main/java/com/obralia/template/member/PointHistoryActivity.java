/*
 * Shows the member's point history as a scrolling list. onCreate attaches the inner Adapter to the
 * RecyclerView and then has that adapter fetch the history, with a loading dialog shown until the
 * call ends. On an "ok" reply the adapter takes the returned list, redraws the rows and shows the
 * empty layout when the list has no entries. Each row shows spent points in red with the reference
 * text, or earned points in green with a fixed title, together with the transaction date.
 */
package com.obralia.template.member;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;
import com.obralia.template.common.Util;
import com.obralia.template.member.connect.MemberServiceV2;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PointHistoryActivity extends AppCompatActivity {

    /**
     * This layout is shown when a successful load returns no rows and hidden otherwise. Before the
     * first load it keeps whatever visibility the layout file gives it.
     */
    RelativeLayout mEmptyLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.card_history);
        }
        // setupView attaches the adapter and finds mEmptyLayout; it must run before loadData,
        // whose callback uses that layout.
        setupView();
        adapter.loadData();
    }

    public void setupView() {
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        mEmptyLayout = (RelativeLayout)findViewById(R.id.empty);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the rows from the last successful load. mData stays null until then, so getItemCount
     * reports zero and no row is ever bound.
     */
    public class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private List<MemberServiceV2.HistoryPoint> mData;

        public void loadData() {
            // The loading dialog is dismissed in both callbacks, so it closes after success, after
            // a non-"ok" status and after a network failure.
            final LoadingView dialog = LoadingView.loadingViewWith(PointHistoryActivity.this);
            dialog.show();
            Retrofit retrofit = Connector.getInstance().getRetrofit();
            MemberServiceV2.API service = retrofit.create(MemberServiceV2.API.class);

            Call<MemberServiceV2.HistoryResponse> call = service.getHistoryPoint();

            call.enqueue(new Callback<MemberServiceV2.HistoryResponse>() {
                @Override
                public void onResponse(Call<MemberServiceV2.HistoryResponse> call, Response<MemberServiceV2.HistoryResponse> response) {

                    // A non-"ok" status or an HTTP error keeps the previous rows and leaves the empty
                    // layout as it was.
                    if (response.body() != null && response.body().status.equals("ok")) {

                        // The new list replaces the rows from any earlier load instead of adding
                        // to them.
                        mData = response.body().results;
                        notifyDataSetChanged();
                        if (mData.size() > 0) {
                            mEmptyLayout.setVisibility(View.GONE);
                        } else {
                            mEmptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<MemberServiceV2.HistoryResponse> call, Throwable t) {
                    dialog.dismiss();
                    Toast.makeText(PointHistoryActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                }
            });


        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.point_history_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            MemberServiceV2.HistoryPoint row = mData.get(position);

            // Negative points are spent, positive points are earned
            if (row.point < 0) {
                holder.titleLabel.setText(row.reference);
                holder.valueLabel.setTextColor(getResources().getColor(R.color.red_color));
                // The sign is stripped and written as an explicit prefix, so a value of -50 reads
                // "- 50".
                holder.valueLabel.setText("- " +Math.abs(row.point));
            } else {
                holder.titleLabel.setText(R.string.card_get_point);
                holder.valueLabel.setTextColor(getResources().getColor(R.color.green_color));
                holder.valueLabel.setText("+ " + Math.abs(row.point));
            }

            holder.detailLabel.setText(Util.dateStringFromDate(row.getTransactionDate()));



        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the RecyclerView can be attached before any data
            // arrives.
            return mData != null ? mData.size() : 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView valueLabel;
        public TextView titleLabel;
        public TextView detailLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            valueLabel = (TextView) itemView.findViewById(R.id.valueLabel);
            titleLabel = (TextView) itemView.findViewById(R.id.titleLabel);
            detailLabel = (TextView) itemView.findViewById(R.id.detailLabel);
        }


    }

    /**
     * The adapter is an inner class and needs an enclosing activity, so it is created here. Field
     * initializers run before onCreate, so the adapter already exists when setupView attaches it
     * and onCreate calls loadData.
     */
    private Adapter adapter = new Adapter();

}
