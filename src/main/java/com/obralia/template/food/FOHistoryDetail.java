/*
 * Shows one past food order as a single list: an address header, one row per ordered item, and a
 * summary footer. The order is fetched by the int "id" extra the activity was started with.
 * onCreate wires the toolbar and adapter, then loadData fetches the order asynchronously. On an
 * "ok" reply it stores the result in mData, refreshes the list so item rows appear, retitles the
 * toolbar with the order id and calls fillData. The adapter inflates the header and footer once
 * and keeps them in mShipping and mSummary, and fillData writes the order's text straight into
 * them rather than through binding.
 */
package com.obralia.template.food;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.food.connect.FoodService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FOHistoryDetail extends AppCompatActivity {
    /**
     * Header and footer views, each created on first need by ConfirmAdapter.onCreateViewHolder and
     * reused for every holder of its type; fillData reads both, so both must already exist.
     */
    View mSummary, mShipping;
    int orderId;
    /**
     * Null until the first "ok" response; the adapter sizes and binds the list from it, showing
     * only header and footer while it is null.
     */
    FoodService.OrderDetailResult mData;
    ConfirmAdapter mAdapter;
    /**
     * Pattern "##,###" groups thousands and shows no fractional digits, so 12500 becomes "12,500".
     */
    DecimalFormat mDecimalFormat;
    ProgressDialog mDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // FOHistoryFragment.selectRow puts the order id under this same "id" key.
        orderId = extras.getInt("id");

        setContentView(R.layout.activity_fodetail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.fo_confirm_title);
        }

        mDecimalFormat = new DecimalFormat("##,###");
        mAdapter = new ConfirmAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        loadData();

    }

    @Override
    protected void onDestroy() {
        // A load still under way must not leave its dialog on the closed screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Shows a blocking dialog while the order is fetched. The dialog is dismissed on an "ok"
     * response, on any other status, on failure, and when the screen closes first.
     */
    public void loadData() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Loading...");
        dialog.show();
        mDialog = dialog;

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);

        // orderId + "" turns the int into the string the service call takes, e.g. 42 becomes "42".
        Call<FoodService.OrderDetailResponse> call = service.getOrderDetail(orderId + "");
        call.enqueue(new Callback<FoodService.OrderDetailResponse>() {
            @Override
            public void onResponse(Call<FoodService.OrderDetailResponse> call, Response<FoodService.OrderDetailResponse> response) {
                // A missing body or any status other than "ok" leaves mData and the views
                // untouched; the dialog is still dismissed below.
                if (response.body() != null && response.body().status.equals("ok")) {
                    mData = response.body().results;
                    // Refresh first so the item rows are drawn, with the count growing from 2 to
                    // items + 2; fillData then fills the header and footer views.
                    mAdapter.notifyDataSetChanged();

                    if(getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(mData.order.order_id);
                    }

                    fillData();
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<FoodService.OrderDetailResponse> call, Throwable t) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Copies customer, shipping, billing and summary fields from mData into the kept header and
     * footer views. Needs mData set and mShipping and mSummary already inflated, which happens
     * when the list first lays out its two positions.
     */
    public void fillData() {
        TextView shippingNameLabel = (TextView) mShipping.findViewById(R.id.shippingName);
        TextView shippingPhoneLabel = (TextView) mShipping.findViewById(R.id.shippingPhone);
        TextView shippingAddressLabel = (TextView) mShipping.findViewById(R.id.shippingAddress);

        shippingNameLabel.setText(mData.order.customer.name);
        shippingPhoneLabel.setText(mData.order.shipping.phone_number);
        shippingAddressLabel.setText(mData.order.shipping.address);

        TextView billingName = (TextView) mShipping.findViewById(R.id.billingName);
        TextView billingTax = (TextView) mShipping.findViewById(R.id.billingTax);
        TextView billingAddress = (TextView) mShipping.findViewById(R.id.billingAddress);

        billingName.setText(mData.order.customer.billing.name);
        billingTax.setText(mData.order.customer.billing.tax);
        billingAddress.setText(mData.order.customer.billing.address);

        TextView quantityLabel = (TextView) mSummary.findViewById(R.id.quantityLabel);
        TextView totalLabel = (TextView) mSummary.findViewById(R.id.totalLabel);
        TextView shippingLabel = (TextView) mSummary.findViewById(R.id.sendDateLabel);
        TextView remarkLabel = (TextView) mSummary.findViewById(R.id.remarkLabel);

        quantityLabel.setText(mDecimalFormat.format(mData.order.quantity));
        // The total is prefixed with the ฿ sign after grouping, so 1500 shows as "฿1,500".
        totalLabel.setText("฿" + mDecimalFormat.format(mData.order.total));
        shippingLabel.setText(mData.order.shipping.getDate());

        String remarkString = mData.order.note;
        // A null or empty note shows "-" so the remark line is never blank.
        if (remarkString != null && remarkString.length() > 0) {
            remarkLabel.setText(remarkString);
        } else {
            remarkLabel.setText("-");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lays out rows by position, with n = mData.items.size(): 0 is the address header, 1 to n are
     * item rows, n + 1 is the summary. With 3 items there are 5 positions and the summary sits at
     * 4.
     */
    public class ConfirmAdapter extends RecyclerView.Adapter<ViewHolder> {
        public ConfirmAdapter() {

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            // View types match getItemViewType: 0 item row, 1 address header, any other value the
            // summary.
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fo_confirm_item, parent, false);
                vh = new ViewHolder(v);
            } else if (viewType == 1) {
                // Inflated only once, so fillData and every header holder see the same view.
                if (mShipping == null) {
                    mShipping = LayoutInflater.from(parent.getContext()).inflate(R.layout.fo_history_address, parent, false);
                }
                vh = new ViewHolder(mShipping);
            } else {
                if (mSummary == null) {
                    mSummary = LayoutInflater.from(parent.getContext()).inflate(R.layout.fo_confirm_summary, parent, false);
                }
                vh = new ViewHolder(mSummary);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Skips the header and footer, whose content fillData sets; item rows map to items by
            // position - 1, so position 1 shows items[0].
            if (mData != null && position != 0 && position != mData.items.size() + 1) {
                FoodService.OrderDetailItem row = mData.items.get(position - 1);
                holder.titleLabel.setText(row.menu.name);
                holder.additionalLabel.setText(row.additional.name);
                // The package name and surcharge come from the order, not the row, so every item
                // row shows the same package line, e.g. "Standard (+20)".
                holder.packageLabel.setText(String.format("%s (+%d)", mData.order.package_data.name, mData.order.package_data.price));
                holder.priceLabel.setText("฿" + row.price);
                holder.quantityLabel.setText(row.quantity + " กล่อง");

                String url = Connector.generateMediaUrl(row.menu.image);
                Picasso.with(holder.imageView.getContext()).load(url).into(holder.imageView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                // Position 0 is always the header; before data arrives, position 1 falls through
                // to the summary type because mData is null.
                return 1;
            } else if (mData != null && position < mData.items.size() + 1) {
                return 0;
            } else
                return 2;
        }

        @Override
        public int getItemCount() {
            if (mData != null) {
                // Items plus the header and footer; with no data, only those two.
                return mData.items.size() + 2;
            } else {
                return 2;
            }
        }
    }

    /**
     * Used for item rows and for the header and footer alike; it looks up the item-row IDs in
     * whatever view it is given.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleLabel, additionalLabel, priceLabel, quantityLabel, packageLabel;
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleLabel = (TextView) itemView.findViewById(R.id.titleLabel);
            additionalLabel = (TextView) itemView.findViewById(R.id.additionalLabel);
            packageLabel = (TextView) itemView.findViewById(R.id.boxLabel);
            priceLabel = (TextView) itemView.findViewById(R.id.priceLabel);
            quantityLabel = (TextView) itemView.findViewById(R.id.quantityLabel);
        }
    }
}
