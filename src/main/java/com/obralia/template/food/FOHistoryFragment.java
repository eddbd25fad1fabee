/*
 * Lists the user's food orders fetched from the service, in one of two modes passed through
 * newInstance. Mode "new" keeps every order, while any other mode drops cancelled and completed
 * ones. The adapter is created and loads once per fragment instance, so a recreated view
 * reattaches the same adapter and rows without a new request. Each row shows the order id, date,
 * totals and a status badge, and a tap opens FOHistoryDetail for that order.
 */
package com.obralia.template.food;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.food.connect.FoodService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FOHistoryFragment extends Fragment {

    private static final String ARG_MODE = "mode";

    String mMode;
    DecimalFormat decimalFormat;
    HistoryAdapter mAdapter;

    public FOHistoryFragment() {

    }

    /**
     * Stores the mode in the arguments bundle, which onCreate reads back into mMode; the list
     * filter in loadData relies on mMode being set.
     */
    public static FOHistoryFragment newInstance(String mode) {
        FOHistoryFragment fragment = new FOHistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMode = getArguments().getString(ARG_MODE);
        }

        // "##,###" groups by thousands with no decimals, e.g. 2500 becomes "2,500".
        decimalFormat = new DecimalFormat("##,###");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fohistory, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);

        // Only the first onCreateView builds the adapter and starts the request; later calls reuse
        // the loaded rows.
        if (mAdapter == null) {
            mAdapter = new HistoryAdapter();
            mAdapter.loadData();
        }

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    public void selectRow(int index) {
        // index is the adapter position, which matches items because rows are bound straight from
        // that list.
        FoodService.HistoryItem row = mAdapter.items.get(index);

        Intent intent = new Intent(getActivity(), FOHistoryDetail.class);
        // FOHistoryDetail reads this value back with getInt("id").
        intent.putExtra("id", row.id);
        startActivity(intent);
    }

    public class HistoryAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Rows as shown, in response order after the mode filter; starts empty, so getItemCount is
         * 0 until the reply arrives.
         */
        public List<FoodService.HistoryItem> items;

        public HistoryAdapter() {
            items = new ArrayList<FoodService.HistoryItem>();
        }

        public void loadData() {
            Retrofit retrofit = Connector.getInstance().getRetrofit();
            FoodService.API service = retrofit.create(FoodService.API.class);

            Call<FoodService.HistoryResponse> call = service.getHistoryOrder();
            call.enqueue(new Callback<FoodService.HistoryResponse>() {
                @Override
                public void onResponse(Call<FoodService.HistoryResponse> call, Response<FoodService.HistoryResponse> response) {
                    if (response.body() != null && response.body().status.equals("ok")) {
                        // Cleared first so a repeated load replaces the rows instead of appending
                        // duplicates.
                        items.clear();

                        if (mMode.equals("new")) {
                            items.addAll(response.body().results);
                        } else {
                            for (FoodService.HistoryItem item: response.body().results) {
                                // Outside "new" mode, cancelled and completed orders are left out;
                                // e.g. statuses shipping, complete, cancel, is_progress keep only
                                // the first and last.
                                if (item.status.equals("cancel") || item.status.equals("complete")) {
                                    continue;
                                }
                                items.add(item);
                            }

                        }

                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<FoodService.HistoryResponse> call, Throwable t) {

                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fo_history_order_item, parent, false);
            ViewHolder vh = new ViewHolder(view);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FoodService.HistoryItem row = items.get(position);
            holder.orderIdLabel.setText(row.order_id);
            holder.dateLabel.setText(row.shipping.getDate());
            // Totals and quantities are grouped with decimalFormat and followed by fixed unit
            // text.
            holder.totalLabel.setText(decimalFormat.format(row.total) + " บาท");
            holder.quantityLabel.setText(decimalFormat.format(row.quantity) + " กล่อง");

            // Orders whose size is "normal" show their package name; any other size shows fixed
            // large-box text.
            if (row.order_size.equals("normal")) {
                holder.detailLabel.setText(row.package_name);
            } else {
                holder.detailLabel.setText("กล่อง Size L");
            }

            // Every branch sets both text and background, so a recycled holder never keeps the
            // badge of its previous row. "is_progress", "shipping" and any other status share the
            // in-progress background and differ only in text, with unlisted statuses getting the
            // default text.
            if (row.status.equals("cancel")) {
                holder.statusLabel.setText(" ยกเลิก ");
                holder.statusLabel.setBackground(getResources().getDrawable(R.drawable.fo_status_cancel));
            } else if (row.status.equals("complete")) {
                holder.statusLabel.setText(" เรียบร้อย ");
                holder.statusLabel.setBackground(getResources().getDrawable(R.drawable.fo_status_complete));
            } else {
                if (row.status.equals("is_progress")) {
                    holder.statusLabel.setText(" กำลังผลิต ");
                } else if (row.status.equals("shipping")) {
                    holder.statusLabel.setText(" กำลังจัดส่ง ");
                } else
                    holder.statusLabel.setText(" รายการใหม่ ");

                holder.statusLabel.setBackground(getResources().getDrawable(R.drawable.fo_status_process));
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView orderIdLabel, statusLabel, dateLabel, totalLabel, detailLabel, quantityLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            orderIdLabel = (TextView) itemView.findViewById(R.id.orderIdLabel);
            statusLabel = (TextView) itemView.findViewById(R.id.orderStatusLabel);
            dateLabel = (TextView) itemView.findViewById(R.id.orderDateLabel);
            totalLabel = (TextView) itemView.findViewById(R.id.totalPriceLabel);
            detailLabel = (TextView) itemView.findViewById(R.id.detailLabel);
            quantityLabel = (TextView) itemView.findViewById(R.id.quantityLabel);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current adapter position so a click maps to the row now
                    // shown there. A tap between a refresh and the next layout has none (-1).
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        selectRow(getAdapterPosition());
                    }
                }
            });
        }
    }

}
