// Stand-in for ML Kit barcode scanning (its served library needs Android native decoders); decoding is handed to zxing.
// Answers a play-services Task with the QR codes zxing finds, when QR codes are among the formats asked for.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BarcodeScanner implements Closeable {
    private final int formats;
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        formats = options.getFormats();
    }

    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("The scanner is closed"));
        List<Barcode> found = new ArrayList<>();
        // Only QR codes are ever found, even when all formats are asked for, unlike ML Kit, which
        // reads every format it was given.
        if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & Barcode.FORMAT_QR_CODE) != 0) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                image.getLuminance(), image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false)));
            try {
                for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                    found.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException none) {
                // No code in the image: an empty list, as the real scanner answers.
            }
        }
        // The task is already complete when returned, whereas ML Kit's finishes later on its own
        // thread.
        return Tasks.forResult(found);
    }

    @Override
    public void close() {
        closed = true;
    }
}
