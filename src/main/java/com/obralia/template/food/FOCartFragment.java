/*
 * Shows the shared FOCart as a list in which each item row has step buttons and a delete button,
 * followed by one extra summary row holding the shipping date, totals, remark field and an
 * empty-cart notice. Row edits go straight to FOCart, and the totals are recomputed from the
 * adapter's list, which is the cart's own list. Choosing a date opens a date picker and then a
 * time picker, and only after the time is picked is the combined text stored in the cart. The
 * fragment listens on the default EventBus from onCreate to onDestroy and refreshes on each
 * CartUpdate. Submitting checks login, items and date before opening FOConfirm.
 */
package com.obralia.template.food;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.food.connect.FoodService;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FOCartFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener  {

    /**
     * Created once and kept across view recreation, since onCreateView builds it only when null.
     */
    CartAdapter mAdapter;
    TextView mShippingDate, mTotalAmount, mTotalQuantity;
    EditText mRemarkField;
    RelativeLayout mEmpty;
    /**
     * The summary view is inflated here and also handed to the adapter as the view of its last
     * row.
     */
    View mSummary;

    public FOCartFragment() {
        // Required empty public constructor
    }

    public static FOCartFragment newInstance() {
        FOCartFragment fragment = new FOCartFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        EventBus.getDefault().register(this);
    }

    /**
     * Receives every object posted on the default bus; the exact-class check lets only CartUpdate
     * through, and the null check skips events that arrive before the first view is built.
     */
    @Subscribe
    public void onEvent (Object data) {
        if (data.getClass() == FoodService.CartUpdate.class) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                calculate();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Holds only the date text between onDateSet and onTimeSet, then the full date and time text.
     */
    String tempDateTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_focart, container, false);

        if (mAdapter == null) {
            mAdapter = new CartAdapter();
        }
        // Inflated without attaching, since the RecyclerView adds it when it binds the summary
        // row.
        mSummary = inflater.inflate(R.layout.fo_cart_summary, container, false);
        mShippingDate = (TextView)mSummary.findViewById(R.id.shippingDateLabel);
        mTotalQuantity = (TextView)mSummary.findViewById(R.id.quantityLabel);
        mTotalAmount = (TextView)mSummary.findViewById(R.id.totalLabel);
        mRemarkField = (EditText)mSummary.findViewById(R.id.remarkField);
        mEmpty = (RelativeLayout)mSummary.findViewById(R.id.empty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Runs after the summary labels are found, because it writes the date label and the
        // totals.
        loadData();

        Button submitBtn = (Button)view.findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doProcess();
            }
        });

        LinearLayout chooseDate = (LinearLayout)mSummary.findViewById(R.id.chooseDate);
        chooseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });

        return view;
    }

    /**
     * Opens at today's date; this fragment receives the chosen date in onDateSet.
     */
    public void pickDate () {
        Calendar now = Calendar.getInstance();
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
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Example: day 5 and monthOfYear 2 gave "05/03/" plus the year, and hour 9, minute 7
        // appends " 09:07".
        tempDateTime = String.format("%s %02d:%02d", tempDateTime, hourOfDay, minute);
        mShippingDate.setText(tempDateTime);
        FOCart.getInstance().setShippingDate(tempDateTime);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear counts from zero, hence the +1; nothing is stored in the cart until a time
        // is chosen.
        tempDateTime = String.format("%02d/%02d/%d", dayOfMonth, monthOfYear + 1, year);

        Calendar now = Calendar.getInstance();
        // The final true opens the time picker in 24-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                true
        );
        tpd.setAccentColor(getResources().getColor(R.color.ColorPrimary));
        tpd.show(getFragmentManager(), "TimePickerDialog");
    }


    public void loadData () {
        // getItems hands over the cart's live list, so rows removed or changed through FOCart show
        // here without calling setData again.
        mAdapter.setData(FOCart.getInstance().getItems());
        // The saved date is restored here so that a date chosen in an earlier session still shows.
        tempDateTime = FOCart.getInstance().getShippingDate();
        // Null when no date was ever completed; the label then keeps its layout text.
        if (tempDateTime != null) {
            mShippingDate.setText(tempDateTime);
        }
        calculate();
    }

    /**
     * Sums over the adapter's list with int arithmetic: rows of (quantity 2, price 50) and
     * (quantity 1, price 120) show quantity 3 and total "฿220".
     */
    public void calculate() {
        int quantity = 0;
        int total = 0;

        for(FOCart.CartData data : mAdapter.items) {
            quantity += data.quantity;
            total += (data.quantity * data.price);
        }

        mTotalQuantity.setText(quantity + "");
        mTotalAmount.setText("฿" + total);
    }

    /**
     * The index is fixed when the dialog opens and is removed only if OK is tapped.
     */
    public void doDelete(final int index) {
        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
            .setMessage(R.string.fo_confirm_delete)
            .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FOCart.getInstance().removeItem(index);
                    mAdapter.notifyDataSetChanged();
                    calculate();
                }
            })
            .setNegativeButton(R.string.obralia_common_cancel, null)
            .show()
        ;
    }

    /**
     * The checks run in order: login, then a non-empty cart, then a saved date and time. The remark
     * is saved only once all three pass.
     */
    public void doProcess () {
        if (!Connector.getInstance().isLogin()) {
            needLogin();
            return;
        }
        // mAdapter.items is the cart's own list, so this checks the cart itself.
        if (mAdapter.items.size() == 0) {
            Toast.makeText(getActivity(), R.string.fo_cs_process_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The cart's date, not tempDateTime: a date whose time picker was cancelled is never saved.
        if (FOCart.getInstance().getShippingDate() == null) {
            Toast.makeText(getActivity(), R.string.fo_cs_process_date_error, Toast.LENGTH_SHORT).show();
        } else {
            FOCart.getInstance().setRemark(mRemarkField.getText().toString());

            Intent intent = new Intent(getActivity(), FOConfirm.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_cart_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true only for the order item; every other item returns false without reaching the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.order) {
            if (Connector.getInstance().isLogin()) {
                showOrderHistory();
            } else {
                needLogin();
            }
            result = true;
        }

        return result;
    }

    public void showOrderHistory () {
        Intent intent = new Intent(getActivity(), FOOrder.class);
        startActivity(intent);
    }

    /**
     * OK posts a Connector.NeedLogin on the bus for another component to act on; Cancel just
     * closes the dialog.
     */
    public void needLogin () {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(R.string.need_login_message)
                .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new Connector.NeedLogin());
                    }
                })
                .setNegativeButton(R.string.obralia_common_cancel, null);
        builder.show();
    }


    /**
     * Shows one row per cart item plus one trailing summary row, so the count is items plus one,
     * or one while no list is set.
     */
    public class CartAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<FOCart.CartData> items;

        public CartAdapter () {
            super();
        }

        public void setData (List<FOCart.CartData> data) {
            items = data;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;
            // Type 0 inflates an item row; type 1 wraps the shared summary view instead of
            // inflating a new one.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fo_cart_item, parent, false);
                holder = new ViewHolder(view);
            } else {
                holder = new ViewHolder(mSummary);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The summary row has no item to bind; it only shows the empty notice when the list is
            // empty or missing.
            if (items == null || position >= items.size()) {
                if (items == null || items.size() == 0) {
                    mEmpty.setVisibility(View.VISIBLE);
                } else {
                    mEmpty.setVisibility(View.GONE);
                }
                return;
            }

            FOCart.CartData row = items.get(position);

            holder.titleLabel.setText(row.menuName);
            holder.additionalLabel.setText(row.additionalName);
            // Example: box "Large" with boxPrice 15 shows "Large (+15)".
            holder.packageLabel.setText(String.format("%s (+%d)", row.boxName, row.boxPrice));
            holder.priceLabel.setText("฿" + row.price);
            // Quantity is set before minimum because setMinimum compares against the holder's
            // quantity to enable the step-down button.
            holder.setQuantity(row.quantity);
            holder.setMinimum(row.minimum);

            // Picasso shows the placeholder until the image loads, and shows it still if the load
            // fails.
            String url = Connector.generateMediaUrl(row.image);
            Picasso.with(holder.imageView.getContext())
                    .load(url)
                    .placeholder(R.drawable.default_item)
                    .into(holder.imageView);
        }

        /**
         * The position past the last item is the summary row.
         */
        @Override
        public int getItemViewType(int position) {
            if (items == null || position >= items.size()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 1 : items.size() + 1;
        }

    }

    /**
     * Keeps a row's quantity and minimum so the step buttons can change the count without reading
     * the cart again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageButton trashBtn;
        public TextView titleLabel, additionalLabel, quantityLabel, packageLabel, priceLabel;
        public Button stepUpBtn, stepDownBtn;
        public int minimum;
        public int quantity;

        /**
         * Only an exact match disables step-down, which keeps the row from going below its minimum
         * through this button.
         */
        public void setMinimum (int minimum) {
            this.minimum = minimum;
            if (minimum == quantity) {
                stepDownBtn.setEnabled(false);
            } else {
                stepDownBtn.setEnabled(true);
            }
        }

        public void setQuantity (int quantity) {
            this.quantity = quantity;
            quantityLabel.setText("" + quantity);
        }

        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView)view.findViewById(R.id.imageView);
            titleLabel = (TextView)view.findViewById(R.id.titleLabel);
            additionalLabel =(TextView)view.findViewById(R.id.additionalLabel);
            packageLabel = (TextView)view.findViewById(R.id.boxLabel);
            priceLabel = (TextView)view.findViewById(R.id.priceLabel);
            quantityLabel = (TextView)view.findViewById(R.id.quantityLabel);
            stepUpBtn = (Button)view.findViewById(R.id.stepUpBtn);
            stepDownBtn = (Button)view.findViewById(R.id.stepDownBtn);
            trashBtn = (ImageButton)view.findViewById(R.id.trashBtn);

            // Listeners are attached only when the view has a step-up button, and the step-down
            // button is used alongside it.
            if (stepUpBtn != null) {
                stepUpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap between a refresh and the next layout has no row (-1).
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Moving above the minimum makes stepping down possible again.
                        if (!stepDownBtn.isEnabled()) {
                            stepDownBtn.setEnabled(true);
                        }
                        quantity++;
                        quantityLabel.setText("" + quantity);
                        // adjustQuantity saves but posts no CartUpdate, so the totals are
                        // recomputed here directly.
                        FOCart.getInstance().adjustQuantity(getAdapterPosition(), quantity);
                        calculate();
                    }
                });

                stepDownBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap between a refresh and the next layout has no row (-1).
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Example: minimum 2 and quantity 3; one tap gives 2, saves it and
                        // disables this button.
                        quantity--;
                        quantityLabel.setText("" + quantity);
                        FOCart.getInstance().adjustQuantity(getAdapterPosition(), quantity);
                        if (quantity == minimum) {
                            stepDownBtn.setEnabled(false);
                        }
                        calculate();
                    }
                });
            }

            if (trashBtn != null) {
                trashBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it stays correct after earlier
                        // rows have been removed. A tap before the next layout has none (-1).
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        doDelete(getAdapterPosition());
                    }
                });
            }
        }

    }
}
