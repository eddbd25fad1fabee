/*
 * Stand-in written for this project for com.github.stfalcon:frescoimageviewer, whose generic
 * Builder no registry serves. Only what the app's callers use: a full-screen, swipeable pager of
 * zoomable Fresco images built from an array or a list (each item's toString() is its URL), a
 * start position, a listener that hears the shown position, and an overlay view on top.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.samples.zoomable.ZoomableDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageViewer {

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    private final Dialog mDialog;

    private ImageViewer(final Builder<?> builder) {
        final Context context = builder.mContext;

        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.mImages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ZoomableDraweeView drawee = new ZoomableDraweeView(context);
                drawee.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .setProgressBarImage(new ProgressBarDrawable())
                        .build());
                drawee.setController(Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.parse(String.valueOf(builder.mImages.get(position))))
                        .setTapToRetryEnabled(true)
                        .build());
                container.addView(drawee, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return drawee;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(builder.mStartPosition, false);
        if (builder.mImageChangeListener != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    builder.mImageChangeListener.onImageChange(position);
                }
            });
        }

        FrameLayout root = new FrameLayout(context);
        // The background is always black here; the library lets the builder choose it with
        // setBackgroundColor.
        root.setBackgroundColor(Color.BLACK);
        root.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (builder.mOverlayView != null) {
            // Added after the pager, so it draws on top; touches it does not take reach the pager.
            root.addView(builder.mOverlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // The dialog closes only through the back key here; the library's viewer also closes on a
        // vertical swipe by default.
        mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(root);

        // The first shown image is announced too, so an overlay can describe it from the start.
        if (builder.mImageChangeListener != null && builder.mImages.size() > 0) {
            builder.mImageChangeListener.onImageChange(pager.getCurrentItem());
        }
    }

    public static class Builder<T> {
        private final Context mContext;
        private final List<T> mImages;
        private int mStartPosition;
        private OnImageChangeListener mImageChangeListener;
        private View mOverlayView;

        public Builder(Context context, T[] images) {
            this(context, Arrays.asList(images));
        }

        public Builder(Context context, List<T> images) {
            mContext = context;
            mImages = new ArrayList<>(images);
        }

        public Builder<T> setStartPosition(int position) {
            mStartPosition = position;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            mImageChangeListener = listener;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            mOverlayView = view;
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.mDialog.show();
            return viewer;
        }
    }
}
