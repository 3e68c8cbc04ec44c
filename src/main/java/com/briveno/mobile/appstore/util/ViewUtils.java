package com.briveno.mobile.appstore.util;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * View helpers.
 */
public class ViewUtils {
	/**
	 * 根据子项的高度设置ListView的高度
	 * 
	 * Sets the list's height to the sum of all its rows, so a ListView inside a ScrollView shows
	 * every row instead of scrolling by itself. Every row is built once through the adapter's
	 * getView. With pWithDivider the dividers between rows are added too.
	 * 
	 * @param pListView 列表
	 * @param pWithDivider 是否计算分割线高度
	 */
	public static void setListViewHeightBasedOnChildren(ListView pListView, boolean pWithDivider) {
		if (pListView == null) {
			return;
		}
		ListAdapter vAdapter = pListView.getAdapter();
		if (vAdapter == null) {
			return;
		}

		// Rows are measured at the list's width when it is known, otherwise at their own width.
		int vListWidth = pListView.getWidth() - pListView.getPaddingLeft()
				- pListView.getPaddingRight();
		int vWidthSpec = vListWidth > 0 ? MeasureSpec.makeMeasureSpec(vListWidth,
				MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int vHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int vCount = vAdapter.getCount();
		int vTotalHeight = 0;
		for (int i = 0; i < vCount; i++) {
			View vItem = vAdapter.getView(i, null, pListView);
			if (vItem == null) {
				continue;
			}
			if (vItem.getLayoutParams() == null) {
				vItem.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			vItem.measure(vWidthSpec, vHeightSpec);
			vTotalHeight += vItem.getMeasuredHeight();
		}
		if (pWithDivider && vCount > 1) {
			vTotalHeight += pListView.getDividerHeight() * (vCount - 1);
		}
		vTotalHeight += pListView.getPaddingTop() + pListView.getPaddingBottom();

		ViewGroup.LayoutParams vParams = pListView.getLayoutParams();
		if (vParams == null) {
			vParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					vTotalHeight);
		} else {
			vParams.height = vTotalHeight;
		}
		// setLayoutParams also requests a new layout.
		pListView.setLayoutParams(vParams);
	}
}
