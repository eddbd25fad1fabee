/*
 * Shows a billing address form that is filled from the server when the screen opens and sent back
 * when Save is tapped. onCreate binds the six text fields before starting the load, because the
 * load callback writes into them. Saving copies the field text into a FoodService.BillingData,
 * shows a progress dialog for the call and reports the outcome with a toast. When started with the
 * extra "mode" set to "picker", a successful save also posts a new BillingData on the default
 * EventBus and closes the screen.
 */
package com.obralia.template.food;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.food.connect.FoodService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FOBilling extends AppCompatActivity {

    EditText mNameField, mTaxIdField, mAddressField, mAmpherField, mProvinceField, mZipField;
    /**
     * Read once in onCreate; only saveData's success path looks at it.
     */
    Boolean isPickerMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fobilling);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.fo_billing_frm_title);
        }


        // getExtras() is null when the screen was started with no extras, and getString gives null
        // when "mode" is absent; both make this line throw, which the catch absorbs, leaving
        // picker mode off.
        try {
            if (getIntent().getExtras().getString("mode").equals("picker")) {
                isPickerMode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before loadData, since the load callback sets text on these fields and would
        // hit null views otherwise.
        bindingView();
        loadData();
    }

    private void bindingView () {
        mNameField = (EditText)findViewById(R.id.nameField);
        mTaxIdField = (EditText)findViewById(R.id.taxField);
        mAddressField = (EditText)findViewById(R.id.addressField);
        mAmpherField = (EditText)findViewById(R.id.ampherField);
        mProvinceField = (EditText)findViewById(R.id.provinceField);
        mZipField = (EditText)findViewById(R.id.zipField);

        Button saveBtn = (Button)findViewById(R.id.saveButton);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });
    }

    private void loadData () {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);
        Call<FoodService.BillingResponse> call = service.getBillingAddress();
        // enqueue runs the request off the main thread and delivers the callbacks back on it, so
        // the fields can be set directly.
        call.enqueue(new Callback<FoodService.BillingResponse>() {
            @Override
            public void onResponse(Call<FoodService.BillingResponse> call, Response<FoodService.BillingResponse> response) {
                // An HTTP error gives a null body and any status other than "ok" is ignored, so
                // the fields keep whatever the layout holds.
                if (response.body() != null && response.body().status.equals("ok")) {
                    mNameField.setText(response.body().results.name);
                    mTaxIdField.setText(response.body().results.tax);
                    mAddressField.setText(response.body().results.address);
                    mAmpherField.setText(response.body().results.ampher);
                    mProvinceField.setText(response.body().results.province);
                    mZipField.setText(response.body().results.zip);
                }
            }

            // A network failure on load is ignored; the user can still type the address and save.
            @Override
            public void onFailure(Call<FoodService.BillingResponse> call, Throwable t) {

            }
        });
    }

    private void saveData () {

        // Field text is copied as is; empty fields go up as empty strings with no checks.
        FoodService.BillingData request = new FoodService.BillingData();
        request.name = mNameField.getText().toString();
        request.tax = mTaxIdField.getText().toString();
        request.address = mAddressField.getText().toString();
        request.ampher = mAmpherField.getText().toString();
        request.province = mProvinceField.getText().toString();
        request.zip = mZipField.getText().toString();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FoodService.API service = retrofit.create(FoodService.API.class);

        // Shown before the call and dismissed in both callbacks, so the user cannot tap Save again
        // behind it.
        final ProgressDialog dialog = new ProgressDialog(FOBilling.this);
        dialog.setMessage("Saving..");
        dialog.show();

        Call<FoodService.BillingUpdateComplete> call = service.updateBillingAddress(request);
        call.enqueue(new Callback<FoodService.BillingUpdateComplete>() {
            @Override
            public void onResponse(Call<FoodService.BillingUpdateComplete> call, Response<FoodService.BillingUpdateComplete> response) {
                dialog.dismiss();
                // A null body or non-"ok" status only dismisses the dialog: no toast and the
                // screen stays open.
                if (response.body() != null && response.body().status.equals("ok")) {
                    Toast.makeText(FOBilling.this, R.string.obralia_more_info_save_success, Toast.LENGTH_SHORT).show();
                    // Outside picker mode the screen stays open after a successful save.
                    if (isPickerMode) {
                        EventBus.getDefault().post(new FoodService.BillingData());
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<FoodService.BillingUpdateComplete> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(FOBilling.this, R.string.obralia_more_info_save_fail, Toast.LENGTH_SHORT).show();
                t.printStackTrace();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
