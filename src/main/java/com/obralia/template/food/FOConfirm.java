/*
 * Shows an order confirmation screen for the cart held by the FOCart singleton and sends the
 * order. onCreate registers with EventBus, fills the list with the cart items, and starts a chain
 * of requests: the shipping list first, then the billing address. The first shipping entry becomes
 * the default, and the address header view is filled once the data is in. Events from the shipping
 * and billing picker screens replace these addresses while the screen is open. The submit button
 * turns the cart and the chosen shipping address into an OrderData request. An "ok" reply clears
 * the cart and closes the screen. onDestroy unregisters and closes any loading dialog still open.
 */
package com.obralia.template.food;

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
import com.obralia.template.common.Connector;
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

public class FOConfirm extends AppCompatActivity {

    private static String TAG = "FOConfirm";

    /**
     * Rows come from FOCart, with the address header at position 0 and the summary footer after
     * the last item.
     */
    ConfirmAdapter mAdapter;
    /**
     * Stay null until a request or an event supplies them, and placeOrder refuses to send while
     * either is null.
     */
    FoodService.BillingData mBillingRawData;
    FoodService.ShippingData mShippingRawData;
    DecimalFormat mDecimalFormat;

    /**
     * Each view is inflated only once and then reused. mShipping is the view that fillAddressData
     * writes into.
     */
    View mShipping, mSummary;
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foconfirm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Registration must come before loadData, so picker events can reach onEvent. It is undone
        // in onDestroy.
        EventBus.getDefault().register(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.fo_confirm_title);
        }

        // Groups thousands with commas, so a total of 12345 shows as "12,345".
        mDecimalFormat = new DecimalFormat("##,###");

        mAdapter = new ConfirmAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(mAdapter);

        loadData();

        Button submitBtn = (Button)findViewById(R.id.submitBtn);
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
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(Object data) {
       // The classes are compared exactly, so subclasses and any other posted objects are ignored.
       // A billing event only starts a new billing request, while a shipping event uses the posted
       // object itself as the new shipping address.
       if (data.getClass() == FoodService.BillingData.class)
            loadBillingAddress();
       else if (data.getClass() == FoodService.ShippingData.class) {

            mShippingRawData = (FoodService.ShippingData)data;

            fillAddressData();
       }
    }

    public void placeOrder() {

        if (mShippingRawData == null) {
            Toast.makeText(this, R.string.fo_confirm_err_shipping, Toast.LENGTH_SHORT).show();
            return;
        } else if (mBillingRawData == null) {
            Toast.makeText(this, R.string.fo_confirm_err_billing, Toast.LENGTH_SHORT).show();
            return;
        }

        // Each cart row becomes one OrderItem that carries its ids, its quantity and a size flag.
        List<FOCart.CartData> items =  FOCart.getInstance().getItems();

        List<FoodService.OrderItem> orderItems = new ArrayList<>();
        for (FOCart.CartData row : items) {
            FoodService.OrderItem item = new FoodService.OrderItem();

            item.additional = row.additionalId;
            item.box = row.boxId;
            // The size flag is false for "normal" and true for any other value. A null size throws
            // inside equals, is caught, and counts as normal.
            try {
                if (row.size.equals("normal"))
                    item.size = false;
                else
                    item.size = true;
            } catch (Exception e) {
                item.size = false;
            }
            item.menu = row.menuId;
            item.quantity = row.quantity;

            orderItems.add(item);
        }

        FoodService.OrderData params = new FoodService.OrderData();
        params.items = orderItems;
        // Only the shipping address id is sent. The billing data is checked above but not added to
        // the request.
        params.shipping_address = mShippingRawData.id;
        params.shipping = FOCart.getInstance().getShippingDate();
        params.remark = FOCart.getInstance().getRemark();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);

        // The button stays disabled while the order is on its way, so a second tap cannot place it
        // twice.
        final View submitBtn = findViewById(R.id.submitBtn);
        submitBtn.setEnabled(false);

        Call<FoodService.OrderResponse> call = service.submitOrder(params);
        call.enqueue(new Callback<FoodService.OrderResponse>() {
            @Override
            public void onResponse(Call<FoodService.OrderResponse> call, Response<FoodService.OrderResponse> response) {
                // Only an "ok" status clears the cart and closes the screen. Any other reply or a
                // network failure keeps the cart, says the order was not placed and lets the user
                // try again.
                if (response.body() != null && response.body().status.equals("ok")) {

                    Toast.makeText(FOConfirm.this, R.string.fo_confirm_complete, Toast.LENGTH_SHORT).show();
                    FOCart.getInstance().clear();                   
                    finish();
                } else {
                    submitBtn.setEnabled(true);
                    Toast.makeText(FOConfirm.this, R.string.fo_confirm_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FoodService.OrderResponse> call, Throwable t) {
                submitBtn.setEnabled(true);
                Toast.makeText(FOConfirm.this, R.string.obralia_common_connection_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void loadData() {
        // The adapter keeps the cart's list object as it is, so the rows follow whatever FOCart
        // returns here.
        mAdapter.setData(FOCart.getInstance().getItems());
        loadShippingAddress();
    }

    public void loadShippingAddress() {
        
        // The dialog spans both requests. It is dismissed in the billing callbacks, or in onDestroy
        // when the screen closes first.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading...");
        mDialog.show();
        
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);

        // The billing request is started in both callbacks, so it runs whether the shipping list
        // loads or fails.
        Call<FoodService.ShippingResponse> call = service.getShippingList();
        call.enqueue(new Callback<FoodService.ShippingResponse>() {
            @Override
            public void onResponse(Call<FoodService.ShippingResponse> call, Response<FoodService.ShippingResponse> response) {

                if (response.body() != null && response.body().status.equals("ok")) {
                    // Only the first entry of the returned list is used as the default shipping
                    // address. An empty list leaves the field unchanged.
                    if (response.body().results.data.size() > 0) {
                        mShippingRawData = response.body().results.data.get(0);
                    }
                }
                loadBillingAddress();

            }

            @Override
            public void onFailure(Call<FoodService.ShippingResponse> call, Throwable t) {
                loadBillingAddress();
            }
        });
    }

    public void loadBillingAddress() {

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);

        Call<FoodService.BillingResponse> call = service.getBillingAddress();
        call.enqueue(new Callback<FoodService.BillingResponse>() {
            @Override
            public void onResponse(Call<FoodService.BillingResponse> call, Response<FoodService.BillingResponse> response) {

                if (response.body() != null && response.body().status.equals("ok")) {
                    if (response.body().results != null) {
                        // A reply without results leaves any earlier billing data in place.
                        mBillingRawData = response.body().results;
                    }
                }
                // Guarded because event-driven reloads run without a dialog, and onDestroy may
                // already have closed it.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                // fillAddressData writes into mShipping, so it is skipped until the header row has
                // been created. When the header is created later, onCreateViewHolder fills it with
                // whatever data has arrived by then.
                if(mShipping != null){
                    fillAddressData();
                }

            }

            @Override
            public void onFailure(Call<FoodService.BillingResponse> call, Throwable t) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if(mShipping != null) {
                    fillAddressData();
                }
            }
        });
    }

    private void fillAddressData() {
        // Each part is filled only when its data is present, so whichever address loads first can
        // show without the other.
        if (mShippingRawData != null) {
            TextView shippingNameLabel = (TextView) mShipping.findViewById(R.id.shippingName);
            TextView shippingPhoneLabel = (TextView) mShipping.findViewById(R.id.shippingPhone);
            TextView shippingAddressLabel = (TextView) mShipping.findViewById(R.id.shippingAddress);

            shippingNameLabel.setText(mShippingRawData.name);
            shippingPhoneLabel.setText(mShippingRawData.phone_number);
            shippingAddressLabel.setText(mShippingRawData.address);
        }

        if (mBillingRawData != null) {
            TextView billingName = (TextView) mShipping.findViewById(R.id.billingName);
            TextView billingTax = (TextView) mShipping.findViewById(R.id.billingTax);
            TextView billingAddress = (TextView) mShipping.findViewById(R.id.billingAddress);

            // Empty billing fields leave the label's current text in place, so a blank value does
            // not clear what is already shown.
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

    private void changeShipping() {
        Intent intent = new Intent(this, FOShipping.class);
        // The "picker" mode is passed to the picker screens. The choice made there is expected to
        // come back as the EventBus events handled in onEvent.
        intent.putExtra("mode", "picker");
        startActivity(intent);
    }

    private void changeBilling() {
        Intent intent = new Intent(this, FOBilling.class);
        intent.putExtra("mode", "picker");
        startActivity(intent);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleLabel, additionalLabel, packageLabel, priceLabel, quantityLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            titleLabel = (TextView)itemView.findViewById(R.id.titleLabel);
            additionalLabel = (TextView)itemView.findViewById(R.id.additionalLabel);
            packageLabel = (TextView)itemView.findViewById(R.id.boxLabel);
            priceLabel = (TextView)itemView.findViewById(R.id.priceLabel);
            quantityLabel = (TextView)itemView.findViewById(R.id.quantityLabel);
        }
    }

    public class ConfirmAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<FOCart.CartData> items;

        public void setData(List<FOCart.CartData> data) {
            items = data;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

           ViewHolder holder;
            // View types come from getItemViewType: 0 for a cart item, 1 for the header, and 2 for
            // the footer.
            if (viewType == 0) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fo_confirm_item, parent, false);

                holder = new ViewHolder(view);
            } else if (viewType == 1) {

                // The header view is built once and kept in mShipping. A later request for type 1
                // wraps the same view in a new holder.
                if (mShipping == null) {
                    mShipping = LayoutInflater.from(parent.getContext()).inflate(R.layout.fo_confirm_address, parent, false);

                    LinearLayout shippingContainer = (LinearLayout)mShipping.findViewById(R.id.addressContainer);
                    shippingContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeShipping();
                        }
                    });

                    LinearLayout billingContainer = (LinearLayout)mShipping.findViewById(R.id.billingContainer);
                    billingContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeBilling();
                        }
                    });

                    // Fills the header right away, in case the address requests finished before
                    // the RecyclerView asked for the header.
                    fillAddressData();
                }
                holder =  new ViewHolder(mShipping);

            } else {
                if (mSummary == null) {
                    mSummary = LayoutInflater.from(parent.getContext()).inflate(R.layout.fo_confirm_summary, parent, false);

                    TextView quantityLabel = (TextView)mSummary.findViewById(R.id.quantityLabel);
                    TextView totalLabel = (TextView)mSummary.findViewById(R.id.totalLabel);
                    TextView shippingLabel = (TextView)mSummary.findViewById(R.id.sendDateLabel);
                    TextView remarkLabel = (TextView)mSummary.findViewById(R.id.remarkLabel);

                    // The totals are worked out only when the footer is first built, so later cart
                    // changes do not update them. With a price of 50 and a quantity of 3, the
                    // total adds 150.
                    int quantity = 0;
                    int total = 0;
                    for (FOCart.CartData item : FOCart.getInstance().getItems()) {
                        quantity += item.quantity;
                        total += item.price * item.quantity;
                    }
                    quantityLabel.setText(mDecimalFormat.format(quantity));
                    totalLabel.setText("฿" + mDecimalFormat.format(total));

                    shippingLabel.setText(FOCart.getInstance().getShippingDate());

                    String remarkString = FOCart.getInstance().getRemark();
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

            // The header and footer get their text when they are created, so binding only handles
            // item rows.
            if (items == null || position == 0)
                return;

            if (position == (items.size() + 1))
                return;

            // Position 0 is the header, so item n sits at position n+1. With two items, positions
            // 1 and 2 map to items 0 and 1, and position 3 is the footer.
            FOCart.CartData row = items.get(position -1);

            holder.titleLabel.setText(row.menuName);
            holder.additionalLabel.setText(row.additionalName);
            // The box name is followed by its extra price in parentheses.
            holder.packageLabel.setText(String.format("%s (+%d)", row.boxName, row.boxPrice));
            holder.priceLabel.setText("฿" + row.price);
            holder.quantityLabel.setText(row.quantity + " กล่อง");

            // The stored image value is turned into a full URL by Connector. Picasso shows the
            // default image until the download finishes.
            String url = Connector.generateMediaUrl(row.image);
            Picasso.with(holder.imageView.getContext())
                    .load(url)
                    .placeholder(R.drawable.default_item)
                    .into(holder.imageView);

        }

        // 1 = address header, 0 = cart item, 2 = summary footer
        @Override
        public int getItemViewType(int position) {
            // With three items, position 0 gives 1, positions 1 to 3 give 0, and position 4 gives
            // 2. With no list, position 0 gives 1 and every other position gives 2.
            return position == 0 ? 1 : (items != null && position < (items.size() + 1)) ? 0 : 2;
        }

        @Override
        public int getItemCount() {
            // Adds two rows for the header and footer, so the screen always has at least those two
            // rows, even before any items are set.
            return items != null ? (items.size() + 2) : 2;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
