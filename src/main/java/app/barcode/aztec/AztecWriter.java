/*
 * Encodes a string as an Aztec symbol with ZXing's encoder and scales it into a matrix at least as
 * large as requested. encode reads the charset, error-correction percentage and layer count from
 * the hints, falling back to ISO-8859-1, 33 and 0. encodeText then checks the format, encodes the
 * string's bytes in that charset and passes the symbol to renderMatrix.
 */
package app.barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class AztecWriter implements Writer {
   private static BitMatrix renderMatrix(AztecCode code, int width, int height) {
      BitMatrix input = code.getMatrix();
      if (input == null) {
         // Thrown when the encoder produced no matrix to render.
         throw new IllegalStateException();
      } else {
         int inputWidth = input.getWidth();
         int inputHeight = input.getHeight();
         // A requested size smaller than the symbol is raised to the symbol's own size, which
         // gives multiple 1 and no padding.
         int outputWidth = Math.max(width, inputWidth);
         int outputHeight = Math.max(height, inputHeight);
         // Each module becomes a square of multiple pixels, the largest whole factor that fits
         // both dimensions; for a 15x15 symbol in a 100x50 request, multiple is min(6, 3) = 3.
         int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
         // Leftover space is split evenly to centre the symbol: in that example, leftPadding =
         // (100 - 45) / 2 = 27 and topPadding = (50 - 45) / 2 = 2.
         int leftPadding = (outputWidth - inputWidth * multiple) / 2;
         int topPadding = (outputHeight - inputHeight * multiple) / 2;
         BitMatrix output = new BitMatrix(outputWidth, outputHeight);
         int inputY = 0;

         for(int outputY = topPadding; inputY < inputHeight; ++inputY) {
            int outputX = leftPadding;
            int inputX = 0;

            for(; inputX < inputWidth; ++inputX) {
               if (input.get(inputX, inputY)) {
                  output.setRegion(outputX, outputY, multiple, multiple);
               }

               outputX += multiple;
            }

            outputY += multiple;
         }

         return output;
      }
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
      return this.encode(contents, format, width, height, null);
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
      Charset charset = StandardCharsets.ISO_8859_1;
      int eccPercent = 33;
      int layers = 0;
      if (hints != null) {
         if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
            // Charset.forName throws for an unknown or illegal name, and the Integer.parseInt
            // calls below throw NumberFormatException for non-numeric hint values.
            charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
         }

         if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
            eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
         }

         if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
            layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
         }
      }

      return encodeText(contents, format, width, height, charset, eccPercent, layers);
   }

   private static BitMatrix encodeText(String contents, BarcodeFormat format, int width, int height, Charset charset, int eccPercent, int layers) {
      if (format != BarcodeFormat.AZTEC) {
         throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
      } else {
         AztecCode aztecCode = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
         return renderMatrix(aztecCode, width, height);
      }
   }
}
