/*
 * Builds the food home screen as one two-column grid. Positions 0 to 3 are fixed rows: a category
 * header, two full-width rows for normal and size L items, and a recommended header. Recommended
 * menu cards follow from position 4, two per row. MenuAdapter fetches categories and recommended
 * menus and keeps them. Clicks on the two category rows go to selectCategory and clicks on cards
 * go to selectItem; each serializes loaded data to JSON and starts the next activity. The span
 * lookup, view types, click mapping and spacing decoration all rely on cards starting at position
 * 4.
 */
package com.obralia.template.food;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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

/**
 * FOMenuFragment display category and recommend menu
 * interface is contain of 2 part
 * 1. header - contain of category list
 * 2. list grid recommend menu in grid
 *
 */
public class FOMenuFragment extends Fragment {

    MenuAdapter mAdapter;
    /**
     * Shared price format with thousands grouping. The baht sign is prepended when binding.
     */
    DecimalFormat decimalFormat;
    GridLayoutManager mLayout;

    public static FOMenuFragment newInstance() {
        FOMenuFragment fragment = new FOMenuFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decimalFormat = new DecimalFormat("##,###");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An adapter is only created and loaded when none exists. A recreated view of the same
        // fragment therefore reuses the lists already fetched instead of requesting and appending
        // them again.
        if(mAdapter == null) {
            mAdapter = new MenuAdapter();
            mAdapter.loadData();
        }

        mLayout = new GridLayoutManager(getActivity(), 2);
        mLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first four positions take both columns, and every card takes one, giving two
                // cards per row.
                return position < 4 ? 2 : 1;
            }
        });

        View view =  inflater.inflate(R.layout.fragment_fomenu, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(mLayout);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration());
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Index 0 asks the next screen for normal items and 1 for size L items, passing every loaded
     * category as JSON inside a FoodMenuResult. Any other index sends no size extra.
     */
    public void selectCategory(int index){
        // The categories are needed by the next screen, so nothing opens until they have loaded.
        if (mAdapter.foodCategory == null) {
            return;
        }
        // switch to category
        Intent intent  = new Intent(getActivity(), FOCategorySelect.class);
        Gson gson = new Gson();
        FoodService.FoodMenuResult data = new FoodService.FoodMenuResult();
        data.category = mAdapter.foodCategory;
        intent.putExtra("data", gson.toJson(data));
        if(index == 0){
            intent.putExtra("size", "normal");
        } else if(index == 1){
            intent.putExtra("size", "sizel");
        }
        startActivity(intent);
    }

    public void selectItem(int index){
        // index is the card position minus the four fixed rows. The menu is passed as JSON, which
        // FOMenuDetail reads back from the data extra.
        FoodService.FoodMenu menu = mAdapter.foodMenu.get(index);
        Gson gson = new Gson();
        String json = gson.toJson(menu);

        Intent intent = new Intent(getActivity(), FOMenuDetail.class);
        intent.putExtra("data", json);
        startActivity(intent);
    }

    public class MenuAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Both lists stay null until the first ok response. getItemCount and selectCategory treat
         * null as not yet loaded.
         */
        List<FoodService.FoodCategory> foodCategory;
        List<FoodService.FoodMenu> foodMenu;

        public void loadData() {
            Retrofit retrofit = Connector.getInstance().getRetrofit();
            FoodService.API service = retrofit.create(FoodService.API.class);
            Call<FoodService.FoodMenuResponse> call = service.getFoodMenu();
            call.enqueue(new Callback<FoodService.FoodMenuResponse>() {
                @Override
                public void onResponse(Call<FoodService.FoodMenuResponse> call, Response<FoodService.FoodMenuResponse> response) {
                    if (response.body() != null && response.body().status.equals("ok")) {
                        // The lists are created on the first success and then appended to, so each
                        // ok response adds its recommended menus and categories to what is already
                        // held.
                        if (foodMenu == null) {
                            foodMenu = new ArrayList<>();
                        }
                        if(foodCategory == null) {
                            foodCategory = new ArrayList<>();
                        }
                        foodMenu.addAll(response.body().results.recommend);
                        foodCategory.addAll(response.body().results.category);

                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<FoodService.FoodMenuResponse> call, Throwable t) {
                    // The fragment may be detached when the failure arrives, and then there is no
                    // context for the toast.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.common_load_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if(viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_menu_header, parent, false);
            } else if(viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_menu_normal_cell, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_menu_grid_cell, parent, false);
            }
            ViewHolder holder = new ViewHolder(view);

            return holder;
        }

        // header is 0, normal cell is 1, grid cell is 2
        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 3 are headers, 1 and 2 the category rows, and 4 onward cards; e.g.
            // position 5 is the second card.
            if(position == 0 || position == 3) {
                return 0;
            } else if(position == 1 || position == 2) {
                return 1;
            }
            return 2;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if(position == 0) {
                holder.textLable.setText(getResources().getText(R.string.fo_menu_category));
            } else if(position == 1) {
                holder.textLable.setText(getResources().getText(R.string.fo_menu_normal));
            } else if(position == 2) {
                holder.textLable.setText(getResources().getText(R.string.fo_menu_sizel));
            } else if(position == 3) {
                holder.textLable.setText(getResources().getText(R.string.fo_menu_recommend));
            } else {
                // gridd object
                FoodService.FoodMenu menu = foodMenu.get(position - 4);
                holder.textLable.setText(menu.name);
                String imageUrl = Connector.generateMediaUrl(menu.image);
                Picasso.with(holder.imageView.getContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.default_item)
                        .into(holder.imageView);
                // E.g. price 12500 shows as ฿12,500. Large items also get a Size L tag, and others
                // get an empty one, so a reused cell loses an old tag.
                holder.priceLabel.setText("฿" + decimalFormat.format(menu.price));
                if(menu.is_large) {
                    holder.extraLabel.setText("Size L");
                } else {
                    holder.extraLabel.setText("");
                }
            }
        }

        @Override
        public int getItemCount() {
            // The four fixed rows are counted even before loading, so the headers and category
            // rows appear while the request runs.
            return foodMenu != null ? 4 + foodMenu.size() : 4;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textLable;
        public TextView priceLabel;
        public TextView extraLabel;
        public SquareImageView imageView;

        /**
         * Shared by all three layouts. Ids missing from a layout leave those fields null, and
         * onBindViewHolder only uses the ones its row type has.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            textLable = (TextView) itemView.findViewById(R.id.textLabel);
            priceLabel = (TextView) itemView.findViewById(R.id.priceLabel);
            extraLabel = (TextView) itemView.findViewById(R.id.extraLabel);
            imageView = (SquareImageView) itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = getAdapterPosition();
                    // Positions 1 and 2 map to category indexes 0 and 1, and positions from 4 map
                    // to card indexes. The headers at 0 and 3 and NO_POSITION (-1) are ignored.
                    if(index > 0 && index < 3) {
                        // select category
                        selectCategory(index - 1);
                    } else if(index > 3) {
                        // select item
                        selectItem(index - 4);
                    }
                }
            });
        }
    }

    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        public GridSpacingItemDecoration() {}

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Position 4 is the first card, so even positions are left-column cards and odd ones
            // right-column cards.
            int index = parent.getChildAdapterPosition(view);
            if(index >= 4) {
                // The outer edge gets a full space and the inner edge half, so two neighbouring
                // cards are one full space apart, matching the outer margins. Each card also gets
                // a full space below.
                if(index % 2 == 0) {
                    outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small);
                    outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
                } else {
                    outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
                    outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small);
                }
                outRect.top = 0;
                outRect.bottom = getResources().getDimensionPixelSize(R.dimen.space_small);
            } else {
                // Fixed rows, and views with no adapter position, get no spacing.
                outRect.left = 0;
                outRect.right = 0;
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    }
}
