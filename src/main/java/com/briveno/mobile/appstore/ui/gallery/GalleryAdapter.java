/*
 * Supplies a list of image URL strings to a Gallery, builds a new MyImageView for each position
 * and hands it to a PhotoLoader that shows R.drawable.default_snapshot until the picture arrives.
 * The adapter is also the loader's download callback, so on the loader thread it fetches each URL
 * through NetworkManager.getPicBitmap.
 */
package com.briveno.mobile.appstore.ui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.single.PhotoLoader;

import java.io.IOException;
import java.util.List;

public class GalleryAdapter extends BaseAdapter implements PhotoLoader.IDownloadBitmap {
    private static final String TAG = "GalleryAdapter";

    private Context context;
    private List<String> mItems;
    private PhotoLoader mPhotoLoader;

    public GalleryAdapter(Context context, List<String> mItems) {
        this.context = context;
        this.mItems = mItems;
        mPhotoLoader = new PhotoLoader(context, this,
                R.drawable.default_snapshot);
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "position:" + position + "  convertView" + convertView);
        // A new view is built on every call and convertView is only logged; -1 by -1 is
        // MATCH_PARENT in both directions.
        MyImageView view = new MyImageView(context);
        view.setLayoutParams(new Gallery.LayoutParams(-1, -1));
        final String item = mItems.get(position);
        mPhotoLoader.loadPhoto(view, item);
        return view;
    }

    @Override
    public Bitmap download(String pUrl) throws OutOfMemoryError {
        Bitmap bitmap = null;
        try {
            // An IOException leaves bitmap null, which PhotoLoader stores as NEEDED, so the URL is
            // retried until the request limit drops the view.
            bitmap = NetworkManager.getPicBitmap(pUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
