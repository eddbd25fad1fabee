/*
 * Lists the membership levels as rows with an image, a name, a detail line and the points needed,
 * and highlights the level whose id matches the member's current type. setDataSource copies the
 * given steps into the adapter's own list together with the current type id, then redraws every
 * row. Binding loads each image through Picasso with a placeholder, formats the point requirement
 * with US digit grouping and hides that line for a level that needs zero points.
 */
package com.obralia.template.member.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.member.connect.MemberServiceV2;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CardLevelAdapter extends RecyclerView.Adapter<CardLevelAdapter.LevelViewHolder> {
    /**
     * The adapter owns this list. setDataSource clears it and copies the entries in, so later
     * changes to the caller's list show only after the next call.
     */
    List<MemberServiceV2.Step> mStep = new ArrayList<>();
    /**
     * The step id that is drawn as the member's current level. It is compared with each row's id
     * on every bind.
     */
    int mCurrentTypeId;

    public void setDataSource(List<MemberServiceV2.Step> step, int currentTypeId) {
        mCurrentTypeId = currentTypeId;
        mStep.clear();
        mStep.addAll(step);
        notifyDataSetChanged();
    }

    public class LevelViewHolder extends RecyclerView.ViewHolder {


        public TextView titleLabel;
        public TextView detailLabel;
        public TextView pointLabel;
        public ImageView imageView;
        public View separatorLine;
        public LevelViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            titleLabel = (TextView)itemView.findViewById(R.id.titleLabel);
            detailLabel = (TextView)itemView.findViewById(R.id.detailLabel);
            pointLabel = (TextView)itemView.findViewById(R.id.pointLabel);
            separatorLine = itemView.findViewById(R.id.separatorLine);
        }
    }

    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_level_row, parent, false);
        LevelViewHolder viewHolder = new LevelViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LevelViewHolder holder, int position) {
        MemberServiceV2.Step row = mStep.get(position);
        Context context = holder.imageView.getContext();

        Picasso.with(context).load(row.getImageUrl())
                .placeholder(R.drawable.default_item)
                .into(holder.imageView);
        holder.detailLabel.setText(row.detail);


        // US grouping always formats 10000 as "10,000", whatever the device locale is. The result
        // fills the placeholder in exp_table_point_need.
        String needPoint = NumberFormat.getInstance(Locale.US).format(row.cardValue);


        holder.pointLabel.setText(String.format(context.getString(R.string.exp_table_point_need), needPoint));



        // No separator below the last row
        if (position == mStep.size() - 1) {
            holder.separatorLine.setVisibility(View.GONE);
        } else {
            // Row views are reused, so the separator is set back to visible in case this holder
            // last showed the final row.
            holder.separatorLine.setVisibility(View.VISIBLE);
        }



        // Highlight the member's current level, dim the others
        if (row.id == mCurrentTypeId) {

            holder.titleLabel.setText(String.format(context.getString(R.string.exp_table_current_type), row.name));
            holder.imageView.setAlpha(1f);


            holder.titleLabel.setTextColor(context.getResources().getColor(R.color.obralia_default_text_color));
            holder.detailLabel.setTextColor(context.getResources().getColor(R.color.obralia_default_text_color));
            holder.pointLabel.setTextColor(context.getResources().getColor(R.color.obralia_default_text_color));

        } else {
            holder.titleLabel.setText(row.name);
            holder.imageView.setAlpha(0.5f);

            holder.titleLabel.setTextColor(context.getResources().getColor(R.color.very_light_gray));
            holder.detailLabel.setTextColor(context.getResources().getColor(R.color.very_light_gray));
            holder.pointLabel.setTextColor(context.getResources().getColor(R.color.very_light_gray));

        }

        // Both branches set visibility because holders are reused. A step with a cardValue of 0
        // shows no point line.
        if (row.cardValue == 0) {
            holder.pointLabel.setVisibility(View.GONE);
        } else {
            holder.pointLabel.setVisibility(View.VISIBLE);
        }





    }

    @Override
    public int getItemCount() {
        return mStep.size();
    }



}
