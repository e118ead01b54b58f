/*
 * Extends the ZXing detector result, which holds the sampled bit matrix and corner points, with
 * three values fixed at construction: a compact flag, a data block count and a layer count, each
 * exposed by its own getter.
 */
package app.barcode.aztec;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

public final class AztecDetectorResult extends DetectorResult {
   private final boolean compact;
   private final int nbDatablocks;
   private final int nbLayers;

   public AztecDetectorResult(BitMatrix bits, ResultPoint[] points, boolean compact, int nbDatablocks, int nbLayers) {
      super(bits, points);
      this.compact = compact;
      this.nbDatablocks = nbDatablocks;
      this.nbLayers = nbLayers;
   }

   public final int getNbDatablocks() {
      return this.nbDatablocks;
   }

   public final int getNbLayers() {
      return this.nbLayers;
   }

   public final boolean isCompact() {
      return this.compact;
   }
}
