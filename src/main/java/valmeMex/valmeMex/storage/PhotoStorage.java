/*
 * Keeps a token-to-path mapping in the assetmapping SQLite table, makes new photo files in a
 * public Pictures subfolder named after the app, and copies or shrinks photos into an app-private
 * folder. createUniqueFile writes a new token and path row that openPhotoForToken, getPhoto and
 * getPhotoFile later read back. savePhotoToInternalStorage does its copy on a pool thread and
 * counts pending saves in currentlySavingCounter. getPhoto and getPhotoFile wait up to about 5
 * seconds for that count to reach zero, then look for the saved copy under the mapped file's name.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.math.NumberUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.data.RollOuts;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.ExifUtils;
import valmeMex.valmeMex.util.Util;

public class PhotoStorage {

    /**
     * Created lazily under singletonLocker, so the Context passed on the first call fixes the
     * directory for the life of the process.
     */
    private static PhotoStorage instance;
    private File photoStorageDirectory;

    private static final Object singletonLocker = new Object();

    /**
     * Counts saves that have been scheduled but have not finished; waitForSavingToFinish polls it
     * until it drops back to zero.
     */
    private static AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    private PhotoStorage() {
    }

    public static PhotoStorage getInstance(Context context) {
        synchronized (singletonLocker) {
            if (instance == null) {
                instance = new PhotoStorage();
                // Runs inside the lock, so no caller can get the instance before
                // photoStorageDirectory is set; the result of mkdirs is not checked.
                instance.initializePhotoStorageDirectory(context);
            }
        }
        return instance;
    }

    private void initializePhotoStorageDirectory(Context context) {
        photoStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        if (!photoStorageDirectory.exists()) {
            photoStorageDirectory.mkdirs();
        }
    }

    public static class FileTokenPair {
        private File file;
        private String token;

        public FileTokenPair(File file, String token) {
            this.file = file;
            this.token = token;
        }

        public File getFile() {
            return file;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Only the path is recorded here and the file itself is not created on disk; for example,
     * token abc gives Track_abc.jpg inside the Pictures/<app name> folder.
     */
    public FileTokenPair createUniqueFile(Context context) {
        String token = UUID.randomUUID().toString();
        File file = generateFileForToken(token);
        setFilePathForToken(context, token, file.getAbsolutePath());
        return new FileTokenPair(file, token);
    }

    /**
     * Opens and closes its own database helper on every call, so a caller holds no connection
     * afterwards.
     */
    public void setFilePathForToken(Context context, String token, String filePath) {
        AppSheetDatabaseOpenHelper dbHelper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("insert into assetmapping (id, asseturl) values (? ,?)");
        statement.bindAllArgsAsStrings(new String[]{token, filePath});
        statement.execute();
        statement.close();
        db.close();
        dbHelper.close();


    }

    /**
     * Prefers the local path from the upload-session store and polls it every 100 ms; after 30
     * tries (about 3 s) it falls back to the assetmapping row.
     */
    public InputStream openPhotoForToken(Context context, String token) throws FileNotFoundException {
        int n = 0;
        String pathOrUri = StorageUploadSessionDataBase.getLocalPath(token);
        while (pathOrUri == null){
            // When the firebaseImages rollout is off, the first pass skips polling entirely and
            // reads the mapping at once.
            if (++n > 30 || !MainActivity.mRollOuts.inRollOut(RollOuts.RollOutName.firebaseImages)) {
                Logger.logDebug("PhotoStorage: using gallery photo");
                pathOrUri = getFilePathOrUriForToken(context, token);
                break;
            }
            Logger.logDebug("PhotoStorage: sleeping " + n);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pathOrUri = StorageUploadSessionDataBase.getLocalPath(token);
        }
        if (pathOrUri.startsWith("content://")) {
            Uri uri = Uri.parse(pathOrUri);
            return context.getContentResolver().openInputStream(uri);
        } else {
            return new java.io.FileInputStream(pathOrUri);
        }
    }

    /**
     * simpleQueryForString throws SQLiteDoneException when no row matches the token, and the
     * finally block still closes the statement, database and helper.
     */
    public String getFilePathOrUriForToken(Context context, String token) {
        AppSheetDatabaseOpenHelper dbHelper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteStatement statement = db.compileStatement("select asseturl from assetmapping where id=?");
        statement.bindString(1, token);
        String result;
        try {
            result = statement.simpleQueryForString();
        } finally {
            statement.close();
            db.close();
            dbHelper.close();
        }


        return result;
    }

    /**
     * The counter goes up on the calling thread before the task is queued, so a getPhoto call made
     * right after this returns already sees the pending save.
     */
    public static void savePhotoToInternalStorage(final String photoPath, final String directory, final int width) {


        File file = new File(photoPath);
        final long originalSize = file.length();
        Logger.logDebug("Image log: Original image size: " + originalSize);
        currentlySavingCounter.incrementAndGet();
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                // The copy keeps the source's file name under filesDir/<directory>, which is the
                // name getPhoto and getPhotoFile later look for.
                String outputFilePath = StorageUtils.getInternalStoragePath(directory, Util.fileNameFromPath(photoPath));
                File outputFile = new File(outputFilePath);
                if (!StorageUtils.createFileAndDirectoryIfMissing(outputFile)) {
                    Logger.logDebug("Failed to created internal storage file for photo");
                    // This exit sits before the try, so the finally block does not run and the
                    // counter has to be lowered here.
                    currentlySavingCounter.decrementAndGet();
                    return;
                }
                try {
                    inputStream = StorageUtils.getInputStream(photoPath);
                    if (inputStream == null) {
                        // Returning inside the try still runs the finally block, which closes
                        // streams and lowers the counter.
                        return;
                    }
                    // Reads EXIF from a second stream so that inputStream stays at its start for
                    // decoding or copying.
                    ExifUtils.Exif exif = ExifUtils.getExif(StorageUtils.getInputStream(photoPath));
                    int originalWidth = NumberUtils.toInt(exif.getAttribute("ImageWidth"), 0);
                    // If the EXIF width is missing, originalWidth is 0 and this divides by zero.
                    // For example, width 800 and originalWidth 0 give Infinity rather than an
                    // exception, so the size check below is skipped then.
                    float scaleRatio = (float) width / originalWidth;
                    // A positive width decodes and re-encodes at that width; zero or less copies
                    // the bytes unchanged in 1 KB chunks.
                    if (width > 0) {
                        Bitmap scaledBitmap = BitmapUtil.loadResizedBitmap(inputStream, width);
                        Logger.logDebug("Image log: Original image width: " + originalWidth + "\t settings width: " + width + "\t width ratio: " + scaleRatio);
                        // The EXIF object gets the scaled size now, but it is only written to the
                        // file after the rotation step.
                        ExifUtils.setExifDimensions(exif, scaledBitmap.getWidth(), scaledBitmap.getHeight());
                        boolean success = writeBitmapToFile(scaledBitmap, outputFile);
                        Logger.logDebug("PhotoStorage: copied resized photo to internal storage. success: " + success);
                    } else {
                        outputStream = new FileOutputStream(outputFile);
                        byte buffer[] = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    long newSize = outputFile.length();
                    float ratio = (float)outputFile.length() / originalSize;
                    Logger.logDebug("Image log: Image size after resize: " + newSize + ".\t size ratio: " + ratio);
                    // Compares the size drop with the area drop: width 800 from 4000 gives a scale
                    // of 0.2 and an area of 0.04, so a file ratio below about 0.0133 is reported.
                    if (originalWidth > 0 && (scaleRatio * scaleRatio) > (ratio * 3)){
                        CrashlyticsHelper.logException(new Throwable("Image log: Suspicious drop in image size after resizing"));
                    }

                    // Orientation is read before resetExifOrientationIfNeeded changes the same
                    // EXIF object, so these two calls must stay in this order.
                    BitmapUtil.rotateToCorrectOrientation(outputFilePath, ExifUtils.getOrientation(exif));

                    ExifUtils.resetExifOrientationIfNeeded(exif);

                    ExifUtils.addExifToFile(outputFile, exif);
                    ratio = (float)outputFile.length() / newSize;
                    Logger.logDebug("Image log: Image size after rotate: " + outputFile.length() + ".\t ratio: " + ratio);
                    // Reports when rotation and the EXIF rewrite leave the file under a quarter of
                    // its post-resize size, for example 400 KB falling below 100 KB.
                    if (newSize > (outputFile.length() * 4)){
                        CrashlyticsHelper.logException(new Throwable("Image log: Suspicious drop in image size after rotation"));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashlyticsHelper.logException(e);
                } finally {
                    StorageUtils.tryCloseStream(inputStream);
                    StorageUtils.tryCloseStream(outputStream);
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });

    }

    public static String getFilePath(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String result = null;
            String[] proj = {MediaStore.Images.Media.DATA};
            ContentResolver contentResolver = AppSheetApplication.getContext().getContentResolver();
            Cursor cursor = contentResolver.query(uri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                    result = cursor.getString(column_index);
                }
                cursor.close();
            }
            if (result != null) {
                return result;
            }
        }
        Logger.logDebug("PhotoStorage: Failed to getFilePath. uri: " + uri + "\t returning: " + intent.getDataString());
        return intent.getDataString();
    }

    /**
     * Short-circuits on the counter before incrementing, so n stays below 500 when saving
     * finishes; otherwise it stops after 499 sleeps of 10 ms and n is exactly 500.
     */
    private static void waitForSavingToFinish() {
        int n = 0;
        while (currentlySavingCounter.get() != 0 && ++n < 500) {
            Logger.logDebug("PhotoStorage.waitForSavingToFinish: Sleeping for 10 ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.logDebug("Image log: Done waiting, n: " + n);
        if (n == 500){
            Logger.logDebug("Image log: Waited for 5 sec, but saving isn't finished yet");
            CrashlyticsHelper.logException(new Throwable("Image log: Waited for 5 sec, but saving isn't finished yet"));
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100; only IOException turns into false, and any other
     * failure propagates to the caller's catch.
     */
    private static boolean writeBitmapToFile(Bitmap bitmap, File file) {
        try {
            if (!file.exists()) {
                StorageUtils.createFileAndDirectoryIfMissing(file);
            }
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the internal copy by the file name of the path mapped to photoId, decodes it at
     * imageWidth, and returns null after logging if the copy is missing or unreadable.
     */
    public Bitmap getPhoto(Context context, String liaFolderName, String photoId, int imageWidth) {
        waitForSavingToFinish();
        File photoFile = new File(getFilePathOrUriForToken(context, photoId));
        File savedFile = new File(StorageUtils.getInternalStoragePath(liaFolderName, photoFile.getName()));
        if (savedFile.isFile()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(savedFile);
                return BitmapUtil.loadResizedBitmap(fileInputStream, imageWidth);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                StorageUtils.tryCloseStream(fileInputStream);
            }
        }
        Logger.logDebug("PhotoStorage: Failed to getPhoto.");
        CrashlyticsHelper.logException(new Throwable("Failed to getPhoto"));
        return null;
    }

    /**
     * Uses the same name lookup as getPhoto but returns the File without decoding it, or null when
     * no regular file exists at that path.
     */
    public File getPhotoFile(Context context, String photoId, String liaFolderName) {
        waitForSavingToFinish();
        File photoFile = new File(getFilePathOrUriForToken(context, photoId));
        File savedFile = new File(StorageUtils.getInternalStoragePath(liaFolderName, photoFile.getName()));
        if (savedFile.isFile()) {
            return savedFile;
        }
        Logger.logDebug("Failed to retrieve PhotoFile for token " + photoId);
        return null;


    }

    private File generateFileForToken(String token) {
        return new File(photoStorageDirectory, String.format("Track_%s.jpg", token));
    }

}
