/*
 * Lists the user's shop orders in a RecyclerView. The adapter owns the row list and fetches it
 * through Connector's shared Retrofit instance. Rows show the total and quantity with a grouped
 * number format, followed by the unit configured in Config. Tapping a row passes the order's id to
 * ECHistoryDetail. An UpdateHistoryList event on the EventBus triggers a fresh fetch, and the
 * subscription lasts from onCreate to onDestroy.
 */
package com.obralia.template.ecomerce;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;
import com.obralia.template.ecomerce.connect.EcomerceMessage;
import com.obralia.template.ecomerce.connect.EcomerceService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists the user's shop orders. A row opens ECHistoryDetail, and the list reloads when
 * ECHistoryDetail posts UpdateHistoryList after a transfer notice.
 */
public class ECHistory extends AppCompatActivity {

    HistoryAdapter mAdapter;
    TextView emptyTextView;
    /**
     * Groups thousands and prints no decimals, so 12345 becomes "12,345". The separator follows
     * the default locale.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##,###");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echistory);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.ec_history_title);
        }

        // Registered until onDestroy, so the event from ECHistoryDetail arrives while this screen
        // sits below it.
        EventBus.getDefault().register(this);

        emptyTextView = (TextView) findViewById(R.id.empty);
        mAdapter = new HistoryAdapter();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        // This is the first fetch. The empty label keeps its layout visibility until an "ok" reply
        // arrives.
        mAdapter.loadData();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Subscribing to Object means every event posted on the default bus arrives here. Only the
     * exact UpdateHistoryList class triggers a reload, so subclasses and other events are ignored.
     */
    @Subscribe
    public void onEvent(Object data) {
        if (data.getClass() == EcomerceMessage.UpdateHistoryList.class) {
            mAdapter.loadData();
        }
    }

    /**
     * ECHistoryDetail reads the order id back with getInt("id").
     */
    public void selectRow(int index) {
        // index is a position in items, the same list the adapter last bound to the views.
        EcomerceService.HistoryItem row = mAdapter.items.get(index);

        Intent intent = new Intent(this, ECHistoryDetail.class);
        intent.putExtra("id", row.id);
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

    public class HistoryAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<EcomerceService.HistoryItem> items = new ArrayList<>();

        /**
         * Each "ok" response replaces the whole list. Other statuses and failures keep it.
         */
        public void loadData() {
            // A new service proxy is created for each load from the Retrofit instance held by
            // Connector.
            Retrofit retrofit = Connector.getInstance().getRetrofit();
            EcomerceService.API service = retrofit.create(EcomerceService.API.class);
            Call<EcomerceService.HistoryResponse> call = service.getHistoryOrder();
            call.enqueue(new Callback<EcomerceService.HistoryResponse>() {
                @Override
                public void onResponse(Call<EcomerceService.HistoryResponse> call, Response<EcomerceService.HistoryResponse> response) {
                    // Retrofit delivers callbacks on the main thread on Android, so the list and
                    // the empty label can be changed directly here.
                    if (response.body() != null && response.body().status.equals("ok")) {
                        // The list the adapter reads is cleared and refilled in place rather than
                        // replaced, so the adapter keeps the same reference.
                        items.clear();
                        items.addAll(response.body().results);
                        notifyDataSetChanged();

                        // The empty label appears only after an "ok" reply with zero results.
                        if (items.size() == 0) {
                            emptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            emptyTextView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<EcomerceService.HistoryResponse> call, Throwable t) {
                    Toast.makeText(ECHistory.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec_history_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            EcomerceService.HistoryItem row = items.get(position);

            holder.orderIdLabel.setText(row.order_id);
            holder.dateLabel.setText(row.getDate());
            // The currency sign is prefixed to the grouped total, so 1500 shows as "฿1,500".
            holder.totalLabel.setText("฿" + decimalFormat.format(row.total));
            // A quantity of 1200 shows as "1,200", then a space, then the unit text from Config.
            holder.quantityLabel.setText(decimalFormat.format(row.quantity) + " " + Config.getInstance().getConfig().cfg_ecommerce_unit);

            // The two statuses that still take a transfer notice have their own text; any other
            // status is shown as the server sends it.
            if (row.status.equals("create")) {
                holder.statusLabel.setText(R.string.ec_status_create);
            } else if (row.status.equals("transfered")) {
                holder.statusLabel.setText(R.string.ec_status_transfered);
            } else {
                holder.statusLabel.setText(row.status);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView orderIdLabel, statusLabel, dateLabel, totalLabel, quantityLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            orderIdLabel = (TextView) itemView.findViewById(R.id.orderIdLabel);
            statusLabel = (TextView) itemView.findViewById(R.id.orderStatusLabel);
            dateLabel = (TextView) itemView.findViewById(R.id.orderDateLabel);
            totalLabel = (TextView) itemView.findViewById(R.id.totalPriceLabel);
            quantityLabel = (TextView) itemView.findViewById(R.id.quantityLabel);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder is reused for other rows, so the current adapter position is read
                    // at click time instead of being captured at bind.
                    selectRow(getAdapterPosition());
                }
            });
        }
    }
}
