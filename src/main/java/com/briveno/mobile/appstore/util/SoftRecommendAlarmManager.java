/*
 * Schedules a daily recommendation broadcast to SoftRecommendReceiver from times kept in the
 * recommend_soft preferences. storeRecommendTimeArg saves a comma-separated list of times and an
 * interval in days, and clears the cached next_time when either value changes. startSRManager
 * reuses next_time while it lies in the future, and otherwise works out a new one and stores it.
 * All times are read and written through one "MM/dd/yyyy HH:mm" SimpleDateFormat.
 */
package com.briveno.mobile.appstore.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.briveno.mobile.appstore.SoftRecommendReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SoftRecommendAlarmManager {
	public static final String ACTION_SOFT_RECOMMEND = "com.briveno.mobile.appstore.SOFT_RECOMMEND";
	private Context mContext;
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

	public SoftRecommendAlarmManager(Context pContext) {
		mContext = pContext;
	}

	/**
	 * Sets the alarm that fires SoftRecommendReceiver at the next recommend time; a stored next
	 * time that has passed is worked out again.
	 */
	public void startSRManager() {
		Date nextTime = getNextReconmmendTime();
		// A missing, unparsable or past next_time, such as the empty value left by checkChanges,
		// forces a fresh calculation.
		if (nextTime == null || !nextTime.after(new Date())) {
			nextTime = calAndStoreRecommendTime();
		}
		if (nextTime == null) {
			return;
		}
		Intent intent = new Intent(ACTION_SOFT_RECOMMEND);
		intent.setClass(mContext, SoftRecommendReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent, so setting the alarm
		// again replaces the earlier one instead of adding a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime.getTime(), pendingIntent);
	}

	private Date calAndStoreRecommendTime() {
		Date[] recommendTimes = getRecommedTime();

		Date now = new Date();
		Date resTime = now;

		if (recommendTimes == null || recommendTimes.length <= 0) {
			return null;
		}

		// 判断推荐时间里面在当前时间后面的最小时间(当天的)
		Date firstTime = null;
		// Takes the first entry in stored order that lies after now and saves it; this is the
		// earliest later time only when the entries are stored in ascending order. firstTime
		// remembers the first non-null entry as a fallback.
		for (int i = 0; i < recommendTimes.length; i++) {
			if (recommendTimes[i] == null) {
				continue;
			}
			if (firstTime == null) {
				firstTime = recommendTimes[i];
			}
			if (recommendTimes[i].after(now)) {
				resTime = recommendTimes[i];
				setNextReconmmendTime(sdf.format(resTime));
				return resTime;
			}
		}

		// An empty setting splits into one empty entry, which leaves a null slot, so firstTime
		// stays null and nothing is scheduled.
		if (firstTime == null) {
			return null;
		}

		// No entry is still ahead today, so the fallback is the first entry moved forward by the
		// interval. For example, with "08:00,20:30", an interval of 2 and a time of 21:00, the
		// result is 08:00 two days later.
		if (resTime.getTime() == now.getTime()) {
			// 前面没有找到合适的时间,说明当前时间大于所有的推荐时间
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(firstTime);

			// 判断推荐间隔时间来相应显示推荐时间
			int interval = getRecommedInterval();
			if (interval > 0) {
				// 当用户设置推荐间隔时间提醒的时候添加间隔时间
				calendar.add(Calendar.DAY_OF_YEAR, interval);
			}

			setNextReconmmendTime(sdf.format(calendar.getTime()));
			resTime = calendar.getTime();

		} else {
			resTime = null;
		}

		return resTime;
	}

	/**
	 * 获得推荐时间
	 */
	private Date[] getRecommedTime() {
		SharedPreferences sp = mContext.getSharedPreferences(
				"recommend_soft", Context.MODE_PRIVATE);
		String timeStr = sp.getString("recommed_time", "");
		// The first 11 formatted characters are today's date plus a space, so each stored entry in
		// HH:mm form parses as that time today.
		String todayIndex = sdf.format(new Date()).substring(0, 11);
		String[] sa = timeStr.split(",");

		Date[] dates = null;
		if (sa != null && sa.length > 0) {
			dates = new Date[sa.length];
			for (int i = 0; i < sa.length; i++) {
				try {
					// Blank entries are skipped and entries that fail to parse are logged; both
					// leave a null in dates, which calAndStoreRecommendTime skips.
					if (!sa[i].equals("") && sa[i].trim().length() > 0) {
						Date date = sdf.parse(todayIndex + sa[i]);
						dates[i] = date;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return dates;
	}

	/**
	 * 获得推荐时间间隔
	 */
	private int getRecommedInterval() {
		SharedPreferences sp = mContext.getSharedPreferences(
				"recommend_soft", Context.MODE_PRIVATE);
		return sp.getInt("recommend_interval", -1);
	}

	/**
	 * 存储下次推荐时间
	 */
	private void setNextReconmmendTime(String time) {
		SharedPreferences sp = mContext.getSharedPreferences(
				"recommend_soft", Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("next_time", time);
		editor.commit();
	}

	/**
	 * 获得下次推荐时间
	 */
	private Date getNextReconmmendTime() {
		SharedPreferences sp = mContext.getSharedPreferences(
				"recommend_soft", Context.MODE_PRIVATE);
		String nextTimeStr = sp.getString("next_time", "");

		Date nextTime = null;

		// An empty next_time, the value checkChanges writes, is read as no scheduled time.
		if (!nextTimeStr.equals("")) {
			try {
				nextTime = sdf.parse(nextTimeStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return nextTime;
	}

	/**
	 * 保存下次提醒时间和间隔时间
	 */
	public void storeRecommendTimeArg(String time, int interval) {
		// checkChanges runs before the new values are written, so it compares against the old
		// ones; any difference clears next_time so the next startSRManager call works out a new
		// time.
		SharedPreferences sp = mContext.getSharedPreferences(
				"recommend_soft", Context.MODE_WORLD_READABLE);

		// 判断当前所有条件是否相同
		checkChanges(time, interval);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("recommed_time", time);
		editor.putInt("recommend_interval", interval);
		editor.commit();
	}

	/**
	 * 判断设置的推荐，和当前推荐的是否有变化
	 */
	private void checkChanges(String time, int interval) {
		boolean isChanged = false;
		if (!time.equals(mContext.getSharedPreferences("recommend_soft", Context.MODE_PRIVATE)
				.getString("recommed_time", ""))) {
			isChanged = true;
		} else if (interval != getRecommedInterval()) {
			isChanged = true;
		}

		// Either a different time string or a different interval clears next_time; when both are
		// unchanged, the cached time stays.
		if (isChanged) {// 存在更改,将下次提醒时间去除,需要重新设置提醒时间
			setNextReconmmendTime("");
		}
	}

}
