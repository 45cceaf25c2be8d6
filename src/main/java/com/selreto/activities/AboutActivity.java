package com.selreto.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.linphone.R;

/**
 * Shows the app's name and the version name the package was built with.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        AppCompatTextView appName = findViewById(R.id.about_app_name);
        AppCompatTextView appVersion = findViewById(R.id.about_app_version);

        appName.setText(R.string.app_name);
        try {
            // The version comes from the manifest's versionName.
            appVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
