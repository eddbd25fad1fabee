/*
 * Activity that fetches the user's profile and shows it as one list: profile rows, then an address
 * header, then address rows. onCreate calls setupView, which configures the toolbar and
 * RecyclerView and then calls loadData. loadData sends the request asynchronously. On a matching
 * reply, processData turns the first profile into two lists of Row and refreshes the adapter. The
 * adapter maps positions across both lists: indices below profileData.size() are profile rows, the
 * index equal to it is the header, and later indices map into addressData after skipping the
 * header.
 */
package com.obralia.template.custom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MitrProfileActivity extends AppCompatActivity {

    /**
     * The adapter reads both lists directly, so any change to them must be followed by a notify
     * call.
     */
    DataAdapter adapter = new DataAdapter();
    ArrayList<Row> profileData = new ArrayList<>();
    ArrayList<Row> addressData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitr_profile);

        setupView();
    }

    private void setupView() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.custom_profile);
        }

        RecyclerView recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadData();
    }

    private void loadData() {
        final LoadingView loadingView = LoadingView.loadingViewWith(this);
        loadingView.show();
        Connector connector = Connector.getInstance();
        Retrofit retrofit = connector.getRetrofit();
        MitrInterface api = retrofit.create(MitrInterface.class);
        Call<MitrModel.ProfileResponse> call = api.getUserProfile();
        call.enqueue(new Callback<MitrModel.ProfileResponse>() {
            @Override
            public void onResponse(Call<MitrModel.ProfileResponse> call, Response<MitrModel.ProfileResponse> response) {
                loadingView.dismiss();
                // Only HTTP 200 with exactly the message "Records Found." counts as data. Any
                // other reply dismisses the loader without a toast. An empty profile list shows
                // the load-error toast.
                if (response.code() == 200 && response.body().results.outputMessage.equals("Records Found.")) {
                    if (response.body().results.profiles.size() != 0) {
                        processData(response.body().results.profiles.get(0));
                    } else {
                        Toast.makeText(MitrProfileActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<MitrModel.ProfileResponse> call, Throwable t) {
                loadingView.dismiss();
                Toast.makeText(MitrProfileActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void processData(MitrModel.Profile profile) {
        // Both lists are cleared first so that a second load replaces rows instead of appending
        // them.
        profileData.clear();
        addressData.clear();

        // The title is joined to the first name with no space: title "A", first "B" and last "C"
        // give "AB C". String.format writes a null part as "null".
        String name = String.format("%s%s %s", profile.bpTitle, profile.bpFirstName, profile.bpLastName);
        // The five profile rows are always added even when a value is null; the Thai labels are
        // shown as written.
        profileData.add(new Row("ชื่อ", name));
        profileData.add(new Row("เลขที่บัตรประชาชน", profile.profileIdNo));
        profileData.add(new Row("เลขโควต้า", profile.bpCode));
        profileData.add(new Row("เบอร์โทรศัพท์", profile.profileMobile));
        profileData.add(new Row("วันเกิด", profile.profileBirthDate));
        // Address rows appear only for non-null fields, always in this fixed order.
        if (profile.houseNo != null)
            addressData.add(new Row("เลขที่", profile.houseNo));
        if (profile.soiName != null)
            addressData.add(new Row("ซอย", profile.soiName));
        if (profile.roadName != null)
            addressData.add(new Row("ถนน", profile.roadName));
        if (profile.tumboneName != null)
            addressData.add(new Row("ตำบล", profile.tumboneName));
        if (profile.amphurName != null)
            addressData.add(new Row("อำเภอ", profile.amphurName));
        if (profile.provinceName != null)
            addressData.add(new Row("จังหวัด", profile.provinceName));
        if (profile.countryName != null)
            addressData.add(new Row("ประเทศ", profile.countryName));

        adapter.notifyDataSetChanged();
    }

    // handle menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //  Adapter

    public class Row {
        public String name;
        public String detail;

        /**
         * One label and value pair for a list line.
         */
        Row(String aName, String aDetail) {
            name = aName;
            detail = aDetail;
        }

    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleLabel;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mTitleLabel = itemView.findViewById(R.id.titleLabel);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleLabel;
        TextView mDetailLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            mTitleLabel = itemView.findViewById(R.id.titleLabel);
            mDetailLabel = itemView.findViewById(R.id.detailLabel);
        }
    }


    public class DataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // View type 1, returned by getItemViewType only at the header position, inflates the
            // header layout; every other type inflates the detail layout.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_header, parent, false);
                holder = new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitr_detail, parent, false);
                holder = new ViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // With 5 profile rows and 3 address rows the count is 9. Positions 0 to 4 are profile
            // rows and 5 is the header. Positions 6 to 8 map to address indices 0 to 2 (6 - 5 - 1
            // = 0).
            if (position == profileData.size()) {
                ((HeaderViewHolder)holder).mTitleLabel.setText("ที่อยู่");
            } else if (position < profileData.size()) {
                Row data = profileData.get(position);
                ((ViewHolder) holder).mTitleLabel.setText(data.name);
                ((ViewHolder) holder).mDetailLabel.setText(data.detail);
            } else {
                Row data = addressData.get(position - profileData.size() - 1);
                ((ViewHolder) holder).mTitleLabel.setText(data.name);
                ((ViewHolder) holder).mDetailLabel.setText(data.detail);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The header sits right after the last profile row, so its position equals
            // profileData.size().
            if (position == profileData.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // Shows nothing until a profile is loaded. A profile with no address fields shows its
            // rows and the address header alone.
            if (profileData.size() != 0) {
                return profileData.size() + addressData.size() + 1;
            }
            return 0;
        }
    }

}
