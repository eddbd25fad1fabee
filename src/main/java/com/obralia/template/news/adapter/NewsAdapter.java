/*
 * Binds a list of news items to RecyclerView rows built from the news_card layout, each showing a
 * name, a formatted date and a thumbnail loaded with Picasso. setNews stores the data,
 * getItemCount reports zero until data is set, and onBindViewHolder reads row i from that same
 * list. Each row holder sizes its image from the screen width and passes clicks, with the row's
 * current position, to the listener set through setOnItemClickListener.
 */
package com.obralia.template.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.news.connect.NewsService;
import com.squareup.picasso.Picasso;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    private NewsService.Result mResults;


    /**
     * Only replaces the reference, so the caller must call notifyDataSetChanged or another notify
     * method for the rows to redraw.
     */
    public void setNews(NewsService.Result results){
        this.mResults = results;
    }

    /**
     * Read when a click happens, so a listener set after the rows exist still gets their clicks;
     * while it is null, clicks are ignored.
     */
    public OnItemClickListener mListener;
    public interface OnItemClickListener {
        public void onItemClick(View view , int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View newsView = inflater.inflate(R.layout.news_card, viewGroup, false);

        ViewHolder viewHolder = new ViewHolder(newsView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Binding happens only for positions below getItemCount, which is zero while mResults is
        // null, so mResults is already set here.
        NewsService.Data news = mResults.getData().get(i);
        TextView title = viewHolder.mTitleLabel;
        title.setText(news.getName());
        TextView date = viewHolder.mDetailLabel;
        date.setText(news.getDate());

        ImageView thumbnail = viewHolder.mThumbnailView;
        // The URL has already gone through Connector.generateMediaUrl in Data.getThumbnail.
        Picasso.with(thumbnail.getContext())
                .load(news.getThumbnail())
                .into(thumbnail);

    }

    @Override
    public int getItemCount() {
        if(mResults != null){
            return mResults.getData().size();
        }else{
            return 0;
        }
    }

    public NewsService.Data getItem(int i){
        return mResults.getData().get(i);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView mThumbnailView;
        public TextView mTitleLabel;
        public TextView mDetailLabel;


        public ViewHolder(final View itemView) {
            super(itemView);
            mThumbnailView = (ImageView) itemView.findViewById(R.id.cellImageView);
            mTitleLabel = (TextView) itemView.findViewById(R.id.cellTitle);
            mDetailLabel = (TextView) itemView.findViewById(R.id.cellDescription);

            Activity activity = (Activity)itemView.getContext();
            if(activity != null) {
                Point size = new Point();
                Display display = (activity.getWindowManager()).getDefaultDisplay();
                display.getSize(size);
                // Height is half the screen width in pixels, e.g. a display 1080 pixels wide gives
                // 540.
                mThumbnailView.getLayoutParams().height = (int) (size.x * 0.5);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                 if (mListener != null) {
                       // getAdapterPosition gives the row's position at click time, and it can be
                       // RecyclerView.NO_POSITION if the row is being removed.
                       mListener.onItemClick(itemView , getAdapterPosition());
                   }
                }
            });
        }


    }
}
