/*
 * Backs a notification list with a plain list of server results, one cell per entry. A caller
 * supplies the list through setResult and must then notify the adapter itself, and must call
 * setListener before holders are created for taps to reach it. Each bind fills message and date,
 * shows the disclosure indicator only for entries with a command, and loads the sender image
 * through Picasso.
 */
package com.obralia.template.more.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.common.Appearance;
import com.obralia.template.more.connect.NotificationService;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    public interface OnNotificationClickListener {
        public void onItemClick(NotificationService.Result data, int position);
    }

    public OnNotificationClickListener mListener;

    /**
     * True for both a never-set and an empty list, which lets a caller decide whether to fetch.
     */
    public boolean isEmpty() {
        return mResult == null || mResult.size() == 0;
    }

    public void setListener(OnNotificationClickListener listener) {
        mListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView mMessageLabel;
        private TextView mDateLabel;
        private RelativeLayout mDiscloseIndicator;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.senderImageView);
            mMessageLabel = (TextView) itemView.findViewById(R.id.messageLabel);
            mDateLabel = (TextView) itemView.findViewById(R.id.dateLabel);
            mDiscloseIndicator = (RelativeLayout) itemView.findViewById(R.id.discloseIndicator);
            // Checked once per holder at creation, so a listener set later never receives taps
            // from holders made before it.
            if (mListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entry is looked up by the holder's current adapter position, so the
                        // listener gets the data and index of the row as now bound.
                        mListener.onItemClick(mResult.get(getAdapterPosition()), getAdapterPosition());
                    }
                });
            }
        }
    }

    private List<NotificationService.Result> mResult;

    /**
     * Keeps the given list itself rather than a copy and does not notify, so the caller must call
     * notifyDataSetChanged.
     */
    public void setResult(List<NotificationService.Result> result) {
        mResult = result;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflator = LayoutInflater.from(context);
        View view = inflator.inflate(R.layout.notification_cell, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NotificationService.Result row = mResult.get(position);
        holder.mMessageLabel.setText(row.getMessage());
        holder.mDateLabel.setText(row.getCreatedAt());
        // ไม่มีข้อมูลของ ข่าว instance ใดๆ ให้ปิด ไอคอนออก
        if (row.getCommand().equals("")) {
            holder.mDiscloseIndicator.setVisibility(View.GONE);
        } else {
            holder.mDiscloseIndicator.setVisibility(View.VISIBLE);
        }
        // Picasso fetches the sender image asynchronously and draws it through
        // Appearance.SquareRoundTransform into the holder's image view.
        Picasso.with(holder.mImageView.getContext()).load(row.getSenderImage()).transform(new Appearance.SquareRoundTransform(10.0F)).into(holder.mImageView);
    }

    @Override
    public int getItemCount() {
        return mResult != null ? mResult.size() : 0;
    }
}
