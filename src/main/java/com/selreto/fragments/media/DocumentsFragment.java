/*
 * Shows a PDF full screen. It hides the host's action bar on attach, loads the "fileUri" argument
 * into a PDFView when the view is created and shows the action bar again when the view is
 * destroyed. If the fragment has no arguments, the host activity is finished.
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

import com.github.barteksc.pdfviewer.PDFView;
import com.selreto.SecureFileInfo;

import java.io.File;

import org.linphone.R;

public class DocumentsFragment extends Fragment {
    private Context mActivityContext;
    private Uri mUri;
    private SecureFileInfo mSecureFileInfo;
    private PDFView mPDFView;
    private ActionBar mActionBar;
    private File mImageFile;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivityContext = context;
        // The host must be an AppCompatActivity, or this cast throws.
        mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (mActionBar != null){
            mActionBar.hide();
        }

        Bundle args = getArguments();
        if (args != null){
            // The Uri comes from the "fileUri" key and the file info from the "fileInfo" key; a
            // missing key leaves the field null.
            mUri = args.getParcelable("fileUri");
            mSecureFileInfo = args.getParcelable("fileInfo");
        } else {
            ((AppCompatActivity)mActivityContext).finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_document_view, container, false);
        mPDFView = (PDFView) root.findViewById(R.id.document_pdf);

        // Loading starts as soon as the view is built, reading the document directly from the Uri.
        mPDFView.fromUri(mUri).load();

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
