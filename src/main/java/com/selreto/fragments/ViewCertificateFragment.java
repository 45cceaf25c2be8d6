/*
 * Shows the details of an X.509 certificate read from a file path in an alert dialog. getInstance
 * stores the path in the arguments. onCreateDialog calls getCertificate to parse the file, then
 * fills an HTML string resource with the serial number, signature algorithm, key size and validity
 * dates. If no certificate could be read, an error message is shown instead.
 */
package com.selreto.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.Utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.linphone.R;

public class ViewCertificateFragment extends DialogFragment {
    /**
     * Null until getCertificate parses the file, and left null on any failure; that null is what
     * selects the error message.
     */
    private X509Certificate mX509Certificate = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog also when ViewCertificateActivity adds it to its container.
        setShowsDialog(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getCertificate();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.H10Theme_AlertDialogue);
        builder.setTitle(R.string.certificate_info);
        // Validity dates are shown as hour:minute followed by day/month/year, in the device's
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault());

        if (mX509Certificate != null){
            // The serial number is printed in hexadecimal, for example 255 becomes "ff"; hex
            // digits need no HTML encoding.
            String serialNumber = mX509Certificate.getSerialNumber().toString(16);
            // Text values are HTML-encoded because the finished message is parsed with
            // Html.fromHtml.
            String signatureAlgorithm = TextUtils.htmlEncode(mX509Certificate.getSigAlgName());
            String validFrom = dateFormat.format(mX509Certificate.getNotBefore());
            String validTo = dateFormat.format(mX509Certificate.getNotAfter());
            String validFromEncoded = TextUtils.htmlEncode(validFrom);
            String validToEncoded = TextUtils.htmlEncode(validTo);
            // A key length of 0 or less is shown as "N/A".
            int keySize = Utils.getKeyLength(mX509Certificate.getPublicKey());

            builder.setMessage(Html.fromHtml(
                    getString(R.string.certificate_info_formatted_string, serialNumber, signatureAlgorithm,
                             keySize > 0 ? String.valueOf(keySize) : "N/A", validFromEncoded, validToEncoded)));
        } else {
            builder.setMessage(R.string.error_fetching_certificate_info);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * The path is stored under the same argument key that getCertificate reads.
     */
    public static ViewCertificateFragment getInstance(String certPath){
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_ARG_CERTIFICATE_PATH", certPath);

        return ViewCertificateFragment.getInstance(bundle);
    }

    public static ViewCertificateFragment getInstance(Bundle args){
        ViewCertificateFragment fragment = new ViewCertificateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A missing argument bundle or path only leaves the certificate null; read or parse errors are
     * reported to Crashlytics, and try-with-resources closes the stream either way.
     */
    private void getCertificate(){
        Bundle args = getArguments();
        if (args != null){
            String certPath = args.getString("BUNDLE_ARG_CERTIFICATE_PATH", null);
            if (certPath != null){
                try (InputStream stream = new FileInputStream(certPath)){
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    mX509Certificate = (X509Certificate) factory.generateCertificate(stream);
                } catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }
}
