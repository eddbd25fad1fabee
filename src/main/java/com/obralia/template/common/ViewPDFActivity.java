/*
 * Fetches a PDF with OkHttp, writes it to a fixed cache file, then opens it with PdfRenderer and
 * shows its pages in a vertical RecyclerView. The download and the file write run on OkHttp's
 * thread, and every view change is posted back to the main thread. Both showPdf and showError do
 * nothing once the activity is finishing. The renderer and its file descriptor are kept in fields
 * so the adapter can render pages on demand and onDestroy can cancel the call and close both.
 */
package com.obralia.template.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obralia.template.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the PDF named by the "url" extra into the cache and shows its pages one under the
 * other, with the "title" extra in the toolbar. Up finishes.
 */
public class ViewPDFActivity extends AppCompatActivity {

    Toolbar mToolbar;
    RecyclerView mPages;
    View mProgress;
    /**
     * Stays null until showPdf opens a downloaded file. The adapter is attached only after that,
     * because getItemCount and onBindViewHolder read it.
     */
    PdfRenderer mRenderer;
    ParcelFileDescriptor mDescriptor;
    /**
     * Kept so onDestroy can cancel the request. It stays null when the request could not be built.
     */
    Call mDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pdf);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }

        mProgress = findViewById(R.id.pdfProgress);
        mPages = (RecyclerView) findViewById(R.id.pdfPages);
        mPages.setLayoutManager(new LinearLayoutManager(this));

        loadPdf(getIntent().getStringExtra("url"));
    }

    /**
     * The reply is read on OkHttp's thread into a cache file; the pages are opened on the main
     * thread.
     */
    void loadPdf(String url) {
        // Every download overwrites this one cache file, so only the most recent PDF is kept
        // there.
        final File file = new File(getCacheDir(), "view_pdf.pdf");
        try {
            mDownload = new OkHttpClient().newCall(new Request.Builder().url(url).build());
        } catch (Exception e) {
            // The url is null or malformed.
            showError();
            return;
        }
        mDownload.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on its own thread, so the error toast has to be posted to the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean saved = false;
                try {
                    // A reply outside the 2xx range leaves saved false and is reported like a
                    // failed read.
                    if (response.isSuccessful()) {
                        InputStream in = response.body().byteStream();
                        OutputStream out = new FileOutputStream(file);
                        // The body is copied in 8 KB chunks until read returns -1 at the end of
                        // the stream.
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                        saved = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing the response in finally releases the connection whether the copy
                    // succeeded or threw.
                    response.close();
                }
                // A final copy of saved lets the Runnable capture it.
                final boolean ok = saved;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            showPdf(file);
                        } else {
                            showError();
                        }
                    }
                });
            }
        });
    }

    void showPdf(File file) {
        // The reply can arrive after the user has left. In that case no file is opened and no
        // views are touched.
        if (isFinishing()) {
            return;
        }
        mProgress.setVisibility(View.GONE);
        try {
            mDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mDescriptor);
            // The adapter is set only after the renderer exists, because its item count comes from
            // the renderer.
            mPages.setAdapter(new PageAdapter());
        } catch (Exception e) {
            // The file is not a PDF, or it is damaged.
            e.printStackTrace();
            showError();
        }
    }

    void showError() {
        if (isFinishing()) {
            return;
        }
        mProgress.setVisibility(View.GONE);
        Toast.makeText(this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A cancelled call ends in onFailure, and showError then returns early because the
        // activity is finishing.
        if (mDownload != null) {
            mDownload.cancel();
        }
        try {
            // The renderer is closed before the descriptor it reads from.
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mDescriptor != null) {
                mDescriptor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Renders each page when it is bound, at the list's width, since the renderer keeps only one
     * page open at a time.
     */
    class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {

        /**
         * The pdf_page layout's root is the ImageView itself, so the item view is cast directly.
         */
        class PageHolder extends RecyclerView.ViewHolder {
            ImageView mImageView;

            PageHolder(View itemView) {
                super(itemView);
                mImageView = (ImageView) itemView;
            }
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_page, parent, false);
            return new PageHolder(view);
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            // openPage throws while another page is still open, so the close below has to run
            // before the next bind.
            PdfRenderer.Page page = mRenderer.openPage(position);
            // Before the list is laid out its width is 0, so the page's own width is used instead.
            int width = mPages.getWidth() > 0 ? mPages.getWidth() : page.getWidth();
            // Integer arithmetic keeps the page's aspect ratio, with a minimum of 1. For example,
            // a 612x792 page drawn at width 1080 gets height 1080*792/612 = 1397.
            int height = Math.max(1, width * page.getHeight() / page.getWidth());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pages may be transparent, so they are drawn on white paper.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            holder.mImageView.setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            // This is only called after showPdf has set the adapter, so mRenderer is open by then.
            return mRenderer.getPageCount();
        }
    }
}
