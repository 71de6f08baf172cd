package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

public class PrivateFileContentProvider extends ContentProvider {

	private static class FileAccessInfo{
		/**
		 * The id is generated once per entry, so a path keeps the same URI for as long as its
		 * entry stays in the list.
		 */
		public final String id = UUID.randomUUID().toString();
		public final String path;

		public FileAccessInfo(String path) {
			this.path = path;
		}
	}

	private static final List<FileAccessInfo> allowedFiles = new ArrayList<>();

	private static FileAccessInfo getFileAccessInfoByPath(String path){
		for (FileAccessInfo info: allowedFiles) {
			if (info.path.equals(path)){
				return info;
			}
		}
		return null;
	}

	private static FileAccessInfo getFileAccessInfoByGuid(String guid){
		for (FileAccessInfo info: allowedFiles) {
			if (info.id.equals(guid)){
				return info;
			}
		}
		return null;
	}

	/**
	 * Repeated calls with the same path reuse the existing entry, so they return identical URIs
	 * and do not grow the list.
	 */
	public static Uri allowFile(String path){
		synchronized(allowedFiles) {
			FileAccessInfo info = getFileAccessInfoByPath(path);
			if (info == null) {
				info = new FileAccessInfo(path);
				allowedFiles.add(info);
				Logger.logDebug("allowed file: " + path + " to be accessed from outside the app");
			} else {
				Logger.logDebug("file: " + path + " is already allowed to be accessed");
			}
			return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AppSheetApplication.getContext().getPackageName() +"/"+ "private_files" + "/" + info.id);
		}
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return getCursorForQuery(uri, projection);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		synchronized(allowedFiles) {
			String path = uri.getPath();
			// Takes the text after the last slash as the id; an unknown id yields null instead of
			// an exception, and a known id opens read-only whatever mode was asked for.
			FileAccessInfo info = getFileAccessInfoByGuid(path.substring(path.lastIndexOf("/") + 1));
			if (info != null) {
				return ParcelFileDescriptor.open(new File(info.path), ParcelFileDescriptor.MODE_READ_ONLY);
			}
			return null;
		}
	}

	private Cursor getCursorForQuery(Uri uri, String[] projection){
		// Answers only a projection of exactly one DISPLAY_NAME column, and the name it reports is
		// the URI's last segment, which is the id rather than the file's real name.
		if (projection != null && projection.length == 1 && projection[0].equals(OpenableColumns.DISPLAY_NAME)){
		     return new SingleFileCursor(projection, new Object[]{uri.getLastPathSegment()});
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Reports the PDF type for every URI, whatever file the id points to.
		return "application/pdf";
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Serves one row whose columns are the projection; getCount returns the column count, which is
	 * 1 for the only projection getCursorForQuery accepts.
	 */
	private class SingleFileCursor extends AbstractCursor{


		String[] projection;
		Object[] data;

		public SingleFileCursor(String[] projection, Object[] data) {
			this.projection = projection;
			this.data = data;
		}

		@Override
		public int getCount() {
			return projection.length;
		}

		@Override
		public String[] getColumnNames() {
			return projection;
		}

		@Override
		public String getString(int i) {
			// Reads data by column index; numeric getters below always return 0 because the only
			// value served is a name.
			return String.valueOf(data[i]);
		}

		@Override
		public short getShort(int i) {
			return 0;
		}

		@Override
		public int getInt(int i) {
			return 0;
		}

		@Override
		public long getLong(int i) {
			return 0;
		}

		@Override
		public float getFloat(int i) {
			return 0;
		}

		@Override
		public double getDouble(int i) {
			return 0;
		}

		@Override
		public boolean isNull(int i) {
			return data[i] == null;
		}
	}


}
