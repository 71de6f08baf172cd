/*
 * Copies EXIF metadata from an image into an Exif map of tag names to strings, lets the caller
 * adjust dimensions and orientation, and writes it to a file. A typical caller reads the metadata
 * with getExif before an image is re-encoded, then calls setExifDimensions and
 * resetExifOrientationIfNeeded. It then calls addExifToFile on the new file. Read and write
 * failures are printed, not thrown: reads yield an empty or partial map, and writes do nothing.
 */
package valmeMex.valmeMex.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valmeMex.valmeMex.helpers.Logger;

public class ExifUtils
{
	/**
	 * Only these tag names are read by getExif; tags outside this list are never copied.
	 */
	private static final String[] EXIF_TAGS = new String[] { "BitsPerSample",
		"Compression", "Copyright", "DateTime", "ImageDescription",
		"ImageLength", "ImageWidth", "JPEGInterchangeFormat",
		"JPEGInterchangeFormatLength", "Make", "Model", "Orientation",
		"PhotometricInterpretation", "PlanarConfiguration",
		"PrimaryChromaticities", "ReferenceBlackWhite", "ResolutionUnit",
		"RowsPerStrip", "SamplesPerPixel", "Software", "StripByteCounts",
		"StripOffsets", "TransferFunction", "WhitePoint", "XResolution",
		"YCbCrCoefficients", "YCbCrPositioning", "YCbCrSubSampling",
		"YResolution", "ApertureValue", "BrightnessValue", "CFAPattern",
		"ColorSpace", "ComponentsConfiguration", "CompressedBitsPerPixel",
		"Contrast", "CustomRendered", "DateTimeDigitized", "DateTimeOriginal",
		"DeviceSettingDescription", "DigitalZoomRatio", "ExifVersion",
		"ExposureBiasValue", "ExposureIndex", "ExposureMode",
		"ExposureProgram", "ExposureTime", "FNumber", "FileSource", "Flash",
		"FlashEnergy", "FlashpixVersion", "FocalLength",
		"FocalLengthIn35mmFilm", "FocalPlaneResolutionUnit",
		"FocalPlaneXResolution", "FocalPlaneYResolution", "GainControl",
		"ISOSpeedRatings", "ImageUniqueID", "LightSource", "MakerNote",
		"MaxApertureValue", "MeteringMode", "NewSubfileType", "OECF",
		"PixelXDimension", "PixelYDimension", "RelatedSoundFile",
		"Saturation", "SceneCaptureType", "SceneType", "SensingMethod",
		"Sharpness", "ShutterSpeedValue", "SpatialFrequencyResponse",
		"SpectralSensitivity", "SubfileType", "SubSecTime",
		"SubSecTimeDigitized", "SubSecTimeOriginal", "SubjectArea",
		"SubjectDistance", "SubjectDistanceRange", "SubjectLocation",
		"UserComment", "WhiteBalance", "GPSAltitude", "GPSAltitudeRef",
		"GPSAreaInformation", "GPSDOP", "GPSDateStamp", "GPSDestBearing",
		"GPSDestBearingRef", "GPSDestDistance", "GPSDestDistanceRef",
		"GPSDestLatitude", "GPSDestLatitudeRef", "GPSDestLongitude",
		"GPSDestLongitudeRef", "GPSDifferential", "GPSImgDirection",
		"GPSImgDirectionRef", "GPSLatitude", "GPSLatitudeRef",
		"GPSLongitude", "GPSLongitudeRef", "GPSMapDatum", "GPSMeasureMode",
		"GPSProcessingMethod", "GPSSatellites", "GPSSpeed", "GPSSpeedRef" };

	/**
	 * A missing file or an unreadable image returns an empty Exif, and tags with no value are left
	 * out, so getTags lists only tags actually present.
	 */
	public static Exif getExif(File file)
	{
		Exif exif = new Exif();
		if (file.exists())
		{
			try
			{
				ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());

				for (String tag : EXIF_TAGS)
				{
					String value = exifInterface.getAttribute(tag);
					if (value != null)
					{
						exif.putAttribute(tag, value);
						Logger.logDebug("existing EXIF: " + tag + ": \t" + value);
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Logger.logDebug("Done reading exif. Tags count: " + exif.getTags().size());
		return exif;
	}

	/**
	 * The stream is only read here and not closed; the caller keeps ownership of it.
	 */
	public static Exif getExif(InputStream inputStream)
	{
		Exif exif = new Exif();

		try
		{
			ExifInterface exifInterface = new ExifInterface(inputStream);

			for (String tag : EXIF_TAGS)
			{
				String value = exifInterface.getAttribute(tag);
				if (value != null)
				{
					exif.putAttribute(tag, value);
					Logger.logDebug("existing EXIF: " + tag + ": \t" + value);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Logger.logDebug("Done reading exif. Tags count: " + exif.getTags().size());

		return exif;
	}

	/**
	 * Does nothing if the file does not exist; saveAttributes rewrites the file with every tag
	 * held in the map.
	 */
	public static void addExifToFile(File file, Exif exif)
	{
		if (file.exists())
		{
			try
			{
				ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());

				for (String tag : exif.getTags())
				{
					exifInterface.setAttribute(tag, exif.getAttribute(tag));
				}

				exifInterface.saveAttributes();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Changes only the map; the file is affected only when the map is later passed to
	 * addExifToFile.
	 */
	public static void setExifDimensions(Exif exif, int width, int height)
	{
		exif.putAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
		exif.putAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
	}

	/**
	 * Setting the orientation to normal suits an image already rotated upright, so viewers don't
	 * rotate it a second time; mirrored values, -1 and missing tags are left unchanged.
	 */
	public static void resetExifOrientationIfNeeded(Exif exif)
	{
		int exifOrientation = getOrientation(exif);
		switch (exifOrientation)
		{
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_ROTATE_270:
			exif.putAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			break;
		}
	}

	/**
	 * A missing tag gives getAttribute null, and Integer.parseInt(null) throws
	 * NumberFormatException, so the result is -1; a stored "6" gives ORIENTATION_ROTATE_90.
	 */
	public static int getOrientation(Exif exif)
	{
		int exifOrientation = -1;
		try
		{
			exifOrientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}

		return exifOrientation;
	}

	/**
	 * Holds at most one value per tag in a HashMap; putting the same tag again replaces the
	 * earlier value.
	 */
	public static class Exif
	{
		private Map<String, String> exifData;

		public Exif()
		{
			exifData = new HashMap<>();
		}

		public void putAttribute(String exifTag, String value)
		{
			exifData.put(exifTag, value);
		}

		public String getAttribute(String exifTag)
		{
			return exifData.get(exifTag);
		}

		public Set<String> getTags()
		{
			// Returns the map's live key view, so later puts show up in it.
			return exifData.keySet();
		}
	}
}
