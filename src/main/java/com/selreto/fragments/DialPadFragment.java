/*
 * Shows a dial pad that builds an address in a text field and places a call to it through the
 * Linphone core. onAttach captures the core and the activity context. onCreateView binds the views
 * and wires the click handlers: each key press appends text to the field, and the delete button
 * removes its last character. The dial button calls callAddress, which trims the field, turns it
 * into a Linphone address and starts the call through CallManager, reporting failures with toasts.
 */
package com.selreto.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.linphone.CallManager;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public class DialPadFragment extends Fragment {


    /**
     * Null until onAttach sets it, and stays null if the manager is not instantiated or the lookup
     * throws; callAddress relies on it to interpret the typed address.
     */
    private LinphoneCore mLc;
    private TextView mAddressField;
    private AppCompatImageButton mDeleteButton;
    private FloatingActionButton mDialButton;
    private GridLayout mDialPadGrid;
    /**
     * Kept from onAttach and used for the text colour and for toasts, including those raised later
     * in the asynchronous invite callback.
     */
    private Context mActivityContext;

    private KeyEvent deleteEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivityContext = context;

        // Guards the core lookup; any exception from it is only printed, which leaves mLc null.
        if (LinphoneManager.isInstanciated()) {
            try {
                mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment contribute items to the host activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_dial_pad, container, false);


        mAddressField = view.findViewById(R.id.dialer_pad_address_field);
        mDialButton = view.findViewById(R.id.dialer_fragment_dial_button);
        mDialPadGrid = view.findViewById(R.id.dial_pad_grid_root);

        mDeleteButton = view.findViewById(R.id.dialer_fragment_delete_button);
        mDeleteButton.setOnClickListener(this::deleteCharacter);

        // Text direction follows the user's locale rather than the first characters typed.
        mAddressField.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        mAddressField.setTextColor(ContextCompat.getColor(mActivityContext, R.color.default_text));

        // Every direct child of the grid gets dialPadPress as its click handler; a child whose id
        // matches no case there appends nothing.
        for (int i=0; i < mDialPadGrid.getChildCount(); ++i) {
            View child = mDialPadGrid.getChildAt(i);
            child.setOnClickListener(this::dialPadPress);
        }

        mDialButton.setOnClickListener(view1 -> callAddress());

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }




    /**
     * Does nothing for an empty or whitespace-only field. An address interpretUrl cannot parse
     * surfaces here as LinphoneCoreException and shows the invalid-address toast. The outcome of
     * the invite itself arrives later in onComplete, where a LinphoneCoreException is reported the
     * same way and any other error shows its own message.
     */
    private void callAddress() {
        // Trimming means a field holding " 123 " is dialled as "123".
        String address = mAddressField.getText().toString().trim();
        if (!address.isEmpty()) {
            try {
                LinphoneAddress linphoneAddress = mLc.interpretUrl(address);
                CallManager.getInstance().inviteAddress(linphoneAddress, false, false,
                        new CallManager.InviteAddressListener() {
                            @Override
                            public void onComplete(Exception e) {
                                // A null exception means the invite went through, so nothing is
                                // shown.
                                if (e != null) {
                                    if (e instanceof LinphoneCoreException) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        // The context kept from onAttach is used, so it is
                                        // still set if the fragment has detached by then.
                                        Toast.makeText(mActivityContext, R.string.dialpad_invalid_address, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(mActivityContext, e.getMessage(), Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            } catch (LinphoneCoreException lce) {
                FirebaseCrashlytics.getInstance().recordException(lce);
                Toast.makeText(mActivityContext, R.string.dialpad_invalid_address, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.call_error_occured), Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Maps the pressed key's id to the text it appends. Digits come from string resources, while
     * star and hash are appended as literal characters.
     */
    public void dialPadPress(View view) {
        switch (view.getId()){
            case R.id.dial_pad_number_eight:
                mAddressField.append(getText(R.string.dialer_fragment_digit_eight));
                break;
            case R.id.dial_pad_number_five:
                mAddressField.append(getText(R.string.dialer_fragment_digit_five));
                break;
            case R.id.dial_pad_number_four:
                mAddressField.append(getText(R.string.dialer_fragment_digit_four));
                break;
            case R.id.dial_pad_number_hash:
                mAddressField.append("#");
                break;
            case R.id.dial_pad_number_nine:
                mAddressField.append(getText(R.string.dialer_fragment_digit_nine));
                break;
            case R.id.dial_pad_number_one:
                mAddressField.append(getText(R.string.dialer_fragment_digit_one));
                break;
            case R.id.dial_pad_number_seven:
                mAddressField.append(getText(R.string.dialer_fragment_digit_seven));
                break;
            case R.id.dial_pad_number_six:
                mAddressField.append(getText(R.string.dialer_fragment_digit_six));
                break;
            case R.id.dial_pad_number_star:
                mAddressField.append("*");
                break;
            case R.id.dial_pad_number_three:
                mAddressField.append(getText(R.string.dialer_fragment_digit_three));
                break;
            case R.id.dial_pad_number_two:
                mAddressField.append(getText(R.string.dialer_fragment_digit_two));
                break;
            case R.id.dial_pad_number_zero:
                mAddressField.append(getText(R.string.dialer_fragment_digit_zero));
                break;
        }
    }

    /**
     * Removes the last character, so "1234" becomes "123". An empty field is left unchanged, which
     * also keeps substring from being called with an end index of -1.
     */
    public void deleteCharacter(View view) {
        String phone = mAddressField.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            phone = phone.substring(0, phone.length() - 1);
            mAddressField.setText(phone);
        }
    }




}
