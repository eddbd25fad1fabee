/*
 * Shows the shopping cart held by the ECCart singleton in a RecyclerView whose last row is a
 * separately inflated summary view with totals, a remark field and an empty-state panel. The view
 * loads the cart list into CartAdapter, and calculate recomputes totals after each quantity step,
 * confirmed deletion or posted CartUpdate event. The submit button is enabled only while total
 * quantity is positive. Submitting and opening order history both check Connector login state
 * first, and without a login the fragment offers to post a NeedLogin event. EventBus registration
 * spans onCreate to onDestroy.
 */
package com.obralia.template.ecomerce;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.Iconify;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.ecomerce.connect.EcomerceService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ECCartFragment extends Fragment {

    /**
     * Kept across view recreation, because onCreateView only builds a new adapter when this is
     * null.
     */
    CartAdapter mAdapter;
    /**
     * Inflated on its own and handed to the adapter as the single footer row, so the total labels,
     * remark field and empty panel below all live inside it.
     */
    View mSummary;
    TextView mTotalQuantity;
    TextView mTotalAmount;
    EditText mRemarkField;
    RelativeLayout mEmpty;
    Button submitBtn;

    /**
     * Groups thousands with no fraction digits, e.g. 1234567 becomes "1,234,567".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##,###");

    public static ECCartFragment newInstance() {
        ECCartFragment fragment = new ECCartFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered here rather than in onCreateView, so events can arrive while no view exists;
        // onEvent's mAdapter check covers the time before the first onCreateView.
        EventBus.getDefault().register(this);
    }

    /**
     * Receives every posted type as Object, including the NeedLogin events this fragment posts
     * itself, which the class check then ignores.
     */
    @Subscribe
    public void onEvent(Object data) {

        // Exact class comparison, so a subclass of CartUpdate would not trigger a refresh.
        if (data.getClass() == EcomerceService.CartUpdate.class && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            calculate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_focart, container, false);

        if (mAdapter == null) {
            mAdapter = new CartAdapter();
        }

        // Inflated fresh on each view creation without attaching, then found by the adapter as its
        // footer row.
        mSummary = inflater.inflate(R.layout.ec_cart_summary, container, false);

        mTotalQuantity = (TextView) mSummary.findViewById(R.id.quantityLabel);
        mTotalAmount = (TextView) mSummary.findViewById(R.id.totalLabel);
        mRemarkField = (EditText) mSummary.findViewById(R.id.remarkField);
        mEmpty = (RelativeLayout) mSummary.findViewById(R.id.empty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        submitBtn = (Button) view.findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doProcess();
            }
        });

        // Must run after the summary labels and submit button are looked up, because calculate
        // writes to them.
        loadData();

        return view;
    }

    /**
     * Passes the list ECCart returns to the adapter; calculate and the click handlers then read
     * that list through mAdapter.items.
     */
    public void loadData() {

        mAdapter.setData(ECCart.getInstance().getItems());
        calculate();
    }

    /**
     * Sums quantity and quantity times price over all rows, e.g. rows (2 at 150) and (1 at 99)
     * give quantity 3 and total 399, shown as "฿399". Needs onCreateView to have run, since it
     * writes to the summary labels.
     */
    public void calculate() {

        int quantity = 0;
        int total = 0;

        for (ECCart.CartData data : mAdapter.items) {
            quantity += data.quantity;
            total += data.quantity * data.price;
        }

        mTotalQuantity.setText("" + quantity);
        mTotalAmount.setText("฿" + decimalFormat.format(total));

        if (submitBtn != null) {

            // An empty cart or all-zero quantities leave submitting disabled.
            if (quantity > 0) {
                submitBtn.setEnabled(true);
            } else {
                submitBtn.setEnabled(false);
            }
        }
    }

    /**
     * The index is an adapter position, which equals the cart index because item rows come before
     * the footer. The item is removed only when the user confirms.
     */
    public void doDelete(final int index) {

        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
            .setMessage(R.string.fo_confirm_delete)
            .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ECCart.getInstance().removeItem(index);
                    // A full refresh, since removal shifts every later row and the footer.
                    mAdapter.notifyDataSetChanged();
                    calculate();
                }
            })
            .setNegativeButton(R.string.obralia_common_cancel, null)
            .show();
    }

    /**
     * Checks login before emptiness, so a signed-out user with an empty cart sees the login prompt
     * rather than the error toast.
     */
    public void doProcess() {

        if (!Connector.getInstance().isLogin()) {

            needLogin();

        } else if (mAdapter.items.size() == 0) {

            Toast.makeText(getActivity(), R.string.ec_cs_process_error, Toast.LENGTH_SHORT).show();

        } else {

            // The remark is copied into the cart before the confirm screen starts, so it travels
            // with the cart instead of with the intent.
            ECCart.getInstance().setRemark(mRemarkField.getText().toString());
            Intent intent = new Intent(getActivity(), ECConfirm.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_cart_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.order:

                if (Connector.getInstance().isLogin()) {
                    showOrderHistory();
                } else {
                    needLogin();
                }
                // Consumed whether or not the user is logged in.
                return true;

            default:
                // Returning false lets other handlers process menu items this fragment does not
                // own.
                return false;
        }
    }

    public void showOrderHistory() {

        Intent intent = new Intent(getActivity(), ECHistory.class);
        startActivity(intent);
    }

    public void needLogin() {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        builder.setMessage(R.string.need_login_message)
                .setPositiveButton(R.string.obralia_common_ok,
                        new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // The fragment itself does not act on this event; it only
                                        // posts it.
                                        EventBus.getDefault().post(new Connector.NeedLogin());
                                    }
                                })
                .setNegativeButton(R.string.obralia_common_cancel, null);

        builder.show();
    }

    /**
     * Positions 0 to size-1 are cart items (view type 0), and position size is the summary footer
     * (view type 1).
     */
    public class CartAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<ECCart.CartData> items;

        public void setData(List<ECCart.CartData> data) {

            items = data;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            ViewHolder holder;

            if (viewType == 0) {

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec_cart_item, parent, false);

                TextView stepUpBtn = (TextView) v.findViewById(R.id.stepUpBtn);
                TextView stepDownBtn = (TextView) v.findViewById(R.id.stepDownBtn);

                // Lets Iconify render icon markup in the step buttons' text.
                Iconify.addIcons(stepUpBtn, stepDownBtn);

                holder = new ViewHolder(v);

            } else {

                // Every footer holder wraps the same mSummary view, so only one footer can be
                // shown at a time.
                holder = new ViewHolder(mSummary);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Item rows get their data bound; the footer position only toggles the empty panel,
            // visible when there are no items.
            if (items != null && position < items.size()) {

                ECCart.CartData row = items.get(position);

                holder.titleLabel.setText(row.itemName);
                holder.categoryLabel.setText(row.categoryName);
                holder.priceLabel.setText("฿" + decimalFormat.format(row.price));

                holder.setQuantity(row.quantity);
                holder.setMinimum(row.minimum);

                // Step down is allowed only above the minimum, e.g. minimum 1 and quantity 1
                // disables it and shows the lighter gray.
                if (row.quantity > row.minimum) {

                    holder.stepDownBtn.setEnabled(true);
                    holder.stepDownBtn.setTextColor(getActivity().getResources().getColor(R.color.light_gray));
                } else {
                    holder.stepDownBtn.setEnabled(false);
                    holder.stepDownBtn.setTextColor(getActivity().getResources().getColor(R.color.very_light_gray));
                }

                String url = Connector.generateMediaUrl(row.image);
                Picasso.with(holder.imageView.getContext()).load(url).placeholder(R.drawable.default_item).into(holder.imageView);

            } else if (items == null || items.size() == 0) {

                mEmpty.setVisibility(View.VISIBLE);

            } else {

                mEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewType(int position) {

            if (items != null && position < items.size()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            // The +1 is the footer, so a null list still shows the summary with its empty panel.
            return items != null ? items.size() + 1 : 1;
        }
    }

    /**
     * Serves both row types; in the footer, views absent from the summary layout come back null,
     * which is why the listeners below are guarded.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleLabel;
        public TextView categoryLabel;
        public TextView priceLabel;
        public TextView quantityLabel;

        public TextView stepUpBtn;
        public TextView stepDownBtn;
        public ImageButton trashBtn;

        /**
         * Mirror the bound row, so the click handlers can step the count locally and then push it
         * to ECCart.
         */
        public int quantity;
        public int minimum;

        /**
         * Compares with quantity, so it must follow setQuantity, as onBindViewHolder does.
         */
        public void setMinimum(int val) {
            minimum = val;
            if (val == quantity) {
                stepDownBtn.setEnabled(false);
            }
        }

        public void setQuantity(int val) {

            quantity = val;
            quantityLabel.setText("" + val);
        }

        public ViewHolder(final View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleLabel = (TextView) itemView.findViewById(R.id.titleLabel);
            categoryLabel = (TextView) itemView.findViewById(R.id.categoryLabel);
            priceLabel = (TextView) itemView.findViewById(R.id.priceLabel);
            quantityLabel = (TextView) itemView.findViewById(R.id.quantityLabel);

            stepUpBtn = (TextView) itemView.findViewById(R.id.stepUpBtn);
            stepDownBtn = (TextView) itemView.findViewById(R.id.stepDownBtn);
            trashBtn = (ImageButton) itemView.findViewById(R.id.trashBtn);

            if (stepUpBtn != null) {

                stepUpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Once the count rises, step down becomes usable again, so it is
                        // re-enabled and recolored before the increment.
                        if (!stepDownBtn.isEnabled()) {
                            stepDownBtn.setEnabled(true);
                            stepDownBtn.setTextColor(getActivity().getResources().getColor(R.color.light_gray));
                        }
                        quantity++;
                        quantityLabel.setText("" + quantity);
                        // The adapter position serves as the cart index, valid because item rows
                        // precede the footer.
                        ECCart.getInstance().adjustQuantity(getAdapterPosition(), quantity);
                        calculate();
                    }
                });

                stepDownBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // There is no lower bound check here; stepping stops only because the
                        // button is disabled once quantity reaches minimum.
                        quantity--;
                        quantityLabel.setText("" + quantity);
                        ECCart.getInstance().adjustQuantity(getAdapterPosition(), quantity);

                        if (quantity == minimum) {
                            stepDownBtn.setEnabled(false);
                            stepDownBtn.setTextColor(getActivity().getResources().getColor(R.color.very_light_gray));
                        }

                        calculate();
                    }
                });
            }

            if (trashBtn != null) {

                trashBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only passes the position; removal waits for the confirmation dialog in
                        // doDelete.
                        doDelete(getAdapterPosition());
                    }
                });
            }
        }
    }
}
