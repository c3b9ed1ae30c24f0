// Replacement for uCrop's crop screen (com.yalantis.ucrop.UCropActivity): crops without user
// interaction, as UCrop describes, and finishes with the result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra(UCrop.EXTRA_STATUS_BAR_COLOR)) {
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, 0));
        }
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(input, output, intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0),
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0),
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            // The result carries only the output Uri. uCrop also returns the crop's aspect ratio,
            // width, height and offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException | RuntimeException e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Uri input, Uri output, float ratioX, float ratioY, int maxW, int maxH) throws IOException {
        if (input == null || output == null) {
            throw new IOException("input and output Uri must be set");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + input);
        }
        // Decode at the smallest power-of-two reduction that still covers the result's size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        if (maxW > 0 && maxH > 0) {
            while (bounds.outWidth / (opts.inSampleSize * 2) >= maxW && bounds.outHeight / (opts.inSampleSize * 2) >= maxH) {
                opts.inSampleSize *= 2;
            }
        }
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            source = BitmapFactory.decodeStream(in, null, opts);
        }
        if (source == null) {
            throw new IOException("can't decode " + input);
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int cropW = w;
        int cropH = h;
        if (ratioX > 0 && ratioY > 0) {
            if (w * ratioY > h * ratioX) {
                cropW = Math.round(h * ratioX / ratioY);
            } else {
                cropH = Math.round(w * ratioY / ratioX);
            }
        }
        float scale = 1f;
        if (maxW > 0 && maxH > 0) {
            scale = Math.min(1f, Math.min((float) maxW / cropW, (float) maxH / cropH));
        }
        Bitmap cropped = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
        Bitmap result = scale < 1f
                ? Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropW * scale)), Math.max(1, Math.round(cropH * scale)), true)
                : cropped;
        String path = output.getPath();
        // Writes PNG when the output path ends in ".png" and JPEG otherwise. uCrop writes JPEG
        // unless its options set another format.
        Bitmap.CompressFormat format = path != null && path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null || !result.compress(format, 90, out)) {
                throw new IOException("can't write " + output);
            }
        }
    }
}
