/*
 * Shows a list of pictures in full screen. actionLaunch packs the URL list and the start position
 * into the intent, onCreate reads them back and places a PictureViewFra into R.id.temp_fragment
 * with both values. The fragment's selection callback then updates the page counter.
 */
package com.briveno.mobile.appstore.ui.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class PictureViewerActivity extends BaseFragmentActivity implements PictureViewFra.OnItemSelectLinstener {
    private static final String TAG = "PictureViewerActivity";
    private PictureViewFra pictureView;
    private List<String> mList;
    private String title;
    private int position;
    private TextView tvPage;

    public static void actionLaunch(Context context, List<String> list, int position) {
        Intent intent = new Intent(context, PictureViewerActivity.class);
        Bundle b = new Bundle();
        // The cast requires the caller to pass an ArrayList; any other List throws a
        // ClassCastException here.
        b.putStringArrayList("list", (ArrayList<String>)list);
        b.putInt("position", position);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Calling onNewIntent directly reuses its extras parsing for the launch intent. It must
        // run before initView, which reads mList and position; without extras they stay null and
        // 0.
        onNewIntent(getIntent());
        setContentView(R.layout.picture_view_activity);
        initView();
    }

    private void initView() {
        pictureView = new PictureViewFra(this, position);
        Bundle b = new Bundle();
        // The fragment gets the list under the key "mList", not the intent's key "list".
        b.putStringArrayList("mList", (ArrayList<String>)mList);
        pictureView.setArguments(b);
        getSupportFragmentManager().beginTransaction()  
        .replace(R.id.temp_fragment, pictureView)
        .commit();
        tvPage = (TextView) findViewById(R.id.tv_page);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mList = extras.getStringArrayList("list");
            title = extras.getString("title");
            position = extras.getInt("position");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public void onItemSelect(int position) {
        // position + 1 is added as a number before the string is joined, which turns the
        // zero-based index into a one-based label: position 2 in a list of 5 shows "3/5".
        tvPage.setText(position + 1 + "/" + mList.size());
    }
}
