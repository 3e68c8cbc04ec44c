/*
 * Builds a two-row menu list and serves as its own adapter. start() fills data with icon and name
 * resource ids and attaches itself to the activity's list view. It also sends taps to one of two
 * fragments through MainActivity.TabChildManager. getCount reads data, so start() must run before
 * the list asks for rows. The other ISection hooks do nothing, and doMessage handles no message.
 * clearCache, separately, deletes files below a path relative to external storage.
 */
package com.briveno.mobile.appstore.section;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.MainActivity;
import com.briveno.mobile.appstore.fragment.DownloadManagerFragment;
import com.briveno.mobile.appstore.fragment.SoftUpgradeManagerFragment;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoftManagerListSection extends BaseAdapter  implements  ISection {
	/**
	 * Holds a row's child views, stored as the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	class ItemView{
		public ImageView mIcon;
		public TextView mName;
		public ImageView mbutton;
	}
	private FragmentActivity mContext;
	private LayoutInflater mInflater;
	private ListView mListView;
	/**
	 * One map per row, keyed "icon" and "name", each holding an Integer resource id; null until
	 * start() runs.
	 */
	private List<Map<String, Object>> data;
	public SoftManagerListSection(FragmentActivity pActivity){
		mContext = pActivity;
		mInflater = LayoutInflater.from(mContext);
	}
	@Override
	public void initial(Handler pHandler) {
		
	}
	@Override
	public void start() {
		data = new ArrayList<Map<String,Object>>();
		// icons and names are parallel arrays: index i of both becomes row i, so they must keep
		// the same length and order.
		int[] icons = {R.drawable.soft_manager,R.drawable.download_manager};
		int[] names = {R.string.manager_soft,R.string.manager_download};
		mListView = (ListView)mContext.findViewById(R.id.id_soft_manager_list);
		mListView.setAdapter(this);
		for(int i=0;i<icons.length;i++){
			Map<String, Object> nameicon = new HashMap<String, Object>();
			nameicon.put("icon",icons[i]);
			nameicon.put("name", names[i]);
			data.add(nameicon);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order of icons and names: 0 opens the upgrade manager, 1
				// the download manager, and any other position does nothing.
				switch(position){
					case 0:
						MainActivity.TabChildManager.getInstance().startFragment(SoftUpgradeManagerFragment.class,null);
						break;
					case 1:
						MainActivity.TabChildManager.getInstance().startFragment(DownloadManagerFragment.class,null);
						break;
				}
			}
		});
	}
	@Override
	public void onResume() {
		
	}
	@Override
	public void onDestroy() {
		
	}
	@Override
	public boolean doMessage(Message pMsg) {
		return false;
	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		// Rows are not exposed through getItem; it returns null for every position.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView vItemView = null;
		// A new row is inflated and its views cached in the tag; a recycled row gets its cached
		// ItemView on the next line instead.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.briveno_soft_manager_list_item, null);
			vItemView = new ItemView();
			vItemView.mIcon = (ImageView) convertView.findViewById(R.id.id_manager_icon);
			vItemView.mName = (TextView) convertView.findViewById(R.id.id_manager_intro);
			vItemView.mbutton = (ImageView) convertView.findViewById(R.id.id_manager_btn);
			convertView.setTag(vItemView);
		} 
		if (vItemView == null) vItemView = (ItemView) convertView.getTag();
		// Resource ids are stored as Integer, so the casts select the int overloads of
		// setBackgroundResource and setText.
		Map<String, Object> nameicon = data.get(position);
		for(int i=0;i<nameicon.size();i++){
			vItemView.mIcon.setBackgroundResource((Integer)nameicon.get("icon"));
			vItemView.mName.setText((Integer)nameicon.get("name"));
		}
		return convertView;
		
	}
	
	//清除缓存方法	
	@SuppressWarnings("unused")
	public boolean clearCache(String Path){  //返回布尔型判断能否清除文件
		String mpath=Path;
		 boolean ret = false;
		 File folder = new File(Environment.getExternalStorageDirectory().getPath() + Path);
		 if(folder.exists()){
			 File files[]=folder.listFiles(); //获取目录下的所有文件
			 if(files!=null && files.length!=0)	{
					if(folder.isDirectory()){//判断是文件还是文件夹
						// Files are deleted directly; each subfolder is cleared by recursing with
						// the path extended by its name, and a true result from that call also
						// sets ret.
						for(File file:files){	
							if(!file.isDirectory()){	//如果不是文件夹
								file.delete();			//清除文件
								ret=true;
							}else{
								//清除子文件夹目录下的文件
								if(clearCache(mpath + File.separator + file.getName())) ret=true;//迭代清除
							}		
						}
					
				 }	
			}	
		}
			return ret;
	}
		
	
}
