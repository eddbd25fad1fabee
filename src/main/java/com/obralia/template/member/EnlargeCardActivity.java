/*
 * Reads the card id extra, shows it as text and turns it into a 480-pixel square QR bitmap. The
 * bitmap is built pixel by pixel from ZXing's bit matrix. If encoding throws WriterException, the
 * stack trace is printed and the image stays empty while the id text still shows. Only
 * WriterException is caught here.
 */
package com.obralia.template.member;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obralia.template.R;

/**
 * Shows the member card id (extra "cardId") large and as a QR code, for scanning at a counter.
 */
public class EnlargeCardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enlarge_card);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.member_card_title);
        }

        String cardId = getIntent().getStringExtra("cardId");
        TextView cardIdLabel = (TextView) findViewById(R.id.cardIdLabel);
        cardIdLabel.setText(cardId);

        ImageView qrImageView = (ImageView) findViewById(R.id.qrImageView);
        try {
            qrImageView.setImageBitmap(createQRCode(cardId, 480));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private Bitmap createQRCode(String text, int size) throws WriterException {
        // The matrix is asked for exactly size by size modules' worth of pixels, so the loops
        // below can index it with the same bounds.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Pixels are stored row by row. With size 480, the point x=3, y=2 lands at index
                // 2*480+3 = 963. Set bits are drawn black and clear bits white.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The stride equals size because each row in the array is exactly size pixels long, with
        // no padding.
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
