/*
 * Hosts ViewCertificateFragment in the single-fragment frame and gives it all of the launching
 * intent's extras, with a certificate-info title.
 */
package com.selreto.activities;

import androidx.fragment.app.Fragment;

import com.selreto.fragments.ViewCertificateFragment;

import org.linphone.R;

public class ViewCertificateActivity extends SingleFragmentActivity {

    public static final String BUNDLE_ARG_CERTIFICATE_PATH = "BUNDLE_ARG_CERTIFICATE_PATH";

    @Override
    protected Fragment createFragment() {

        // All intent extras, which may be null, are handed to the fragment as its arguments.
        ViewCertificateFragment fragment = ViewCertificateFragment.getInstance(getIntent().getExtras());

        return fragment;
    }

    @Override
    protected int getActionBarTitleResId() {
        return R.string.certificate_info;
    }
}
