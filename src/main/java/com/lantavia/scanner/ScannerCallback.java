package com.lantavia.scanner;

import androidx.annotation.MainThread;

import java.util.ArrayList;

/**
 * Three callbacks, each marked for the main thread, receive per-app results, progress and the
 * final result list.
 */
public interface ScannerCallback {

  @MainThread
  void onAppResult(int serviceType, String fileName, int resultType);

  @MainThread
  void onProgress(int i, int progressId);

  @MainThread
  void onScanComplete(ArrayList<ScanResult> results);

}
