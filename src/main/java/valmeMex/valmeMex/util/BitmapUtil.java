/*
 * Loads, rotates, resizes and encodes Android bitmaps for a photo pipeline.
 * rotateToCorrectOrientation takes an EXIF orientation value and rewrites the image file in place
 * as a JPEG. loadResizedBitmap decodes a stream twice: first for its dimensions only, then with a
 * power-of-two sample size before scaling to an exact width. bitmapToBase64 produces a JPEG data
 * URI and recycles its input, so the caller must not use that bitmap afterwards.
 */
package valmeMex.valmeMex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Utility class to manage bitmaps.
 */

public final class BitmapUtil
{
	/**
	 * Passed as desiredWidth to loadResizedBitmap to skip resizing; its negative value also makes
	 * the computed scale negative, which getNearestPowerOfTwo turns into a sample size of 1.
	 */
	public static final int FULL_BITMAP_WIDTH = -1;

	private BitmapUtil()
	{
	}

	/**
	 * Decodes in RGB_565 with dithering, rotates by the EXIF angle and overwrites the same path
	 * with a quality-90 JPEG; throws when the file cannot be decoded.
	 */
	public static void rotateToCorrectOrientation(String imagePath, int orientation) throws Exception
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

		if (bitmap == null)
		{
			throw new Exception("Failed to decode file");
		}

		Matrix matrix = new Matrix();
		// Only the three pure rotations change the matrix; any other value, such as a mirrored
		// orientation or -1, keeps the identity matrix, yet the file is still re-encoded.
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
		}

		// Rotate the image bitmap.
		Bitmap result = Bitmap.createBitmap(bitmap.copy(bitmap.getConfig(), false), 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		// The rotated result is built from a copy, so the decoded original can be recycled here
		// while result stays valid for compress below.
		bitmap.recycle();

		FileOutputStream fos = new FileOutputStream(imagePath);
		result.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();

		return;
	}

	/**
	 * Encodes as a quality-80 JPEG; Base64.DEFAULT inserts line breaks into the encoded text.
	 */
	public static String bitmapToBase64(Bitmap bitmap)
	{
		final int quality = 80;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		byte[] byteArray = stream.toByteArray();
		bitmap.recycle();

		return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	/**
	 * Rounds to the nearest power of two up to 1024, and ties go to the larger one: 2.5 gives 2,
	 * while 3 sits midway between 2 and 4 and gives 4.
	 */
	private static int getNearestPowerOfTwo(double num)
	{
		if (num <= 1)
		{
			return 1;
		}

		int pow1 = 1;
		int pow2 = 2;

		// Assuming num is at most 2^10
		for (int i = 0; i < 10; i++)
		{
			if (num >= pow1 && num <= pow2)
			{
				if (Math.abs(pow1 - num) < Math.abs(pow2 - num))
				{
					return pow1;
				}
				else
				{
					return pow2;
				}
			}
			pow1 *= 2;
			pow2 *= 2;
		}

		// Reached only for num above 1024; after ten doublings pow2 is 2048.
		return pow2;
	}

	/**
	 * Properly decodes a photo stream and resizes it if required.
	 *
	 * @param inputStream - photo input stream
	 * @param desiredWidth - required max image width, used for resizing,
	 * pass FULL_BITMAP_WIDTH parameter to load full bitmap
	 * @return resized bitmap object
	 */
	public static Bitmap loadResizedBitmap(InputStream inputStream, int desiredWidth) throws IOException
	{
		// Read stream to byte array.
		byte[] data = IOUtils.toByteArray(inputStream);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int originalHeight = options.outHeight;
		int originalWidth = options.outWidth;
		Logger.logDebug("Image log: original width (bitmap): " + originalWidth);

		boolean performResize = true;
		// Decoding only ever shrinks an image: with a 1000-pixel-wide original, a desired width of
		// 2000 gives scale 2, 1/scale 0.5, a sample size of 1 and no scaling.
		if (desiredWidth == FULL_BITMAP_WIDTH || desiredWidth >= originalWidth)
		{
			performResize = false;
		}

		float scale = (float) desiredWidth / originalWidth;
		int resizedWidth = (desiredWidth == FULL_BITMAP_WIDTH) ? originalWidth : desiredWidth;
		int resizedHeight = (int)(originalHeight * scale);

		options.inJustDecodeBounds = false;
		// With a 4000-pixel original and desired width 1000, scale is 0.25 and the sample size is
		// 4, so the decoder yields about 1000 pixels and the exact-size scale below is cheap.
		options.inSampleSize = getNearestPowerOfTwo(1f / scale);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

		if (performResize)
		{
			bitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
		}

		return bitmap;
	}

	/**
	 * Stretches the source to exactly width by height in a new ARGB_8888 bitmap, without keeping
	 * the aspect ratio; the source bitmap is not recycled.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height)
	{
		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		float scaleWidth = width / (float)bitmap.getWidth();
		float scaleHeight = height / (float)bitmap.getHeight();

		float cx = width / 2f;
		float cy = height / 2f;

		Matrix transformation = new Matrix();
		transformation.setScale(scaleWidth, scaleHeight, cx, cy);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		Canvas canvas = new Canvas(newBitmap);
		canvas.setMatrix(transformation);
		// Drawing the source centred on (cx, cy) while scaling about that same point makes it fill
		// the target; the integer halves shift odd-sized sources by half a pixel.
		canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2,
				cy - bitmap.getHeight() / 2, paint);

		return newBitmap;
	}
}
