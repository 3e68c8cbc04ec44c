/*
 * Shows the signed-in user's purchase records as a list inside a section of MyCenterActivity. The
 * host calls initial() to hand over the Handler, then start(), which fetches the list on a
 * background thread. When the reply reports success, the thread stores the records in mResult and
 * posts MAKE_BUYLIST_VIEW. The host sends that message back to doMessage() on the Handler's
 * thread, which builds one row per record.
 */
package com.briveno.mobile.appstore.section;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.MyCenterActivity;
import com.briveno.mobile.appstore.custom.IScrollShellChanglePage;
import com.briveno.mobile.appstore.entity.Buyed;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 *
 * <b><i><font color="blue">我的购买，购买的记录</font></i></b>
 *
 */
public class MyCenterBuyListSection implements ISection,View.OnClickListener,IScrollShellChanglePage{
	
	public  static final int DELAYED_LOOP = 1000*5;		//五秒鐘

	/**
	 * The only message id this section acts on in doMessage().
	 */
	private static final int MAKE_BUYLIST_VIEW = 0;
	
	@SuppressWarnings("unused")
	private static final int REFRESH_ADSENSE_VIEW = 1;
	@SuppressWarnings("unused")
	private static final int ADSENSE_LOOP = 2;

	
	private MyCenterActivity mContext;
	private View mView;
	
	private Handler mHandler;
	
	@SuppressWarnings("unused")
	private int mNetWorkRetryId;
	/**
	 * Null until the first successful fetch; once set, start() makes no further requests.
	 */
	private List<Buyed> mResult;

	
	/**
	 * Set while a fetch thread runs, so repeated start() calls don't launch overlapping requests;
	 * the thread clears it when it finishes, whatever the outcome.
	 */
	private boolean mStartRunLock = false;
	private boolean mIsFlag = false;
	
	public void setmIsFlag(boolean pIsFlag) {
		mIsFlag = pIsFlag;
	}
	
	public MyCenterBuyListSection(FragmentActivity pActivity,View pView){
		mContext = (MyCenterActivity)pActivity;
		mView = pView;
	}
	
	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
	}

	@Override
	public void start() {
		// 启动网络请求
		if(!mStartRunLock) {

			mStartRunLock = true;
			// A failed fetch leaves mResult null, so the next start() tries again.
			if(null == mResult) {
				new Thread(){

					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						Map<String, Object> vBuys = null;
						try {
							vBuys = NetworkManager.getBuyList(mContext);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Network, protocol or JSON exceptions leave vBuys null, and a reply
						// without a true "reqsuccess" is ignored too; neither case posts a
						// message.
						if(null != vBuys && vBuys.get("reqsuccess") != null && (Boolean)vBuys.get("reqsuccess")) {
							if(mResult != null)
								mResult.clear();
							mResult = (List<Buyed>) vBuys.get("buys"); 
							// The list is built on the Handler's thread through doMessage(), not
							// on this worker thread.
							mHandler.sendEmptyMessage(MAKE_BUYLIST_VIEW);
						}
						mStartRunLock = false;
					}
					
				}.start(); 
			}
		}
	}
	@Override
	public boolean doMessage(Message pMsg) {
		// Returns true only for MAKE_BUYLIST_VIEW, so the host can pass other messages elsewhere.
		boolean vRet = false;
		switch(pMsg.what){
		
		case MAKE_BUYLIST_VIEW:
			makeBuyListView();
			vRet = true;
			break;
		}
		return vRet;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onChangePage(int pCurPage) {

	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onClick(View v) {
		
	}

	
	private void makeBuyListView() {
		LayoutInflater vInflater = LayoutInflater.from(mContext);
		// Rows are appended to this container; nothing is removed first.
		LinearLayout tl = (LinearLayout)mView.findViewById(R.id.id_buys_ll);
		if(mResult != null && mResult.size() > 0) {
			for(int i = 0; i < mResult.size(); i++) {
				View vBuyView = vInflater.inflate(R.layout.my_center_buy_item, null);
				TextView vName = (TextView)vBuyView.findViewById(R.id.id_name);
				TextView vPrice = (TextView)vBuyView.findViewById(R.id.id_price);
				TextView vTime = (TextView)vBuyView.findViewById(R.id.id_time);
				
				ImageView vDivideView = new ImageView(mContext);
				vDivideView.setLayoutParams(new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 1));
				vDivideView.setBackgroundResource(R.color.main_gray);
				
				Buyed vBuy = mResult.get(i);
				
				vName.setText(vBuy.mAppname);
				vPrice.setText(mContext.getString(R.string.rmb, vBuy.mPrice));
				vTime.setText(vBuy.mPaytime);
				
				tl.addView(vBuyView);
				// A one-pixel gray divider goes between rows but not after the last one, so 3
				// records give 3 rows and 2 dividers.
				if(i != mResult.size() - 1) {
					tl.addView(vDivideView);
				}
			}
		} else if(tl.getChildCount() < 1){
			//若之前没有数据，显示有些的view
			TextView vNoDataTv = new TextView(mContext);
			// The "no record" text is added only when the container is still empty, so a later
			// empty result never stacks a second notice.
			vNoDataTv.setText(R.string.no_record);
			vNoDataTv.setMinLines(3);
			vNoDataTv.setGravity(Gravity.CENTER);
			tl.addView(vNoDataTv);
		}
	}
	
}
