package com.briveno.mobile.appstore.ui.gallery;

import android.content.Context;
import android.widget.ImageView;

/**
 * One picture of the picture viewer: the whole image is shown, scaled to fit and centred, with
 * the rest of the cell left black.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(0xFF000000);
    }
}
