/*
 * Keeps a list of ISection objects and drives them through this fragment's lifecycle. Sections
 * must be registered with addSection before onActivityCreated, because initials then builds one
 * Handler on the main looper and hands that Handler to every section. Each message reaching the
 * Handler goes through doMessage, which offers it to sections in list order. onResume and
 * onDestroy are forwarded to every section, while starts is never called inside this class.
 */
package com.briveno.mobile.appstore.fragment.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {
	protected List<ISection> mSections = null;
	protected Handler mHandler;

	public BaseFragment() {
		mSections = new ArrayList<ISection>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tab manager is a shared singleton, so only the first fragment that finds it missing
		// creates it, using the activity's tab content and title bar ids.
		if (BrivenoMainActivity.TabChildManager.getInstance() == null) {
			BrivenoMainActivity.TabChildManager.initial(getActivity(), android.R.id.tabcontent,
					R.id.id_top_bar_title);
		}
	}

	public void addSection(ISection pSection) {
		mSections.add(pSection);
	}

	/**
	 * Must run after onCreate, since getActivity() supplies the main looper; calling it twice
	 * replaces the Handler every section holds.
	 */
	public void initials() {
		mHandler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				doMessage(msg);
			}

		};

		for (ISection vS : mSections) {
			vS.initial(mHandler);
		}
	}

	public void starts() {
		for (ISection vS : mSections) {
			vS.start();
		}
	}

	public void doMessage(Message pMsg) {
		for (ISection vS : mSections) {
			// The first section that returns true consumes the message, and the sections after it
			// never see it.
			if (vS.doMessage(pMsg)) {
				break;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initials();
	}

	@Override
	public void onResume() {
		super.onResume();
		for (ISection vS : mSections) {
			vS.onResume();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		for (ISection vS : mSections) {
			vS.onDestroy();
		}
	}

}
