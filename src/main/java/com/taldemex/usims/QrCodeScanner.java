package com.taldemex.usims;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans the SIM's QR code for SimActivationFragment. It takes a picture with the device's camera
 * app (ACTION_IMAGE_CAPTURE, the small picture comes back in the "data" extra), decodes it with
 * zxing and returns RESULT_OK with the text in "KEY_QR_CODE". A cancelled picture or a picture
 * without a code returns RESULT_CANCELED. "SCAN_MODE" "QR_CODE_MODE" limits decoding to QR codes.
 */
public class QrCodeScanner extends AppCompatActivity {

    /**
     * onActivityResult handles only this request code.
     */
    static final int TAKE_PICTURE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the camera is already open and its result comes here.
        if (savedInstanceState == null) {
            // Without a camera app the caller gets RESULT_CANCELED at once.
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                Log.d("qrscanner", "no camera app");
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result goes only to super and leaves this activity open.
        if (requestCode != TAKE_PICTURE_REQUEST_CODE) {
            return;
        }
        String code = null;
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            code = decode((Bitmap) data.getExtras().get("data"));
            // The toast appears only for a picture that was taken but held no code. A cancelled
            // picture ends silently.
            if (code == null) {
                Toast.makeText(this, "No QR code found", Toast.LENGTH_SHORT).show();
            }
        }
        if (code != null) {
            Intent result = new Intent();
            result.putExtra("KEY_QR_CODE", code);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The decoded text, or null when the picture is missing or holds no readable code.
     */
    private String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, row by row, with stride equal to the width. A 160x120 picture
        // needs 19,200 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // HybridBinarizer picks black and white per local block, which copes with the uneven light
        // of photos.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time per picture for a better chance on small or blurred images.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Without this mode every format zxing supports is tried, so the text of another kind of
        // barcode can come back.
        if ("QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE"))) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        try {
            // ReaderException covers a code that is not found, fails its checksum or cannot be
            // decoded.
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException e) {
            Log.d("qrscanner", "no code in picture " + e);
            return null;
        }
    }
}
