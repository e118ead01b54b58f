/*
 * Decodes an Aztec symbol from a binary bitmap using ZXing's detector and decoder. It tries the
 * image as given and then mirrored, and whichever pass decodes first supplies the corner points
 * and decoder output. A result-point callback in the hints is told about each point. The Result
 * gets byte segments and error-correction level as metadata when the decoder provides them. No
 * state is kept between calls, so reset has nothing to clear.
 */
package app.barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {
   @Override
   public void reset() {
   }

   @Override
   public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, FormatException {
      DecoderResult decoderResult = null;
      ResultPoint[] points = null;
      // One detector serves both passes, so both read the same image.getBlackMatrix() matrix.
      Detector detector = new Detector(image.getBlackMatrix());
      // These hold the first pass's failure, with at most one of the two non-null, so that the
      // mirrored pass can rethrow it instead of its own.
      NotFoundException notFoundException;
      FormatException formatException;
      ResultPointCallback rpcb;
      Result result;
      String ec;
      try {
         AztecDetectorResult detectorResult = detector.detect(false);
         points = detectorResult.getPoints();
         decoderResult = new Decoder().decode(detectorResult);
         // Every path must assign both variables, since Java requires definite assignment before
         // the later checks; on success both stay null and the mirrored pass is skipped.
         notFoundException = null;
         formatException = null;
      } catch (NotFoundException e) {
         notFoundException = e;
         formatException = null;
      } catch (FormatException e) {
         formatException = e;
         notFoundException = null;
      }

      // retry with the mirrored image
      if (decoderResult == null) {
         try {
            AztecDetectorResult detectorResult = detector.detect(true);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
         } catch (NotFoundException | FormatException e) {
            // the first attempt's failure takes precedence
            if (notFoundException != null) {
               throw notFoundException;
            }

            if (formatException != null) {
               throw formatException;
            }

            throw e;
         }
      }

      if (hints != null) {
         rpcb = (ResultPointCallback)hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
         if (rpcb != null) {
            // points is non-null here because each successful pass assigns it before its decode
            // call.
            for(int i = 0, count = points.length; i < count; ++i) {
               ResultPoint point = points[i];
               rpcb.foundPossibleResultPoint(point);
            }
         }
      }

      // numBits comes straight from the decoder, and the timestamp is the wall-clock time at which
      // decoding finished.
      result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), decoderResult.getNumBits(), points, BarcodeFormat.AZTEC, System.currentTimeMillis());
      List byteSegments = decoderResult.getByteSegments();
      if (byteSegments != null) {
         result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      ec = decoderResult.getECLevel();
      if (ec != null) {
         result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ec);
      }

      return result;
   }

   @Override
   public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
      // Same as passing no hints, so no result-point callback is notified.
      return this.decode(image, null);
   }
}
