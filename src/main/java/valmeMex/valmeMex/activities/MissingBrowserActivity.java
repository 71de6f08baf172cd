package valmeMex.valmeMex.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Shown when no browser can open a page the app needs (e.g. the Google sign-in). Its button opens
 * Chrome's page in the store.
 */
public class MissingBrowserActivity extends BaseActivity {

    private static final String CHROME_MARKET_URL = "market://details?id=com.android.chrome";
    private static final String CHROME_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.android.chrome";

    private Button installChromeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_browser);

        installChromeButton = (Button)findViewById(R.id.install_chrome_button);
        installChromeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChromeStorePage();
            }
        });
    }

    /**
     * Without a store app to take the market link, the store's web page is opened instead; with
     * nothing to open that either, only a toast is shown.
     */
    private void openChromeStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CHROME_MARKET_URL));
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CHROME_PLAY_STORE_URL));
        }
        Logger.logDebug("opening chrome store page: " + intent.getData());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("No app can open the store page of Chrome");
        }
    }
}
