/*
 * Shows one news item. The id comes from the string extra "news_id", and the details are fetched
 * with Retrofit while a blocking progress dialog is shown. Once the response arrives, fillData
 * fills in the toolbar title, the header image, the title, date and detail text, and a
 * three-column grid of gallery thumbnails. Tapping the header opens that one image in ImageViewer.
 * Tapping a thumbnail opens the full-size gallery at that thumbnail's index, using mUrlImage,
 * whose order matches the view tags. The share menu item saves the header bitmap as a PNG in the
 * public Downloads folder and sends it with the text, or sends the text alone when no bitmap is
 * available.
 */
package com.obralia.template.news;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.news.connect.NewsService;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ReadNewsActivity extends AppCompatActivity {

    Toolbar mToolbar;
    /**
     * Null until the detail response arrives. The share action checks it before reading any of its
     * values.
     */
    NewsService.Data mData;
    GridLayout mGalleryContainer;
    /**
     * Full-size image URLs in grid order. A thumbnail's tag is its index into this list, so the
     * grid and the list are cleared and refilled together.
     */
    ArrayList<String> mUrlImage = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_news);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The launching intent must carry extras. news_id is read as a String, matching how
        // NewsFragment puts it.
        String newsId = getIntent().getExtras().getString("news_id");
        if (newsId != null) {
            loadData(newsId);
        }
        // Assigned after loadData has started. This works because fillData, which uses the grid,
        // runs only from the asynchronous callback after onCreate has returned.
        mGalleryContainer = (GridLayout)findViewById(R.id.galleryContainer);
    }

    private void loadData(String linkId) {

        final ProgressDialog dialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so the screen stays blocked until the response or the
        // failure callback dismisses it.
        dialog.setCancelable(false);
        dialog.setMessage("Loading..");
        dialog.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        NewsService.API service = retrofit.create(NewsService.API.class);
        Call<NewsService.NewsDetailResults> call = service.getNews(linkId);
        call.enqueue(new retrofit2.Callback<NewsService.NewsDetailResults>() {
            @Override
            public void onResponse(Call<NewsService.NewsDetailResults> call, Response<NewsService.NewsDetailResults> response) {
                if(response.body() != null) {
                    // Stored before fillData runs, because fillData reads everything from mData.
                    mData = response.body().getResults().getData();
                    fillData();
                }
                // Dismissed in both outcomes. After a failure, or an empty body, the screen stays
                // unfilled.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<NewsService.NewsDetailResults> call, Throwable t) {
                dialog.dismiss();
            }
        });
    }

    public void fillData() {
        getSupportActionBar().setTitle(mData.getName());

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // Picasso loads the image asynchronously, so the view may not yet hold a bitmap when the
        // user shares.
        Picasso.with(this).load(mData.getImage()).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] imageUrl = new String[1];
                // A single-element array, so the viewer shows only the header image.
                imageUrl[0] = mData.getImage();

                new ImageViewer.Builder<String>(ReadNewsActivity.this, imageUrl)
                        .setStartPosition(0)
                        .show();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.titleView);
        titleView.setText(mData.getName());

        TextView dateView = (TextView) findViewById(R.id.dateView);
        dateView.setText(mData.getDate());

        TextView detailView = (TextView) findViewById(R.id.detailView);
        detailView.setText(mData.getDetail());

        // Gallery
        int col = 3;
        int totalGallery = mData.getGallery().size();
        // Rounds up so a partial last row still gets a row. For example, 7 images give ceil(7 /
        // 3.0) = 3 rows, and the last row holds one image.
        int row = (int)Math.ceil(totalGallery / (double)col);


        // Clearing both lists keeps the views and the URL indexes in step if fillData runs more
        // than once.
        mGalleryContainer.removeAllViews();
        mUrlImage.clear();

        mGalleryContainer.setColumnCount(col);
        mGalleryContainer.setRowCount(row);

        int counter = 0;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts 24dp into pixels and takes it off the screen width. At a density of 2.0 this is
        // 48 px.
        int paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
        width -= paddingPixel;

        for(int r = 0; r < row; r++) {
            for(int c = 0; c < col; c++){

                // The same as counter >= size. It stops filling cells once every image is placed,
                // which leaves the rest of a partial last row empty.
                if(counter > mData.getGallery().size() - 1) {
                    break;
                }

                ImageView imageContainer = new ImageView(this);
                imageContainer.setBackgroundColor(getResources().getColor(R.color.gray_highlight));

                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                // Cells are square. For example, a 1080 px screen at density 2.0 gives 1080 - 48 =
                // 1032, and (1032 - 20) / 3 = 337 px per side. The 10 px margins are raw pixels,
                // not dp.
                param.width = (width - 20)/col;
                param.height = (width - 20)/col;

                param.columnSpec = GridLayout.spec(c);
                param.rowSpec = GridLayout.spec(r);

                param.rightMargin = 10;
                param.topMargin = 10;

                imageContainer.setLayoutParams(param);

                mGalleryContainer.addView(imageContainer);

                // The tag is the running index. It matches the position at which this image's full
                // URL is added to mUrlImage below.
                imageContainer.setTag(counter);

                // The thumbnail is loaded into the grid, while the full-size URL is kept for the
                // viewer.
                String imageUrl =Connector.generateMediaUrl(mData.getGallery().get(counter).getThumbnail());
                Picasso.with(this).load(imageUrl).into(imageContainer);

                String fullImageUrl =Connector.generateMediaUrl(mData.getGallery().get(counter).getUrl());
                mUrlImage.add(fullImageUrl);

                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag was stored as an Integer and is unboxed back into the index.
                        int position= (int) v.getTag();
                        expandImage(position);
                    }
                });

                counter++;
            }
        }

    }

    public void expandImage(int position)
    {
        // Opens the viewer over all the full-size gallery images, starting at the one that was
        // tapped.
        new ImageViewer.Builder<String>(this, mUrlImage)
                .setStartPosition(position)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_read_news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Finishes the activity, then still falls through to the call to super at the end.
        if(id == android.R.id.home) {
            finish();
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        // Until the news has loaded there is nothing to share.
        if (id == R.id.menu_item_share && mData != null) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView);

            // Null when no bitmap can be saved; the share then falls back to text only.
            Uri uri = getLocalBitmapUri(imageView);
            // The shared text has the form "name - detail".
            String content = String.format("%s - %s", mData.getName(), mData.getDetail());

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);

            // Add image to share intent
            if (uri != null) {

                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("image/*");

            } else {
                sendIntent.setType("text/plain");
            }

            startActivity(Intent.createChooser(sendIntent, "Share to.."));
        }

        // Also reached after handling home or share, so it returns the superclass result in those
        // cases.
        return super.onOptionsItemSelected(item);
    }


    public Uri getLocalBitmapUri(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        // Only a BitmapDrawable yields a bitmap. Any other drawable, or no drawable at all, gives
        // null straight away.
        if (drawable instanceof BitmapDrawable){
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else { return null; }
        // Store image in the public Downloads directory
        Uri bmpUri = null;
        try {
            File file =  new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 90 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            // After a write failure bmpUri stays null, so the caller shares text only.
            e.printStackTrace();
        }
        return bmpUri;
    }
}
