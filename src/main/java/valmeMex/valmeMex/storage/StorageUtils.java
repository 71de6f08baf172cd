package valmeMex.valmeMex.storage;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

public class StorageUtils {

    /**
     * Returns true unless createNewFile throws; the boolean results of mkdirs and createNewFile
     * are ignored.
     */
    static boolean createFileAndDirectoryIfMissing(File file){
        if (file.exists()){
            return true;
        }
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    static void tryCloseStream(Closeable stream) {
        if (stream != null) {
            Logger.logDebug("Trying to close stream: " + stream.getClass().getSimpleName());
            try {
                stream.close();
                Logger.logDebug("Stream closed: " + stream.getClass().getSimpleName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void clearInternalStorage(String subDir){
        File liaPhotosDir = new File(getInternalStoragePath(subDir));
        if (!liaPhotosDir.exists()){
            return;
        }
        try {
            // cleanDirectory removes everything inside the folder but keeps the folder itself.
            FileUtils.cleanDirectory(liaPhotosDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String getInternalStoragePath(String subDir, String fileName){
        return getInternalStoragePath(subDir) + File.separator + fileName;
    }

    static String getInternalStoragePath(String subDir){
        return AppSheetApplication.getContext().getFilesDir() + File.separator + subDir;
    }

    /**
     * Joins file names with ten spaces, leaving a trailing separator, so a.jpg and b.jpg give
     * "a.jpg          b.jpg          "; a missing folder gives an empty string.
     */
    public static String getExistingFilesNames(String subDir){
        StringBuilder builder = new StringBuilder();
        File directory = new File(AppSheetApplication.getContext().getFilesDir() + File.separator + subDir);
        if (!directory.exists()){
            return builder.toString();
        }
        for (File file : directory.listFiles()){
            builder.append(file.getName());
            builder.append("          ");
        }
        return builder.toString();
    }

    static InputStream getInputStream(String pathOrUri) throws FileNotFoundException {
        // The prefix test is case-sensitive, and anything without it is treated as a file path.
        if (pathOrUri.startsWith("content://")) {
            Uri uri = Uri.parse(pathOrUri);
            ContentResolver contentResolver = AppSheetApplication.getContext().getContentResolver();
            return contentResolver.openInputStream(uri);
        } else {
            return new FileInputStream(pathOrUri);
        }
    }
}
