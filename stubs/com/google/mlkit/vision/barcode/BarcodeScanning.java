// Stand-in for ML Kit barcode scanning (its served library needs Android native decoders); decoding is handed to zxing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {}

    /**
     * There is no no-argument getClient(), which ML Kit has for all formats.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
