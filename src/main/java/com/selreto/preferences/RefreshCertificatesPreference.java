/*
 * Adds a certificate row to the settings screen whose widget area holds a refresh button, with
 * taps split between two listeners. The refresh button forwards to the standard preference-click
 * listener. Taps on the title or summary go to the OnViewCertListener set through
 * setOnViewCertificateListener. When the matching listener is absent, the tap does nothing.
 */
package com.selreto.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import org.linphone.R;

public class RefreshCertificatesPreference extends Preference {

    private AppCompatImageButton mRefreshButton;
    private String mCertificateStatusMessage;
    private AppCompatTextView mCertificateStatus;
    private OnViewCertListener mViewCertListener = null;
    private AppCompatTextView mViewCertifcate;

    public RefreshCertificatesPreference(Context context) {
        super(context);
        initLayout();
    }

    public RefreshCertificatesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public RefreshCertificatesPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    public RefreshCertificatesPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    private void initLayout() {
        // Only the widget area is replaced, so the default title and summary views remain and can
        // be wired at bind time.
        setWidgetLayoutResource(R.layout.pref_layout_certificate_refresh);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mRefreshButton = (AppCompatImageButton) holder.findViewById(R.id.refresh_certificate);
        // Passing this preference lets the ordinary preference-click handler also serve the
        // refresh button, and the listener is fetched at tap time so later changes take effect.
        mRefreshButton.setOnClickListener(v -> {
            OnPreferenceClickListener clickListener = getOnPreferenceClickListener();
            if (clickListener != null) {
                clickListener.onPreferenceClick(this);
            }
        });

        // Title and summary taps open the certificate view rather than running the refresh action.
        holder.findViewById(android.R.id.title).setOnClickListener(v -> viewCertificate());
        holder.findViewById(android.R.id.summary).setOnClickListener(v -> viewCertificate());
    }

    public void setOnViewCertificateListener(OnViewCertListener listener) {
        mViewCertListener = listener;
    }

    private void viewCertificate() {
        if (mViewCertListener != null) {
            mViewCertListener.onViewCertificate();
        }
    }

    /**
     * Called on the UI thread from the title or summary click handler, and only after it has been
     * registered through setOnViewCertificateListener.
     */
    public interface OnViewCertListener {
        public void onViewCertificate();
    }
}
