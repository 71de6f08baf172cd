/*
 * Downloads files over HTTP with one shared OkHttp client. downloadFileSync fetches a response
 * with retries, downloadSync writes a successful body to a file and reports a
 * SingleFileDownloadResult, and download runs that on a new thread. downloadMultipleFiles queues
 * one task per request on a fixed pool of five threads. These tasks share an iterator over the
 * requests and a results list, reporting each file to a progress listener and the collected list
 * to a finished listener. A cancellation object lets callers stop tasks that have not yet started.
 */
package valmeMex.valmeMex.helpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.generic.Status;

/**
 * Helper for downloading files. Handles retries for you.
 */
public class FileDownloader {

    private static final String ContentTypeHeaderName = "Content-Type";
    private static final int STATIC_DOWNLOAD_RETRIES = 3;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final int DOWNLOADER_THREAD_COUNT = 5;
    /**
     * Applies to both the connect and read timeouts of the shared client, so a transfer that
     * stalls for 5 seconds fails and counts as one failed try.
     */
    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 5000;
    private static final OkHttpClient client = newOkHttpClient();
    private static LinkedBlockingQueue<Runnable> downloadQueue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most five downloads run
     * at once and further tasks wait in downloadQueue. The keep-alive time does not shrink the
     * pool, because core threads are kept by default.
     */
    private static ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(
            DOWNLOADER_THREAD_COUNT,
            DOWNLOADER_THREAD_COUNT,
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            downloadQueue);

    private FileDownloader() {
    }

    /**
     * Starts a new thread per call, and the listener runs on that thread, not the caller's. It
     * always receives a result, because downloadSync turns failures into Failure results.
     */
    public static void download(final String url, final String pathToStoreFile, final String authCookie, final SingleDownloadFinishedListener finishedListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                finishedListener.onFinished(FileDownloader.downloadSync(url, pathToStoreFile, authCookie));
            }
        }).start();
    }

    /**
     * Throws exception if download fails, or returns okhttp response
     *
     * @throws Exception
     */
    public static Response downloadFileSync(final String url, final String authCookie) throws Exception {
        Request.Builder request = new Request.Builder()
                .url(url);
        // A null cookie means no Cookie header is sent at all.
        if (null != authCookie)
            request.addHeader("Cookie", ".JEENEEATH=" + authCookie);

        Request req = request.build();
        // retry for static file downloading
        for (int tries = 0; tries < STATIC_DOWNLOAD_RETRIES; tries++) {
            try {
                return client.newCall(req).execute();
            } catch (Exception e) {
                // only log the intermediate failures. The final failure is reported by the thrown exception.
                Logger.logDebug("failed to download url " + url + ", retrying (" + (STATIC_DOWNLOAD_RETRIES - tries) + " tries left)");
            }
        }
        throw new Exception("ran out of retries downloading from url: " + url);
    }

    /**
     * Never throws for download failures: every error path logs and returns a Failure result that
     * carries only the url. A Success result means the body was fully copied to pathToStoreFile.
     */
    public static SingleFileDownloadResult downloadSync(String url, String pathToStoreFile, String authCookie) {
        Response response = null;
        try {
            response = downloadFileSync(url, authCookie);
        } catch (IOException e) {
            Logger.logDebugException("failed to download file from url due to exception: " + url, e);
            return SingleFileDownloadResult.newFailureResult(url);
        } catch (Exception e) {
            Logger.logDebug("failed to download file from url: " + url);
            return SingleFileDownloadResult.newFailureResult(url);
        }

        // downloadFileSync returns error statuses as normal responses, so a non-2xx status is
        // turned into a failure here and its response is closed.
        if (null == response || !response.isSuccessful()) {
            Logger.logDebug("failed to download file from url: " + url + "  response is null or failed");
            if (null != response)
                response.close();
            return SingleFileDownloadResult.newFailureResult(url);
        }
        FileOutputStream outPutStream = null;
        try {
            outPutStream = new FileOutputStream(pathToStoreFile);
            // Streams the body straight to disk without holding it in memory; an existing file at
            // the path is overwritten.
            IOUtils.copy(response.body().byteStream(), outPutStream);
        } catch (IOException ex) {
            Logger.logDebugException("failed to write pdf to output file", ex);
            return SingleFileDownloadResult.newFailureResult(url);
        } finally {
            if (null != response)
                response.close();
            if (null != outPutStream) {
                try {
                    outPutStream.close();
                } catch (IOException e) {
                    Logger.logDebug("failed to close the output stream of a cached file: " + pathToStoreFile);
                }
            }
        }
        // Size is the body's declared length, which OkHttp reports as -1 when the server sends
        // none.
        return new SingleFileDownloadResult(Status.Success, response.header(ContentTypeHeaderName), url, pathToStoreFile, response.body().contentLength());
    }

    /**
     * Downloads multiple files in a background thread pool and calls the passed in listeners as files complete.
     * Downloads not yet started are skipped once {@link MultipleFileDownloadCancellation#cancel()} is called on the
     * returned cancellation object.
     */
    public static MultipleFileDownloadCancellation downloadMultipleFiles(Collection<DownloadRequest> filesToDownloadUrls,
                                                                         final MultipleFileDownloadProgressListener progressListener,
                                                                         final MultipleFileDownloadFinishedListener finishedListener) {
        // used for just being able to cancel future calls to our thread pool
        final MultipleFileDownloadCancellation cancellation = new MultipleFileDownloadCancellation();
        // Filled in completion order, not request order.
        final ArrayList<SingleFileDownloadResult> results = new ArrayList<>();
        final Iterator<DownloadRequest> iterator = filesToDownloadUrls.iterator();
        // guards the shared iterator and results list
        final Object collectionLocker = new Object();
        // One task is queued per request, and each task pulls whichever request the iterator hands
        // out next, so tasks are not tied to specific requests. With an empty collection no task
        // is queued and finishedListener is never called.
        final int downloadCount = filesToDownloadUrls.size();

        for (int i = 0; i < downloadCount; i++) {
            downloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Once cancelled, a task exits before taking a request or adding a result, so
                    // results never reaches downloadCount and finishedListener is not called.
                    // Downloads already past this check still finish and report progress.
                    synchronized (cancellation.locker) {
                        // check before doing anything whether someone cancelled this request
                        if (cancellation.isCancelled) {
                            Logger.logDebug("offline caching cancelled");
                            return;
                        }
                    }

                    DownloadRequest donwloadRequest;
                    synchronized (collectionLocker) {
                        donwloadRequest = iterator.next();
                    }
                    SingleFileDownloadResult result = downloadSync(donwloadRequest.getUrl(), donwloadRequest.getPathToStoreFile(), null);
                    // not synchronized, so progress callbacks of concurrent downloads may arrive in any order
                    progressListener.onProgress(result);

                    boolean done;
                    synchronized (collectionLocker) {
                        results.add(result);
                        // Only the task whose result makes the size equal downloadCount sees done
                        // as true, so finishedListener fires once, on that pool thread.
                        done = results.size() == downloadCount;
                    }
                    // last item done
                    if (done)
                        finishedListener.onFinished(new MultipleFileDownloadResult(results));
                }
            });
        }

        return cancellation;
    }

    private static OkHttpClient newOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
    }

    public interface SingleDownloadFinishedListener {
        /**
         * Called when download finished with success or failure. On failure, the result has a Failure status.
         */
        void onFinished(FileDownloader.SingleFileDownloadResult result);
    }

    public interface MultipleFileDownloadFinishedListener {
        void onFinished(MultipleFileDownloadResult result);
    }

    /**
     * Called on pool threads, possibly from up to five of them at the same time.
     */
    public interface MultipleFileDownloadProgressListener {
        void onProgress(SingleFileDownloadResult result);
    }

    public static class MultipleFileDownloadResult {
        private ArrayList<SingleFileDownloadResult> singleFileDownloadResults;

        public MultipleFileDownloadResult(ArrayList<SingleFileDownloadResult> singleFileDownloadResults) {
            this.singleFileDownloadResults = singleFileDownloadResults;
        }

        public ArrayList<SingleFileDownloadResult> getSingleFileDownloadResults() {
            return singleFileDownloadResults;
        }
    }


    public static class SingleFileDownloadResult {
        private Status status;
        private String mimeType;
        private String url;
        private String fileName;
        private long size;

        public SingleFileDownloadResult(Status status, String mimeType, String url, String fileName, long size) {
            this.status = status;
            this.mimeType = mimeType;
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }

        /**
         * Failure results keep the url but have a null mime type, a null file name and size 0.
         */
        public static SingleFileDownloadResult newFailureResult(String url) {
            return new SingleFileDownloadResult(Status.Failure, null, url, null, 0);
        }

        public Status getStatus() {
            return status;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Shared between the returned handle and every queued task, with locker guarding isCancelled.
     */
    public static class MultipleFileDownloadCancellation {
        private final Object locker = new Object();
        private boolean isCancelled = false;

        public void cancel() {
            synchronized (locker) {
                // A second cancel on the same handle throws IllegalStateException.
                if (isCancelled)
                    throw new IllegalStateException("already cancelled");
                isCancelled = true;
            }
        }
    }

    /**
     * POJO for downloading files. NEED: GETTERS. DO NOT REMOVE GETTERS.
     */
    public static class DownloadRequest {
        private String url;
        private String pathToStoreFile;

        public DownloadRequest(String url, String pathToStoreFile) {
            this.url = url;
            this.pathToStoreFile = pathToStoreFile;
        }

        public String getUrl() {
            return url;
        }

        public String getPathToStoreFile() {
            return pathToStoreFile;
        }
    }
}
