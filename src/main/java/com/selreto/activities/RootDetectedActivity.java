/*
 * Warns that the device looks compromised and shows the error code from the intent. The user can
 * either close the screen or set MasterService.sProceedOverride and go back to LauncherActivity.
 */
package com.selreto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selreto.services.MasterService;

import org.linphone.R;

public class RootDetectedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_root_detected);

        TextView descriptionView = findViewById(R.id.compromised_device_desc);
        Button closeBtn = findViewById(R.id.compromised_device_btn_close);
        Button proceedBtn = findViewById(R.id.compromised_device_btn_proceed);

        // The "errorCode" extra is formatted into the description and defaults to 0 when absent.
        descriptionView.setText(getString(R.string.compromised_device_description, getIntent().getIntExtra("errorCode", 0)));

        closeBtn.setOnClickListener(view -> finish());

        proceedBtn.setOnClickListener(view -> {
            // The override is set before LauncherActivity starts, so whatever reads it during the
            // relaunch already sees true.
            MasterService.sProceedOverride = true;
            startActivity(new Intent(RootDetectedActivity.this, LauncherActivity.class));
            finish();
        });

    }
}
