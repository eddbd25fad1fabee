/*
 * Shows the user's shipping addresses in a list fetched from the server, with one extra trailing
 * row that opens FOShippingAdd to create a new address. The list reloads on every resume, so
 * changes made in FOShippingAdd appear on return without passing any result back. In picker mode,
 * set by the intent extra "mode" equal to "picker", tapping an address posts it on the default
 * EventBus and closes the screen; otherwise tapping an address does nothing. Each row's settings
 * button offers edit, which hands the address to FOShippingAdd as JSON, or delete, which asks for
 * confirmation, calls the delete endpoint and then reloads. ShippingAdapter owns the list in
 * mItems, and the activity reads it directly by adapter position.
 */
package com.obralia.template.food;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.food.connect.FoodService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FOShipping extends AppCompatActivity {
    private static String TAG = "FOShipping";

    private ShippingAdapter mAdapter;

    /**
     * Set only in onCreate; when true, selecting an address returns it to the caller instead of
     * ignoring the tap.
     */
    Boolean isPickerMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foshipping);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.fo_shipping_frm_title);
        }

        // With no extras bundle or no "mode" key the lookup throws a NullPointerException, which
        // is caught here, so the screen stays in normal mode.
        try {
            if (this.getIntent().getExtras().getString("mode").equals("picker")) {
                isPickerMode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = findViewById(R.id.recycleView);

        // The adapter starts with null mItems, so until the first load succeeds it shows only the
        // add row.
        mAdapter = new FOShipping.ShippingAdapter();
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here covers both first display and returning from the add or edit form.
        loadShippingList();
    }

    private void loadShippingList() {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);
        Call<FoodService.ShippingResponse> call = service.getShippingList();
        call.enqueue(new Callback<FoodService.ShippingResponse>() {
            @Override
            public void onResponse(Call<FoodService.ShippingResponse> call, Response<FoodService.ShippingResponse> response) {
                // Only a non-null body with status "ok" replaces the items; on any other reply or
                // on failure the previously shown list stays as it was.
                if (response.body() != null && "ok".equals(response.body().status)) {
                    mAdapter.setItems(response.body().results.data);
                }
            }

            @Override
            public void onFailure(Call<FoodService.ShippingResponse> call, Throwable t) {

            }
        });
    }

    /**
     * With 3 addresses, positions 0 to 2 are addresses and position 3 opens the add form; with
     * mItems null the only row is position 0, which also opens the form.
     */
    public void rowSelect(final int position) {
        // The extra last row opens the form for a new address
        if (mAdapter.mItems == null || position == mAdapter.mItems.size()) {
            Intent intent = new Intent(this, FOShippingAdd.class);
            startActivity(intent);
        } else if (isPickerMode) {
            // The ShippingData object itself is posted, so a subscriber must listen for that type.
            EventBus.getDefault().post(mAdapter.mItems.get(position));
            this.finish();
        }
    }

    /**
     * Builds a two-entry menu for the row: index 0 edits, and any other index goes to delete.
     */
    public void rowChange(final int position) {

        final FOShipping activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        CharSequence[] items = new CharSequence[2];
        items[0] = getString(R.string.fo_shipping_cmd_edit);
        items[1] = getString(R.string.fo_shipping_cmd_delete);

        builder.setTitle(R.string.obralia_member_setting).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Gson gson = new Gson();
                    Intent intent = new Intent(activity, FOShippingAdd.class);
                    // The address travels as a Gson JSON string extra; FOShippingAdd parses it
                    // back and uses its id to choose update over add.
                    intent.putExtra("data", gson.toJson(mAdapter.mItems.get(position)));
                    startActivity(intent);
                } else {
                    deleteAddress(position);
                }
            }
        }).create().show();
    }

    /**
     * The position is read again from mItems when OK is pressed, so it must still point at the
     * same address by then.
     */
    public void deleteAddress(final int position) {
        new android.support.v7.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setTitle(R.string.fo_shipping_cmd_delete_confirm)
                .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The service takes the id as a string, so the numeric id is turned into
                        // one by concatenation.
                        doDeleteAddressId("" + mAdapter.mItems.get(position).id);
                    }
                })
                .setNegativeButton(R.string.obralia_common_cancel, null).show();
    }

    /**
     * Shows a progress dialog for the length of the call; on an "ok" reply the list is reloaded
     * from the server rather than edited locally.
     */
    private void doDeleteAddressId(String id) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Deleting...");
        dialog.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();

        FoodService.API service = retrofit.create(FoodService.API.class);
        Call<FoodService.ShippingUpdateComplete> call = service.deleteShippingAddress(id);
        call.enqueue(new Callback<FoodService.ShippingUpdateComplete>() {
            @Override
            public void onResponse(Call<FoodService.ShippingUpdateComplete> call, Response<FoodService.ShippingUpdateComplete> response) {
                if (response.body() != null && "ok".equals(response.body().status)) {
                    loadShippingList();
                }
                // Dismissed whatever the status, so a non-ok reply does not leave the progress
                // dialog on screen.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<FoodService.ShippingUpdateComplete> call, Throwable t) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow, enabled in onCreate, closes this screen and returns to the
        // caller.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves both row layouts; findViewById returns null for views a layout lacks, which is why
     * settingButton is checked before it is wired.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        TextView phoneNumberLabel;
        TextView addressLabel;
        ImageButton settingButton;

        public ViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.nameField);
            phoneNumberLabel = itemView.findViewById(R.id.phoneField);
            addressLabel = itemView.findViewById(R.id.addressField);
            settingButton = itemView.findViewById(R.id.settingButton);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap between a reload and the next layout has no row (-1).
                    if (ViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        rowSelect(ViewHolder.this.getAdapterPosition());
                    }
                }
            });

            if (settingButton != null) {
                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            rowChange(ViewHolder.this.getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    public class ShippingAdapter extends RecyclerView.Adapter<FOShipping.ViewHolder> {

        /**
         * Null until the first successful load; setItems swaps in the service's list as is, and
         * the activity indexes into it by adapter position.
         */
        List<FoodService.ShippingData> mItems;

        public void setItems(List<FoodService.ShippingData> data) {
            mItems = data;
            // The whole list is replaced at once, so every row is redrawn.
            notifyDataSetChanged();
        }

        @Override
        public FOShipping.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View view;

            // Type 0 from getItemViewType is an address row; anything else gets the add-row
            // layout.
            if (viewType == 0) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.shipping_list_row, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.shipping_add_row, viewGroup, false);
            }

            FOShipping.ViewHolder vh = new FOShipping.ViewHolder(view);

            return vh;
        }

        @Override
        public void onBindViewHolder(FOShipping.ViewHolder viewHolder, int position) {

            // The trailing add row sits at position equal to the size and has nothing to bind, and
            // with null items there are no addresses at all.
            if (mItems == null || position >= mItems.size())return;

            FoodService.ShippingData data = mItems.get(position);

            viewHolder.nameLabel.setText(data.name);
            viewHolder.addressLabel.setText(data.address);
            viewHolder.phoneNumberLabel.setText(data.phone_number);
        }

        @Override
        public int getItemViewType(int position) {
            // 0 = address row, 1 = trailing "add" row
            if (mItems != null ? mItems.size() != position : position != 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            // One row more than the addresses for the trailing add row; null items give a count of
            // 1.
            int count = mItems != null ? mItems.size() + 1 : 1;

            return count;
        }
    }

}
