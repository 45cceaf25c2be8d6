/*
 * Shows the current account in the settings list as a custom row with an initials avatar, a full
 * name and a SIP address. Callers store the name and address with setDetails, and onBindViewHolder
 * then finds the three text views in the custom layout and fills them.
 */
package com.selreto.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selreto.helpers.Utils;

import org.linphone.R;

public class AccountInformationPreference extends Preference {

    private String mName;
    private String mAddress;
    private AppCompatTextView mAvatar;
    private AppCompatTextView mFullname;
    private AppCompatTextView mSipAddress;

    public AccountInformationPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Every constructor applies the same row layout, so the view ids looked up at bind time
        // exist whichever constructor inflation uses.
        setLayout();
    }

    public AccountInformationPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayout();
    }

    public AccountInformationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayout();
    }

    public AccountInformationPreference(Context context) {
        super(context);
        setLayout();
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mAvatar = (AppCompatTextView) holder.findViewById(R.id.pref_account_avatar);
        mFullname = (AppCompatTextView) holder.findViewById(R.id.pref_account_fullname);
        mSipAddress = (AppCompatTextView) holder.findViewById(R.id.pref_account_address);
        // Values passed to setDetails after the row is bound appear only at the next bind. Before
        // any setDetails call, both texts are null.
        mFullname.setText(mName);
        mSipAddress.setText(mAddress);
        // The avatar is text built from the name by Utils.getInitialsForName, not an image.
        mAvatar.setText(Utils.getInitialsForName(mName));
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    private void setLayout() {
        setLayoutResource(R.layout.pref_layout_account_settings);
    }

    public void setDetails(String name, String address) {
        this.mName = name;
        this.mAddress = address;
    }
}
