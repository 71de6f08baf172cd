package valmeMex.valmeMex.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

/**
 * General util class.
 */

public final class Util
{
	/**
	 * One random id per process. It is sent as the Slack username by the one-argument tellSlack,
	 * so messages from the same run can be grouped.
	 */
	private static String sessionid = UUID.randomUUID().toString();

	private Util()
	{
	}

	/**
	 * This method parses the parameters of a query string in a URL, and returns the result
	 * as a map of name-value pairs.
	 *
	 * @param urlStr - the URL to parse.
	 * @return the map of name-value pairs.
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> getQueryStringParameters(String urlStr) throws UnsupportedEncodingException, MalformedURLException
	{
		URL url = new URL(urlStr);
		Map<String, String> result = new LinkedHashMap<>();
		String query = url.getQuery();
		String[] pairs = query == null ? new String[0] : query.split("&");
		for (String pair : pairs)
		{
			if (!pair.contains("="))
			{
				pair += "="; // a parameter without a value
			}
			int idx = pair.indexOf("=");
			result.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return result;
	}

	/**
	 * A variant of Path.Combine that takes String parameters as input and returns a String for
	 * the output.
	 *
	 * @param path1 the parent path. This path cannot be null.
	 * @param path2 the child path, relative to path1.
	 * @return a String that contains the combined path.
	 */
	public static String combinePaths(String path1, String path2)
	{
		File file1 = new File(path1);
		File file2 = new File(file1, path2);
		return file2.getPath();
	}

	/**
	 * A variant of Path.IsPathRooted that takes String parameters as input.
	 *
	 * @param path the path to check.
	 * @return true if the path is rooted, false otherwise.
	 */
	public static boolean isAbsolutePath(String path)
	{
		// Only checks for a Unix-style leading slash.
		return path.startsWith("/");
	}

	/**
	 * Result order is unspecified, and null throws on an array that is null.
	 */
	public static String[] unique(String[] input)
	{
		// Use a hash set.
		Set<String> hashset = new HashSet<String>(Arrays.asList(input));
		return hashset.toArray(new String[0]);
	}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/**
	 * Elements must be non-null. For example, [a, b] gives "{ a, b }", and an empty array gives "{
	 * }".
	 */
	public static <T> String arrayToString(T[] array)
	{
		StringBuilder result = new StringBuilder();
		result.append("{ ");

		for (int i = 0; i < array.length; i++)
		{
			result.append(array[i].toString());
			if (i < (array.length - 1))
			{
				result.append(", ");
			}
		}

		result.append(" }");

		return result.toString();
	}

	public static boolean isContentUri(String possibleUri)
	{
		return possibleUri.startsWith("content://");
	}

	/**
	 * Returns true if device has active internet connection.
	 */
	public static boolean isConnectedToInternet(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Returns stack trace of a type Throwable as a String.
	 */
	public static String getStackTrace(Throwable exception)
	{
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		exception.printStackTrace(printWriter);
		return stringWriter.toString();
	}

	/**
	 * Returns collection values as a string.
	 */
	public static String stringifyCollection(Collection collection)
	{
		StringBuilder result = new StringBuilder();
		result.append("{");

		for (Object item : collection)
		{
			// For example, [a, b] gives "{ a b }". A null item throws.
			result.append(" ").append(item.toString());
		}

		result.append(" }");

		return result.toString();
	}

	/**
	 * Converts JSONArray to list of strings.
	 *
	 * @param array JSONArray to convert.
	 * @return list of strings.
	 */
	public static List<String> jsonArrayToList(JSONArray array)
	{
		List<String> list = new ArrayList<>();
		for (int i=0; i < array.length(); i++)
		{
			try
			{
				// A JSON null element becomes the string "null".
				list.add(array.get(i).toString());
			}
			catch (JSONException ignore)
			{
			}
		}

		return list;
	}

	/**
	 * Tells slack.
	 *
	 * @param message - message to send.
	 */
	public static void tellSlack(final String message)
	{
		// Use default sessionid.
		tellSlack(message, null, sessionid, null);
	}

	/**
	 * Tells slack.
	 *
	 * @param message - message to send.
	 * @param channel - channel name.
	 * @param username - user name to send. (Optional)
	 * @param iconUrl - icon emoji. (Optional)
	 */
	public static void tellSlack(final String message, final String channel, final String username, final String iconUrl)
	{
		// We have to do the Slack thing on a separate thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject payloadData = new JSONObject();
					payloadData.put("text", message);
					payloadData.put("channel", channel);

					if (username != null)
					{
						payloadData.put("username", username);
					}

					if (iconUrl != null)
					{
						payloadData.put("icon_emoji", iconUrl);
					}

					String payload = "payload=" + payloadData.toString();
					byte[] data = payload.getBytes("UTF-8");
					int size = data.length;

					URL url = new URL("https://hooks.slack.com/services/WEBHOOK_PATH_PLACEHOLDER");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoOutput(true);
					// A redirect is not followed, so the POST is never re-sent to another host.
					conn.setInstanceFollowRedirects(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("charset", "utf-8");
					// The length must match the exact bytes written, so it is computed from the
					// encoded array, not from the string length.
					conn.setRequestProperty("Content-Length", Integer.toString(size));
					conn.setUseCaches(false);

					DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
					writer.write(data);
					writer.close();
					conn.getResponseCode(); // sends the request and waits for the answer
					conn.disconnect();
				}
				catch (Exception e)
				{
					// Ignore. Not important.
				}
			}
		}).start();
	}

	/**
	 * Null-tolerant helper that runs the task on the calling thread.
	 */
	public static void run(Runnable runnable)
	{
		if (runnable != null)
		{
			runnable.run();
		}
	}

	/**
	 * Parses stringified JSONArray to the list of strings.
	 *
	 * @param stringifiedJsonArray - stringified json array.
	 * @return list of parsed strings.
	 * @throws JSONException when parsing error occurred.
	 */
	public static List<String> stringifiedJsonArrayToList(String stringifiedJsonArray) throws JSONException
	{
		return jsonArrayToList(new JSONArray(stringifiedJsonArray));
	}

	/**
	 * Returns true if the provided String represents GUID.
	 */
	public static boolean isGuid(String guidCandidate)
	{
		try
		{
			UUID.fromString(guidCandidate);
			return true;
		}
		catch (Exception ignore)
		{
			return false;
		}
	}

	/**
	 * @param prefix - starting prefix.
	 * @param bundle - bundle of interest.
	 * @return - string representation of a bundle, including nested bundles and all it's keys, values
	 * and content.
	 */
	public static String stringifyBundle(String prefix, Bundle bundle)
	{
		String newPrefix = prefix + ": {\n";
		Set<String> keys = bundle.keySet();
		for (String key : keys)
		{
			Object value = bundle.get(key);
			if (value instanceof Bundle)
			{
				newPrefix += stringifyBundle(key, (Bundle)value);
			}
			else
			{
				newPrefix += key + ": " + value + "\n";
			}
		}
		newPrefix += "}\n";
		return newPrefix;
	}

	/**
	 * Returns a data URI such as "data:image/png;base64,...". The type is left empty when the
	 * resolver does not know it. Returns null on any read failure.
	 */
	public static String getFileAsBase64String(Uri uri)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("data:");

		String type = AppSheetApplication.getContext().getContentResolver().getType(uri);
		if (!TextUtils.isEmpty(type))
		{
			builder.append(type);
		}
		builder.append(";base64,");

		String result = null;
		try
		{
			// A direct file read is tried first; otherwise the content resolver stream is used.
			// getPathFromUri must not return null here, because uri is dereferenced above.
			File file = new File(getPathFromUri(uri));
			if (file.isFile() && file.canRead())
			{
				byte[] allBytes = FileUtils.readFileToByteArray(file);
				builder.append(Base64.encodeToString(allBytes, Base64.NO_WRAP));
			}
			else
			{
				InputStream inputStream = AppSheetApplication.getContext().getContentResolver().openInputStream(uri);
				if (inputStream == null)
				{
					Logger.logDebug("Can't read file: " + file.getAbsolutePath());
					return null;
				}

				byte[] allBytes = IOUtils.toByteArray(inputStream);
				inputStream.close();
				builder.append(Base64.encodeToString(allBytes, Base64.NO_WRAP));
			}

			result = builder.toString();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * For non-file URIs, only the part after the first ":" of the URI path is kept. For example,
	 * "/document/primary:DCIM/a.jpg" gives "DCIM/a.jpg", which may be a relative path.
	 */
	public static String getPathFromUri(Uri uri)
	{
		if (uri == null)
		{
			return null;
		}

		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}

		File file = new File(uri.getPath());
		String path = file.getPath();
		if (path.contains(":"))
		{
			path = path.split(":")[1];
		}

		return path;
	}

	public static String fileNameFromUri(Uri uri)
	{
		if (uri == null)
		{
			return null;
		}

		// Content URIs take the provider's display name. If no row comes back, it falls back to
		// the last segment of the derived path.
		if ("content".equals(uri.getScheme()))
		{
			Cursor cursor = AppSheetApplication.getContext().getContentResolver().query(uri, null, null, null, null);
			try
			{
				if (cursor != null && cursor.moveToFirst())
				{
					return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return fileNameFromPath(getPathFromUri(uri));
	}

	public static String fileNameFromPath(String path)
	{
		if (isNullOrEmpty(path))
		{
			return null;
		}

		// File.separator is used as a regex; this works on Android, where it is "/".
		String[] split = path.split(File.separator);
		return split[split.length - 1];
	}

	public static boolean isMainThread()
	{
		return Looper.getMainLooper() == Looper.myLooper();
	}

	/**
	 * Maps null to an empty string so callers can concatenate or compare without null checks.
	 */
	public static String notNull(@Nullable String input)
	{
		return input == null ? "" : input;
	}
}
