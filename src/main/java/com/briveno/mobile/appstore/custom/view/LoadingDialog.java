/*
 * A centered, full-width dialog showing a title text. Only the three-argument constructor applies
 * the loading theme, inflates the layout and sets the title.
 */
package com.briveno.mobile.appstore.custom.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

/**
 * 启动应用 等待页面
 */
public class LoadingDialog extends Dialog {
	private String title;
	private TextView tvTitle;
	private Context context;

	public LoadingDialog(Context context) {
		super(context);
	}

	public LoadingDialog(Context context, String title, boolean isOnTouchCancel) {
		super(context, R.style.LoadingDialogTheme);
		// The context must be stored before initView, which uses it to get the inflater.
		this.context = context;
		this.title = title;
		this.setCanceledOnTouchOutside(isOnTouchCancel);
		initView();
		// Runs after setContentView, so the window spans the full width and its height fits the
		// content.
		Window window = this.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * tvTitle is set only by initView, so this needs a dialog built with the three-argument
	 * constructor.
	 */
	public void setLoadingTitle(String title){
		tvTitle.setText(title);
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.loading_dialog, null);
		tvTitle = ((TextView) view.findViewById(R.id.dialogText));
		tvTitle.setText(title);
		this.setContentView(view);
	}
}
