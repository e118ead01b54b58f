package com.jalnerel.mobilecare.security.lantavia;

import com.lantavia.scanner.ScannerCallback;
import com.lantavia.scanner.ScanResult;
import com.lantavia.scanner.Scanner;

import java.util.ArrayList;

/**
 * Runs the virus scans of the scan screen through the scanner SDK. The screen attaches itself with
 * setListener and gets the scan's progress and results while it is attached; the names of the
 * start methods are the ones the screen uses: unregisterListener starts the quick scan (installed
 * apps), registerListener the deep scan (installed apps and storage), removeListener cancels.
 */
public class LantaViaScanHelper {
    private static LantaViaScanHelper instance;

    private volatile ScannerCallback listener;

    private final ScannerCallback relay = new ScannerCallback() {
        @Override
        public void onAppResult(int serviceType, String fileName, int resultType) {
            ScannerCallback current = listener;
            if (current != null) {
                current.onAppResult(serviceType, fileName, resultType);
            }
        }

        @Override
        public void onProgress(int scanned, int total) {
            ScannerCallback current = listener;
            if (current != null) {
                current.onProgress(scanned, total);
            }
        }

        @Override
        public void onScanComplete(ArrayList<ScanResult> results) {
            ScannerCallback current = listener;
            if (current != null) {
                current.onScanComplete(results);
            }
        }
    };

    public static synchronized LantaViaScanHelper getInstance() {
        if (instance == null) {
            instance = new LantaViaScanHelper();
        }
        return instance;
    }

    public void setListener(ScannerCallback listener) {
        this.listener = listener;
    }

    public void detachListener() {
        listener = null;
    }

    public void removeListener() {
        listener = null;
        scanner().releaseRequest(relay);
    }

    public void unregisterListener() {
        scanner().requestQuickScan(relay);
    }

    public void registerListener() {
        scanner().requestFullScan(relay);
    }

    public void setScanOnInstall(boolean enabled) {
        scanner().setOnInstall(enabled);
    }

    private Scanner scanner() {
        LantaViaManager.getInstance().initScanner();
        return Scanner.getInstance();
    }
}
