/*
 * Shows a bundled HTML page that starts the work by calling pdf.startDownloadingPdf() from script.
 * The activity then takes the PDF from the offline cache or downloads it to a fixed file in app
 * storage, and hands it to another app through an ACTION_VIEW intent. Progress and errors appear
 * by running named JavaScript functions in that page. The URL, app name and auth cookie come from
 * intent extras read in onCreate. Once isDone is set, returning to this activity finishes it.
 */
package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;
import valmeMex.valmeMex.util.Util;

/**
 * Activity for viewing PDFs in an html page. It will download the pdf, and then display it in
 * the users default PDF viewer
 */
public class PdfViewerActivity extends WebViewActivity{

	public static final String EXTRA_PDF_URL = "pdf_url";
    public static final String EXTRA_AUTH_COOKIE = "extra_auth_cookie";
    public static final String EXTRA_CURRENT_APP_LONG_NAME = "appLongName";

	private static final String OPEN_PDF_HTML_FILE_NAME = "open_pdf.html";

	private WebView webView;
	/**
	 * Set once the PDF has been handed to a viewer; onResume uses it to close this screen when the
	 * user comes back.
	 */
	private boolean isDone = false;
    private String url;
    private String appLongName;
    private String authCookie;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// getWebView() returns this field, so it is assigned before super.onCreate.
		setContentView(R.layout.activity_pdf_viewer);
		webView = findViewById(R.id.pdf_viwer_webview);

		super.onCreate(savedInstanceState);

		// Extras are read before setupWebView loads the page, so they are in place when the page
		// asks for the download.
		url = getIntent().getStringExtra(EXTRA_PDF_URL);
		appLongName = getIntent().getStringExtra(EXTRA_CURRENT_APP_LONG_NAME);
        authCookie = getIntent().getStringExtra(EXTRA_AUTH_COOKIE);
		setupWebView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isDone) {
			finish();
		}
	}

	private void startDownloadingPdf() {
		// check if file is already in cache
		OfflineCache cache = OfflineCache.getInstance(this);
		// The cache is keyed by app name and URL; a hit skips the network and opens the cached
		// file's path directly.
		if (cache.containsCachedDataForUrl(this, appLongName, url)) {
			isDone = true;

			// bump progress up to 100 and start 3rd party pdf viewer
			setProgressToComplete();
			openPdfWithAnotherViewer(cache.getCachedDataForUrl(this, appLongName, url).getFilePath());
			return;
		}

		// if not, download it
		FileDownloader.download(url, getPdfPath(), authCookie, new FileDownloader.SingleDownloadFinishedListener() {
			@Override
			public void onFinished(FileDownloader.SingleFileDownloadResult result) {
				if (result.getStatus() == Status.Success) {
					setProgressToComplete();
					openPdfWithAnotherViewer(getPdfPath());
					// isDone is set only on success; on failure the page shows an error and the
					// activity stays open.
					isDone = true;
				} else {
					displayDownloadError();
				}
			}
		});
	}

	private void displayDownloadedWrongContentTypeError() {
		executeJavascript("displayDownloadedWrongContentTypeError()");
	}

	private void displayDownloadError() {
		Logger.logDebug("displaying pdf download error");
		executeJavascript("displayDownloadError()");
	}

	private void setProgressToComplete() {
		Logger.logDebug("setting pdf download progress to 100%");
		executeJavascript("updateProgress(100)");
	}
	
	private void displayPdfReaderWarning() {
		Logger.logDebug("displaying pdf reader warning");
		executeJavascript("displayPdfReaderWarning()");
	}
	
	private void resetErrorsAndShowOpenButton() {
		Logger.logDebug("resetting pdf errors");
		executeJavascript("displayOpenButton();hideErrors();");
	}
	
	private void updateDownloadProgress(int progress) {
		// The integer is formatted into the script, e.g. 40 gives "updateProgress(40);".
		executeJavascript("updateProgress(" + progress + ");");
	}


	@Override
	protected void setupWebView() {
		super.setupWebView();

		AssetManager manager = getAssets();
		String data;
		try {
			// The page is read from the app's assets into a string; if it cannot be read the
			// activity finishes without showing anything.
			InputStream stream = manager.open(OPEN_PDF_HTML_FILE_NAME);
			StringWriter writer = new StringWriter();
			IOUtils.copy(stream, writer);
			stream.close();
			writer.flush();

			data = writer.toString();
		} catch (IOException e) {
			Logger.logDebugException("failed to load html asset", e);
			finish();
			return;
		}

		webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
	}

	private String getPdfPath() {
		// A fixed file name under the app's files directory, e.g. "<filesDir>/pdf.pdf", so each
		// download replaces the previous one.
		return Util.combinePaths(getFilesDir().getAbsolutePath(), "pdf.pdf");
	}

	private void openPdfWithAnotherViewer(String tempFilePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file is handed over as a URI from PrivateFileContentProvider rather than a raw path,
		// typed application/pdf.
		intent.setDataAndType(PrivateFileContentProvider.allowFile(tempFilePath), "application/pdf");

		try {
			startActivity(intent);
		} catch (Exception e) {
			Logger.logDebugException("there was no 3rd party pdf viewer installed to view this pdf", e);
			displayPdfReaderWarning();
		}
	}

	@Override
	protected WebView getWebView() {
		return webView;
	}

	@Override
	protected Object getJavascriptInterface() {
		return new PdfInterface();
	}

	@Override
	protected String getJavascriptInterfaceName() {
		return PdfInterface.NAME;
	}

	//the api the pdf viewer page has access to
	private class PdfInterface {
		public static final String NAME = "pdf";

		@JavascriptInterface
		public void startDownloadingPdf() {
			Logger.logDebug("pdf viewer webview requested pdf to start loading");
			PdfViewerActivity.this.startDownloadingPdf();
		}
	}
}
