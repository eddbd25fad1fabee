/*
 * Shows a feedback form in a RecyclerView, fills it from a server template and submits the user's
 * answers with an optional image. onCreateView builds the adapter and first shows any template
 * JSON cached in the default SharedPreferences under feedback_temp. It then calls loadFeedback,
 * which replaces that with the server copy and refreshes the cache. The submit menu item runs
 * submitFeedback, which checks the form, shrinks and JPEG-encodes any attached image, and posts
 * everything while a LoadingView is shown. onActivityResult hands the first photo from the photo
 * picker to the adapter as the attachment. The adapter created in onCreateView is the state all of
 * these share.
 */
package com.obralia.template.feedback;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;
import com.obralia.template.feedback.adapter.FeedbackAdapter;
import com.obralia.template.feedback.connect.FeedbackService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A simple {@link Fragment} subclass.
 */
public class FeedbackFragment extends Fragment {

    /**
     * Holds both the displayed template and the user's answers. Every callback reads or writes it,
     * so it must exist before loadFeedback, submitFeedback or onActivityResult run.
     */
    private FeedbackAdapter mAdapter;


    public FeedbackFragment() {
        // Required empty public constructor
    }

    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu is never called, and the submit
        // item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mAdapter = new FeedbackAdapter();
        // The adapter gets the host activity as its context.
        mAdapter.setContext(getActivity());
        recyclerView.setAdapter(mAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Look for the cached template
        if(getActivity() != null) {
            // A cached copy lets the form appear at once; if the network load fails, this cached
            // version stays on screen.
            String cachedJson = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("feedback_temp", null);
            if(cachedJson != null){
                Gson gson = new Gson();
                FeedbackService.Result cachedResult = gson.fromJson(cachedJson, FeedbackService.Result.class);
                mAdapter.setResults(cachedResult);
                mAdapter.notifyDataSetChanged();
            }
        }

        // This runs after the cache is applied, so a successful server reply overwrites the cached
        // template.
        loadFeedback();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_feedback_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the submit item; every other item returns false without calling
        // super.
        boolean handle = false;
        if(item.getItemId() == R.id.submit) {
            submitFeedback();
            handle = true;
        }
        return handle;
    }

    /**
     * Builds the service from the shared Connector Retrofit and fetches the template
     * asynchronously. On Android, Retrofit delivers these callbacks on the main thread, which is
     * where the adapter is updated.
     */
    public void loadFeedback(){
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        FeedbackService.API service = retrofit.create(FeedbackService.API.class);
        Call<FeedbackService.FeedbackResults> result = service.getTemplate();
        result.enqueue(new Callback<FeedbackService.FeedbackResults>() {
            @Override
            public void onResponse(Call<FeedbackService.FeedbackResults> call, Response<FeedbackService.FeedbackResults> response) {
                // A non-2xx reply has a null body, so it is ignored just like a failure, and
                // whatever was shown before stays.
                if(response.body() != null && response.body().getStatus().equals("ok")) {
                    mAdapter.setResults(response.body().getResults());
                    mAdapter.notifyDataSetChanged();

                    // Stores the same results object just shown, as JSON, for onCreateView to read
                    // back on the next open; any exception here only skips the caching.
                    try {
                        Gson gson = new Gson();
                        String json = gson.toJson(response.body().getResults());
                        // The reply can arrive after the fragment has detached; with no activity,
                        // the cache write is skipped.
                        if(getActivity() != null) {
                            SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            pref.putString("feedback_temp", json);
                            pref.apply();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A network failure changes nothing on screen.
            @Override
            public void onFailure(Call<FeedbackService.FeedbackResults> call, Throwable t) {

            }
        });
    }

    /**
     * Sends the adapter's template and answers. An invalid form only shows an alert and never
     * reaches the network.
     */
    public void submitFeedback(){
        if(!mAdapter.validateForm()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
            alert
                    .setTitle(R.string.obralia_common_alert)
                    .setMessage(R.string.obralia_feedback_invalid_form)
                    .setPositiveButton(R.string.obralia_common_ok, null)
                    .create()
                    .show();
        }
        else {
            String answer = mAdapter.getAnswer();
            String template = mAdapter.getTemplate();
            Bitmap attach = mAdapter.getAttachment();

            Retrofit retrofit = Connector.getInstance().getRetrofit();
            FeedbackService.API service = retrofit.create(FeedbackService.API.class);

            // The loading view is dismissed in both callbacks, so every reply or failure closes
            // it.
            final LoadingView loadingView = LoadingView.loadingViewWith(getActivity());
            loadingView.show();

            Call<FeedbackService.SubmitResults> result;

            if (attach != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Caps the longer side at 800 before JPEG compression at quality 70. For example,
                // a 4000x3000 photo becomes 800x600.
                attach = scaleDown(attach, 800, true);
                attach.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                // The compressed bytes are wrapped with a multipart/form-data media type.
                RequestBody cover = RequestBody.create(MediaType.parse("multipart/form-data"), stream.toByteArray());
                result = service.submitFeedback(cover, "true", template, answer);
            }
            else {
               // With no attachment, null is passed in place of the image body.
               result = service.submitFeedback(null, "true", template, answer);
            }

            result.enqueue(new Callback<FeedbackService.SubmitResults>() {
                @Override
                public void onResponse(Call<FeedbackService.SubmitResults> call, Response<FeedbackService.SubmitResults> response) {
                    if(response.body() != null && response.body().getStatus().equals("ok")) {
                        // The reply can arrive after the fragment is detached, when there is no
                        // activity to show the toast on.
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.obralia_feedback_thank_you), Toast.LENGTH_LONG).show();
                        }
                        // The form is cleared only on an "ok" status; any other status dismisses
                        // the loader with no message.
                        mAdapter.clearForm();
                    }
                    loadingView.dismiss();
                }

                @Override
                public void onFailure(Call<FeedbackService.SubmitResults> call, Throwable t) {
                    t.printStackTrace();
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.obralia_feedback_fail), Toast.LENGTH_SHORT).show();
                    }
                    loadingView.dismiss();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the photo picker's result is handled; other results are ignored.
        if(resultCode == Activity.RESULT_OK && requestCode == PhotoPicker.REQUEST_CODE) {
            if (data != null) {
                // Only the first selected path is used, even if the picker returns several.
                List<String> paths = data.getStringArrayListExtra("SELECTED_PHOTOS");
                if (paths != null) {
                    File file = new File(paths.get(0));
                    // The full-size image is decoded here and only scaled at submit time.
                    // decodeFile returns null for an unreadable file, and that null is passed on
                    // to the adapter.
                    Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
                    mAdapter.setAttachmentImage(image);
                }
            }
        }
    }

    /**
     * The ratio is the smaller of the two fit factors, so both sides end up within maxImageSize
     * and the aspect ratio is kept. A ratio above 1 enlarges small images: 400x300 becomes
     * 800x600. Setting filter to true smooths the scaled pixels.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                          boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height,
                filter);
        return newBitmap;
    }
}
