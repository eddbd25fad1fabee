/*
 * Shows a product home screen as a two-column RecyclerView grid. It has four fixed full-width rows
 * (search, category header, category cell, recommended header), followed by one grid cell per
 * recommended product. The adapter fetches the product list when the view is first created,
 * appends the recommended products and categories to its lists, and refreshes. Positions are the
 * contract shared by getSpanSize, the spacing decoration, getItemViewType, onBindViewHolder and
 * the click handler: positions 0 to 3 are fixed rows, and position minus 4 is a product index.
 * Taps open search, the category browser with the category list as JSON, or the product detail
 * with the tapped product as JSON under "data".
 */
package com.obralia.template.ecomerce;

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
import com.obralia.template.ecomerce.connect.EcomerceService;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ECProductFragment extends Fragment {

    GridLayoutManager mLayout;

    /**
     * Kept across view recreation, so the list is fetched once per fragment instance.
     */
    MenuAdapter mAdapter;

    DecimalFormat decimalFormat;

    public static ECProductFragment newInstance() {

        ECProductFragment fragment = new ECProductFragment();

        return fragment;
    }

    public ECProductFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same whole-number grouping as the detail screen, so 1500 shows as "1,500".
        decimalFormat = new DecimalFormat("##,###");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreateView can run again after the view is destroyed; reusing the adapter avoids a
        // second request and duplicated items, because loadData appends.
        if (mAdapter == null){
            mAdapter = new MenuAdapter();

            mAdapter.loadData();
        }

        // Two columns: fixed rows take both spans, products take one each.
        mLayout = new GridLayoutManager(getActivity(), 2);
        mLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Positions 4 and 5 share the first product row, and position 6 starts the next
                // one.
                if (position < 4) {
                    //search and header rows span the full width
                    return 2;
                } else {
                    return 1;
                }
            }
        });

        View rootView = inflater.inflate(R.layout.fragment_fomenu, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);

        recyclerView.setLayoutManager(mLayout);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration());
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // A view being removed gives NO_POSITION (-1), which falls into the else branch with
            // zero offsets.
            int position = parent.getChildAdapterPosition(view);

            if (position >= 4){

                // Products start at position 4, so even positions are the left column. The outer
                // edge gets full spacing and the inner edge half, so the gap between two cells
                // equals one spacing; with 16px, the left cell gets 16/8, the right cell 8/16, and
                // the middle gap is 16.
                if (position % 2 == 0) {

                    //left column
                    outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small);
                    outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;

                } else {
                    //right column
                    outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
                    outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small);
                }

                outRect.top = 0;
                // Only a bottom offset, so consecutive product rows are one spacing apart.
                outRect.bottom = getResources().getDimensionPixelSize(R.dimen.space_small);

            } else {

                // Fixed rows get no offsets and stay edge to edge.
                outRect.left = 0;
                outRect.right = 0;
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    }

    public class MenuAdapter extends RecyclerView.Adapter<ViewHolder>{

        /**
         * Null until the first successful response; getItemCount treats null as zero products.
         */
        List<EcomerceService.ProductItem> productList;
        List<EcomerceService.ProductCategory> categoryList;

        public void loadData(){

            Retrofit retrofit = Connector.getInstance().getRetrofit();
            EcomerceService.API service = retrofit.create(EcomerceService.API.class);

            Call<EcomerceService.ProductListResponse> call = service.getProductList();
            call.enqueue(new Callback<EcomerceService.ProductListResponse>() {

                @Override
                public void onResponse(Call<EcomerceService.ProductListResponse> call, Response<EcomerceService.ProductListResponse> response) {
                    // The lists are created lazily and then appended to rather than replaced, so
                    // each successful response adds its items after any already present.
                    if (response.body() != null && response.body().status.equals("ok")){

                        if (productList == null) {

                            productList = new ArrayList<>();
                        }

                        if (categoryList == null) {
                            categoryList = new ArrayList<>();
                        }

                        productList.addAll(response.body().results.recommend);
                        categoryList.addAll(response.body().results.category);

                        // Rebinds every row, including the fixed ones.
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<EcomerceService.ProductListResponse> call, Throwable t) {
                    // The callback can arrive after the fragment is detached, when getActivity()
                    // returns null.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.common_load_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            // Only a default; every branch below inflates its own view.
            int layoutId = R.layout.food_menu_normal_cell;

            View view;

            // Here i is the view type from getItemViewType, not a position.
            if (i == 0) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ec_search, viewGroup, false );
            } else if (i == 1) { //titlecell
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.food_menu_header, viewGroup, false );
            } else if (i == 2) { //normal cell
                layoutId = R.layout.food_menu_normal_cell;
                view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false );
            } else { //grid cell
                layoutId = R.layout.food_menu_grid_cell;
                view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false );
            }

            return new ViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0){
                return 0;
            } else if (position == 1 || position == 3) {
                return 1;
            } else if (position == 2) {
                return 2;
            } else {

                return 3;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {

            // Here i is the adapter position; the search cell has nothing to bind.
            if (i == 0){
                // search cell
            } else if (i == 1) {

                viewHolder.textLable.setText(getResources().getText(R.string.ec_product_category_title));
            } else if (i == 2) {

                viewHolder.textLable.setText(getResources().getText(R.string.ec_product_category));

            } else if (i == 3) {
                viewHolder.textLable.setText(getResources().getText(R.string.ec_product_recommend_title));
            } else {

                //start from offset 4
                int position = i - 4;

                // Position 4 maps to productList index 0; productList is non-null here because
                // getItemCount reports only four rows until it exists.
                EcomerceService.ProductItem product = productList.get(position);

                viewHolder.textLable.setText(product.name);

                String url = Connector.generateMediaUrl(product.image);

                Picasso.with(getActivity()).load(url).placeholder(R.drawable.default_item).into(viewHolder.imageView);

                viewHolder.priceLabel.setText("฿" + decimalFormat.format(product.price));

                // Visibility is set both ways because holders are recycled; a reused cell would
                // otherwise keep the sold-out label of an earlier product.
                if (product.is_soldout) {
                    viewHolder.soldoutLabel.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.soldoutLabel.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {

            if (productList != null) {
                // With 6 recommended products the grid has 10 rows.
                return productList.size() + 4;
            } else {

                return 4;
            }
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * Every field is looked up in whichever layout was inflated; ids that are absent there
         * leave the field null, and binding touches only the fields used for that type.
         */
        public TextView textLable;
        public TextView priceLabel;
        public TextView extraLabel;
        public TextView soldoutLabel;
        public SquareImageView imageView;

        public ViewHolder(View v) {
            super(v);

            textLable = (TextView) itemView.findViewById(R.id.textLabel);
            priceLabel = (TextView) itemView.findViewById(R.id.priceLabel);
            extraLabel =  (TextView) itemView.findViewById(R.id.extraLabel);
            imageView = (SquareImageView) itemView.findViewById(R.id.imageView);
            soldoutLabel = (TextView) itemView.findViewById(R.id.soldoutLabel);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION (-1) is returned when the holder is not bound, which matches
                    // none of the branches below.
                    int position = getAdapterPosition();

                    if (position == 0){

                        Intent intent = new Intent(getActivity(), ECSearchActivity.class);

                        startActivity(intent);

                    } else if (position == 2){
                        // Positions 1 and 3 are headers and do nothing when tapped.
                        selectCategory();
                    } else if (position >= 4) {
                        selectItem(position - 4);
                    }
                }
            });
        }
    }

    /**
     * Only the category part of the wrapper is set; before the first successful response
     * categoryList is null and is serialized as such.
     */
    public void selectCategory() {

        Intent intent = new Intent(getActivity(), ECBrowseActivity.class);

        Gson gson = new Gson();

        EcomerceService.ProductListObject listObject = new EcomerceService.ProductListObject();

        listObject.category = mAdapter.categoryList;

        String jString = gson.toJson(listObject);

        intent.putExtra("data", jString);

        startActivity(intent);
    }

    /**
     * position is a product index (adapter position minus 4); the whole product is serialized into
     * "data", which ECProductDetail decodes in onCreate.
     */
    public void selectItem(int position) {

        EcomerceService.ProductItem product = mAdapter.productList.get(position);

        Gson gson = new Gson();
        String jString = gson.toJson(product);

        Intent intent = new Intent(getActivity(), ECProductDetail.class);
        intent.putExtra("data", jString);

        startActivity(intent);
    }

}
