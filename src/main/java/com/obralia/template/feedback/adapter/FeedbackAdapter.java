/*
 * Turns a feedback form description into a flat list of typed rows for a RecyclerView, keeps the
 * user's answers in those rows, and writes them back out as JSON. setResults builds the row list
 * once setContext has supplied a Context. Binding then draws each row by its RowType. Clicks on
 * rows or rating buttons write into a row's answer field or into the shared branch and attachment
 * fields. Branch and multiple-choice picks open dialogs, with the branch list fetched over
 * Retrofit first, and an attachment is chosen through PhotoPicker. validateForm, getAnswer and
 * getTemplate walk the same list in order, so their output depends on the row sequence that
 * setResults produced.
 */
package com.obralia.template.feedback.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.feedback.connect.FeedbackService;
import com.obralia.template.more.connect.MoreService;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.ViewHolder> {

    public static final int PICK_IMAGE = 1;

    /**
     * Used for strings, dialogs and the photo picker. doPickImage casts it to Activity, so it must
     * be one by the time an attachment is picked.
     */
    private Context mContext;
    /**
     * Null until setResults runs. getItemCount treats null as an empty list, while getAnswer,
     * getTemplate, validateForm, rowClick and clearForm need the list to be built.
     */
    private List<RowRendering> mRows;
    /**
     * Null means no attachment. The ATTACH row's text and image visibility, and the choice between
     * picking at once or showing the change-or-delete dialog, all depend on this.
     */
    Bitmap mAttachmentImage;
    /**
     * 0 means no branch has been picked. validateForm rejects the form while a BRANCH row exists
     * and this is still 0.
     */
    private int mBranchId = 0;
    /**
     * Shown on the BRANCH row once a branch is picked; null shows the generic choose prompt
     * instead.
     */
    private String mBranchName = null;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setAttachmentImage(Bitmap image) {
        mAttachmentImage = image;
        // Refreshes the whole list, since the ATTACH row's position is not tracked here.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows in a fixed order: an optional branch block, one block per form entry, an
     * optional attachment block, then a closing HEADER row. mContext must be set first when branch
     * or attachment is enabled. No change notification is sent here. Example: branch enabled, a
     * "level" entry with two items and a "free" entry give HEADER_TITLE, BRANCH, HEADER_TITLE,
     * LEVEL, LEVEL, HEADER_TITLE, FREE_TEXT, HEADER.
     */
    public void setResults(FeedbackService.Result results) {
        // Rendering form
        if (mRows != null) {
            mRows.clear();
        } else {
            mRows = new ArrayList<>();
        }

        // Counts every row added, so each row's index equals its position in mRows.
        int index = 0;

        // A branch block is a title row followed by the BRANCH row. getTemplate depends on that
        // title row to open the object that the BRANCH row then tags.
        if (results.isBranchBind()) {
            RowRendering row = new RowRendering();
            row.title = mContext.getString(R.string.obralia_feedback_branch);
            row.type = RowType.HEADER_TITLE;
            row.index = index++;
            mRows.add(row);

            RowRendering insideRow = new RowRendering();
            insideRow.title = mContext.getString(R.string.obralia_feedback_branch);
            insideRow.type = RowType.BRANCH;
            insideRow.index = index++;
            mRows.add(insideRow);
        }

        List<FeedbackService.Form> forms = results.getForm();
        // Form entries whose type is not "level", "other" or "free" add no rows at all.
        for (int i = 0; i < forms.size(); i++) {
            FeedbackService.Form f = forms.get(i);
            // A "level" entry becomes one title row plus one LEVEL row per content item, and each
            // item is rated separately.
            if (f.getType().equals("level")) {
                RowRendering row = new RowRendering();
                row.title = f.getTitle();
                row.type = RowType.HEADER_TITLE;
                row.index = index++;
                mRows.add(row);

                for (int j = 0; j < f.getContent().size(); j++) {
                    RowRendering insideRow = new RowRendering();
                    insideRow.title = f.getContent().get(j);
                    insideRow.type = RowType.LEVEL;
                    insideRow.index = index++;
                    mRows.add(insideRow);
                }

            } else if (f.getType().equals("other")) {
                // An "other" entry is a single MULTIPLE row with no title row before it. It keeps
                // the full option list in content, for the choice dialog and for getTemplate.
                RowRendering row = new RowRendering();
                row.title = f.getTitle();
                row.content = f.getContent();
                row.type = RowType.MULTIPLE;
                row.index = index++;
                mRows.add(row);

            } else if (f.getType().equals("free")) {
                // A "free" entry is a title row followed by an untitled FREE_TEXT row.
                RowRendering row = new RowRendering();
                row.title = f.getTitle();
                row.type = RowType.HEADER_TITLE;
                row.index = index++;
                mRows.add(row);

                RowRendering insideRow = new RowRendering();
                insideRow.type = RowType.FREE_TEXT;
                insideRow.index = index++;
                mRows.add(insideRow);
            }
        }

        // The attachment block adds no entry in getAnswer; the image is read separately through
        // getAttachment.
        if (results.isAllowAttach()) {
            RowRendering row = new RowRendering();
            row.title = mContext.getString(R.string.obralia_feedback_attachment);
            row.type = RowType.HEADER_TITLE;
            row.index = index++;
            mRows.add(row);

            RowRendering insideRow = new RowRendering();
            insideRow.type = RowType.ATTACH;
            insideRow.index = index++;
            mRows.add(insideRow);
        }

        // Always last. It inflates the footer layout, and in getAnswer it closes the final LEVEL
        // group.
        RowRendering row = new RowRendering();
        row.type = RowType.HEADER;
        row.index = index++;
        mRows.add(row);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // viewType is the ordinal returned by getItemViewType, so the enum constant is recovered
        // from it here. A RowType with no branch below would leave viewHolder null.
        RowType viewrow = RowType.values()[viewType];
        ViewHolder viewHolder = null;
        if (viewrow == RowType.HEADER_TITLE) {
            View headerView = inflater.inflate(R.layout.feedback_header, parent, false);
            viewHolder = new ViewHolder(headerView);
        } else if (viewrow == RowType.LEVEL) {
            View levelView = inflater.inflate(R.layout.feedback_level, parent, false);
            viewHolder = new ViewHolder(levelView);
        } else if (viewrow == RowType.MULTIPLE) {
            View multiView = inflater.inflate(R.layout.feedback_multiple, parent, false);
            viewHolder = new ViewHolder(multiView);
        } else if (viewrow == RowType.FREE_TEXT) {
            View freeView = inflater.inflate(R.layout.feedback_freetext, parent, false);
            viewHolder = new ViewHolder(freeView);
        } else if (viewrow == RowType.ATTACH) {
            View attachView = inflater.inflate(R.layout.feedback_attach, parent, false);
            viewHolder = new ViewHolder(attachView);
        } else if (viewrow == RowType.HEADER) {
            View footerView = inflater.inflate(R.layout.feedback_footer, parent, false);
            viewHolder = new ViewHolder(footerView);
        } else if (viewrow == RowType.BRANCH) {
            View branchView = inflater.inflate(R.layout.feedback_branch, parent, false);
            viewHolder = new ViewHolder(branchView);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Set before anything else, because the radio, text and row-click listeners in ViewHolder
        // look up their row by this index. Without it, a recycled holder would write into its
        // previous row, including when setText below fires the TextWatcher.
        holder.mRowIndex = position;

        RowRendering row = mRows.get(position);

        if (row.type == RowType.HEADER_TITLE) {
            TextView titleLabel = holder.mTitleLabel;
            titleLabel.setText(row.title);
        } else if (row.type == RowType.BRANCH) {
            TextView titleLabel = holder.mTitleLabel;
            TextView chooseLabel = holder.mChooseLabel;

            titleLabel.setText(row.title);
            if (mBranchName != null) {
                chooseLabel.setText(mBranchName);
            } else {
                chooseLabel.setText(mContext.getString(R.string.obralia_feedback_choose));
            }
        } else if (row.type == RowType.LEVEL) {
            TextView levelTitleLabel = holder.mLevelLabel;
            RadioButton radio = null;

            // The checkItem(0) call below unchecks all five buttons. This clears checks left by a
            // recycled holder, so an unanswered row shows none.
            levelTitleLabel.setText(row.title);

            // Reset button status
            holder.checkItem(0);

            // Answers map in reverse: "5" checks mBtn1 and "1" checks mBtn5, matching the values
            // the button listeners store.
            if (row.answer != null) {
                if (row.answer.equals("5")) {
                    radio = holder.mBtn1;
                } else if (row.answer.equals("4")) {
                    radio = holder.mBtn2;
                } else if (row.answer.equals("3")) {
                    radio = holder.mBtn3;
                } else if (row.answer.equals("2")) {
                    radio = holder.mBtn4;
                } else if (row.answer.equals("1")) {
                    radio = holder.mBtn5;
                }
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        } else if (row.type == RowType.MULTIPLE) {
            TextView titleLabel = holder.mTitleLabel;
            TextView chooseLabel = holder.mChooseLabel;

            titleLabel.setText(row.title);

            // answer holds the chosen option's text, as set by multipleChoiceChange.
            if (row.answer != null) {
                chooseLabel.setText(row.answer);
            } else {
                chooseLabel.setText(mContext.getString(R.string.obralia_feedback_choose));
            }
        } else if (row.type == RowType.FREE_TEXT) {
            // setText fires the holder's TextWatcher, which stores the shown text back into this
            // row. A null answer is shown as empty text and is therefore stored as an empty
            // string.
            holder.mFreestyleTextField.setText(row.answer);
        } else if (row.type == RowType.ATTACH) {
            ImageView imageView = holder.mAttachImageView;
            TextView titleLabel = holder.mAttachLabel;

            if (mAttachmentImage == null) {
                imageView.setVisibility(View.GONE);
                titleLabel.setText(mContext.getString(R.string.obralia_feedback_click_to_attach));
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(mAttachmentImage);
                titleLabel.setText(mContext.getString(R.string.obralia_feedback_click_to_change_attach));
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mRows != null) ? mRows.size() : 0;
    }

    /**
     * Builds a JSON array with, in row order, the branch id, one inner array of numeric ratings
     * per level block, and one string per MULTIPLE or FREE_TEXT row; the attachment block adds
     * nothing. levelIndex tracks the array position of the current entry, so consecutive LEVEL
     * rows land in the same inner array. Example: rows HEADER_TITLE, BRANCH, HEADER_TITLE, LEVEL,
     * LEVEL, HEADER_TITLE, FREE_TEXT, HEADER with branch 7, ratings "5" and "3" and text "ok" give
     * [7,[5,3],"ok"].
     */
    public String getAnswer() {
        JSONArray json = new JSONArray();

        int levelIndex = 0;
        int baseItemIndex = 0;
        for (int i = 0; i < mRows.size(); i++) {
            RowRendering row = mRows.get(i);

            // A title or closing row ends a level group. levelIndex moves past the inner array
            // only if that group received ratings, so any other header leaves it unchanged.
            if (row.type == RowType.HEADER_TITLE || row.type == RowType.HEADER) {
                if (baseItemIndex > 0) {
                    levelIndex++;
                }
                baseItemIndex = 0;
            }

            if (row.type == RowType.LEVEL) {
                // The first LEVEL row after a header opens the inner array, which lands at
                // position levelIndex.
                if (baseItemIndex == 0) {
                    JSONArray subLevel = new JSONArray();
                    json.put(subLevel);
                }
                try {
                    // Ratings are parsed into numbers, so this expects every LEVEL answer to be
                    // set; validateForm checks for that.
                    json.getJSONArray(levelIndex).put(Integer.valueOf(row.answer));
                    baseItemIndex++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (row.type == RowType.MULTIPLE || row.type == RowType.FREE_TEXT) {
                // An unanswered MULTIPLE or FREE_TEXT row still adds "", so each such row always
                // yields exactly one entry.
                if (row.answer != null) {
                    json.put(row.answer);
                } else {
                    json.put("");
                }
                // Each of these rows is its own entry, so levelIndex advances right after it.
                levelIndex++;
            } else if (row.type == RowType.BRANCH) {
                if (mBranchId != 0) {
                    json.put(mBranchId);
                } else {
                    json.put(0);
                }
                levelIndex++;
            }
        }

        return json.toString();
    }

    /**
     * Rebuilds the form description as a JSON array of objects holding title and type, plus
     * content for "level" and "other". Each HEADER_TITLE or MULTIPLE row opens a new object, and
     * the typed row that follows fills in its type. This makes the branch and attachment blocks
     * appear as "branch" and "attach" entries. Example: rows HEADER_TITLE "Service", LEVEL
     * "Speed", LEVEL "Staff", HEADER give
     * [{"title":"Service","type":"level","content":["Speed","Staff"]}].
     */
    public String getTemplate() {
        JSONArray json = new JSONArray();

        // Starts at -1 so the first opened object lands at position 0. After that, levelIndex
        // points at the last object appended.
        int levelIndex = -1;
        int baseItemIndex = 0;
        for (int i = 0; i < mRows.size(); i++) {
            RowRendering row = mRows.get(i);

            // MULTIPLE rows have no title row of their own, so they open their own object as well.
            if (row.type == RowType.HEADER_TITLE || row.type == RowType.MULTIPLE) {
                levelIndex++;
                baseItemIndex = 0;

                JSONObject jtitle = new JSONObject();
                try {
                    jtitle.put("title", row.title);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                json.put(jtitle);
            }

            if (row.type == RowType.LEVEL) {
                // Only the first LEVEL row of a group sets the type and creates the content array;
                // later rows append their titles to it.
                if (baseItemIndex == 0) {
                    try {
                        json.getJSONObject(levelIndex).put("type", "level");
                        JSONArray levelArray = new JSONArray();
                        json.getJSONObject(levelIndex).put("content", levelArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    json.getJSONObject(levelIndex).getJSONArray("content").put(row.title);
                    baseItemIndex++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (row.type == RowType.MULTIPLE) {
                try {
                    // This is the same object the row just opened above, since MULTIPLE is handled
                    // by both conditions.
                    json.getJSONObject(levelIndex).put("type", "other");
                    JSONArray levelArray = new JSONArray();
                    json.getJSONObject(levelIndex).put("content", levelArray);

                    for (int j = 0; j < row.content.size(); j++) {
                        levelArray.put(row.content.get(j));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (row.type == RowType.ATTACH) {
                // ATTACH, BRANCH and FREE_TEXT rows only tag the object opened by the title row
                // before them, which supplies the title.
                try {
                    json.getJSONObject(levelIndex).put("type", "attach");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (row.type == RowType.BRANCH) {
                try {
                    json.getJSONObject(levelIndex).put("type", "branch");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (row.type == RowType.FREE_TEXT) {
                try {
                    json.getJSONObject(levelIndex).put("type", "free");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return json.toString();
    }

    public Bitmap getAttachment() {
        return mAttachmentImage;
    }

    /**
     * Only LEVEL, MULTIPLE and BRANCH rows are required; FREE_TEXT and ATTACH may stay empty.
     * Stops with false at the first missing answer, and returns true for a form with no required
     * rows.
     */
    public boolean validateForm() {
        boolean result = true;

        for (int i = 0; i < mRows.size(); i++) {
            RowRendering row = mRows.get(i);
            if (row.type == RowType.LEVEL || row.type == RowType.MULTIPLE) {
                if (row.answer == null) {
                    result = false;
                    break;
                }
            } else if (row.type == RowType.BRANCH) {
                if (mBranchId == 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reached from every row's item click. Title, LEVEL, FREE_TEXT and closing rows do nothing
     * here, because ratings are taken by the radio listeners instead.
     */
    public void rowClick(int rowIndex) {
        RowRendering row = mRows.get(rowIndex);

        if (row.type == RowType.BRANCH) {
            branchChange();
        } else if (row.type == RowType.MULTIPLE) {
            multipleChoiceChange(rowIndex);
        } else if (row.type == RowType.ATTACH) {
            attachmentChange();
        }
    }

    /**
     * Fetches the branch list asynchronously on each call. If the body's status is "ok", the
     * branch names are offered in a dialog. A failed call or any other status shows nothing and
     * keeps the current choice.
     */
    public void branchChange() {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        MoreService.API service = retrofit.create(MoreService.API.class);
        Call<MoreService.BranchResults> call = service.getBranch();
        call.enqueue(new Callback<MoreService.BranchResults>() {
            @Override
            public void onResponse(Call<MoreService.BranchResults> call, Response<MoreService.BranchResults> response) {
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle);
                    // Declared final so the dialog listener can map the tapped position back to
                    // the same list.
                    final List<MoreService.BranchResult> result = response.body().getResults();
                    CharSequence items[] = new CharSequence[result.size()];
                    for (int i = 0; i < result.size(); i++) {
                        items[i] = result.get(i).getName();
                    }
                    builder.setTitle(mContext.getString(R.string.obralia_feedback_branch))
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    mBranchId = result.get(which).getId();
                                    mBranchName = result.get(which).getName();
                                    // Rebinds the BRANCH row so that mBranchName replaces the
                                    // choose prompt.
                                    notifyDataSetChanged();
                                }
                            });
                    builder.create().show();
                }
            }

            @Override
            public void onFailure(Call<MoreService.BranchResults> call, Throwable t) {
            }
        });
    }

    /**
     * Shows row.content as a one-tap list. rowIndex must still refer to the same MULTIPLE row when
     * an item is tapped, because the listener looks the row up again by index.
     */
    public void multipleChoiceChange(final int rowIndex) {
        RowRendering row = mRows.get(rowIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle);
        CharSequence items[] = new CharSequence[row.content.size()];
        for (int i = 0; i < row.content.size(); i++) {
            items[i] = row.content.get(i);
        }
        builder.setTitle(row.title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        RowRendering row = mRows.get(rowIndex);
                        // The option text itself becomes the answer, which onBindViewHolder
                        // displays and getAnswer sends.
                        row.answer = row.content.get(which);

                        notifyDataSetChanged();
                    }
                });
        builder.create().show();
    }

    public void attachmentChange() {
        // With no attachment, the picker opens straight away. Otherwise a dialog offers change at
        // position 0 or delete at position 1.
        if (mAttachmentImage == null) {
            doPickImage();
        } else {
            final CharSequence items[] = new CharSequence[2];
            items[0] = mContext.getString(R.string.obralia_feedback_attach_change);
            items[1] = mContext.getString(R.string.obralia_feedback_attach_delete);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle);
            builder.setTitle(mContext.getString(R.string.obralia_feedback_edit_attach_title))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                doPickImage();
                            } else if (which == 1) {
                                // Deleting only clears the bitmap; the refresh rebinds the ATTACH
                                // row to its click-to-attach state.
                                mAttachmentImage = null;
                                notifyDataSetChanged();
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Starts PhotoPicker for a single photo, with the camera allowed and no GIFs or preview. The
     * result is delivered to the Activity's result handling under PhotoPicker.REQUEST_CODE, not to
     * this adapter; setAttachmentImage is the adapter's setter for the picked image.
     */
    public void doPickImage() {
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setShowCamera(true)
                .setShowGif(false)
                .setPreviewEnabled(false)
                .start((Activity) mContext, PhotoPicker.REQUEST_CODE);
    }

    /**
     * Resets answers, attachment and branch but keeps the row structure, so the same form can be
     * filled again.
     */
    public void clearForm() {
        for (int i = 0; i < mRows.size(); i++) {
            RowRendering row = mRows.get(i);
            row.answer = null;
        }

        mAttachmentImage = null;
        mBranchId = 0;
        mBranchName = null;

        notifyDataSetChanged();
    }

    /**
     * The order of these constants sets the view-type numbers, since getItemViewType and
     * onCreateViewHolder both convert through ordinal.
     */
    public enum RowType {
        HEADER,
        HEADER_TITLE,
        LEVEL,
        MULTIPLE,
        FREE_TEXT,
        ATTACH,
        BRANCH
    }

    /**
     * One entry of the list. answer depends on type: "1" to "5" for LEVEL, the chosen option text
     * for MULTIPLE, and the typed text for FREE_TEXT. Branch and attachment state live in adapter
     * fields instead. content is filled only for MULTIPLE rows.
     */
    public class RowRendering {
        public RowType type;
        public String title;
        public int index;
        public String answer = null;
        public List<String> content;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleLabel;
        TextView mLevelLabel;
        TextView mChooseLabel;
        EditText mFreestyleTextField;
        ImageView mAttachImageView;
        TextView mAttachLabel;

        RadioButton mBtn1;
        RadioButton mBtn2;
        RadioButton mBtn3;
        RadioButton mBtn4;
        RadioButton mBtn5;

        /**
         * Position of the bound row, written by onBindViewHolder; it stays -1 until the holder is
         * first bound.
         */
        int mRowIndex = -1;

        /**
         * Looks up every possible child view. Ids absent from the inflated layout give null, so
         * listeners are attached only to views that exist.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mTitleLabel = (TextView) itemView.findViewById(R.id.titleLabel);
            mLevelLabel = (TextView) itemView.findViewById(R.id.levelTitleLabel);
            mChooseLabel = (TextView) itemView.findViewById(R.id.chooseLabel);
            mFreestyleTextField = (EditText) itemView.findViewById(R.id.freestyleTextField);

            // Only the free-text layout contains this field.
            if (mFreestyleTextField != null) {
                mFreestyleTextField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Writes on every keystroke, so the row keeps the current text even after
                        // its view is recycled.
                        RowRendering row = mRows.get(ViewHolder.this.mRowIndex);
                        row.answer = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            mAttachImageView = (ImageView) itemView.findViewById(R.id.attachImageView);
            mAttachLabel = (TextView) itemView.findViewById(R.id.attachLabel);

            mBtn1 = (RadioButton) itemView.findViewById(R.id.radio1);
            mBtn2 = (RadioButton) itemView.findViewById(R.id.radio2);
            mBtn3 = (RadioButton) itemView.findViewById(R.id.radio3);
            mBtn4 = (RadioButton) itemView.findViewById(R.id.radio4);
            mBtn5 = (RadioButton) itemView.findViewById(R.id.radio5);

            if (mBtn1 != null) {
                mBtn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mBtn1 stores the highest rating, "5", and the other buttons count down
                        // to "1" on mBtn5.
                        RowRendering row = mRows.get(ViewHolder.this.mRowIndex);
                        row.answer = "5";

                        checkItem(1);
                    }
                });
            }

            if (mBtn2 != null) {
                mBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RowRendering row = mRows.get(ViewHolder.this.mRowIndex);
                        row.answer = "4";

                        checkItem(2);
                    }
                });
            }

            if (mBtn3 != null) {
                mBtn3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RowRendering row = mRows.get(ViewHolder.this.mRowIndex);
                        row.answer = "3";

                        checkItem(3);
                    }
                });
            }

            if (mBtn4 != null) {
                mBtn4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RowRendering row = mRows.get(ViewHolder.this.mRowIndex);
                        row.answer = "2";

                        checkItem(4);
                    }
                });
            }

            if (mBtn5 != null) {
                mBtn5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RowRendering row = mRows.get(ViewHolder.this.mRowIndex);
                        row.answer = "1";

                        checkItem(5);
                    }
                });
            }

            // Every row, of whatever type, forwards its clicks to rowClick with its current index.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rowClick(mRowIndex);
                }
            });
        }

        /**
         * checkedIndex is 1-based (1 = mBtn1 … 5 = mBtn5), and any other value unchecks all of
         * them. All five buttons must exist, so this is only called for LEVEL rows.
         */
        void checkItem(int checkedIndex) {
            RadioButton[] buttons = new RadioButton[]{mBtn1, mBtn2, mBtn3, mBtn4, mBtn5};
            for (int i = 1; i <= 5; i++) {
                if (i != checkedIndex) {
                    buttons[i - 1].setChecked(false);
                } else {
                    buttons[i - 1].setChecked(true);
                }
            }
        }
    }
}
