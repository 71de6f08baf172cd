package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import valmeMex.valmeMex.R;

/**
 * Shown when no browser can open a page the app needs (e.g. the Google sign-in). Its button opens
 * Chrome's page in the store.
 */
public class MissingBrowserActivity extends BaseActivity {

    /**
     * A market: URI opens the store app's page rather than a web page.
     */
    private static final String CHROME_MARKET_URL = "market://details?id=com.android.chrome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_browser);

        findViewById(R.id.install_chrome_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no installed app handles
                // market: URIs.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CHROME_MARKET_URL)));
            }
        });
    }
}
