/*
 * Shows the menus of one food category in a two-column grid with a live search box, and opens
 * FOMenuDetail for a tapped item. The category arrives as JSON in the "data" extra; its name
 * titles the toolbar and its id selects which menus loadData requests. MenuAdapter keeps the full
 * loaded list plus a filtered copy that the grid actually shows, and each keystroke in the search
 * view rebuilds that copy. Item positions, clicks and selectItem all refer to the filtered list,
 * and the spacing decoration assumes the two columns set here.
 */
package com.obralia.template.food;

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
import com.obralia.template.food.connect.FoodService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FOMenu extends AppCompatActivity {

    MenuAdapter mAdapter;
    FoodService.FoodCategory category;
    SearchView mSearchView;
    TextView emptyTextView;
    DecimalFormat decimalFormat;
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fo_menu);


        emptyTextView = (TextView) findViewById(R.id.empty);

        // Data
        decimalFormat = new DecimalFormat("##,###");
        // Precondition: the caller passes a FoodCategory serialized with Gson under "data", and
        // Gson rebuilds it into category.
        String json = getIntent().getExtras().getString("data");
        Gson gson = new Gson();
        category = gson.fromJson(json, FoodService.FoodCategory.class);

        // ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(category.name);
        }

        // Recycle View
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);

        // A freshly created activity has no adapter yet, so this builds it and starts the request.
        if (mAdapter == null) {
            mAdapter = new MenuAdapter();
            mAdapter.loadData();
        }

        recyclerView.setAdapter(mAdapter);
        // Two columns; GridSpacingItemDecoration computes its margins for that count.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        recyclerView.addItemDecoration(new GridSpacingItemDecoration());


    }

    @Override
    protected void onDestroy() {
        // A load still under way must not leave its dialog on the closed screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    public void selectItem(int position) {
        // position indexes searchResult, the filtered list on screen, so after filtering position
        // 0 is the first match, not the first menu loaded.
        FoodService.FoodMenu row = mAdapter.searchResult.get(position);
        Gson gson = new Gson();
        // The chosen menu travels to FOMenuDetail as Gson JSON under "data", the same way this
        // activity receives its category.
        String json = gson.toJson(row);

        Intent intent = new Intent(this, FOMenuDetail.class);
        intent.putExtra("data", json);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();

        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getResources().getString(R.string.fo_menu_search));
        mSearchView.setFocusable(true);
        mSearchView.requestFocusFromTouch();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's own handling; filtering has
                // already happened on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, including when the text is cleared, which restores
                // the full list.
                mAdapter.filterWithKeyword(newText);

                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textLable, priceLabel, extraLabel;
        public SquareImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);

            textLable = (TextView) itemView.findViewById(R.id.textLabel);
            priceLabel = (TextView) itemView.findViewById(R.id.priceLabel);
            extraLabel = (TextView) itemView.findViewById(R.id.extraLabel);
            imageView = (SquareImageView) itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION (-1) comes from a tap between a filter and the next layout.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        selectItem(getAdapterPosition());
                    }
                }
            });
        }
    }

    public class MenuAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Full menu list from the server; never shown directly.
         */
        List<FoodService.FoodMenu> foodMenu;
        /**
         * The subset currently shown and clickable; getItemCount and onBindViewHolder read only
         * this list.
         */
        List<FoodService.FoodMenu> searchResult;

        public void loadData() {
            final ProgressDialog dialog = new ProgressDialog(FOMenu.this);
            dialog.setMessage("Loading..");
            dialog.show();
            // Kept so onDestroy can dismiss it if the activity closes before the reply.
            mDialog = dialog;

            Retrofit retrofit = Connector.getInstance().getRetrofit();
            FoodService.API service = retrofit.create(FoodService.API.class);

            // "" + category.id turns the id into the string the service call takes.
            Call<FoodService.MenuResponse> call = service.getMenuByCategory("" + category.id);
            call.enqueue(new Callback<FoodService.MenuResponse>() {
                @Override
                public void onResponse(Call<FoodService.MenuResponse> call, Response<FoodService.MenuResponse> response) {
                    if (response.body() != null && response.body().status.equals("ok")) {

                        // Both lists are created on the first "ok" reply; until then they are
                        // null, getItemCount returns 0 and filterWithKeyword does nothing.
                        if (foodMenu == null) {
                            foodMenu = new ArrayList<FoodService.FoodMenu>();
                        }

                        if (searchResult == null) {
                            searchResult = new ArrayList<FoodService.FoodMenu>();
                        }

                        // The reply is appended to both lists, so right after loading the shown
                        // list equals the full one.
                        foodMenu.addAll(response.body().results);
                        searchResult.addAll(response.body().results);

                        notifyDataSetChanged();

                        // Checked after the refresh: an empty result shows the empty-state text,
                        // otherwise it is hidden.
                        if (searchResult.size() == 0) {
                            emptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            emptyTextView.setVisibility(View.GONE);
                        }
                    }

                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<FoodService.MenuResponse> call, Throwable t) {
                    // On a network failure the dialog closes and a short toast reports the error;
                    // the lists stay as they were.
                    dialog.dismiss();
                    Toast.makeText(FOMenu.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void filterWithKeyword(String keyword) {
            // Nothing to filter until the menu has been loaded
            if (searchResult == null || foodMenu == null) {
                return;
            }

            searchResult.clear();

            if (keyword.length() > 0) {
                for (FoodService.FoodMenu menu : foodMenu) {
                    // Match is a case-sensitive substring test on the name: "rice" matches "Fried
                    // rice" but not "Rice salad".
                    if (menu.name.contains(keyword)) {
                        searchResult.add(menu);
                    }
                }
            } else {
                // An empty keyword copies the full list back in its loaded order.
                searchResult.addAll(foodMenu);
            }

            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_menu_grid_cell, parent, false);
            ViewHolder vh = new ViewHolder(view);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FoodService.FoodMenu row = searchResult.get(position);
            holder.textLable.setText(row.name);

            String media = Connector.generateMediaUrl(row.image);
            Picasso.with(holder.imageView.getContext()).load(media)
                    .placeholder(R.drawable.default_item)
                    .into(holder.imageView);

            // Price is grouped with decimalFormat behind the ฿ sign, e.g. 120 becomes "฿120" and
            // 1250 becomes "฿1,250".
            holder.priceLabel.setText("฿" + decimalFormat.format(row.price));

            // The else branch clears the label so a recycled cell never keeps "Size L" from an
            // earlier row.
            if (row.is_large) {
                holder.extraLabel.setText("Size L");
            } else {
                holder.extraLabel.setText("");
            }

        }

        @Override
        public int getItemCount() {
            return searchResult != null ? searchResult.size() : 0;
        }
    }

    /**
     * Spaces a two-column grid so the outer edges and the middle gutter are equal: each cell's
     * outer side gets the full space_small and its inner side half of it, and the two halves meet
     * in the middle. With space_small of 8px, a left cell gets 8 left and 4 right and a right cell
     * 4 left and 8 right, giving an 8px gutter; an odd size such as 9 halves to 4 by integer
     * division.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            // Even positions are the left column and odd ones the right, which holds only while
            // the span count is 2.
            if (position % 2 == 0) {
                outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small);
                outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
            } else {
                outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
                outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small);
            }

            // Only the first row (positions 0 and 1) gets a top margin; later rows are separated
            // by the bottom margin each cell carries.
            if (position < 2) {
                outRect.top = getResources().getDimensionPixelSize(R.dimen.space_small);
            } else {
                outRect.top = 0;
            }

            outRect.bottom = getResources().getDimensionPixelSize(R.dimen.space_small);

        }
    }

}
