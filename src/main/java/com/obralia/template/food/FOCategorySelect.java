/*
 * Lists the food categories of one menu and opens the chosen one. onCreate reads two intent
 * extras: "size" picks the toolbar title, and "data" holds a JSON menu result that Gson turns into
 * the category list given to CategoryAdapter. Each row shows a category name. A tap sends the
 * row's adapter position to openFoodMenu, which turns that category back into JSON and starts
 * FOMenu with it.
 */
package com.obralia.template.food;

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
import com.obralia.template.food.connect.FoodService;

import java.util.ArrayList;
import java.util.List;

public class FOCategorySelect extends AppCompatActivity {

    CategoryAdapter mAdapter;
    List<FoodService.FoodCategory> mCategories;
    String mSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focategory_select);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The size extra is read only inside this block, so mSize stays null when there is no
            // support action bar. Only the exact value "normal" gets the normal title, and every
            // other value gets the other one.
            mSize = getIntent().getExtras().getString("size");

            if (mSize.equals("normal"))
                getSupportActionBar().setTitle(R.string.fo_menu_normal);
            else
                getSupportActionBar().setTitle(R.string.fo_menu_sizel);
        }

        String data = getIntent().getExtras().getString("data");
        Gson gson = new Gson();
        // Gson fills FoodMenuResult by matching JSON keys to field names, and its category list is
        // what the screen shows.
        FoodService.FoodMenuResult result = gson.fromJson(data, FoodService.FoodMenuResult.class);
        mCategories = result.category;

        mAdapter = new CategoryAdapter();

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycleView);
        recyclerView.setAdapter(mAdapter);

        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);

        // setItems appends to the adapter's list, so this single call makes the list equal to the
        // parsed categories.
        mAdapter.setItems(mCategories);
    }

    public void openFoodMenu(int index) {

        // The index is an adapter position, and onBindViewHolder binds position n to
        // categories.get(n), so the index picks the row the user tapped.
        FoodService.FoodCategory category = mAdapter.categories.get(index);

        Intent intent = new Intent(this, FOMenu.class);
        // The category goes to FOMenu as a JSON string under "data", the same key this screen
        // reads its own input from.
        intent.putExtra("data", new Gson().toJson(category));
        startActivity(intent);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            textLabel = (TextView)itemView.findViewById(R.id.textLabel);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFoodMenu(getAdapterPosition());
                }
            });
        }
    }

    public class CategoryAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<FoodService.FoodCategory> categories;

        /**
         * New items are added after any already held, and the list is created on the first call,
         * so a second call would show the categories twice.
         */
        public void setItems(List<FoodService.FoodCategory> data) {
            if (categories == null)
                categories = new ArrayList<>();

            categories.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_menu_normal_cell, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            FoodService.FoodCategory row = categories.get(position);
            holder.textLabel.setText(row.name);

        }

        @Override
        public int getItemCount() {
            // Before setItems runs, the list is still null and the RecyclerView is told there are
            // zero rows.
            return categories != null ? categories.size() : 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen and returns to the one that opened it. The
        // call still falls through to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
