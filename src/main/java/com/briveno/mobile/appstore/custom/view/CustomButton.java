/*
 * Two-choice switch bar that inflates a layout with two text views into itself. Initialization
 * sets both labels and click handlers in one call, and Open or Off swaps the background drawable
 * and which label is drawn blue. The selected side is not stored anywhere; only the views show it.
 */
package com.briveno.mobile.appstore.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

public class CustomButton extends LinearLayout {

	private LayoutInflater inflater;

	private Context mContext;

	private TextView mOpen;
	private TextView mOff;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public CustomButton(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	private void init() {
		inflater = LayoutInflater.from(mContext);
		initView();
	}

	/**
	 * attachToRoot true puts the layout's children straight into this LinearLayout, so this must
	 * run before findViewById or both fields come back null.
	 */
	private void initView() {
		inflater.inflate(R.layout.custom_button, this, true);
		setBackgroundResource(R.drawable.detail_tab_comment);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		mOpen = (TextView) findViewById(R.id.open_tv);
		mOff = (TextView) findViewById(R.id.off_tv);
	}

	/**
	 * Each array is applied only when it holds exactly two entries, first for mOpen and second for
	 * mOff; any other length is silently ignored. text holds string resource ids, not strings.
	 */
	public void Initialization(int[] text, View.OnClickListener[] listener) {
		if (text.length == 2) {
			mOpen.setText(mContext.getString(text[0]));
			mOff.setText(mContext.getString(text[1]));
		}
		if (listener.length == 2) {
			mOpen.setOnClickListener(listener[0]);
			mOff.setOnClickListener(listener[1]);
		}
	}

	public void Open() {
		setBackgroundResource(R.drawable.detail_tab_comment);
		mOpen.setTextColor(getResources().getColor(R.color.color_blue));
		mOff.setTextColor(getResources().getColor(R.color.color_black));
	}

	public void Off() {
		setBackgroundResource(R.drawable.detail_tab_info);
		mOff.setTextColor(getResources().getColor(R.color.color_blue));
		mOpen.setTextColor(getResources().getColor(R.color.color_black));
	}

}
