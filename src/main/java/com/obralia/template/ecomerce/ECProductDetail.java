/*
 * Shows one product's detail screen and lets the user add it to a cart. The activity decodes a
 * product from the "data" JSON extra and uses it for the title and the id. It then refetches the
 * full product by id in the background, and only on an "ok" reply replaces the field and fills the
 * rows. The submit button opens a quantity dialog prefilled with the product minimum. A number at
 * or above that minimum becomes an entry in the shared ECCart instance, and then the activity
 * closes. The product field is the state shared by displayData, addToCart and doAddCart, so they
 * read the server copy if the load finished and the intent copy otherwise.
 */
package com.obralia.template.ecomerce;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;
import com.obralia.template.ecomerce.connect.EcomerceService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ECProductDetail extends AppCompatActivity {

    public static String TAG = "ECProductDetail";

    /**
     * Starts as the copy decoded from the intent and is replaced by the server result in loadData;
     * later methods read whichever copy is current.
     */
    EcomerceService.ProductItem product;

    /**
     * Groups thousands with commas and keeps no fraction digits, so 12345.6 is shown as "12,346".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##,###");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecproduct_detail);

        // Expects the caller to put the product JSON under "data"; with no extras at all,
        // getExtras() returns null and this line throws.
        String jString = getIntent().getExtras().getString("data");

        Gson gson = new Gson();
        // The decoded copy must at least carry id and name, since the title and the detail request
        // use them before any server reply.
        product = gson.fromJson(jString, EcomerceService.ProductItem.class);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title comes from the intent copy and is not updated when loadData replaces the
            // product.
            getSupportActionBar().setTitle(product.name);
        }

        // Assigned before loadData so that displayData can disable it for sold-out products.
        mSubmitButton = (Button) findViewById(R.id.submitBtn);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart();
            }
        });

        loadData();
    }

    public void loadData(){

        final ProgressDialog dialog;

        // Blocks the screen while loading; both callbacks dismiss it.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        EcomerceService.API service = retrofit.create(EcomerceService.API.class);

        // Appending "" turns the id into the string that the service method takes.
        Call<EcomerceService.ProductDetailResponse> call = service.getProductDetailById(product.id + "");
        call.enqueue(new Callback<EcomerceService.ProductDetailResponse>() {

            @Override
            public void onResponse(Call<EcomerceService.ProductDetailResponse> call, Response<EcomerceService.ProductDetailResponse> response) {
                // With a null body or a status other than "ok", displayData is not called, so the
                // intent copy stays in place and the rows stay unfilled.
                if (response.body() != null && response.body().status.equals("ok")){
                    product = response.body().results;

                    displayData();
                }

                // Runs after displayData on success and also when the reply is rejected.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<EcomerceService.ProductDetailResponse> call, Throwable t) {

                dialog.dismiss();
                // There is no retry, so the screen stays unfilled after this message.
                Toast.makeText(ECProductDetail.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fills the views from the current product; it is called only after a successful load and
     * reveals the container last, so the rows appear together.
     */
    public void displayData(){

        ImageView imageView = (ImageView) findViewById(R.id.productImageView);
        String url = Connector.generateMediaUrl(product.image);

        Picasso.with(this).load(url).placeholder(R.drawable.default_item).into(imageView);

        // The button is only ever disabled here, never re-enabled.
        if (product.is_soldout) {
            TextView label = (TextView) findViewById(R.id.soldoutLabel);
            label.setVisibility(View.VISIBLE);

            mSubmitButton.setEnabled(false);
        }

        TextView titleLabel, detailLabel;

        // Each row is an included layout that reuses the ids textLabel and detailLabel, so each
        // lookup goes through the row container first.
        titleLabel = (TextView) findViewById(R.id.detailTitle).findViewById(R.id.textLabel);
        titleLabel.setText(R.string.ec_product_detail);

        titleLabel = (TextView) findViewById(R.id.row1).findViewById(R.id.textLabel);
        detailLabel = (TextView) findViewById(R.id.row1).findViewById(R.id.detailLabel);
        titleLabel.setText(R.string.ec_detail_title_1);
        detailLabel.setText(product.name);

        titleLabel = (TextView) findViewById(R.id.row2).findViewById(R.id.textLabel);
        detailLabel = (TextView) findViewById(R.id.row2).findViewById(R.id.detailLabel);
        titleLabel.setText(R.string.ec_detail_title_2);
        detailLabel.setText(product.code);

        //category is nullable ;-)
        try{
            // When category is null the title is already set before the exception, so only the
            // detail text keeps its layout default.
            titleLabel = (TextView) findViewById(R.id.row3).findViewById(R.id.textLabel);
            detailLabel = (TextView) findViewById(R.id.row3).findViewById(R.id.detailLabel);
            titleLabel.setText(R.string.ec_detail_title_3);
            detailLabel.setText(product.category.name);
        } catch (Exception e){
        }

        // Minimum and price get the same guard; any exception leaves that row's remaining labels
        // at their layout defaults.
        try{
            titleLabel = (TextView) findViewById(R.id.row4).findViewById(R.id.textLabel);
            detailLabel = (TextView) findViewById(R.id.row4).findViewById(R.id.detailLabel);
            titleLabel.setText(R.string.ec_detail_title_4);
            detailLabel.setText(decimalFormat.format(product.minimum));
        } catch (Exception e){
        }

        try{
            titleLabel = (TextView) findViewById(R.id.row5).findViewById(R.id.textLabel);
            detailLabel = (TextView) findViewById(R.id.row5).findViewById(R.id.detailLabel);
            titleLabel.setText(R.string.ec_detail_title_5);
            // Shows the price with the baht sign and the whole-number format, so 1500 becomes
            // "฿1,500".
            detailLabel.setText("฿" + decimalFormat.format(product.price));
        } catch (Exception e){
        }

        View contentView = findViewById(R.id.containerView);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a numeric input dialog prefilled with the minimum; the OK handler validates the
     * entry.
     */
    public void addToCart(){

        LayoutInflater adbInflater = LayoutInflater.from(ECProductDetail.this);
        View eview = adbInflater.inflate(R.layout.input_view, null, false);
        final EditText input = (EditText) eview.findViewById(R.id.inputField);
        input.setText(product.minimum + "");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);

        // The message format takes the minimum and then the configured unit, in that order.
        String description = String.format(getResources().getString(R.string.ec_add_cart_quantity_msg), product.minimum, Config.getInstance().getConfig().cfg_ecommerce_unit);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        dialogBuilder.setTitle(R.string.fo_add_cart_quantity_title)
                .setMessage(description)
                .setView(eview)
                .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String quantityText;

                        try{

                            quantityText = input.getText().toString();
                            // Empty or non-numeric text, or a number beyond int range, throws
                            // NumberFormatException; the catch below shows the same message as for
                            // a too-small number.
                            int value = Integer.parseInt(quantityText);

                            // With a minimum of 10, entering 10 adds to the cart, while 9 shows
                            // the error toast and the dialog closes without adding.
                            if (value >= product.minimum) {
                                doAddCart(value);
                            } else {

                                String description = String.format(getResources().getString(R.string.ec_add_cart_error), product.minimum, Config.getInstance().getConfig().cfg_ecommerce_unit);
                                Toast.makeText(ECProductDetail.this, description, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e){

                            e.printStackTrace();

                            String description = String.format(getResources().getString(R.string.ec_add_cart_error), product.minimum, Config.getInstance().getConfig().cfg_ecommerce_unit);
                            Toast.makeText(ECProductDetail.this, description, Toast.LENGTH_LONG).show();
                        }

                    }
                })
                .setNegativeButton(R.string.obralia_common_cancel, null)
                .show();
    }

    /**
     * Copies the current product's fields into a new cart entry, then closes the activity so the
     * user returns to the previous screen.
     */
    public void doAddCart(int quantity){

        ECCart.CartData cart = new ECCart.CartData();

        cart.quantity = quantity;
        cart.price = product.price;
        cart.itemId = product.id;
        cart.itemName = product.name;
        cart.image = product.image;
        cart.minimum = product.minimum;
        // A product without a category stores a null category name.
        cart.categoryName = product.category != null ? product.category.name : null;

        ECCart.getInstance().addItem(cart);

        Toast.makeText(this, R.string.fo_add_cart_complete, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Assigned in onCreate and read by displayData.
     */
    Button mSubmitButton;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes this activity instead of navigating to a declared parent.
        if(item.getItemId() == android.R.id.home){

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
