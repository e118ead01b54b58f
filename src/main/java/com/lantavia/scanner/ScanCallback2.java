package com.lantavia.scanner;

import c.j0_2;

import java.util.ArrayList;

/**
 * ScanConnectionManager indexes connections by callback, so reusing one instance replaces the
 * earlier entry.
 */
public interface ScanCallback2 {

  @j0_2
  void onAppResult(int serviceType, String fileName, int resultType);

  @j0_2
  void onProgress(int i, int progressId);

  @j0_2
  void onScanComplete(ArrayList<ScanResult> results);

}
