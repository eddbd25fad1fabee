/*
 * Shows one stored order, fetched by the id passed in the intent, as a list with an address
 * header, the ordered items and a totals footer. loadData fetches the order into mData and
 * refreshes the adapter. fillData then writes the header, footer and title, and for orders in
 * status "create" or "transfered" it reveals the transfer block and the bank menu item. The submit
 * button opens ECPayment for a result; an OK result posts UpdateHistoryList on EventBus and closes
 * the screen. Mode "summary", set by ECConfirm after placing an order, adds a completion toast and
 * the order number as title.
 */
package com.obralia.template.ecomerce;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;
import com.obralia.template.ecomerce.connect.EcomerceMessage;
import com.obralia.template.ecomerce.connect.EcomerceService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ECHistoryDetail extends AppCompatActivity {
    /**
     * Request code for ECPayment; onActivityResult matches on it.
     */
    public static int TRANSFER_COMPLETE = 10;
    int orderId;
    String mode;
    View mShipping;
    View mSummary;
    ConfirmAdapter mAdapter;
    EcomerceService.OrderDetailResult mData;
    DecimalFormat mDecimalFormat;
    Menu mMenu;
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras with an int "id". "mode" defaults to empty, and only
        // "summary" changes behaviour.
        this.orderId = this.getIntent().getExtras().getInt("id");
        this.mode = this.getIntent().getExtras().getString("mode", "");
        setContentView(R.layout.activity_ecdetail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        // Same format as ECConfirm: whole numbers with thousands grouping, so 1500 prints as
        // "1,500".
        this.mDecimalFormat = new DecimalFormat("##,###");
        this.mAdapter = new ConfirmAdapter();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.mAdapter);

        Button button = (Button)findViewById(R.id.submitBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferNotice();
            }
        });

        this.loadData();

    }

    @Override
    protected void onDestroy() {
        // A load still under way must not leave its dialog on the closed screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    public void loadData() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.show();
        // Kept in a field so onDestroy can dismiss it if the screen closes before the response
        // arrives.
        mDialog = dialog;
        // Only an order just placed (mode "summary") is announced as complete.
        if (this.mode.equals("summary")) {
            Toast.makeText(this, R.string.ec_confirm_complete, Toast.LENGTH_LONG).show();
        }
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        EcomerceService.API service = retrofit.create(EcomerceService.API.class);
        // The id is sent as a string, so 42 becomes "42".
        Call<EcomerceService.OrderDetailResponse> call = service.getOrderDetail(""+this.orderId);
        call.enqueue(new Callback<EcomerceService.OrderDetailResponse>() {
            @Override
            public void onResponse(Call<EcomerceService.OrderDetailResponse> call, Response<EcomerceService.OrderDetailResponse> response) {
                if (response.body() != null && response.body().status.equals("ok")) {
                    mData = response.body().results;
                    // The row count grows from 2 to the item count plus 2 before fillData writes
                    // the header and footer.
                    mAdapter.notifyDataSetChanged();
                    fillData();
                }
                // Dismissed on every response; a non-ok response leaves the screen empty with no
                // message.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<EcomerceService.OrderDetailResponse> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(ECHistoryDetail.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs mData loaded and both mShipping and mSummary inflated. The adapter always has at least
     * the header and footer rows, which lets those views exist before data arrives. The shipping
     * name comes from the customer record, while phone and address come from the shipping record.
     */
    public void fillData() {
        TextView shippingNameLabel = (TextView)mShipping.findViewById(R.id.shippingName);
        TextView shippingPhoneLabel = (TextView)mShipping.findViewById(R.id.shippingPhone);
        TextView shippingAddressLabel = (TextView)mShipping.findViewById(R.id.shippingAddress);
        shippingNameLabel.setText(this.mData.order.customer.name);
        shippingPhoneLabel.setText(this.mData.order.shipping.phone_number);
        shippingAddressLabel.setText(this.mData.order.shipping.address);

        TextView billingName = (TextView)mShipping.findViewById(R.id.billingName);
        TextView billingTax = (TextView)mShipping.findViewById(R.id.billingTax);
        TextView billingAddress = (TextView)mShipping.findViewById(R.id.billingAddress);
        billingName.setText(this.mData.order.customer.billing.name);
        billingTax.setText(this.mData.order.customer.billing.tax);
        billingAddress.setText(this.mData.order.customer.billing.address);

        TextView quantityLabel = (TextView)mSummary.findViewById(R.id.quantityLabel);
        TextView totalLabel = (TextView)mSummary.findViewById(R.id.totalLabel);
        TextView remarkLabel = (TextView)mSummary.findViewById(R.id.remarkLabel);
        // Quantity and total are taken from the stored order, not summed from the rows.
        quantityLabel.setText(mDecimalFormat.format(this.mData.order.quantity));
        totalLabel.setText("฿"+ mDecimalFormat.format(this.mData.order.total));
        String remarkString = this.mData.order.note;
        if (remarkString != null && remarkString.length() > 0) {
            remarkLabel.setText(remarkString);
        } else {
            remarkLabel.setText("-");
        }

        // If the options menu has not been created yet, onCreateOptionsMenu reveals the bank item.
        if (this.mData.order.status.equals("create") || this.mData.order.status.equals("transfered")) {
            LinearLayout transferContainer = (LinearLayout)this.findViewById(R.id.transferContainer);
            transferContainer.setVisibility(View.VISIBLE);

            if (this.mMenu != null) {
                this.mMenu.findItem(R.id.menu_bank).setVisible(true);
            }
        }
        if (this.mode.equals("summary") && this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(this.mData.order.order_id);
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order, menu);
        this.mMenu = menu;
        // Covers the case where the order loaded before the menu was built.
        if (this.mData != null && (this.mData.order.status.equals("create") || this.mData.order.status.equals("transfered"))) {
            menu.findItem(R.id.menu_bank).setVisible(true);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        } else if (id == R.id.menu_bank) {
            Intent intent = new Intent(this, ECBank.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);

    }
    /**
     * Reads mData, so it works only once the order has loaded. It passes the order number, id and
     * total as extras to the payment screen.
     */
    public void transferNotice() {
        Intent intent = new Intent(this, ECPayment.class);
        intent.putExtra("order_number", this.mData.order.order_id);
        intent.putExtra("order_id", this.mData.order.id);
        intent.putExtra("total", this.mData.order.total);
        startActivityForResult(intent, TRANSFER_COMPLETE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancel, leaves this screen open.
        if (requestCode == TRANSFER_COMPLETE && resultCode == RESULT_OK) {
            EventBus.getDefault().post(new EcomerceMessage.UpdateHistoryList());
            finish();
        }
    }

    /**
     * Uses the same row layout as ECConfirm: header at 0, mData.items at 1 to n, footer at n+1.
     * Header and footer are inflated once and reused, and they carry no click listeners. Before
     * mData loads, only the header and footer show.
     */
    public class ConfirmAdapter extends RecyclerView.Adapter<ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec_confirm_item, parent, false);
                holder = new ViewHolder(view);
            } else if (viewType == 1) {
                if (mShipping == null) {
                    mShipping = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec_history_address, parent, false);
                }
                holder = new ViewHolder(mShipping);
            } else {
                if (mSummary == null) {
                    mSummary = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec_confirm_summary, parent, false);
                }
                holder = new ViewHolder(mSummary);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Header and footer are filled by fillData; binding only writes the item rows, where
            // position 1 maps to index 0.
            if (mData == null) return;
            if (position != 0 && position != mData.items.size()+1) {
                EcomerceService.OrderDetailItem row = mData.items.get(position-1);
                holder.titleLabel.setText(row.item.name);
                holder.categoryLabel.setText(row.category.name);
                holder.priceLabel.setText("฿"+mDecimalFormat.format(row.price));
                holder.quantityLabel.setText(row.quantity +" "+Config.getInstance().getConfig().cfg_ecommerce_unit);
                String url = Connector.generateMediaUrl(row.item.image);
                // No placeholder is set, so the image view stays empty until the picture loads.
                Picasso.with(holder.imageView.getContext()).load(url).into(holder.imageView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 items, positions 1 to 3 give type 0 and position 4 gives the footer type 2.
            if (position == 0) return 1;
            else if (mData != null && position < mData.items.size()+1) return 0;
            else return 2;
        }

        @Override
        public int getItemCount() {
            return (mData != null) ? mData.items.size() + 2 : 2;
        }
    }
    /**
     * Item-row views only; header and footer holders wrap the shared views that fillData writes to
     * directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleLabel;
        public TextView categoryLabel;
        public TextView priceLabel;
        public TextView quantityLabel;
        public ViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView)itemView.findViewById(R.id.imageView);
            this.titleLabel = (TextView)itemView.findViewById(R.id.titleLabel);
            this.categoryLabel = (TextView)itemView.findViewById(R.id.categoryLabel);
            this.priceLabel = (TextView)itemView.findViewById(R.id.priceLabel);
            this.quantityLabel = (TextView) itemView.findViewById(R.id.quantityLabel);
        }
    }
}
