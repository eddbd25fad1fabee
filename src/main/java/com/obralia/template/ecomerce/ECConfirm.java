/*
 * Shows the cart as a list with an address header and a totals footer, loads the user's shipping
 * and billing addresses, and submits the cart as an order. On create, the adapter is filled from
 * ECCart, and a shipping request is chained into a billing request under one progress dialog.
 * Their results land in mShippingRawData and mBillingRawData and are drawn into the single header
 * view mShipping. Address pickers report back through EventBus events handled in onEvent.
 * Submitting needs both addresses; a successful order opens ECHistoryDetail in summary mode,
 * empties the cart and closes this screen.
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
import com.obralia.template.ecomerce.connect.EcomerceService;
import com.obralia.template.food.FOBilling;
import com.obralia.template.food.FOShipping;
import com.obralia.template.food.connect.FoodService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ECConfirm extends AppCompatActivity {
    private static String TAG = "ECConfirm";

    /**
     * Header view holding both the shipping and billing blocks. The adapter inflates it once and
     * reuses it, so fillAddressData can write to it at any time after inflation.
     */
    View mShipping;
    /**
     * Footer view with quantity, total and remark, inflated and filled once from the cart.
     */
    View mSummary;
    ConfirmAdapter mAdapter;
    /**
     * Progress dialog shared by the shipping and billing loads. It is set to null once dismissed,
     * so later billing reloads show no dialog.
     */
    ProgressDialog mDialog;

    /**
     * The chosen shipping address. It stays null until the server list or a picker event supplies
     * one, and placeOrder refuses to run while it is null.
     */
    FoodService.ShippingData mShippingRawData;
    /**
     * The billing address. It stays null until a billing load succeeds, and placeOrder refuses to
     * run while it is null.
     */
    FoodService.BillingData mBillingRawData;

    DecimalFormat mDecimalFormat;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foconfirm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Registered before any load starts so picker events reach onEvent. onDestroy unregisters
        // it; otherwise the default bus would keep referencing this finished activity.
        EventBus.getDefault().register(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.fo_confirm_title);
        }

        // Groups thousands with commas and shows no fraction digits, so 12500 prints as "12,500".
        this.mDecimalFormat = new DecimalFormat("##,###");
        // Must exist before loadData runs, because loadData calls setData on it.
        this.mAdapter = new ConfirmAdapter();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.mAdapter);

        this.loadData();

        Button submitBtn = (Button) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });
    }
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A dialog still showing when the activity closes would leak its window, so it is
        // dismissed here and the field cleared.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(Object data) {
        // Class matches are exact, so subclasses of these types are ignored. A billing event
        // triggers a fresh fetch of the billing address rather than using the event's object,
        // while a shipping event's object is stored as is.
        if (data.getClass() == FoodService.BillingData.class) {
            this.loadBillingAddress();
        } else if (data.getClass() == FoodService.ShippingData.class) {
            this.mShippingRawData = (FoodService.ShippingData)data;
            this.fillAddressData();
        }
    }
    public void placeOrder() {
        if (mShippingRawData == null) {
            Toast.makeText(this, R.string.fo_confirm_err_shipping, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mBillingRawData == null) {
            Toast.makeText(this, R.string.fo_confirm_err_billing, Toast.LENGTH_SHORT).show();
            return;
        }

        // Each cart row becomes an order item carrying only the item id and quantity; prices are
        // not part of the request.
        List<ECCart.CartData> items = ECCart.getInstance().getItems();
        List<EcomerceService.OrderItem> orderItems = new ArrayList<EcomerceService.OrderItem>();
        for (ECCart.CartData row : items) {
            EcomerceService.OrderItem orderItem = new EcomerceService.OrderItem();
            orderItem.item = row.itemId;
            orderItem.quantity = row.quantity;
            orderItems.add(orderItem);
        }

        final EcomerceService.OrderData params = new EcomerceService.OrderData();
        params.items = orderItems;
        // Only the shipping address id goes into the order data; the billing data is checked above
        // for presence only.
        params.shipping_address = this.mShippingRawData.id;

        params.remark = ECCart.getInstance().getRemark();
        // Show progress bar
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.ec_loading));
        dialog.show();
        // Dispatch api call
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        EcomerceService.API service = retrofit.create(EcomerceService.API.class);
        Call<EcomerceService.OrderResponse> call = service.submitOrder(params);
        // On status "ok" this opens the order summary, empties the cart and closes this screen, in
        // that order. Any other status, or a network failure, dismisses the dialog, says the order
        // was not placed and leaves the cart unchanged.
        call.enqueue(new Callback<EcomerceService.OrderResponse>() {
            @Override
            public void onResponse(Call<EcomerceService.OrderResponse> call, Response<EcomerceService.OrderResponse> response) {
                dialog.dismiss();
                // Requires a non-null body with status "ok"; the summary then needs
                // results.order.id from that body.
                if (response.body() != null && response.body().status.equals("ok")) {
                    openSummary(response.body().results.order.id);
                    ECCart.getInstance().clear();
                    finish();
                } else {
                    Toast.makeText(ECConfirm.this, R.string.ec_confirm_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<EcomerceService.OrderResponse> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(ECConfirm.this, R.string.obralia_common_connection_fail, Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * The "summary" mode makes ECHistoryDetail show its completion toast and put the order number
     * in its title.
     */
    public void openSummary(int orderId) {
        Intent intent = new Intent(this, ECHistoryDetail.class);
        intent.putExtra("id", orderId);
        intent.putExtra("mode", "summary");
        this.startActivity(intent);
    }
    /**
     * Fills the rows from ECCart, then starts the chained shipping-then-billing loads.
     */
    public void loadData() {
        this.mAdapter.setData(ECCart.getInstance().getItems());
        this.loadShippingAddress();
    }
    /**
     * The dialog shown here is dismissed by loadBillingAddress, so one dialog covers both
     * requests, or by onDestroy when the screen closes first. Billing is requested whether the shipping request succeeds or fails.
     */
    public void loadShippingAddress(){
        this.mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.loading));
        mDialog.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);
        Call<FoodService.ShippingResponse> call = service.getShippingList();
        call.enqueue(new Callback<FoodService.ShippingResponse>() {
            @Override
            public void onResponse(Call<FoodService.ShippingResponse> call, Response<FoodService.ShippingResponse> response) {
                // Only the first address in the list is taken. An empty list or a non-ok status
                // leaves mShippingRawData as it was, which is null on the first load.
                if (response.body() != null && response.body().status.equals("ok") && response.body().results.data.size() > 0) {
                    mShippingRawData = response.body().results.data.get(0);
                }
                loadBillingAddress();
            }

            @Override
            public void onFailure(Call<FoodService.ShippingResponse> call, Throwable t) {
                loadBillingAddress();
            }
        });
    }
    /**
     * Also called from onEvent after a billing pick. When mDialog is already null, as after the
     * first load, no dialog is touched and only the field and header are refreshed.
     */
    public void loadBillingAddress(){
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);
        Call<FoodService.BillingResponse> call = service.getBillingAddress();
        call.enqueue(new Callback<FoodService.BillingResponse>() {
            @Override
            public void onResponse(Call<FoodService.BillingResponse> call, Response<FoodService.BillingResponse> response) {
                // A failed or non-ok response keeps the previous billing data.
                if (response.body() != null && response.body().status.equals("ok") && response.body().results != null) {
                    mBillingRawData = response.body().results;
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                // If the header is not inflated yet, nothing is drawn here. The adapter calls
                // fillAddressData when it first inflates the header, so the loaded data still
                // appears.
                if (mShipping != null) {
                    fillAddressData();
                }
            }

            @Override
            public void onFailure(Call<FoodService.BillingResponse> call, Throwable t) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mShipping != null) {
                    fillAddressData();
                }
            }
        });

    }
    /**
     * Writes whichever addresses are loaded into the header. Both blocks live in mShipping, so
     * that view must be non-null whenever this is called.
     */
    private void fillAddressData() {
        if (mShippingRawData != null) {
            TextView shippingNameLabel = (TextView)mShipping.findViewById(R.id.shippingName);
            TextView shippingPhoneLabel = (TextView)mShipping.findViewById(R.id.shippingPhone);
            TextView shippingAddressLabel = (TextView)mShipping.findViewById(R.id.shippingAddress);

            shippingNameLabel.setText(mShippingRawData.name);
            shippingPhoneLabel.setText(mShippingRawData.phone_number);
            shippingAddressLabel.setText(mShippingRawData.address);
        }
        if (mBillingRawData != null) {
            TextView billingName = (TextView)mShipping.findViewById(R.id.billingName);
            TextView billingTax = (TextView)mShipping.findViewById(R.id.billingTax);
            TextView billingAddress = (TextView)mShipping.findViewById(R.id.billingAddress);

            // Only non-empty billing strings replace the layout's text, so a blank name, tax or
            // address keeps whatever the view already shows. Each string must be non-null for the
            // length check.
            if (mBillingRawData.name.length() > 0) {
                billingName.setText(mBillingRawData.name);
            }
            if (mBillingRawData.tax.length() > 0) {
                billingTax.setText(mBillingRawData.tax);
            }
            if (mBillingRawData.address.length() > 0) {
                billingAddress.setText(mBillingRawData.address);
            }
        }
    }

    /**
     * Opens the shipping list in picker mode; this screen handles ShippingData events in onEvent.
     */
    private void changeShipping(){
        Intent intent = new Intent(this, FOShipping.class);
        intent.putExtra("mode", "picker");
        startActivity(intent);
    }
    /**
     * Opens the billing screen in picker mode; a BillingData event makes onEvent reload billing
     * from the server.
     */
    private void changeBilling(){
        Intent intent = new Intent(this, FOBilling.class);
        intent.putExtra("mode", "picker");
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes the screen, and the item is still passed to super.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Row layout: position 0 is the address header (type 1), positions 1 to n are cart items (type
     * 0), and n+1 is the summary footer (type 2). With 3 items there are 5 rows and the footer
     * sits at position 4. With no list set, only the header and footer show.
     */
    public class ConfirmAdapter extends RecyclerView.Adapter<ViewHolder>{
        List<ECCart.CartData> items;
        public void setData(List<ECCart.CartData> data){
            this.items = data;
            notifyDataSetChanged();
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec_confirm_item, parent, false);
                holder = new ViewHolder(view);
            } else if (viewType == 1) {
                // The header is inflated once, and the same view is reused for any later header
                // holder. fillAddressData runs here so that addresses loaded before inflation are
                // shown.
                if (mShipping == null) {
                    mShipping = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec_confirm_address, parent, false);
                    LinearLayout shippingContainer = (LinearLayout) mShipping.findViewById(R.id.addressContainer);
                    shippingContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeShipping();
                        }
                    });
                    LinearLayout billingContainer = (LinearLayout) mShipping.findViewById(R.id.billingContainer);
                    billingContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeBilling();
                        }
                    });

                    fillAddressData();
                }
                holder = new ViewHolder(mShipping);
            } else {
                // The summary is computed once, from the cart, when the footer is first inflated.
                // Rows with quantity 2 and price 300 plus quantity 1 and price 150 give quantity 3
                // and total 750, as in the cart.
                if (mSummary == null) {
                    mSummary = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec_confirm_summary, parent, false);

                    TextView quantityLabel = (TextView)mSummary.findViewById(R.id.quantityLabel);
                    TextView totalLabel = (TextView)mSummary.findViewById(R.id.totalLabel);
                    TextView remarkLabel = (TextView)mSummary.findViewById(R.id.remarkLabel);

                    int quantity = 0;
                    int total = 0;
                    for (ECCart.CartData item: ECCart.getInstance().getItems()) {
                        quantity += item.quantity;
                        total += item.quantity * item.price;
                    }
                    quantityLabel.setText(mDecimalFormat.format(quantity));
                    totalLabel.setText("฿"+ mDecimalFormat.format(total));

                    String remarkString = ECCart.getInstance().getRemark();
                    if (remarkString != null && remarkString.length() > 0) {
                        remarkLabel.setText(remarkString);
                    } else {
                        remarkLabel.setText("-");
                    }
                }
                holder = new ViewHolder(mSummary);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Header and footer are skipped here; they are filled by fillAddressData and by the
            // inflation code, not by binding.
            if (this.items == null) return;
            if (position != 0 && position != this.items.size()+1) {
                // Position 1 maps to list index 0, because the header occupies position 0.
                ECCart.CartData row = this.items.get(position-1);
                holder.titleLabel.setText(row.itemName);
                holder.categoryLabel.setText(row.categoryName);
                holder.priceLabel.setText("฿"+mDecimalFormat.format(row.price));
                // Shows the quantity followed by the unit from the app config, such as 2 and the
                // configured unit word.
                holder.quantityLabel.setText(row.quantity +" "+Config.getInstance().getConfig().cfg_ecommerce_unit);
                String url = Connector.generateMediaUrl(row.image);
                // The stored image path is turned into a full URL, and the default item picture
                // shows while the image loads.
                Picasso.with(holder.imageView.getContext()).load(url).placeholder(R.drawable.default_item).into(holder.imageView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 2 items, position 0 gives 1, positions 1 and 2 give 0, and position 3 gives 2.
            if (position == 0) return 1;
            else if (this.items != null && position < this.items.size()+1) return 0;
            else return 2;
        }

        @Override
        public int getItemCount() {
            // The two extra rows are the header and footer, so they exist even before any list is
            // set.
            return (this.items !=null) ? this.items.size() + 2 : 2;
        }
    }
    /**
     * Looks up the item-row views. Only item rows use these fields; header and footer holders wrap
     * the shared views and are written to directly.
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
