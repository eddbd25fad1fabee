/*
 * Shows a list of bank accounts fetched from the server and returns the one the user taps to the
 * activity that started this screen. onCreate sets up the toolbar and the RecyclerView, then asks
 * the adapter to load. The Retrofit callback fills the adapter's list and refreshes it. A row tap
 * goes from the ViewHolder through Adapter.selectRow to pickBank, which puts the bank's name,
 * account and detail into a result Intent with RESULT_OK and closes the screen. One adapter
 * instance is shared by the activity and every ViewHolder.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.ecomerce.connect.EcomerceService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ECBank extends AppCompatActivity {

    /**
     * Created with the activity so that setupView and every holder's click listener reach the same
     * instance; its list stays null until the first successful load.
     */
    private Adapter adapter = new Adapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecbank);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.ec_bank_title);
        }

        // The adapter is attached first; loadData returns at once, and rows appear only when the
        // network callback calls notifyDataSetChanged.
        setupView();
        adapter.loadData();
    }

    public void setupView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen without calling setResult, so the caller receives the default
            // canceled result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class Adapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Null until a response with status "ok" arrives; getItemCount treats null as zero rows.
         */
        private List<EcomerceService.Bank> mData;

        public void loadData() {
            // The dialog is shown before the request is queued and dismissed in both callbacks, so
            // it covers the whole request.
            final ProgressDialog dialog = new ProgressDialog(ECBank.this);
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();

            Retrofit retrofit = Connector.getInstance().getRetrofit();
            EcomerceService.API service = retrofit.create(EcomerceService.API.class);
            Call<EcomerceService.BankResponse> call =  service.getBank();
            call.enqueue(new Callback<EcomerceService.BankResponse>() {
                @Override
                public void onResponse(Call<EcomerceService.BankResponse> call, Response<EcomerceService.BankResponse> response) {
                    // Only a non-null body whose status is exactly "ok" replaces the list; any
                    // other reply just closes the dialog with no message, while a transport
                    // failure also shows a toast.
                    if (response.body() != null && response.body().status.equals("ok")) {
                       // The list is replaced, not appended, so a later loadData shows only the
                       // newest results.
                       mData = response.body().results;
                        adapter.notifyDataSetChanged();
                    }

                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<EcomerceService.BankResponse> call, Throwable t) {
                    dialog.dismiss();
                    Toast.makeText(ECBank.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bank_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Joins account and detail with " - ", so account "123-4" with detail "Savings" reads
            // "123-4 - Savings".
            holder.detailLabel.setText(mData.get(position).account + " - " + mData.get(position).detail);

            // The name holds a short bank code. Only the five codes below have a title and logo;
            // any other code shows the code itself and no logo.
            String bank = mData.get(position).name;
            if (bank.equals("ktb")) {
                holder.titleLabel.setText(R.string.bank_ktb);
                holder.imageView.setImageResource(R.drawable.bank_ktb);
            } else if (bank.equals("bbl")) {
                holder.titleLabel.setText(R.string.bank_bbl);
                holder.imageView.setImageResource(R.drawable.bank_bbl);
            } else if (bank.equals("scb")) {
                holder.titleLabel.setText(R.string.bank_scb);
                holder.imageView.setImageResource(R.drawable.bank_scb);
            } else if (bank.equals("kbank")) {
                holder.titleLabel.setText(R.string.bank_kbank);
                holder.imageView.setImageResource(R.drawable.bank_kbank);
            } else if (bank.equals("bay")) {
                holder.titleLabel.setText(R.string.bank_bay);
                holder.imageView.setImageResource(R.drawable.bank_bay);
            } else {
                holder.titleLabel.setText(bank);
                // Holders are recycled, so the image must be cleared here; otherwise a row with an
                // unknown code could keep the logo of a bank shown earlier.
                holder.imageView.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            return (mData != null)? mData.size(): 0;
        }

        /**
         * Expects a valid index into the loaded list, as passed by the holder's click listener.
         */
        public void selectRow(int position) {

            pickBank(mData.get(position));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleLabel, detailLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            titleLabel = (TextView)itemView.findViewById(R.id.titleLabel);
            detailLabel = (TextView)itemView.findViewById(R.id.detailLabel);


            // The listener is set once per holder and reads the adapter position at click time, so
            // it stays correct after the holder is rebound to another row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.selectRow(getAdapterPosition());
                }
            });
        }
    }

    /**
     * The caller must read the extras under the keys "name", "account" and "detail"; finish
     * follows so the result is delivered right away.
     */
    public void pickBank(EcomerceService.Bank data) {
        Intent result = new Intent();
        result.putExtra("name", data.name);
        result.putExtra("account",  data.account);
        result.putExtra("detail",  data.detail);
        setResult(RESULT_OK, result);
        finish();
    }
}
