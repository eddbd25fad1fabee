/*
 * Inflates its caption layout into itself and keeps the caption view, so setDescription can
 * replace the text as the shown image changes.
 */
package com.obralia.template.news;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralia.template.R;

/**
 * Sits over the image viewer and shows the caption of the image on screen at the bottom. Neither
 * it nor its caption is clickable, so swipes and zooms reach the viewer below.
 */
public class ImageOverlayView extends RelativeLayout {

    TextView mDescriptionView;

    public ImageOverlayView(Context context) {
        super(context);
        // Because this view is passed as the root, the inflated views become its children, and
        // findViewById below can find them.
        inflate(context, R.layout.view_image_overlay, this);
        mDescriptionView = (TextView) findViewById(R.id.descriptionView);
    }

    public void setDescription(String description) {
        mDescriptionView.setText(description);
    }
}
