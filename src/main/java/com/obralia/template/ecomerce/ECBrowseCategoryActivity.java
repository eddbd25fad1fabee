/*
 * Shows products in a two-column grid, either for one category or for a keyword search, and lets
 * the user narrow the shown items by name. onCreate picks the mode from the Intent: a "keyword"
 * extra runs a server search, otherwise the "data" extra is decoded as a ProductCategory and its
 * products are fetched by id. Both requests append results to two lists in MenuAdapter;
 * productList keeps everything loaded and searchResult holds what the grid shows. The action-bar
 * search box re-filters searchResult from productList on each text change. A tapped cell passes
 * its product as JSON to ECProductDetail.
 */
package com.obralia.template.ecomerce;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.SquareImageView;
import com.obralia.template.ecomerce.connect.EcomerceService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ECBrowseCategoryActivity extends AppCompatActivity {

    EcomerceService.ProductCategory category;
    TextView emptyTextView;
    MenuAdapter mAdapter;
    SearchView mSearchView;
    DecimalFormat decimalFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fo_menu);

        emptyTextView = (TextView)findViewById(R.id.empty);
        // Groups thousands and shows no decimals, so a price of 12500.0 prints as "12,500" with
        // the default locale's grouping symbol.
        decimalFormat = new DecimalFormat("##,###");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A keyword extra selects search mode; without it the "data" extra must hold a category.
        String keyword = getIntent().getExtras().getString("keyword", null);
        if (keyword == null) {
            String json = getIntent().getExtras().getString("data");
            Gson gson = new Gson();
            // category must be set before loadData, because the request is built from category.id.
            category = gson.fromJson(json, EcomerceService.ProductCategory.class);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(category.name);
            }

            if (mAdapter == null) {
                mAdapter = new MenuAdapter();
                // loadData only queues the request; the adapter is attached to the RecyclerView
                // below, and its rows fill in when the callback fires.
                mAdapter.loadData();
            }
        } else {
            if (mAdapter == null) {
                mAdapter = new MenuAdapter();
                mAdapter.searchData(keyword);
            }

            if (getSupportActionBar() != null) {
                // ec_search_title is used as a format string with the keyword as its argument.
                getSupportActionBar().setTitle(String.format(getString(R.string.ec_search_title), keyword));
            }
        }

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycleView);
        recyclerView.setAdapter(mAdapter);
        // The span count of 2 matches GridSpacingItemDecoration, which picks the column from even
        // or odd positions.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        recyclerView.addItemDecoration(new GridSpacingItemDecoration());
    }

    public void selectItem(int position) {
        // The grid shows the filtered list, so the position refers to searchResult
        EcomerceService.ProductItem row = mAdapter.searchResult.get(position);
        Gson gson = new Gson();

        String json = gson.toJson(row);
        Intent intent = new Intent(this, ECProductDetail.class);
        intent.putExtra("data", json);
        startActivity(intent);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Not iconified, so the text field is shown open instead of as a search icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getResources().getString(R.string.ec_product_search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering has
                // already happened on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the loaded list locally on every change, with no new request.
                mAdapter.filterWithKeyword(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Adapter
    public class MenuAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Every product received so far; filterWithKeyword rebuilds searchResult from it.
         */
        List<EcomerceService.ProductItem> productList;

        /**
         * The subset currently shown; positions in the grid and in selectItem index into this
         * list.
         */
        List<EcomerceService.ProductItem> searchResult;

        public void loadData() {
            final ProgressDialog dialog = new ProgressDialog(ECBrowseCategoryActivity.this);
            dialog.setMessage("Loading..");
            dialog.show();

            Retrofit retrofit = Connector.getInstance().getRetrofit();
            EcomerceService.API service = retrofit.create(EcomerceService.API.class);
            // The id is turned into a string by concatenation, so id 7 is sent as "7".
            Call<EcomerceService.ProductByCategoryResponse> call =  service.getProductByCategory("" + category.id);
            call.enqueue(new Callback<EcomerceService.ProductByCategoryResponse>() {
                @Override
                public void onResponse(Call<EcomerceService.ProductByCategoryResponse> call, Response<EcomerceService.ProductByCategoryResponse> response) {
                    if (response.body() != null && response.body().status.equals("ok")) {
                        if (productList == null) {
                            productList = new ArrayList<>();
                        }

                        if (searchResult == null) {
                            searchResult = new ArrayList<>();
                        }

                        // Results are added to both lists, so the grid starts unfiltered and later
                        // filtering works from the full set.
                        productList.addAll(response.body().results);
                        searchResult.addAll(response.body().results);

                        notifyDataSetChanged();

                        // The empty label is updated only after an "ok" reply: visible when no
                        // products came back, hidden otherwise.
                        if (searchResult.size() == 0) {
                            emptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            emptyTextView.setVisibility(View.GONE);
                        }
                    }

                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<EcomerceService.ProductByCategoryResponse> call, Throwable t) {
                    dialog.dismiss();
                    Toast.makeText(ECBrowseCategoryActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Handled like loadData, except that the request sends SearchParams carrying the keyword
         * instead of a category id.
         */
        public void searchData(String keyword) {
            final ProgressDialog dialog = new ProgressDialog(ECBrowseCategoryActivity.this);
            dialog.setMessage("Loading..");
            dialog.show();

            Retrofit retrofit = Connector.getInstance().getRetrofit();
            EcomerceService.API service = retrofit.create(EcomerceService.API.class);
            EcomerceService.SearchParams params = new EcomerceService.SearchParams();
            params.keyword = keyword;
            Call<EcomerceService.ProductByCategoryResponse> call =  service.searchProduct(params);
            call.enqueue(new Callback<EcomerceService.ProductByCategoryResponse>() {
                @Override
                public void onResponse(Call<EcomerceService.ProductByCategoryResponse> call, Response<EcomerceService.ProductByCategoryResponse> response) {
                    if (response.body() != null && response.body().status.equals("ok")) {
                        if (productList == null) {
                            productList = new ArrayList<>();
                        }

                        if (searchResult == null) {
                            searchResult = new ArrayList<>();
                        }

                        productList.addAll(response.body().results);
                        searchResult.addAll(response.body().results);

                        notifyDataSetChanged();

                        if (searchResult.size() == 0) {
                            emptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            emptyTextView.setVisibility(View.GONE);
                        }
                    }

                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<EcomerceService.ProductByCategoryResponse> call, Throwable t) {
                    dialog.dismiss();
                    Toast.makeText(ECBrowseCategoryActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void filterWithKeyword(String keyword) {
            // Nothing to filter until a load has succeeded
            if (searchResult == null || productList == null) {
                return;
            }

            // searchResult is cleared and refilled in place, so the adapter keeps reading the same
            // list object.
            searchResult.clear();
            if (keyword.length() > 0) {
                for (EcomerceService.ProductItem item: productList) {
                    // contains is a case-sensitive substring test: "Tea" matches "Green Tea" but
                    // not "green tea". Each item name must be non-null.
                    if (item.name.contains(keyword)) {
                        searchResult.add(item);
                    }
                }
            } else {
                // An empty keyword restores the full loaded list.
                searchResult.addAll(productList);
            }

            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.food_menu_grid_cell, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            EcomerceService.ProductItem row = searchResult.get(position);

            holder.textLable.setText(row.name);

            String url = Connector.generateMediaUrl(row.image);
            Picasso.with(ECBrowseCategoryActivity.this).load(url)
                    .placeholder(R.drawable.default_item).into(holder.imageView);

            // The baht sign is prefixed to the grouped price, so 1250.0 reads "฿1,250".
            String priceStr = "฿" + decimalFormat.format(row.price);
            holder.priceLabel.setText(priceStr);

            // Both branches set the label, because a recycled holder may still show the state of
            // an earlier row.
            if (row.is_soldout) {
                holder.soldoutLabel.setVisibility(View.VISIBLE);
            } else {
                holder.soldoutLabel.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return (searchResult != null)? searchResult.size(): 0;
        }
    }


    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        public GridSpacingItemDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            // Even positions are the left column and get full space_small on the outer side and
            // half on the inner side; odd positions mirror this. With a space_small of 16px, two
            // neighbours give 8 + 8 = 16px between them and 16px at each edge.
            if (position % 2 == 0) {
                outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small);
                outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
            } else {
                outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
                outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small);
            }

            // Only positions 0 and 1, the first row, get top space; every cell gets bottom space,
            // so rows are separated by one space_small.
            if (position < 2) {
                outRect.top = getResources().getDimensionPixelSize(R.dimen.space_small);
            } else {
                outRect.top = 0;
            }

            outRect.bottom = getResources().getDimensionPixelSize(R.dimen.space_small);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView imageView;
        public TextView textLable, priceLabel, extraLabel, soldoutLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            soldoutLabel = (TextView)itemView.findViewById(R.id.soldoutLabel);
            textLable = (TextView)itemView.findViewById(R.id.textLabel);
            priceLabel = (TextView)itemView.findViewById(R.id.priceLabel);
            extraLabel = (TextView)itemView.findViewById(R.id.extraLabel);
            imageView = (SquareImageView)itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectItem looks up searchResult with the position read at click time, so a
                    // tap after filtering opens the product shown in that cell.
                    selectItem(getAdapterPosition());
                }
            });
        }
    }
}
