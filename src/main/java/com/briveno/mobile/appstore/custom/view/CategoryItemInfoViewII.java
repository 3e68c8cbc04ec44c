package com.briveno.mobile.appstore.custom.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.entity.SubCate;
import com.briveno.mobile.appstore.provider.AppContentProvider;

public class CategoryItemInfoViewII extends LinearLayout {
	private ImageView mAppImage;
	private TextView mAppName;
	private TextView mAppTotal;
	private TextView mAppUpdateTotal;
	private TextView mAppInternal;
	private LinearLayout mAppProgressLayout;
	private TextView mAppProgressText;
	private ProgressBar mAppProgressbar;
	private Context mContext;
	private Drawable mDefaultDrawable;
	/**
	 * DIALOG_MODE and STATE_MODE are negatives of each other (-1 and 1). swapDisplayMode relies on
	 * this to flip between them by negation.
	 */
	public final static int DIALOG_MODE = -1; 
    public final static int STATE_MODE = 1; 
    private int mMode = STATE_MODE; 
    private Drawable drawable;

    public CategoryItemInfoViewII(Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    public CategoryItemInfoViewII(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialize();
    }
    
    public Drawable getMyDrawable() {
    	return drawable;
    }
    
	/**
	 *  switch to the specified mode
	 * @param mode
	 */
	public void setDisplayMode(int mode){
		// Any value other than the two modes is ignored, so mMode and the view visibility stay as
		// they were.
		switch (mode) {
		case DIALOG_MODE:
			mMode = DIALOG_MODE;
	    	changeDisplayFromMode();
			break;
		case STATE_MODE:
			mMode = STATE_MODE;
            changeDisplayFromMode();
			break;
		default:
			break;
		}
    }
	
	public int getDisplayMode() {
		return mMode;
	}
	
	/**
	 * switch between these two modes
	 */
	public void swapDisplayMode(){
    	// Negating -1 gives 1 and 1 gives -1. This only swaps because mMode is only ever set to
    	// one of the two mode constants.
    	mMode = -mMode;
    	setDisplayMode(mMode);
    }
	
	/**
	 * reset to the normal model
	 */
	public void resetMode(){
		mMode = STATE_MODE;
    	setDisplayMode(mMode);
    }
	
	/**
	 * change the app icon
	 * @param map
	 */
	public void updateAppImg(final Drawable map) {
		
		if (map != null) {
			Drawable drawable = scaledImage(map);
			mAppImage.setImageDrawable(drawable);
		} else {
			mAppImage.setImageDrawable(mDefaultDrawable);
		}
	}

	/**
	 * adjust the bounds of the drawable relative to a 50px side
	 * @param map
	 * @return the same drawable with its bounds set
	 */
	private Drawable scaledImage(Drawable map) {
		// A 100x80 drawable gets bounds 100x40, an 80x100 one gets 40x100, and any square one gets
		// 50x50. Integer division truncates. The drawable passed in is changed and returned, not
		// copied.
		int width = map.getIntrinsicWidth();
		int height = map.getIntrinsicHeight();
		if(width > height) {
			map.setBounds(0, 0, width, height*50/width);
		}else if (width < height) {
			map.setBounds(0, 0, width*50/height, height);
		}else {
			map.setBounds(0, 0, 50, 50);
		}
		return map;
	}

	/**
	 * change the app name
	 * @param name
	 */
	public void updateAppName(String name) {
		String appname = null;
		if (name != null) {
			// Names longer than 9 characters keep their first 10 characters plus "..". A
			// 12-character name shows 10 characters and "..", and a 10-character name shows in
			// full followed by "..".
			if (name.length() > 9) {
				appname = name.substring(0, 10)+ "..";
			} else {
				appname =  name;
			}
			mAppName.setText(appname);
		} else {
			// A null name shows the literal text "default". getDataForm later reads this text back
			// as the name.
			mAppName.setText("default");
		}
	}

	/**
	 * change the total label
	 * @param total
	 */
	public void updateAppTotal(String total) {
		if (total != null) {
			mAppTotal.setText(total);
		} else {
			mAppTotal.setText("default");
		}
	}
	/**
	 * change the update total label, "0" when missing or "false"
	 * @param appUpdateTotal
	 */
	public void updateAppUpdateTotal(String appUpdateTotal) {
		// The string "false" is treated the same as a missing count and shows "0".
		if (appUpdateTotal != null && !"false".equals(appUpdateTotal)) {
			mAppUpdateTotal.setText(appUpdateTotal);
		} else {
			mAppUpdateTotal.setText("0");
		}
		
	}
	
	/**
	 * change the internal label
	 * @param Internal
	 */
	public void updateAppInternal(String Internal) {
		if (Internal != null) {
			mAppInternal.setText(Internal);
		} else {
			mAppInternal.setText("default");
		}
	}

	/**
	 * change all information in this view
	 * @param data
	 */
	public void updateView(CategoryItemInfoViewIIData data) {
		
		// Mode is applied first. In DIALOG_MODE this resets the progress unit to 0%, since
		// data.progress is not shown by this method.
		setDisplayMode(data.mode);
		updateAppImg(data.img);
		updateAppName(data.name);
		updateAppTotal(data.total);
		updateAppUpdateTotal(data.updateTotal);
		updateAppInternal(data.internal);
	}

	/**
	 * get the current data of this view
	 * @return
	 */
	public CategoryItemInfoViewIIData getDataForm() {
		// Only what the views display is read back. The name may be truncated, missing values come
		// back as "default" or "0", and mode, progress, groupId, dbId, imgUrl and catedesc stay at
		// their defaults.
		CategoryItemInfoViewIIData data = new CategoryItemInfoViewIIData();
		data.img = mAppImage.getDrawable();
		mAppName.getText().toString();
		data.name = mAppName.getText().toString();
		data.total = mAppTotal.getText().toString();
		data.updateTotal = mAppUpdateTotal.getText().toString();
		data.internal = mAppInternal.getText().toString();
		return data;
	}
	
	/**
	 * @return the mAppImage
	 */
	public ImageView getMAppImage() {
		return mAppImage;
	}

	/**
	 * @return the mAppName
	 */
	public TextView getMAppName() {
		return mAppName;
	}

	/**
	 * @return the mAppTotal
	 */
	public TextView getmAppTotal() {
		return mAppTotal;
	}

		/**
	 * @return the mAppUpdateTotal
	 */
	public TextView getmAppUpdateTotal() {
		return mAppUpdateTotal;
	}
	
	/**
	 * @return the mAppInternal
	 */
	public TextView getmAppInternal() {
		return mAppInternal;
	}

	/**
	 * @return the mAppProgressLayout
	 */
	public LinearLayout getMAppProgressLayout() {
		return mAppProgressLayout;
	}

	/**
	 * inflate the item layout and look up its views
	 */
	private void initialize() {
		RelativeLayout content = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.app_category_list_item_2, null);
		content.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The layout is inflated without a parent, so its params are set by hand. This second call
		// replaces the first, fixing the row height to top_item_info_view_height.
		content.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				mContext.getResources().getDimensionPixelSize(R.dimen.top_item_info_view_height)));
		mAppImage = (ImageView) content.findViewById(R.id.app_image);
		mAppName = (TextView) content.findViewById(R.id.app_name);
		mAppTotal = (TextView) content.findViewById(R.id.app_total);
		mAppUpdateTotal = (TextView) content.findViewById(R.id.app_update_total);
		mAppInternal = (TextView) content.findViewById(R.id.app_internal);
		mAppProgressLayout = (LinearLayout) content.findViewById(R.id.progress_unit);
		// The progress bar and its text are looked up inside progress_unit, so both ids must be
		// children of that layout.
		mAppProgressbar = (ProgressBar) mAppProgressLayout.findViewById(R.id.download_progressbar);
		mAppProgressText = (TextView) mAppProgressLayout.findViewById(R.id.daowload_progress_text);
		resetProgressUnit();
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.default_icon);
		// The default icon is bounded once here, and that one drawable is reused for every null
		// icon.
		mDefaultDrawable = scaledImage(drawable);
		addView(content);
	}

	/**
	 * display item info and progress unit
	 */
	private void changeDisplayFromMode(){
    	switch (mMode) {
		// Each switch into DIALOG_MODE restarts the progress at 0% and hides the total label.
		case DIALOG_MODE://display the progress bar
			resetProgressUnit();
			mAppTotal.setVisibility(View.GONE);
			mAppProgressLayout.setVisibility(View.VISIBLE);
			break;
		case STATE_MODE://display the app data label
	    	mAppProgressLayout.setVisibility(View.GONE);
			mAppTotal.setVisibility(View.VISIBLE);		
			break;
		default:
			break;
		}
    }
	
	/**
	 * initialize the progress unit
	 */
	private void resetProgressUnit(){
		// Progress runs from 0 to 100, and the text shows it as a percentage.
		mAppProgressbar.setMax(100);
		mAppProgressbar.setProgress(0);
    	mAppProgressText.setText("0%");
	}
	
	/**
	 * a data class of the CategoryItemInfoViewII view
	 */
	public static final class CategoryItemInfoViewIIData {
		
		public int groupId;
		public Drawable img;
		public byte[] iconBytes;
		public String name;
		public String total;
		public String updateTotal;
		public String internal;
		public int progress;
		public int mode;
		
		public int dbId;

        public String imgUrl;

        public String catedesc;

		public CategoryItemInfoViewIIData() {
		}

		/**
		 * Copies references, so img is shared with src. groupId and iconBytes are not copied and
		 * keep their defaults.
		 */
		public CategoryItemInfoViewIIData(CategoryItemInfoViewIIData src) {
			this.img = src.img;
			this.name = src.name;
			this.total = src.total;
			this.updateTotal = src.updateTotal;
			this.internal = src.internal;
			this.progress = src.progress;
			this.mode = src.mode;
			this.dbId = src.dbId;
			this.imgUrl = src.imgUrl;
			this.catedesc = src.catedesc;
		}

		/**
		 * fill information of this data from a SubCate
		 * @param context
		 * @param provider
		 * @param info
		 */
		public void fillFromAppEntity(Context context,AppContentProvider provider,SubCate info) {
			this.name = (info.getCateName());
		
			this.total = (info.getCateTotal());

			this.updateTotal = (info.getCateUpdateTotal());

			this.internal = (info.getCateInternal());

			// Entries built from a SubCate always start in STATE_MODE. The context and provider
			// are not read here.
			this.mode = (STATE_MODE);
		}
	}
}
