package com.briveno.mobile.appstore.custom.control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

/**
 * Dialog whose layout, buttons and body are filled in by Builder.create() using the MyDialog
 * style.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {
		/**
		 * Resolves the resource-id overloads and inflates the layout; the dialog is created on
		 * this context.
		 */
		private Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveButtonText;
		private String mNegativeButtonText;
		private View mContentView;
		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.mContext = context;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.mMessage = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			// The cast needs an unstyled string resource, since getText returns a Spanned for
			// styled text.
			this.mMessage = (String) mContext.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.mTitle = (String) mContext.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */

		public Builder setTitle(String title) {
			this.mTitle = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog. If a message is set, the
		 * contentView is not added to the Dialog...
		 * 
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			this.mContentView = v;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.mPositiveButtonText = (String) mContext
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.mPositiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.mNegativeButtonText = (String) mContext
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.mNegativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomDialog vDialog = new CustomDialog(mContext,
					R.style.MyDialog);
			// Inflated without a parent, so its layout params come from the addContentView call
			// below.
			View layout = inflater.inflate(R.layout.briveno_my_dialog, null);
			vDialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			final TextView vTitle = (TextView) layout
					.findViewById(R.id.id_dialog_title);
			final Button vOkBtn = (Button) layout
					.findViewById(R.id.id_dialog_okbtn);

			final Button vCancelBtn = (Button) layout
					.findViewById(R.id.id_dialog_cancelbtn);
			final TextView vMessage = (TextView) layout
					.findViewById(R.id.id_dialog_message);

			final ImageButton vClose = (ImageButton) layout
					.findViewById(R.id.id_dialog_close);
			LinearLayout vContent = (LinearLayout) layout
					.findViewById(R.id.id_dialog_content);
			// The close button always dismisses, whether or not any buttons are configured.
			vClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vDialog.dismiss();
				}
			});
			// A null title leaves the title view empty.
			vTitle.setText(this.mTitle);
			if (this.mPositiveButtonText != null) {
				vOkBtn.setText(this.mPositiveButtonText);
				// With a listener, a click only calls it with BUTTON_POSITIVE. The dialog stays
				// open unless the listener dismisses it.
				if (positiveButtonClickListener != null) {
					vOkBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveButtonClickListener.onClick(vDialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}else{
					// Without a listener the button simply dismisses the dialog.
					vOkBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							vDialog.dismiss();
						}
					});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				vOkBtn.setVisibility(View.GONE);
			}
			if (this.mNegativeButtonText != null) {
				vCancelBtn.setText(this.mNegativeButtonText);
				// Same rule as the positive button, reporting BUTTON_NEGATIVE.
				if (negativeButtonClickListener != null) {
					vCancelBtn
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeButtonClickListener
											.onClick(
													vDialog,
													DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}else{
					vCancelBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							vDialog.dismiss();
						}
					});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				vCancelBtn.setVisibility(View.GONE);
			}
			// set the message, or else
			// add the contentView to the dialog body
			if (this.mMessage != null) {
				vMessage.setText(this.mMessage);
			} else if (this.mContentView != null) {
				// Drops whatever the layout placed in the content container before the custom view
				// goes in.
				vContent.removeAllViews();
				// mContentView must have no parent yet, or addView throws. Calling create twice
				// with the same view does that.
				vContent.addView(mContentView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			vDialog.setContentView(layout);
			return vDialog;
		}
	}
}
