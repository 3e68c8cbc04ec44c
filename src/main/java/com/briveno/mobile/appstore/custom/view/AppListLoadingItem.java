/*
 * A list row that shows the loading layout: each constructor stores the context first, then
 * inflates the layout into this LinearLayout. setContentBackgroundTransparent can restyle that
 * content afterwards.
 */
package com.briveno.mobile.appstore.custom.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

public class AppListLoadingItem extends LinearLayout {
	private Context mContext;
	private View 	content;
	public AppListLoadingItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}
	
	public AppListLoadingItem(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	private void initView() {
		content = LayoutInflater.from(mContext).inflate(R.layout.app_loading_item, null);
		// The layout is inflated with no parent, so its root layout params are lost; this sets
		// full width and a fixed height from the item-height dimension.
		content.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,mContext.getResources().getDimensionPixelSize(R.dimen.top_item_info_view_height)));
		addView(content);
	}
	
	public AppListLoadingItem setContentBackgroundTransparent() {
		content.setBackgroundColor(Color.argb(0, 0, 0, 0));
		((TextView)content.findViewById(R.id.text_view_id)).setTextColor(Color.WHITE);
		// Returns this so the call can be chained after construction.
		return this;
	}
	
}
