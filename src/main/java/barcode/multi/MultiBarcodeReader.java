/*
 * Contract for readers that return every barcode found in one image, with or without decode hints,
 * declaring NotFoundException.
 */
package barcode.multi;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import java.util.Map;

public interface MultiBarcodeReader
{
	Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException;

	Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException;
}
