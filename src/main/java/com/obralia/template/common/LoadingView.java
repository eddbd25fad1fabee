/*
 * Shows a cancelable, title-less dialog with the loading_view layout on a transparent background;
 * loadingViewWith is shorthand for the constructor, which callers show before a network call and
 * dismiss in its callbacks.
 */
package com.obralia.template.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.obralia.template.R;

public class LoadingView extends Dialog {
    //Constructor
    public LoadingView(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_view);
        setCancelable(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    public static LoadingView loadingViewWith(Context context) {
        return new LoadingView(context);
    }
}
