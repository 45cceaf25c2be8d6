/*
 * Sets the local password on first launch. Any stored password file is removed and the two fields
 * are validated. On success the password is stored, first launch and provisioning are marked
 * complete, and LauncherActivity replaces the whole task.
 */
package com.selreto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selreto.PasswordStore;

import org.linphone.LinphonePreferences;
import org.linphone.R;

public class CreatePasswordActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_password);

        EditText createPasswordBox = (EditText)findViewById(R.id.create_passwordBox);
        EditText confirmCreatePasswordBox = (EditText)findViewById(R.id.confirm_create_passwordBox);
        Button createPasswordConfirm = (Button)findViewById(R.id.create_password_confirm);

        //Remove any previously stored password file before a new password is created
        try {
            PasswordStore pass = PasswordStore.getInstance(this);
            pass.deletePasswordFile("data2");
        } catch (PasswordStore.PasswordStoreException e) {
            // A failure here is only logged, and the screen still lets the user create a password.
            e.printStackTrace();
        }

        createPasswordConfirm.setOnClickListener(v -> {
            // Both values are trimmed, so surrounding spaces do not count toward the minimum
            // length.
            String password = createPasswordBox.getText().toString().trim();
            String confirmPassword = confirmCreatePasswordBox.getText().toString().trim();

            // Checks run in order and stop at the first failure; for example, a seven-character
            // password reports too short before the confirmation is looked at.
            if (password.isEmpty()) {
                createPasswordBox.requestFocus();
                createPasswordBox.setError(getString(R.string.password_empty));
            } else if (password.length() < 8) {
                createPasswordBox.requestFocus();
                createPasswordBox.setError(getString(R.string.password_too_short));
            } else if (confirmPassword.isEmpty()) {
                confirmCreatePasswordBox.requestFocus();
                confirmCreatePasswordBox.setError(getString(R.string.password_empty));
            } else if (password.equals(confirmPassword)) {
                goToLauncher(password);
            } else {
                confirmCreatePasswordBox.requestFocus();
                confirmCreatePasswordBox.setError(getString(R.string.password_mismatch));
            }
        });
    }

    private void goToLauncher(final String password) {
        try {
            PasswordStore passwordStore = PasswordStore.getInstance(this);
            // The preference flags are set only after storing succeeds; if storing throws, the
            // user stays on this screen.
            passwordStore.storeLocalPassword(password);
            LinphonePreferences.instance().firstLaunchSuccessful();
            LinphonePreferences.instance().firstRemoteProvisioningSuccessful();
            startActivity(new Intent().setClass(this, LauncherActivity.class));
            // finishAffinity closes this activity and the ones below it in the task, so Back
            // cannot return here.
            finishAffinity();
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.change_password_error), Toast.LENGTH_LONG).show();
        }
    }
}
