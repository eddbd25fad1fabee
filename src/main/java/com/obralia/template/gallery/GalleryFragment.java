/*
 * Lists gallery folders in a two-column grid and opens one on tap. onCreateView creates the
 * adapter once per fragment instance, and the adapter fetches the folder list through
 * GalleryService. The adapter is then wired to the inflated RecyclerView with a fresh
 * GridLayoutManager and a spacing decoration. A successful response fills folderList and toggles
 * the empty-state label, while a failed call is ignored. Tapping a cell goes through selectFolder
 * to openFolder, which starts GalleryFolderActivity with the folder's id and name as extras.
 */
package com.obralia.template.gallery;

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

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.SquareImageView;
import com.obralia.template.gallery.connect.GalleryService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GalleryFragment extends Fragment {

    GalleryAdapter mAdapter;
    GridLayoutManager mLayout;

    TextView mEmpty;

    /**
     * Adds no arguments, because the fragment loads its own data and needs no input.
     */
    public static GalleryFragment newInstance() {
        GalleryFragment fragment = new GalleryFragment();
        return fragment;
    }

    public GalleryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter survives repeated onCreateView calls on the same fragment instance. A view
        // rebuilt from the back stack therefore reuses the loaded list instead of fetching it
        // again.
        if (mAdapter == null) {
            mAdapter = new GalleryAdapter();
            mAdapter.loadData();
        }

        // A new layout manager is built each time because a LayoutManager can be attached to only
        // one RecyclerView, and each onCreateView inflates a new one.
        mLayout = new GridLayoutManager(getActivity(), 2);
        mLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(mLayout);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration());
        recyclerView.setAdapter(mAdapter);

        // The callback is delivered later on the main thread, after this method returns, so it
        // updates the label in the most recently inflated view.
        mEmpty = (TextView) view.findViewById(R.id.empty);

        return view;
    }

    /**
     * "folder_id" and "folder_name" are the keys GalleryFolderActivity.onCreate reads back.
     */
    public void openFolder(GalleryService.GalleryFolder folder) {
        Intent intent = new Intent(getActivity(), GalleryFolderActivity.class);
        intent.putExtra("folder_id", folder.id);
        intent.putExtra("folder_name", folder.name);
        startActivity(intent);
    }

    public class GalleryAdapter extends RecyclerView.Adapter<ViewHolder>{

        /**
         * Stays null until the first successful response, and getItemCount reports zero until
         * then.
         */
        public List<GalleryService.GalleryFolder> folderList;

        public void loadData() {
            Retrofit retrofit = Connector.getInstance().getRetrofit();

            GalleryService.API service = retrofit.create(GalleryService.API.class);
            Call<GalleryService.GalleryFolderResponse> call = service.getGalleryFolder();

            call.enqueue(new Callback<GalleryService.GalleryFolderResponse>() {
                @Override
                public void onResponse(Call<GalleryService.GalleryFolderResponse> call, Response<GalleryService.GalleryFolderResponse> response) {
                    // Only a non-null body with status "ok" changes anything. There is no loading
                    // view to dismiss here.
                    if(response.body() != null && response.body().status.equals("ok")){
                        if(folderList == null){
                            folderList = new ArrayList<GalleryService.GalleryFolder>();
                        }

                        // Results are appended to whatever the list already holds.
                        folderList.addAll(response.body().results);

                        if(folderList.size() == 0){
                            mEmpty.setVisibility(View.VISIBLE);
                        } else {
                            mEmpty.setVisibility(View.GONE);
                        }
                        notifyDataSetChanged();
                    }
                }

                // A failed request changes nothing: folderList stays as it was and mEmpty is not
                // shown.
                @Override
                public void onFailure(Call<GalleryService.GalleryFolderResponse> call, Throwable t) {

                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_grid_cell, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            GalleryService.GalleryFolder row = folderList.get(position);
            holder.nameLabel.setText(row.name);
            // The count is followed by a fixed suffix; for example, total_image 12 gives "12 "
            // plus that suffix.
            holder.descriptionLabel.setText(row.total_image+" \u0e23\u0e39\u0e1b");

            String mediaUrl = null;
            // A folder without cover_image passes a null URL, so Picasso shows only the
            // default_item placeholder.
            if (row.cover_image != null) {
                mediaUrl = Connector.generateMediaUrl(row.cover_image);
            }
            Picasso.with(getActivity()).load(mediaUrl).placeholder(R.drawable.default_item).into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return folderList != null ? folderList.size() : 0;
        }

        /**
         * The position comes from the tapped holder's getAdapterPosition at click time.
         */
        public void selectFolder(int position) {
            openFolder(folderList.get(position));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameLabel, descriptionLabel;
        public SquareImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameLabel = (TextView) itemView.findViewById(R.id.folderName);
            descriptionLabel = (TextView) itemView.findViewById(R.id.folderDetail);
            imageView = (SquareImageView) itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.selectFolder(getAdapterPosition());
                }
            });
        }
    }

    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Uses the same scheme as GalleryFolderActivity's decoration: full outer and half
            // inner side margins chosen by position parity, top space only for positions 0 and 1,
            // and bottom space for every cell.
            int position = parent.getChildAdapterPosition(view); // item position
            if (position % 2 == 0) {
                outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small);
                outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
            } else {
                outRect.left = getResources().getDimensionPixelSize(R.dimen.space_small) / 2;
                outRect.right = getResources().getDimensionPixelSize(R.dimen.space_small);
            }
            if (position < 2) {
                outRect.top = getResources().getDimensionPixelSize(R.dimen.space_small);
            } else {
                outRect.top = 0;
            }
            outRect.bottom = getResources().getDimensionPixelSize(R.dimen.space_small);  // item bottom
        }
    }
}
