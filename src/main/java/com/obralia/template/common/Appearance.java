/*
 * Provides Picasso transformations that share one helper. The helper centre-crops the source to
 * the requested size and paints the crop through a clamped BitmapShader into a new ARGB_8888
 * bitmap as a rounded rectangle. It then recycles the source, as Picasso's Transformation contract
 * expects when a new bitmap is returned. RoundTransform keeps the full frame, while
 * SquareRoundTransform first cuts it to the shorter side. Each key includes the radius, so results
 * with different radii are cached separately.
 */
package com.obralia.template.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformations that round the corners of an image.
 */
public class Appearance {

    /**
     * The offsets centre the crop: a 400x300 source with a 300x300 target gives x = 50 and y = 0.
     * The width and height must not exceed the source's, or createBitmap throws.
     */
    static Bitmap round(Bitmap source, int width, int height, float radius) {
        int x = (source.getWidth() - width) / 2;
        int y = (source.getHeight() - height) / 2;
        Bitmap cropped = Bitmap.createBitmap(source, x, y, width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // createBitmap can return the source itself when the crop covers the whole image, so the
        // crop is recycled only when it is a separate bitmap.
        if (cropped != source)
            cropped.recycle();
        source.recycle();
        return result;
    }

    /**
     * Rounds the corners of the whole image.
     */
    public static class RoundTransform implements Transformation {
        private final int mRadius;

        public RoundTransform(int radius) {
            mRadius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            return round(source, source.getWidth(), source.getHeight(), mRadius);
        }

        @Override
        public String key() {
            return "round(" + mRadius + ")";
        }
    }

    /**
     * Crops the image to a centred square, then rounds its corners.
     */
    public static class SquareRoundTransform implements Transformation {
        private final float mRadius;

        public SquareRoundTransform(float radius) {
            mRadius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // The shorter side sets the square, so a 400x300 image becomes a 300x300 centre crop.
            int size = Math.min(source.getWidth(), source.getHeight());
            return round(source, size, size, mRadius);
        }

        @Override
        public String key() {
            return "square_round(" + mRadius + ")";
        }
    }
}
