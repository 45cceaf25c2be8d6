/*
 * Lets the user change the locally stored password. It checks the three fields in order and stops
 * at the first problem, marking that field with an error. It then compares the current password
 * with PasswordStore and saves the new one only if both new entries match.
 */
package com.selreto.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selreto.PasswordStore;

import org.linphone.R;

public class PasswordChangeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        EditText currentPasswordField = findViewById(R.id.password_change_current_password);
        EditText newPasswordField = findViewById(R.id.password_change_new_password);
        EditText confirmPasswordField = findViewById(R.id.password_change_confirm_new_password);

        Button confirmButton = findViewById(R.id.password_change_confirm);

        confirmButton.setOnClickListener(view -> {
            // All inputs are trimmed first, so spaces at either end are ignored when checking
            // length and when comparing with the stored password.
            String currentPassword = currentPasswordField.getText().toString().trim();
            String newPassword = newPasswordField.getText().toString().trim();
            String confirmNewPassword = confirmPasswordField.getText().toString().trim();

            if(currentPassword.isEmpty()){
                currentPasswordField.requestFocus();
                currentPasswordField.setError(getString(R.string.password_empty));
            }
            else if(newPassword.isEmpty()){
                newPasswordField.requestFocus();
                newPasswordField.setError(getString(R.string.password_empty));
            }
            else if(newPassword.length() < 8){
                newPasswordField.requestFocus();
                newPasswordField.setError(getString(R.string.password_too_short));
            }
            else if(confirmNewPassword.isEmpty()){
                confirmPasswordField.requestFocus();
                confirmPasswordField.setError(getString(R.string.password_empty));
            }
            else {

                try {
                    String passwordFromStore = PasswordStore.getInstance(this).getLocalPassword();

                    // The match check against the confirmation runs only after the current
                    // password is verified. So a wrong current password is reported even when the
                    // new entries differ.
                    if(currentPassword.equals(passwordFromStore)){
                        if(newPassword.equals(confirmNewPassword)){
                            updateLocalPassword(newPassword);
                        } else {
                            confirmPasswordField.requestFocus();
                            confirmPasswordField.setError(getString(R.string.password_mismatch));
                        }
                    } else {
                        currentPasswordField.requestFocus();
                        currentPasswordField.setError(getString(R.string.change_password_incorrect));
                    }
                } catch (PasswordStore.PasswordStoreException e) {
                    e.printStackTrace();
                    currentPasswordField.requestFocus();
                    currentPasswordField.setError(getString(R.string.change_password_error));
                }

            }
        });

    }

    /**
     * The screen closes only after a successful store. On failure it stays open and shows an error
     * message.
     */
    private void updateLocalPassword(String newPassword){

        try {
            PasswordStore.getInstance(this).storeLocalPassword(newPassword);
            Toast.makeText(this, getString(R.string.pref_password_changed), Toast.LENGTH_LONG).show();
            finish();
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.change_password_error), Toast.LENGTH_LONG).show();
        }
    }
}
