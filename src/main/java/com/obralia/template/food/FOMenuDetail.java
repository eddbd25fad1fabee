/*
 * Shows one food menu item passed in as JSON, fetches its full detail, and lets the user pick one
 * additional option and, for non-large items, one box before adding a quantity to the cart. The
 * activity holds the chosen indexes (additionalIndex, packageIndex), and DetailAdapter holds the
 * fetched detail. Row clicks go through checkOption, which updates an index, redraws the list and
 * calls calculate to refresh the submit button's price. The submit button opens a quantity dialog
 * in addToCart. An accepted quantity goes to doAddCart, which builds a cart entry from the detail
 * and the indexes, stores it in FOCart and closes the screen.
 */
package com.obralia.template.food;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.food.connect.FoodService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FOMenuDetail extends AppCompatActivity {
    public static String TAG = "FOMenuDetail";
    Button mSubmitButton;

    /**
     * Summary passed in by the caller. Its id selects the detail to fetch, and its is_large flag
     * decides whether a box is chosen at all.
     */
    FoodService.FoodMenu menu;
    /**
     * Offset into data.additional of the chosen additional option. It starts at 0, so the first
     * option is selected before the user touches anything.
     */
    int additionalIndex;
    /**
     * Offset into data.box of the chosen box, or -1 for large items, which have no box rows.
     * calculate only adds a box price when this is 0 or more.
     */
    int packageIndex;

    DetailAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fomenu_detail);

        additionalIndex = 0;
        packageIndex = 0;
        Bundle extras = getIntent().getExtras();
        // The extra holds a FoodMenu serialized with Gson, as FOMenuFragment.selectItem writes it.
        String json = extras.getString("data");
        // de serializable object from json
        Gson gson = new Gson();
        menu = gson.fromJson(json, FoodService.FoodMenu.class);
        if(menu.is_large) {
            packageIndex = -1;
        }

        // config toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(menu.name);
        }

        // config for adapter
        if(mAdapter == null) {
            // The adapter starts the detail request at once. The list stays empty until the
            // response arrives, because getItemCount returns 0 while data is null.
            mAdapter = new DetailAdapter();
            mAdapter.loadData();
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mSubmitButton = (Button) findViewById(R.id.submitBtn);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart();
            }
        });
    }

    // for calcuate price
    public void calculate() {
        // Adds the chosen box's price to the item price, then shows the total with the minimum
        // quantity on the button. For example, price 120 with a box of 15 gives 135, while a large
        // item (packageIndex -1) shows 120. It reads mAdapter.data, so it only runs after the
        // detail has loaded.
        int totalPrice = mAdapter.data.price;
        if(packageIndex >= 0) {
            totalPrice += (mAdapter.data.box.get(packageIndex)).price;
        }
        String label = String.format(getString(R.string.fo_detail_submit_with_message), totalPrice, mAdapter.data.minimum);
        mSubmitButton.setText(label);
    }

    public void addToCart() {
        // Nothing to add until the detail has loaded.
        if (mAdapter.data == null) {
            return;
        }
        // The dialog body is an inflated layout whose field is set to numeric input.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.input_view, null, false);
        final EditText input = (EditText) view.findViewById(R.id.inputField);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);

        // The message and both error toasts show data.minimum, so the user sees the lowest allowed
        // quantity.
        String inputMsg = String.format(getResources().getString(R.string.fo_add_cart_quantity_msg), mAdapter.data.minimum);
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.fo_add_cart_quantity_title)
                .setMessage(inputMsg)
                .setView(view)
                .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String value = input.getText().toString();
                            // An empty field makes parseInt throw, which lands in the catch below
                            // and shows the same error as a too-small quantity. With minimum 5,
                            // entering 3 or nothing both show the error, and only 5 or more
                            // reaches doAddCart.
                            int quantity = Integer.parseInt(value);

                            if(quantity >= mAdapter.data.minimum) {
                                doAddCart(quantity);
                            } else {
                                String str = String.format(getResources().getString(R.string.fo_add_cart_error), mAdapter.data.minimum);
                                Toast.makeText(FOMenuDetail.this, str, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            String str = String.format(getResources().getString(R.string.fo_add_cart_error), mAdapter.data.minimum);
                            Toast.makeText(FOMenuDetail.this, str, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.obralia_common_cancel,null)
                .show();

    }

    public void doAddCart(int quantity) {
        // The additional option comes from additionalIndex, which stays 0 unless the user picked
        // another row.
        FoodService.Additional additional = mAdapter.data.additional.get(additionalIndex);

        FOCart.CartData cart = new FOCart.CartData();
        cart.quantity = quantity;

        // Non-large items add the chosen box's price and record its id, name and price with size
        // normal. Large items record no box id or price, use the size L label as the box name, and
        // get size sizel. The stored price therefore matches what calculate showed on the button.
        int price = mAdapter.data.price;
        if(menu.is_large == false) {
            FoodService.Box box = mAdapter.data.box.get(packageIndex);
            price += box.price;
            cart.boxName = box.name;
            cart.boxId = box.id;
            cart.boxPrice = box.price;
            cart.size = "normal";
        } else {
            cart.boxName = getResources().getString(R.string.fo_menu_sizel);
            cart.size = "sizel";
        }
        cart.price = price;
        cart.menuId = mAdapter.data.id;
        cart.menuName = mAdapter.data.name;
        cart.image = mAdapter.data.image;
        cart.minimum = mAdapter.data.minimum;
        cart.additionalId = additional.id;
        cart.additionalName = additional.name;

        // add cart
        FOCart.getInstance().addItem(cart);
        Toast.makeText(this, R.string.fo_add_cart_complete, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Maps a clicked row position back to an option index, using the row layout built in
     * DetailAdapter. For example, with 3 additionals, positions 2 to 4 pick additionals 0 to 2,
     * and positions 6 onward pick boxes from 0. The detail row, both header rows and NO_POSITION
     * (-1) match neither branch and are ignored. Clicking the row that is already chosen does
     * nothing.
     */
    public void checkOption(int position) {
        int additionalCount = mAdapter.data.additional.size();
        if(position >= 2 && position < (additionalCount + 2)) {
            // click additional
            if(additionalIndex != (position - 2)) {
                additionalIndex = position - 2;
                // Redraws every row so the previous checkbox is cleared and the new one set, then
                // refreshes the price.
                mAdapter.notifyDataSetChanged();
                calculate();
            }
        } else if(position >= (additionalCount + 3)) {
            int index = position - additionalCount - 3;
            if(packageIndex != (index)) {
                packageIndex = index;
                mAdapter.notifyDataSetChanged();
                calculate();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows are laid out as: 0 detail, 1 additional header, then one row per additional, then a box
     * header and one row per box. The box section is absent for large items.
     */
    public class DetailAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Stays null until a response with status ok arrives. Failed or non-ok responses leave it
         * null.
         */
        FoodService.DetailResult data;

        public void loadData() {
            Retrofit retrofit = Connector.getInstance().getRetrofit();
            FoodService.API service = retrofit.create(FoodService.API.class);
            Call<FoodService.MenuDetailResponse> call = service.getMenuDetailById("" + menu.id);
            call.enqueue(new Callback<FoodService.MenuDetailResponse>() {
                @Override
                public void onResponse(Call<FoodService.MenuDetailResponse> call, Response<FoodService.MenuDetailResponse> response) {
                    // Only status "ok" fills data. Otherwise the list stays empty.
                    if(response.body() != null && response.body().status.equals("ok")){
                        data = response.body().results;
                        notifyDataSetChanged();
                        // calculate runs here because the button label needs the loaded price and
                        // minimum.
                        calculate();
                    }
                }

                @Override
                public void onFailure(Call<FoodService.MenuDetailResponse> call, Throwable t) {
                    // On a network failure only a toast is shown, so data stays null and the list
                    // stays empty.
                    Toast.makeText(FOMenuDetail.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // View type 0 is the detail row, 1 a header, and anything else an option row, matching
            // getItemViewType.
            if(viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_detail_data, parent, false);
            } else if(viewType == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_menu_header, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_detail_option, parent, false);
            }
            ViewHolder holder = new ViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // first cell ..
            int additionCount = data.additional.size();
            if(position == 0) {
                // detail data
                holder.titleLabel.setText(data.name);
                // The labels are fixed prefixes followed by the category name and by the size
                // string that is_large selects.
                holder.categoryLabel.setText("หมวดหมู่: " + data.category.name);
                if(data.is_large) {
                    holder.sizeLabel.setText("ขนาด: " + (getResources().getString(R.string.fo_menu_sizel)));
                } else {
                    holder.sizeLabel.setText("ขนาด: " + (getResources().getString(R.string.fo_menu_normal)));
                }
                String imageUrl = Connector.generateMediaUrl(data.image);
                Picasso.with(holder.imageView.getContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.default_item)
                        .into(holder.imageView);

                // Formats the price with a baht sign and thousands grouping, e.g. 1250 becomes
                // ฿1,250.
                DecimalFormat dFormat = new DecimalFormat("฿##,###");
                holder.priceLabel.setText(dFormat.format(data.price));
            } else if(position == 1) {
                // additional header
                holder.textLabel.setText(R.string.fo_detail_choose_additional);
            } else if(position == (additionCount + 2)) {
                // box header
                holder.textLabel.setText(R.string.fo_detail_choose_box);
            } else if(position >= 2 && position < (additionCount + 2)) {
                // addtional option
                FoodService.Additional addtion = data.additional.get(position - 2);
                holder.textLabel.setText(addtion.name);
                // The checkbox is set from additionalIndex on every bind, so notifyDataSetChanged
                // in checkOption is enough to move the check.
                if(additionalIndex == (position - 2)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else if(position >= (additionCount + 3)) {
                // package option
                FoodService.Box box = data.box.get(position - additionCount - 3);
                // Free boxes show just the name. Others show the surcharge, e.g. a box priced 10
                // reads "name (+10)".
                if(box.price == 0) {
                    holder.textLabel.setText(box.name);
                } else {
                    holder.textLabel.setText(box.name + " (+" + box.price + ")");
                }

                if(packageIndex == (position - additionCount - 3)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Both header rows share type 1. For large items, position additionCount+2 lies past
            // getItemCount, so only the additional header is shown.
            int additionCount = data.additional.size();
            if(position == 0) {
                return 0;
            } else if(position == 1 || position == (additionCount + 2)) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getItemCount() {
            // Counts the detail row, two headers, the additionals and the boxes. Large items use
            // -1 for boxSize, which drops the box header and all boxes. E.g. 3 additionals and 2
            // boxes give 1+2+3+2 = 8 rows, while a large item with 3 additionals gives 1+2+3-1 =
            // 5.
            int count = 0;
            if(data != null) {
                int additionCount = data.additional.size();
                int boxSize = data.box.size();
                if(menu.is_large) {
                    boxSize = -1;
                }
                count = 1 + 2 + additionCount + boxSize;
            }
            return count;
        }
    }

    /**
     * One holder type serves all three row layouts. Lookups for ids a layout lacks leave those
     * fields null, and each bind branch only touches the fields of its own layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textLabel;
        ImageView imageView;
        TextView titleLabel;
        TextView categoryLabel;
        TextView sizeLabel;
        TextView priceLabel;
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            // for header
            textLabel = (TextView) itemView.findViewById(R.id.textLabel);

            // for data
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleLabel = (TextView) itemView.findViewById(R.id.titleLabel);
            categoryLabel = (TextView) itemView.findViewById(R.id.categoryLabel);
            sizeLabel = (TextView) itemView.findViewById(R.id.sizeLabel);
            priceLabel = (TextView) itemView.findViewById(R.id.priceLabel);

            // for option
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

            // Every row, headers and detail included, forwards clicks to checkOption, which
            // ignores positions that are not options.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkOption(getAdapterPosition());
                }
            });
        }
    }
}
