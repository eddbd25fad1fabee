/*
 * Turns the server's "more" result and the current profile's more_ui list into a flat list of
 * header and detail rows for a RecyclerView. setResults must run after setContext and before the
 * list is shown; it rebuilds mRow section by section in profile order and appends the Log Out pair
 * from mLogoutRows last. getItemViewType reports each row's RowType ordinal, which
 * onCreateViewHolder maps back to a layout, and taps are passed by adapter position to the
 * listener, which can read the row through getItem.
 */
package com.obralia.template.more.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;
import com.obralia.template.more.connect.MoreService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.ViewHolder> {

    /**
     * Each constant's ordinal is the RecyclerView view type, so reordering or adding constants
     * changes the numbers passed between getItemViewType and onCreateViewHolder.
     */
    public enum RowType {
        HEADER,
        DETAIL
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mListener;

    /**
     * Sorts contact rows by command string, so they come out grouped by type code in alphabetical
     * order, e.g. cmd_call before cmd_fb before cmd_line before cmd_mail, whatever order the
     * server sent.
     */
    public class ContactComparator implements Comparator<RowRendering> {
        @Override
        public int compare(RowRendering lhs, RowRendering rhs) {
            return lhs.command.compareTo(rhs.command);
        }
    }

    public class RowRendering {
        public RowType type;
        public int reference;
        public String title;
        /**
         * A drawable resource id; the Log Out row sets -1, which onBindViewHolder treats as having
         * no icon.
         */
        public int icon;
        public String detail;
        /**
         * When true the row shows the disclosure arrow and hides its detail text.
         */
        public Boolean hasMore = false;
        /**
         * What a tap on the row means: a contact or link type from the server, an about link, a
         * class name from the profile, or "logout"; it stays null for headers and the version row.
         */
        public String command = null;
        /**
         * Filled only for the profile-configured rows of the other section, from the item's type.
         */
        public String commandType;
    }

    /**
     * Null until the first setResults, which getItemCount treats as zero rows.
     */
    private List<RowRendering> mRow;
    /**
     * The blank header and Log Out of the about section, added after every other row so that
     * getItemCount can leave them out.
     */
    private List<RowRendering> mLogoutRows = new ArrayList<RowRendering>();
    private Context mContext;
    private MoreService.Result mOriginContact;

    public void setContext(Context context) {
        mContext = context;

    }

    public void setOnClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTitleLabel;
        TextView mDetailLabel;
        ImageView mIconView;
        ImageView mDiscloseIndicater;

        public ViewHolder(final View itemView) {
            super(itemView);
            mTitleLabel = (TextView) itemView.findViewById(R.id.titleLabel);
            mDetailLabel = (TextView) itemView.findViewById(R.id.detailLabel);
            mDiscloseIndicater = (ImageView) itemView.findViewById(R.id.discloseIndicator);
            mIconView = (ImageView) itemView.findViewById(R.id.iconView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder viewHolder = null;
        // viewType is the ordinal returned by getItemViewType, so values()[viewType] restores the
        // row type.
        RowType type = RowType.values()[viewType];
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (type == RowType.HEADER) {
            View row = inflater.inflate(R.layout.more_header, parent, false);
            viewHolder = new ViewHolder(row);
        } else if (type == RowType.DETAIL) {
            View row = inflater.inflate(R.layout.more_detail, parent, false);
            viewHolder = new ViewHolder(row);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled between rows, so each bind sets every view it uses; a skipped set
        // would leave the previous row's text, colour or visibility showing.
        RowRendering row = mRow.get(position);
        if (row.type == RowType.HEADER) {
            // A null title marks the blank header before Log Out; its label is hidden rather than
            // shown empty.
            if (row.title != null) {
                holder.mTitleLabel.setText(row.title);
                holder.mTitleLabel.setVisibility(View.VISIBLE);
            } else {
                holder.mTitleLabel.setVisibility(View.GONE);
            }
        } else if (row.type == RowType.DETAIL) {
            holder.mTitleLabel.setText(row.title);
            // Rows with an icon get it tinted grey and the default text colour; the Log Out row
            // hides the icon and uses red text.
            if (row.icon >= 0) {
                holder.mIconView.setColorFilter(Color.parseColor("#999999"));
                holder.mIconView.setImageResource(row.icon);
                holder.mIconView.setVisibility(View.VISIBLE);
                holder.mTitleLabel.setTextColor(holder.mTitleLabel.getResources().getColor(R.color.obralia_default_text_color));
            } else {
                holder.mIconView.setVisibility(View.GONE);
                holder.mTitleLabel.setTextColor(holder.mTitleLabel.getResources().getColor(android.R.color.holo_red_dark));
            }
            holder.mDetailLabel.setText(row.detail != null ? row.detail : "");
            // Rows that lead somewhere show the arrow in place of the detail, so their detail,
            // such as a server link, is kept but not displayed.
            if (row.hasMore) {
                holder.mDiscloseIndicater.setVisibility(View.VISIBLE);
                holder.mDetailLabel.setVisibility(View.GONE);
            } else {
                holder.mDiscloseIndicater.setVisibility(View.GONE);
                holder.mDetailLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mRow.get(position).type.ordinal();
    }

    @Override
    public int getItemCount() {
        // When logged out the blank header and Log Out, which setResults puts last, are not shown.
        if (mRow != null)
            return Connector.getInstance().isLogin() ? mRow.size() : (mRow.size() - mLogoutRows.size());
        else
            return 0;
    }

    /**
     * Rows follow the order of more_ui, save the blank header and Log Out, which end the list;
     * unknown section types add nothing. mContext must be set first, because the about and other
     * sections read resources from it.
     */
    public void setResults(MoreService.Result result) {

        this.mOriginContact = result;
        if (mRow == null) mRow = new ArrayList<RowRendering>();
        else mRow.clear();
        // Cleared on every call so repeated results do not pile up extra Log Out rows; each about
        // section in the profile adds its own pair.
        mLogoutRows.clear();

        // Which sections appear, and in what order, is decided by the profile's more_ui list
        // rather than by the server result.
        Config.CfgProfile profile = Config.getInstance().getCurrentProfile();

        List<Config.CfgMoreUI> moreList = profile.more_ui;
        for (int m = 0; m < moreList.size(); m++) {
            Config.CfgMoreUI item = moreList.get(m);
            if (item.type.equals("contact")) {
                RowRendering contactHeader = new RowRendering();
                contactHeader.title = "CONTACT";
                contactHeader.type = RowType.HEADER;
                mRow.add(contactHeader);

                // Contacts are built apart and sorted before being added, so the header stays
                // first and only the contact rows are reordered.
                List<RowRendering> unOrder = new ArrayList<RowRendering>();
                for (int i = 0; i < result.getContact().size(); i++) {

                    MoreService.Contact row = result.getContact().get(i);
                    RowRendering contactRow = new RowRendering();
                    contactRow.type = RowType.DETAIL;
                    contactRow.reference = row.getId();
                    contactRow.command = row.getType();
                    contactRow.detail = row.getValue();
                    // Facebook, email and LINE rows get fixed titles and only phone rows show the
                    // contact's own name; any unlisted type falls to the web icon and title.
                    if (row.getType().equals("cmd_fb")) {
                        contactRow.icon = R.drawable.icon_fb;
                        contactRow.title = "Facebook";
                    } else if (row.getType().equals("cmd_call")) {
                        contactRow.icon = R.drawable.icon_call;
                        contactRow.title = row.getName();
                    } else if (row.getType().equals("cmd_mail")) {
                        contactRow.icon = R.drawable.icon_mail;
                        contactRow.title = "Email";
                    } else if (row.getType().equals("cmd_line")) {
                        contactRow.icon = R.drawable.icon_line;
                        contactRow.title = "LINE";
                        // a link value carries the LINE id after '~'
                        if (contactRow.detail.startsWith("http")) {
                            // A value starting with http and holding one '~' keeps only the text
                            // after it; with more '~' only the second piece is kept, and with none
                            // the value stays whole.
                            String[] components = contactRow.detail.split("~");
                            if (components.length > 1) {
                                contactRow.detail = components[1];
                            }
                        }

                    } else {
                        contactRow.icon = R.drawable.icon_web;
                        contactRow.title = "Website";
                    }
                    unOrder.add(contactRow);

                }

                Collections.sort(unOrder, new ContactComparator());
                mRow.addAll(unOrder);

            } else if (item.type.equals("about")) {
                RowRendering aboutHeader = new RowRendering();
                aboutHeader.title = "ABOUT";
                aboutHeader.type = RowType.HEADER;
                mRow.add(aboutHeader);
                {
                    // about partner
                    RowRendering aboutPartner = new RowRendering();
                    aboutPartner.title = String.format("About %s", result.getPartner().getName());
                    aboutPartner.type = RowType.DETAIL;
                    aboutPartner.hasMore = true;
                    aboutPartner.command = result.getInfo().getPartherLink();
                    aboutPartner.icon = R.drawable.icon_stack;
                    mRow.add(aboutPartner);
                }
                {
                    // about Obralia
                    RowRendering aboutObralia = new RowRendering();
                    aboutObralia.title = String.format("About %s", result.getInfo().getName());
                    aboutObralia.type = RowType.DETAIL;
                    aboutObralia.hasMore = true;
                    aboutObralia.command = result.getInfo().getObraliaLink();
                    aboutObralia.icon = R.drawable.icon_stack;
                    mRow.add(aboutObralia);
                }
                {
                    // about version
                    RowRendering version = new RowRendering();
                    version.title = "Version";
                    version.type = RowType.DETAIL;
                    version.icon = R.drawable.icon_wrench;
                    // These resource reads, like getIdentifier in the other section, are why
                    // setContext must come before setResults.
                    String versionName = mContext.getString(R.string.obralia_version);
                    String versionCode = mContext.getString(R.string.obralia_build);
                    version.detail = versionName + " (" + versionCode + ")";
                    mRow.add(version);

                }
                // header
                RowRendering blankHeader = new RowRendering();
                blankHeader.title = null;
                blankHeader.type = RowType.HEADER;
                // The blank header and Log Out go to mLogoutRows, not mRow, so they can be moved
                // to the end and left out by getItemCount when logged out.
                mLogoutRows.add(blankHeader);
                {
                    // log out
                    RowRendering logout = new RowRendering();
                    logout.title = "Log Out";
                    logout.type = RowType.DETAIL;
                    logout.command = "logout";
                    logout.icon = -1;
                    mLogoutRows.add(logout);
                }
            } else if (item.type.equals("other")) {
                // items configured in the profile
                RowRendering otherHeader = new RowRendering();
                otherHeader.title = "OTHER";
                otherHeader.type = RowType.HEADER;
                mRow.add(otherHeader);
                // Profile items come before the server's links in this section, each icon resolved
                // by drawable name within this app's package.
                for (Config.CfgMoreUIItem subItem : item.items) {
                    RowRendering itemRow = new RowRendering();
                    itemRow.type = RowType.DETAIL;
                    itemRow.title = subItem.name;
                    itemRow.command = subItem.className;
                    itemRow.hasMore = true;
                    itemRow.commandType = subItem.type;
                    itemRow.icon = mContext.getResources().getIdentifier(subItem.icon, "drawable", mContext.getPackageName());
                    mRow.add(itemRow);
                }

                // links from the server, branch entries are skipped
                for (int i = 0; i < result.getOther().size(); i++) {

                    MoreService.Other row = result.getOther().get(i);
                    if (row.getType().equals("open_branch")) continue;

                    RowRendering linkRow = new RowRendering();
                    linkRow.type = RowType.DETAIL;
                    linkRow.title = row.getName();
                    linkRow.command = row.getType();
                    linkRow.hasMore = true;
                    linkRow.detail = row.getLink();
                    linkRow.icon = R.drawable.icon_web;
                    mRow.add(linkRow);
                }

            }
        }
        // Appending here puts the pair after every section whatever the profile order, which
        // getItemCount relies on when it subtracts them.
        mRow.addAll(mLogoutRows);

    }

    public RowRendering getItem(int index) {
        return mRow.get(index);
    }

}
