/*
 * Shows an image full screen in a zoomable PhotoView. It hides the host's action bar on attach,
 * loads the "fileUri" argument into the view with Glide and shows the action bar again when the
 * view is destroyed. If the fragment has no arguments, the host activity is finished.
 */
package com.selreto.fragments.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.selreto.SecureFileInfo;

import java.io.File;

import org.linphone.R;

public class ImageFragment extends Fragment {
    private Context mActivityContext;
    private Uri mUri;
    private SecureFileInfo mSecureFileInfo;
    private PhotoView mImageView;
    private ActionBar mActionBar;
    private File mImageFile;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivityContext = context;
        // The host must be an AppCompatActivity, or this cast throws; a host without a support
        // action bar is simply not changed.
        mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (mActionBar != null){
            mActionBar.hide();
        }

        Bundle args = getArguments();
        if (args != null){
            // The Uri comes from "fileUri" and the file info from "fileInfo"; either is null if
            // its key is absent.
            mUri = args.getParcelable("fileUri");
            mSecureFileInfo = args.getParcelable("fileInfo");
        } else {
            ((AppCompatActivity)mActivityContext).finish();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_view, container, false);
        mImageView = (PhotoView) root.findViewById(R.id.decrypted_image_view);

        // With no Uri the PhotoView stays empty and no load is started.
        if (mUri != null){
            Glide.with(mActivityContext).load(mUri).into(mImageView);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        // This reverses the hide done in onAttach.
        if (mActionBar != null){
            mActionBar.show();
        }
    }
}
