/*
 * Wraps a ZXing Reader and tries sub-regions of the image in turn: top-left, top-right,
 * bottom-left and bottom-right quadrants, then a centre crop of quadrant size, returning the first
 * success. Result points from the delegate are shifted by the crop origin so they are in
 * full-image coordinates. Only NotFoundException moves on to the next region.
 */
package barcode.multi;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.util.Map;

/**
 * Partitions the image into 4 quadrants and attempts to read a barcode from
 * each quadrant, then from a centered crop of the same size.
 */
public final class QuadrantReader
	implements Reader
{
	private final Reader delegate;

	public QuadrantReader(Reader delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Replaces each non-null point in place with a translated copy, so the Result's own point
	 * array is changed; a null array is left alone.
	 */
	private static void shiftPoints(ResultPoint[] points, int dx, int dy)
	{
		if (points == null)
		{
			return;
		}
		for (int i = 0; i < points.length; i++)
		{
			ResultPoint p = points[i];
			if (p != null)
			{
				points[i] = new ResultPoint(p.getX() + dx, p.getY() + dy);
			}
		}
	}

	@Override
	public void reset()
	{
		delegate.reset();
	}

	@Override
	public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException
	{
		int w = image.getWidth();
		int h = image.getHeight();
		// Integer halves, so with an odd size the last row or column falls in no quadrant: width
		// 101 gives w2 50, covering x 0 to 99.
		int w2 = w / 2;
		int h2 = h / 2;

		// Try each quadrant in order
		try
		{
			// This crop starts at the origin, so its points need no shift.
			BinaryBitmap q = image.crop(0, 0, w2, h2);
			return delegate.decode(q, hints);
		}
		catch (NotFoundException ignored)
		{
		}

		try
		{
			BinaryBitmap q = image.crop(w2, 0, w2, h2);
			Result result = delegate.decode(q, hints);
			shiftPoints(result.getResultPoints(), w2, 0);
			return result;
		}
		catch (NotFoundException ignored)
		{
		}

		try
		{
			BinaryBitmap q = image.crop(0, h2, w2, h2);
			Result result = delegate.decode(q, hints);
			shiftPoints(result.getResultPoints(), 0, h2);
			return result;
		}
		catch (NotFoundException ignored)
		{
		}

		try
		{
			BinaryBitmap q = image.crop(w2, h2, w2, h2);
			Result result = delegate.decode(q, hints);
			shiftPoints(result.getResultPoints(), w2, h2);
			return result;
		}
		catch (NotFoundException ignored)
		{
		}

		// Center crop of quadrant size
		int cx = w2 / 2;
		int cy = h2 / 2;
		// For a 400x300 image, w2 is 200 and h2 is 150, giving a 200x150 crop starting at (100,
		// 75), the image's middle. Any exception here, including NotFoundException, reaches the
		// caller.
		BinaryBitmap crop = image.crop(cx, cy, w2, h2);
		Result result = delegate.decode(crop, hints);
		shiftPoints(result.getResultPoints(), cx, cy);
		return result;
	}

	@Override
	public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException
	{
		// Passes null hints to the delegate.
		return decode(image, null);
	}
}
