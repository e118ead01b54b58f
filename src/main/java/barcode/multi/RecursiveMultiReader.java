package barcode.multi;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds multiple barcodes by decoding the image, then recursively searching
 * the regions left of, above, right of and below each barcode found, up to
 * a fixed depth.
 */
public final class RecursiveMultiReader
	implements MultiBarcodeReader
{
	/**
	 * A side strip is searched only when it is more than 100 pixels wide or tall. For example,
	 * minX = 80 skips the left strip.
	 */
	private static final int MIN_QUADRANT_SIZE = 100; // pixels
	/**
	 * Depth starts at 0, so up to five levels decode. With four branches each, that is at most
	 * 1+4+16+64+256 = 341 decode calls.
	 */
	private static final int MAX_DEPTH = 4;
	private final Reader delegate;

	public RecursiveMultiReader(Reader delegate)
	{
		this.delegate = delegate;
	}

	private void searchRegions(BinaryBitmap image, Map<DecodeHintType, ?> hints, List<Result> results,
		int xOffset, int yOffset, int depth)
	{
		if (depth > MAX_DEPTH)
		{
			return;
		}
		Result result;
		try
		{
			result = delegate.decode(image, hints);
		}
		catch (ReaderException re)
		{
			// Any ReaderException, not only NotFoundException, ends this branch quietly.
			return;
		}
		boolean found = false;
		// Results are matched by getText() with equals. A match is not stored twice, but the regions
		// around it are still searched.
		for (Result r : results)
		{
			if (r.getText().equals(result.getText()))
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			// The stored copy is moved to full-image coordinates. The bounds below use the
			// untranslated points, because crops are relative to the current sub-image.
			results.add(translateResult(result, xOffset, yOffset));
		}
		// Bounding box of the result points
		ResultPoint[] points = result.getResultPoints();
		// Without points there is no box to search around, so this branch stops.
		if (points == null || points.length == 0)
		{
			return;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		float minX = width;
		float minY = height;
		float maxX = 0.0f;
		float maxY = 0.0f;
		for (ResultPoint point : points)
		{
			if (point == null)
			{
				continue;
			}
			float x = point.getX();
			float y = point.getY();
			if (x < minX)
			{
				minX = x;
			}
			if (y < minY)
			{
				minY = y;
			}
			if (x > maxX)
			{
				maxX = x;
			}
			if (y > maxY)
			{
				maxY = y;
			}
		}
		// left
		if (minX > MIN_QUADRANT_SIZE)
		{
			// Left and top crops start at the sub-image origin, so the offsets pass through
			// unchanged.
			BinaryBitmap subImage = image.crop(0, 0, (int) minX, height);
			searchRegions(subImage, hints, results, xOffset, yOffset, depth + 1);
		}
		// top
		if (minY > MIN_QUADRANT_SIZE)
		{
			BinaryBitmap subImage = image.crop(0, 0, width, (int) minY);
			searchRegions(subImage, hints, results, xOffset, yOffset, depth + 1);
		}
		// right
		if (maxX < width - MIN_QUADRANT_SIZE)
		{
			// The int cast truncates, so maxX 250.7 crops from column 250. Offsets add up level by
			// level to map back to the original image.
			int xOffset2 = (int) maxX;
			BinaryBitmap subImage = image.crop(xOffset2, 0, width - xOffset2, height);
			searchRegions(subImage, hints, results, xOffset + xOffset2, yOffset, depth + 1);
		}
		// bottom
		if (maxY < height - MIN_QUADRANT_SIZE)
		{
			int yOffset2 = (int) maxY;
			BinaryBitmap subImage = image.crop(0, yOffset2, width, height - yOffset2);
			searchRegions(subImage, hints, results, xOffset, yOffset + yOffset2, depth + 1);
		}
	}

	/**
	 * Translates a result found in a sub-image into the coordinates of the
	 * original image.
	 *
	 * @param result barcode result from a sub-image search
	 * @param xOffset x difference from origin of subimage and original image
	 * @param yOffset y difference from origin of subimage and original image
	 * @return original result, but offset to correspond with original image's origin
	 */
	private static Result translateResult(Result result, int xOffset, int yOffset)
	{
		// Builds a new Result and leaves the input unchanged. Null points return the same object,
		// and null entries stay null.
		ResultPoint[] points = result.getResultPoints();
		if (points == null)
		{
			return result;
		}
		ResultPoint[] translatedPoints = new ResultPoint[points.length];
		for (int i = 0; i < points.length; i++)
		{
			ResultPoint point = points[i];
			if (point != null)
			{
				translatedPoints[i] = new ResultPoint(point.getX() + xOffset, point.getY() + yOffset);
			}
		}
		Result newResult = new Result(result.getText(), result.getRawBytes(), result.getNumBits(),
			translatedPoints, result.getBarcodeFormat(), result.getTimestamp());
		newResult.putAllMetadata(result.getResultMetadata());
		return newResult;
	}

	@Override
	public Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException
	{
		return decodeMultiple(image, null);
	}

	@Override
	public Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException
	{
		List<Result> results = new ArrayList<Result>();
		searchRegions(image, hints, results, 0, 0, 0);
		// An empty search throws instead of returning an empty array.
		if (results.isEmpty())
		{
			throw NotFoundException.getNotFoundInstance();
		}
		return results.toArray(new Result[results.size()]);
	}
}
