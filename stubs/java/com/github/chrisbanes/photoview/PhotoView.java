// Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoView (the library is not served): a
// plain ImageView, which is all the app uses of it.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
