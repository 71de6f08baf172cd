/*
 * Shows the app's diagnostic information as text and, on a button press, sends it with logs by
 * email while logging a Throwable to Crashlytics that marks a user-sent report.
 */
package valmeMex.valmeMex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.DiagnosticsHelper;

public class DiagnosticsActivity extends AppCompatActivity {

    private TextView diagnosticsInfo;
    private Button sendEmailButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        initView();
        // The text is gathered once in onCreate, so it reflects the state when the screen opened,
        // not later changes.
        diagnosticsInfo.setText(DiagnosticsHelper.getAllDiagnosticInfoAsString(this));
    }

    private void initView() {
        diagnosticsInfo = findViewById(R.id.diagnostics_info);
        sendEmailButton = findViewById(R.id.send_button);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmailClick();
            }
        });
    }

    public void sendEmailClick() {
        DiagnosticsHelper.sendEmailWithLogsAndDiagnosticInfo(this);
        // The Throwable is only created to be logged, never thrown, so the email flow continues
        // normally.
        CrashlyticsHelper.logException(new Throwable("Diagnostic sent by user"));
    }
}
