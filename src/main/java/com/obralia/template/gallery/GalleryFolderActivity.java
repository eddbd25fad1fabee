/*
 * Shows the images of one gallery folder in a two-column grid. onCreate reads the folder id and
 * name from the launching intent and builds GalleryAdapter, which fetches the folder's images
 * through GalleryService while a loading view is shown. It then attaches the adapter to the
 * RecyclerView together with a spacing decoration. When the response arrives, the adapter fills
 * its list, toggles the empty-state label, adds the image count to the title and keeps the whole
 * response as JSON. Tapping a cell hands that JSON and the tapped index to ImageSlide.
 */
package com.obralia.template.gallery;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;
import com.obralia.template.common.SquareImageView;
import com.obralia.template.gallery.connect.GalleryService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GalleryFolderActivity extends AppCompatActivity {

    GalleryAdapter mAdapter;
    GridLayoutManager mLayout;

    /**
     * Both values come from the intent extras "folder_id" and "folder_name", which
     * GalleryFragment.openFolder sets.
     */
    int folderId;
    String folderName;
    TextView mEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_folder);

        // Expects the launching intent to carry extras. A missing folder_id reads as 0 and a
        // missing folder_name as null.
        folderId = getIntent().getExtras().getInt("folder_id");
        folderName = getIntent().getExtras().getString("folder_name");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(folderName);
        }

        // On a new activity instance mAdapter is always null here. Every onCreate, including one
        // after a configuration change, therefore issues a fresh request.
        if (mAdapter == null) {
            mAdapter = new GalleryAdapter();
            mAdapter.loadData();
        }

        mLayout = new GridLayoutManager(GalleryFolderActivity.this, 2);
        // Every position takes one of the two spans, so cells sit two per row.
        mLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(mLayout);
        // The decoration picks the column from position parity, so it relies on exactly this
        // two-column layout.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration());
        recyclerView.setAdapter(mAdapter);

        // Retrofit delivers the callback enqueued above on the main thread after onCreate returns,
        // so mEmpty is already set when the callback reads it.
        mEmpty = (TextView) findViewById(R.id.empty);
    }

    public class GalleryAdapter extends RecyclerView.Adapter<ViewHolder>{
        /**
         * Holds the whole response body re-serialized with Gson. selectImage passes it to
         * ImageSlide under "json".
         */
        public String rawJson;
        /**
         * Stays null until the first successful response, and getItemCount treats null as zero
         * items.
         */
        public List<GalleryService.GalleryImage> itemList;
        public void loadData(){
            Retrofit retrofit = Connector.getInstance().getRetrofit();

            GalleryService.API service = retrofit.create(GalleryService.API.class);
            // The int id is turned into the String the path parameter takes; for example, 12
            // becomes "12".
            Call<GalleryService.GalleryFolderDetailResponse> call =
                    service.getGallery(""+folderId);

            // Shown before the request starts. Each callback dismisses it once it has handled the
            // result.
            final LoadingView loadingView = LoadingView.loadingViewWith(GalleryFolderActivity.this);
            loadingView.show();

            call.enqueue(new Callback<GalleryService.GalleryFolderDetailResponse>() {
                @Override
                public void onResponse(Call<GalleryService.GalleryFolderDetailResponse> call, Response<GalleryService.GalleryFolderDetailResponse> response) {
                    // A null body, as on a non-2xx reply, or any status other than "ok" leaves the
                    // list and views untouched. Only the loading view is dismissed.
                    if(response.body() != null && response.body().status.equals("ok")){
                        if(itemList == null){
                            itemList = new ArrayList<GalleryService.GalleryImage>();
                        }
                        // The entire response is serialized, not just the current list.
                        rawJson = new Gson().toJson(response.body());

                        // Results are appended, so the list keeps every image received since it
                        // was created.
                        itemList.addAll(response.body().results);

                        // An empty list shows mEmpty. Otherwise the title becomes folderName, a
                        // space, and then in parentheses the count followed by a fixed suffix; for
                        // example, 7 images give " (7 " plus that suffix and ")".
                        if(itemList.size()==0){
                            mEmpty.setVisibility(View.VISIBLE);
                        } else {
                            mEmpty.setVisibility(View.GONE);
                            if(getSupportActionBar() != null){
                                getSupportActionBar().setTitle(folderName+" ("+itemList.size()+" \u0e23\u0e39\u0e1b)");
                            }
                        }
                        notifyDataSetChanged();
                    }
                    loadingView.dismiss();
                }

                @Override
                public void onFailure(Call<GalleryService.GalleryFolderDetailResponse> call, Throwable t) {
                    loadingView.dismiss();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_detail_cell, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // A null row leaves mediaUrl null. Picasso then makes no request and shows only the
            // default_item placeholder.
            GalleryService.GalleryImage row = itemList.get(position);
            String mediaUrl = null;
            if (row != null) {
                mediaUrl = Connector.generateMediaUrl(row.thumbnail);
            }
            Picasso.with(GalleryFolderActivity.this).load(mediaUrl).placeholder(R.drawable.default_item).into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return itemList != null ? itemList.size() : 0;
        }

        /**
         * ImageSlide receives the tapped position under "index" and the full response JSON under
         * "json".
         */
        public void selectImage(int position) {
            Intent intent = new Intent(GalleryFolderActivity.this, ImageSlide.class);
            intent.putExtra("json", rawJson);
            intent.putExtra("index", position);
            startActivity(intent);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (SquareImageView) itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the index reflects the holder's
                    // current place in the list.
                    mAdapter.selectImage(getAdapterPosition());
                }
            });
        }
    }

    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Even positions form the left column and get full space on the outer left and half on
            // the inner right. Odd positions mirror this, so the two halves between neighbours add
            // up to one full gap. With space_small at 16px, the left cell gets 16 and 8, the right
            // cell gets 8 and 16, and the middle gap is 16. An odd value such as 15 rounds down to
            // 7 per half, giving a 14px gap.
            if (position % 2 == 0) {
                outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small);
                outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
            } else {
                outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
                outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small);
            }
            // Only positions 0 and 1, the first row, get top space. Every row gets bottom space,
            // which also separates it from the row below.
            if (position < 2) {
                outRect.top = getResources().getDimensionPixelSize(R.dimen.space_small);
            } else {
                outRect.top = 0;
            }
            outRect.bottom = getResources().getDimensionPixelSize(R.dimen.space_small);  // item bottom
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen. The item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {   //respond to menu item
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
