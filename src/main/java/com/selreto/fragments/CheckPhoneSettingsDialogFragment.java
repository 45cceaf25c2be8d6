/*
 * Shows a one-button notice that asks the user to check the phone's background push settings, then
 * reports back through a dismiss listener supplied by getInstance.
 */
package com.selreto.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.linphone.R;

public class CheckPhoneSettingsDialogFragment extends DialogFragment {

    private DialogInterface.OnDismissListener mOnDismissListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.H10Theme_AlertDialogue);
        builder.setTitle(R.string.check_settings);
        String appName = getString(R.string.appName);
        // The second string is formatted with the app name and appended to the first, and the
        // combined text is rendered as HTML.
        final String message = getString(R.string.huawei_detected)
                .concat(getString(R.string.huawei_bg_pn_settings, appName));
        builder.setMessage(Html.fromHtml(message));
        // The OK button only closes the dialog; the fragment's onDismiss passes every way of
        // closing it on to the listener, so it must be set before the dialog is shown.
        builder.setPositiveButton(R.string.ok, null);
        builder.setOnDismissListener(mOnDismissListener);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDestroyView also calls onDismiss when the dialog is only torn down for recreation
        // (state saved, e.g. rotation); the caller is told only when the user closed it.
        if (mOnDismissListener != null && !isStateSaved()) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public static CheckPhoneSettingsDialogFragment getInstance(DialogInterface.OnDismissListener onDismissListener) {
        CheckPhoneSettingsDialogFragment dialogFragment = new CheckPhoneSettingsDialogFragment();
        dialogFragment.setOnDismissListener(onDismissListener);
        return dialogFragment;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }
}
