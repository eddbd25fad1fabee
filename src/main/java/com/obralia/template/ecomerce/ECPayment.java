/*
 * Collects a transfer notice for one order and posts it through Retrofit. The bank is returned by
 * ECBank through onActivityResult. onDateSet stores the picked date and immediately opens the time
 * picker, and onTimeSet joins the two into the final timestamp. sendNotice requires a bank and a
 * complete timestamp, then shows a progress dialog while the multipart call runs. The screen stays
 * open after any failure so the user can retry.
 */
package com.obralia.template.ecomerce;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.ecomerce.connect.EcomerceService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Transfer notice for one order, started for a result by ECHistoryDetail with "order_number",
 * "order_id" and "total". The bank is picked through ECBank, the date and time through two
 * chained pickers, and the amount starts at the order total. RESULT_OK is returned once the
 * server accepts the notice.
 */
public class ECPayment extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * The request code that onActivityResult checks to recognise ECBank's reply.
     */
    public static int PICK_BANK = 11;

    int orderId;
    String orderNumber;
    /**
     * The order total from the extras. It is used only to prefill the amount field.
     */
    int total;

    /**
     * The bank "name" returned by ECBank. While it is null, sendNotice refuses to send.
     */
    String mBank;
    /**
     * Set only by onTimeSet, so a date picked without then choosing a time leaves this null or at
     * its earlier value.
     */
    String mTransferDate;
    /**
     * Holds the picked date until the time picker completes the timestamp.
     */
    String mPickedDate;

    TextView mBankLabel, mDateLabel;
    EditText mAmountField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecpayment);

        // getExtras() has to be non-null, so this activity must be started with extras. A missing
        // int extra reads as 0.
        this.orderNumber = getIntent().getExtras().getString("order_number");
        this.orderId = getIntent().getExtras().getInt("order_id");
        this.total = getIntent().getExtras().getInt("total");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.ec_payment_title);
        }

        TextView orderLabel = (TextView) findViewById(R.id.orderLabel);
        orderLabel.setText(orderNumber);

        mBankLabel = (TextView) findViewById(R.id.bankLabel);
        mBankLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBank();
            }
        });

        mDateLabel = (TextView) findViewById(R.id.dateLabel);
        mDateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });

        mAmountField = (EditText) findViewById(R.id.amountField);
        // The amount field starts at the total as text. Whatever the field holds when submitting
        // is sent as is.
        mAmountField.setText("" + total);

        Button submitBtn = (Button) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotice();
            }
        });
    }

    /**
     * ECBank returns the picked account under "name", "account" and "detail".
     */
    public void pickBank() {
        Intent intent = new Intent(this, ECBank.class);
        startActivityForResult(intent, PICK_BANK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a different result code and keeps the bank chosen earlier.
        if (requestCode == PICK_BANK && resultCode == RESULT_OK) {
            mBank = data.getStringExtra("name");
            // The label shows the account and detail, while the name stored in mBank is what gets
            // sent.
            mBankLabel.setText(data.getStringExtra("account") + " - " + data.getStringExtra("detail"));
        }
    }

    public void pickDate() {
        Calendar now = Calendar.getInstance();
        // The date picker opens at today and reports the choice to onDateSet on this activity.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setAccentColor(getResources().getColor(R.color.ColorPrimary));
        dpd.show(getFragmentManager(), "DatePickerDialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear counts from 0, so day 5 with month 0 gives "05/01/<year>".
        mPickedDate = String.format("%02d/%02d/%d", dayOfMonth, monthOfYear + 1, year);

        Calendar now = Calendar.getInstance();
        // The time picker opens at the current hour and minute, and true selects the 24-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                true
        );
        tpd.setAccentColor(getResources().getColor(R.color.ColorPrimary));
        tpd.show(getFragmentManager(), "TimePickerDialog");
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // The time is added to the picked date, e.g. "05/01/2017 09:05".
        mTransferDate = String.format("%s %02d:%02d", mPickedDate, hourOfDay, minute);
        mDateLabel.setText(mTransferDate);
    }

    /**
     * Sends the notice without a slip image; the interface leaves the slip part out when it is
     * null.
     */
    public void sendNotice() {
        // The bank is checked first, so with neither bank nor date only the bank message appears.
        if (mBank == null) {
            Toast.makeText(this, R.string.ec_payment_err_bank, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mTransferDate == null) {
            Toast.makeText(this, R.string.ec_payment_err_date, Toast.LENGTH_SHORT).show();
            return;
        }
        // The amount is not parsed: empty or non-numeric text is passed to the server unchanged.
        String amount = mAmountField.getText().toString();

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        EcomerceService.API service = retrofit.create(EcomerceService.API.class);
        // Every field is sent as a multipart text body built by Connector.toRequestBody. The order
        // id is turned into text by concatenation, so 42 becomes "42".
        Call<EcomerceService.TransferResponse> call = service.transferNotify(
                Connector.toRequestBody("" + orderId),
                Connector.toRequestBody(mBank),
                Connector.toRequestBody(mTransferDate),
                Connector.toRequestBody(amount),
                null);
        call.enqueue(new Callback<EcomerceService.TransferResponse>() {
            @Override
            public void onResponse(Call<EcomerceService.TransferResponse> call, Response<EcomerceService.TransferResponse> response) {
                // Both callbacks dismiss the dialog first, so it never outlives the call.
                dialog.dismiss();
                if (response.body() != null && response.body().status.equals("ok")) {
                    Toast.makeText(ECPayment.this, R.string.ec_payment_complete, Toast.LENGTH_SHORT).show();
                    // The result is set before finish so the starting activity receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A missing body or any status other than "ok" keeps the form filled in for
                    // another try.
                    Toast.makeText(ECPayment.this, R.string.ec_payment_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<EcomerceService.TransferResponse> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(ECPayment.this, R.string.obralia_common_connection_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
