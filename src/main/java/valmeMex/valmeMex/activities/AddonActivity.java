/*
 * Takes a launch that carries a "docId" extra and starts MainActivity on an add-on landing page
 * for that document, then finishes at once; without the extra it only finishes.
 */
package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

public class AddonActivity extends BaseActivity {

	private static final String APPSHEET_ADDON_URL_PATH = "/template/AndroidAddonLandingPage?docId=%s&appName=%s";
	private static final String DEFAULT_APP_NAME = "Your New App";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// open the app-creation page for the document the add-on was started with, if any
		String docId = getIntent().getStringExtra("docId");
		if (docId != null) {
			openAppCreationUrl(docId);
		}

		// finish activity
		finish();
	}

	private void openAppCreationUrl(String docId) {
    // Both values are escaped as URL path segments before being formatted in, so a space becomes
    // %20, e.g. the default name becomes "Your%20New%20App".
    Escaper pathSegmentEscaper = UrlEscapers.urlPathSegmentEscaper();
    String url = String.format(APPSHEET_ADDON_URL_PATH,
        pathSegmentEscaper.escape(docId), pathSegmentEscaper.escape(DEFAULT_APP_NAME));

    // The escaped path is appended to the host that MainActivity reports, and the full URL is
    // handed over in the "url" extra.
    String appsheetUrl = MainActivity.getAppSheetHost() + url;
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("url", appsheetUrl);

		startActivity(intent);
	}

}
