/*
 * Shows one zoomable image from a media path. newInstance stores the path in the arguments bundle,
 * and onCreate reads it back. onCreateView builds a full URL from the path and gives the
 * ZoomableDraweeView a Fresco controller for that URI. It also sets a hierarchy that fits the
 * image to the view and shows a progress bar while loading.
 */
package com.obralia.template.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.obralia.template.R;
import com.obralia.template.common.Connector;

public class Slide extends Fragment {
    /**
     * Shared key under which newInstance writes the path and onCreate reads it.
     */
    private static final String ARG_MEDIA_URL = "media_url";

    private String mediaUrl;

    ZoomableDraweeView mFrescoView;

    /**
     * mediaUrl is a media path, not a full URL. onCreateView passes it through
     * Connector.generateMediaUrl.
     */
    public static Slide newInstance(String mediaUrl) {
        Slide fragment = new Slide();
        Bundle args = new Bundle();
        // The path is kept in the arguments rather than only a field, so it survives when the
        // system recreates the fragment.
        args.putString(ARG_MEDIA_URL, mediaUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Slide built without newInstance has no arguments and keeps mediaUrl null.
        if (getArguments() != null) {
            mediaUrl = getArguments().getString(ARG_MEDIA_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slide, container, false);
        //setup layer to show loading indicator before image display completely

        mFrescoView = (ZoomableDraweeView) view.findViewById(R.id.imageView);

        Uri uri = Uri.parse(Connector.generateMediaUrl(mediaUrl));

        // With tap-to-retry enabled, tapping a failed image restarts the load.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setTapToRetryEnabled(true)
                .build();

        // FIT_CENTER scales the whole image to fit inside the view without cropping and keeps its
        // aspect ratio.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getActivity().getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new ProgressBarDrawable())
                .build();

        mFrescoView.setHierarchy(hierarchy);
        mFrescoView.setController(controller);
        return view;
    }
}
