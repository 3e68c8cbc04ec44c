package com.briveno.mobile.appstore.ui.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.briveno.mobile.appstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pictures of the "mList" argument (URLs) in a gallery, starting at position, and
 * reports every selected picture to the listener.
 */
public class PictureViewFra extends Fragment {
    private static final String TAG = "PictureViewFra";

    private OnItemSelectLinstener mListener;
    private int mPosition;
    private List<String> mList;
    private Gallery mGallery;

    /**
     * Receives the zero-based index of the picture now shown.
     */
    public interface OnItemSelectLinstener {
        void onItemSelect(int position);
    }

    /**
     * Needed when the system re-creates the fragment; the listener is then taken from the
     * activity if it implements OnItemSelectLinstener, and the start is the first picture.
     */
    public PictureViewFra() {
    }

    public PictureViewFra(OnItemSelectLinstener listener, int position) {
        mListener = listener;
        mPosition = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mListener == null && getActivity() instanceof OnItemSelectLinstener) {
            mListener = (OnItemSelectLinstener) getActivity();
        }
        Bundle args = getArguments();
        if (args != null) {
            mList = args.getStringArrayList("mList");
        }
        if (mList == null) {
            mList = new ArrayList<String>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picture_view, container, false);
        mGallery = (Gallery) view.findViewById(R.id.pic_gallery);
        mGallery.setAdapter(new GalleryAdapter(getActivity(), mList));
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Log.d(TAG, "onItemSelected:" + position);
                if (mListener != null) {
                    mListener.onItemSelect(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // An out-of-range start falls back to the nearest picture.
        if (mList.size() > 0) {
            mGallery.setSelection(Math.max(0, Math.min(mPosition, mList.size() - 1)));
        }
        return view;
    }
}
