/*
 * Browses a product category tree, one level per screen. The starting Intent carries a
 * ProductListObject as JSON under "data"; onCreate decodes it, sets the title and fills the
 * adapter with that level's categories. A tapped row goes through nextItem. A category with
 * sub-categories opens a new instance of this same activity holding just those children, and a
 * leaf opens ECBrowseCategoryActivity with the category itself as JSON. Each level is therefore a
 * separate activity on the back stack, and Up or Back returns one level.
 */
package com.obralia.template.ecomerce;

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
import android.widget.TextView;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.ecomerce.connect.EcomerceService;

import java.util.ArrayList;
import java.util.List;

public class ECBrowseActivity extends AppCompatActivity {

    CategoryAdapter mAdapter;
    List<EcomerceService.ProductCategory> mCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focategory_select);

        // Callers must pass the level as JSON under "data"; the screen cannot start without that
        // extra.
        String data = getIntent().getExtras().getString("data");
        Gson gson = new Gson();
        EcomerceService.ProductListObject listObject = gson.fromJson(data, EcomerceService.ProductListObject.class);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A level with no categoryName gets the generic browse title; the levels opened by
            // selectCategory carry the tapped parent's name.
            if (listObject.categoryName != null) {
                getSupportActionBar().setTitle(listObject.categoryName);
            } else {
                getSupportActionBar().setTitle(R.string.ec_category_browse_title);
            }
        }

        // The same list is handed to the adapter, and setItems copies its elements into the
        // adapter's own list.
        mCategories =  listObject.category;
        mAdapter = new CategoryAdapter();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter.setItems(mCategories);
    }

    public void nextItem(int index) {
        // Reads from the adapter's list, which is in the same order as the rows on screen.
        EcomerceService.ProductCategory category = mAdapter.categories.get(index);
        // sub_category must be non-null; an empty list marks a leaf that opens the product grid.
        if (category.sub_category.size() == 0) {
            openCategory(category);
        } else {
            selectCategory(category);
        }
    }

    public void selectCategory(EcomerceService.ProductCategory data) {
        Intent intent = new Intent(this, ECBrowseActivity.class);
        Gson gson = new Gson();

        // The children are wrapped in a new ProductListObject so the next screen decodes it
        // exactly as this one did, with the tapped name as its title.
        EcomerceService.ProductListObject listObject = new EcomerceService.ProductListObject();
        listObject.category = data.sub_category;
        listObject.categoryName = data.name;
        intent.putExtra("data", gson.toJson(listObject));
        startActivity(intent);
    }

    public void openCategory(EcomerceService.ProductCategory data) {
        Intent intent = new Intent(this, ECBrowseCategoryActivity.class);
        // The leaf is sent as ProductCategory JSON, the form ECBrowseCategoryActivity decodes from
        // "data" when no keyword extra is given.
        intent.putExtra("data", new Gson().toJson(data));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



    // Class view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textLabel;
        public View accessoryItem;

        public ViewHolder(View itemView) {
            super(itemView);
            textLabel = (TextView)itemView.findViewById(R.id.textLabel);
            accessoryItem = itemView.findViewById(R.id.accessoryItem);

            // The listener reads the position at click time and passes it to nextItem, which looks
            // up the adapter's list.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextItem(getAdapterPosition());
                }
            });
        }
    }

    // Class adapter
    public class CategoryAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<EcomerceService.ProductCategory> categories;

        public void setItems(List<EcomerceService.ProductCategory> data) {

            // Created on first use; later calls append to the existing items rather than replacing
            // them.
            if (categories == null) {
                categories = new ArrayList<>();
            }

            // A null data list makes addAll throw; the exception is printed and the list keeps
            // what it had, so the screen shows no rows instead of closing.
            try {
                categories.addAll(data);
            } catch (Exception e) {
                e.printStackTrace();
            }

            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ec_menu_normal_cell, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            EcomerceService.ProductCategory row = categories.get(position);

            // With display_item_count set, a category "Shoes" with 12 items reads "Shoes (12)".
            if (row.display_item_count) {
                holder.textLabel.setText(row.name + " (" + row.item_count + ")");
            } else {
                holder.textLabel.setText(row.name);
            }

            // The accessory marks rows that lead to another level. INVISIBLE keeps its space in
            // the layout, so text stays aligned across rows.
            if (row.sub_category.size() > 0) {
                holder.accessoryItem.setVisibility(View.VISIBLE);
            } else {
                holder.accessoryItem.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return (categories != null)? categories.size(): 0;
        }
    }
}
