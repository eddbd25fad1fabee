/*
 * Binds a list of privilege entries from the v2 service result into RecyclerView cards, each
 * showing a thumbnail, a title, an end date and, when the entry carries a code, the code with a
 * live countdown. onBindViewHolder reads the row at the position from the stored result and hands
 * its code to the holder, which starts a one-second java.util.Timer. Each tick computes the time
 * left on the timer's thread and posts label updates to the UI thread. The timer is stopped when
 * the row has no code, when the countdown reaches zero, or when RecyclerView recycles the holder.
 * Card taps go back through the adapter to an optional listener.
 */
package com.obralia.template.privilege.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.common.Util;
import com.obralia.template.privilege.connect.PrivilegeServiceV2;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PrivilegeAdapter extends RecyclerView.Adapter<PrivilegeAdapter.ViewHolder> {
    /**
     * Callback for card taps; receives the row bound at the tapped position and that position.
     */
    public interface OnItemClickListener {
        void onItemClick(PrivilegeServiceV2.Detail detail, int position);
    }

    /**
     * Stores the result by reference without notifying observers, so visible rows change only once
     * the adapter is notified of the new data.
     */
    public void setPrivilege(PrivilegeServiceV2.Result privilege) {
        this.mResults = privilege;
    }

    /**
     * Optional; while null, clickOnPosition ignores taps.
     */
    public OnItemClickListener mListener;
    public void setItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Backing data for every row; null until setPrivilege is called, which getItemCount reports as
     * zero rows.
     */
    private PrivilegeServiceV2.Result mResults;

    @Override
    public PrivilegeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view.
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the custom layout
        View privilegeView = inflater.inflate(R.layout.privilege_card, parent, false);
        // Return a new holder instance
        PrivilegeAdapter.ViewHolder viewHolder = new PrivilegeAdapter.ViewHolder(privilegeView);

        return viewHolder;
    }


    // Replace the contents of a view.
    @Override
    public void onBindViewHolder(PrivilegeAdapter.ViewHolder holder, int position) {
        // The position indexes straight into the result list, so it must be below getItemCount.
        PrivilegeServiceV2.Detail row = mResults.data.get(position);
        // The placeholder shows while the image loads, and loading into the view replaces whatever
        // image the recycled card held before.
        Picasso.with(holder.mThumbnailView.getContext())
                .load(row.getThumbnail())
                .placeholder(R.drawable.default_item)
                .into(holder.mThumbnailView);

        holder.mTitleLabel.setText(row.name);
        // A null formatted date falls back to the unlimited-expiry text.
        String endDate = Util.dateStringFromDate(row.getExpiredDate());
        if (endDate != null) {
            holder.mDateLabel.setText(endDate);
        } else {
            holder.mDateLabel.setText(R.string.unlimit_expire);
        }

        // Passing a null code hides the code area and stops any countdown left from the row this
        // holder showed before.
        holder.setCode(row.code);
    }

    // A recycled holder stops its countdown timer. Binding it again starts a new one.
    @Override
    public void onViewRecycled(PrivilegeAdapter.ViewHolder holder) {
        holder.stopTimer();
    }

    /**
     * Called by a holder's click handler; the row is looked up at click time, so it reflects the
     * data stored now rather than at bind time.
     */
    public void clickOnPosition(int position) {
        if (mListener != null) {
            mListener.onItemClick(mResults.data.get(position), position);
        }
    }


    // Return the size of the dataSet (invoked by layout manager)
    @Override
    public int getItemCount() {
        // A null result means no rows.
        return mResults != null ? mResults.data.size() : 0;
    }

    /**
     * Non-static so its click handler can reach the adapter's clickOnPosition. expireDate is
     * written on the UI thread and read on the timer thread, which is why it is volatile.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView mThumbnailView;
        public TextView mTitleLabel;
        public TextView mDateLabel;

        public TextView mTimeLeftLabel;
        public TextView mCodeLabel;
        public LinearLayout mCodeContainer;

        /**
         * Expiry of the code currently shown; null means no countdown. Each tick rereads it, so a
         * rebind changes what a running timer counts toward.
         */
        private volatile Date expireDate;
        /**
         * Non-null only while a countdown is scheduled; there is at most one per holder because
         * setCode creates one only when this is null.
         */
        private Timer timer;
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            //Initialize view
            mThumbnailView = (ImageView) itemView.findViewById(R.id.cellImageView);
            mTitleLabel = (TextView) itemView.findViewById(R.id.cellTitle);
            mDateLabel = (TextView) itemView.findViewById(R.id.cellDescription);
            mTimeLeftLabel = (TextView) itemView.findViewById(R.id.codeTimeLeftLabel);
            mCodeLabel = (TextView) itemView.findViewById(R.id.codeLabel);
            mCodeContainer = (LinearLayout) itemView.findViewById(R.id.codeContainer);

            view = itemView;

            // The context is cast to an Activity to get its window manager, which supplies the
            // screen size.
            Activity activity = (Activity) itemView.getContext();

            if (activity != null) {
                Point size = new Point();
                Display display = activity.getWindowManager().getDefaultDisplay();
                display.getSize(size);

                // Set the height to be half of width
                mThumbnailView.getLayoutParams().height = (int) (size.x * 0.5);
            }

            // handle click
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so it follows moves and inserts
                    // made since binding.
                    clickOnPosition(getAdapterPosition());
                }
            });

        }

        /**
         * set Code to label on cell and start to count down expire date
         */
        void setCode(PrivilegeServiceV2.Code code) {
            // A null code means the row has none, so stopTimer hides the code area.
            if (code != null) {
                expireDate = code.getExpired();

                mCodeContainer.setVisibility(View.VISIBLE);
                mCodeLabel.setText(code.code);

                if (expireDate != null) {
                    // A running timer is reused rather than replaced; it picks up the new
                    // expireDate on its next tick because it reads the field each time.
                    if (timer == null) {
                        timer = new Timer();
                        // A delay of 0 renders the first label at once, then every 1000 ms, on the
                        // timer's background thread.
                        timer.schedule(new TimerTask() {

                            public void run() {
                                renderLabel();
                            }
                        }, 0, 1000);
                    }
                } else {
                    // With a code but no expiry, the label shows unlimited instead of a countdown;
                    // an already running timer keeps writing the same text each tick.
                    mTimeLeftLabel.setText(R.string.unlimit_expire);
                }
            } else {
                stopTimer();
            }
        }

        /**
         * Stop timer when cell was clear
         */
        void stopTimer() {
            // Cancelling and nulling the timer lets the next setCode start a fresh one.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // A tick that reads the field after this sees null and writes the unlimited text.
            expireDate = null;

            // Run On UI
            Activity activity = (Activity) view.getContext();
            // The visibility change is posted because stopTimer can also run on the timer thread,
            // from renderLabel's exception handler.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCodeContainer.setVisibility(View.GONE);
                }
            });
        }

        /**
         * render label time left
         */
        void renderLabel () {
            try {
                // Get timestamp
                Activity activity = (Activity) view.getContext();
                // Copying the volatile field once keeps the whole tick on one value even if the UI
                // thread changes it meanwhile.
                final Date expired = expireDate;
                if (expired != null) {
                    long expireTimestamp = expired.getTime();
                    long nowTimestamp = new Date().getTime();

                    // Milliseconds left; zero or below means the code has expired.
                    final long diffTime = expireTimestamp - nowTimestamp;
                    final String diffString;
                    if (diffTime > 0) {

                        // Cal diff
                        long diffSeconds = (diffTime / 1000) % 60;
                        long diffMinutes = (diffTime / (1000 * 60)) % 60;
                        long diffHours = (diffTime / (1000 * 60 * 60)) % 24;
                        long diffDays = diffTime / (1000 * 60 * 60 * 24);

                        // The format narrows to the largest non-zero units: a day or more drops
                        // seconds, and below that 65,000 ms gives 1m 5s and 9,000 ms gives 9s.
                        if (diffDays > 0) {
                            diffString = String.format("%dd %dh %dm", diffDays, diffHours, diffMinutes);
                        } else {
                            if (diffHours > 0) {
                                diffString = String.format("%dh %dm %ds", diffHours, diffMinutes, diffSeconds);
                            } else {
                                if (diffMinutes > 0) {
                                    diffString = String.format("%dm %ss", diffMinutes, diffSeconds);
                                } else {
                                    diffString = String.format("%ds", diffSeconds);
                                }
                            }
                        }

                        // Run On UI
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Bind string to label
                                mTimeLeftLabel.setText(diffString);
                            }
                        });

                    } else {
                        // Time out, Stop Counter on the UI thread, unless a rebind has set another
                        // code since.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stops only if the expiry is still the one this tick saw; if a
                                // rebind set a new code in the meantime, its countdown keeps
                                // running.
                                if (expireDate == expired) {
                                    stopTimer();
                                }
                            }
                        });
                    }

                } else {
                    // Run On UI
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reached when expireDate was null at this tick, as after stopTimer or
                            // for a code with no expiry.
                            mTimeLeftLabel.setText(R.string.unlimit_expire);
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception during a tick ends the countdown rather than recurring every
                // second.
                e.printStackTrace();
                stopTimer();
            }
        }
    }
}
