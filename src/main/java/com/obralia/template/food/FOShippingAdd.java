/*
 * Form that creates a new shipping address or edits an existing one. When started with a "data"
 * extra it parses that JSON into ShippingData, fills the three fields, keeps the id in addressId
 * and uses the shipping form title; otherwise the fields start empty under the add title. Save
 * picks update or add by addressId, sends the field values through the food service with a
 * progress dialog shown, and finishes on any server reply, showing a success toast only for status
 * "ok". On a network failure it shows a failure toast and stays open.
 */
package com.obralia.template.food;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.food.connect.FoodService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FOShippingAdd extends AppCompatActivity {

    TextView mNameField;
    TextView mPhoneNumberField;
    TextView mAddressField;

    /**
     * Left at its default of 0 for a new address; saveAddress treats any value above 0 as an
     * existing address.
     */
    int addressId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foshipping_add);

        String json = null;

        // Extras are null when started without any, as from the list's add row, so json stays null
        // and the form is in add mode.
        if (this.getIntent().getExtras() != null) {
            json = this.getIntent().getExtras().getString("data");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (json != null) {
                getSupportActionBar().setTitle(R.string.fo_shipping_frm_title);
            } else {
                getSupportActionBar().setTitle(R.string.fo_shipping_frm_add_title);
            }
        }

        // Must run before the fields are filled, since it assigns the field references used below.
        bindingView();
        if (json != null) {
            Gson gson = new Gson();
            FoodService.ShippingData data = gson.fromJson(json, FoodService.ShippingData.class);

            mNameField.setText(data.name);
            mPhoneNumberField.setText(data.phone_number);
            mAddressField.setText(data.address);

            // If the parsed id is 0 or negative, saving goes through addAddress and creates a new
            // entry instead of updating.
            addressId = data.id;
        }
    }

    private void bindingView() {

        mNameField = findViewById(R.id.nameField);
        mPhoneNumberField = findViewById(R.id.phoneField);
        mAddressField = findViewById(R.id.addressField);

        Button saveButton = findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });
    }

    private void saveAddress() {

        // An existing address has a positive id and is updated instead of added
        if(addressId > 0) {
            editAddress();
        }else {
            addAddress();
        }

    }

    /**
     * Builds a fresh ShippingData from the three fields only; its id is left at the default.
     */
    private void addAddress() {
        FoodService.ShippingData request = new FoodService.ShippingData();
        request.name = mNameField.getText().toString();
        request.address = mAddressField.getText().toString();
        request.phone_number = mPhoneNumberField.getText().toString();

        Retrofit retrofit = Connector.getInstance().getRetrofit();

        FoodService.API service = retrofit.create(FoodService.API.class);

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Saving..");
        dialog.show();

        Call<FoodService.ShippingUpdateComplete> call = service.addShippingAddress(request);
        call.enqueue(new Callback<FoodService.ShippingUpdateComplete>() {
            @Override
            public void onResponse(Call<FoodService.ShippingUpdateComplete> call, Response<FoodService.ShippingUpdateComplete> response) {
                // Dismissed first so the dialog is closed before the activity finishes.
                dialog.dismiss();
                if (response.body() != null && "ok".equals(response.body().status)) {
                    Toast.makeText(FOShippingAdd.this, R.string.obralia_more_info_save_success, Toast.LENGTH_SHORT).show();
                }

                // Finishes on any reply, including a non-ok status, in which case no toast is
                // shown; the list screen reloads in onResume either way.
                FOShippingAdd.this.finish();

            }

            @Override
            public void onFailure(Call<FoodService.ShippingUpdateComplete> call, Throwable t) {
                // On failure the form stays open with its entered values, so the user can press
                // save again.
                dialog.dismiss();
                Toast.makeText(FOShippingAdd.this, R.string.obralia_more_info_save_fail, Toast.LENGTH_SHORT).show();
                t.printStackTrace();
            }
        });

    }

    /**
     * Same request as addAddress, but the stored id is passed separately as a string to the update
     * call.
     */
    private void editAddress() {
        FoodService.ShippingData request = new FoodService.ShippingData();
        request.name = mNameField.getText().toString();
        request.address = mAddressField.getText().toString();
        request.phone_number = mPhoneNumberField.getText().toString();

        Retrofit retrofit = Connector.getInstance().getRetrofit();

        FoodService.API service = retrofit.create(FoodService.API.class);

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Saving..");
        dialog.show();

        Call<FoodService.ShippingUpdateComplete> call = service.updateShippingAddress("" + addressId, request);
        call.enqueue(new Callback<FoodService.ShippingUpdateComplete>() {
            @Override
            public void onResponse(Call<FoodService.ShippingUpdateComplete> call, Response<FoodService.ShippingUpdateComplete> response) {
                dialog.dismiss();
                if (response.body() != null && "ok".equals(response.body().status)) {
                    Toast.makeText(FOShippingAdd.this, R.string.obralia_more_info_save_success, Toast.LENGTH_SHORT).show();
                }

                FOShippingAdd.this.finish();

            }

            @Override
            public void onFailure(Call<FoodService.ShippingUpdateComplete> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(FOShippingAdd.this, R.string.obralia_more_info_save_fail, Toast.LENGTH_SHORT).show();
                t.printStackTrace();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate just closes the form without saving.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
