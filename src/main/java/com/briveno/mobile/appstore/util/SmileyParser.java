/*
 * Replaces emoticon codes in text with inline face images. The constructor builds two things per
 * instance from FACE_RES_IDS: a map from each code to its drawable, and one regex that matches any
 * code. strToSmiley scans text with that regex, looks each match up in the map and lays an
 * ImageSpan over the matched characters.
 */
package com.briveno.mobile.appstore.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.briveno.mobile.appstore.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情解析：把文本中的表情代码替换成表情图片
 * 
 * The codes are "[f1]" to "[f60]", one for each drawable face1 to face60. Text outside the codes,
 * and spans already on it, are kept.
 */
public class SmileyParser {
	// 表情图片，下标 i 对应代码 "[f(i+1)]"
	private static final int[] FACE_RES_IDS = {
			R.drawable.face1, R.drawable.face2, R.drawable.face3, R.drawable.face4, R.drawable.face5,
			R.drawable.face6, R.drawable.face7, R.drawable.face8, R.drawable.face9, R.drawable.face10,
			R.drawable.face11, R.drawable.face12, R.drawable.face13, R.drawable.face14, R.drawable.face15,
			R.drawable.face16, R.drawable.face17, R.drawable.face18, R.drawable.face19, R.drawable.face20,
			R.drawable.face21, R.drawable.face22, R.drawable.face23, R.drawable.face24, R.drawable.face25,
			R.drawable.face26, R.drawable.face27, R.drawable.face28, R.drawable.face29, R.drawable.face30,
			R.drawable.face31, R.drawable.face32, R.drawable.face33, R.drawable.face34, R.drawable.face35,
			R.drawable.face36, R.drawable.face37, R.drawable.face38, R.drawable.face39, R.drawable.face40,
			R.drawable.face41, R.drawable.face42, R.drawable.face43, R.drawable.face44, R.drawable.face45,
			R.drawable.face46, R.drawable.face47, R.drawable.face48, R.drawable.face49, R.drawable.face50,
			R.drawable.face51, R.drawable.face52, R.drawable.face53, R.drawable.face54, R.drawable.face55,
			R.drawable.face56, R.drawable.face57, R.drawable.face58, R.drawable.face59, R.drawable.face60,
	};

	// 表情图片的边长（dp）
	private static final float FACE_SIZE_DP = 20.0f;

	private final Context mContext;
	private final Pattern mPattern;
	private final HashMap<String, Integer> mSmileyToRes;
	/**
	 * Face edge in pixels, computed once: 20 dp times density, rounded to nearest; density 1.5
	 * gives 20*1.5+0.5 = 30.5, truncated to 30.
	 */
	private final int mFaceSize;

	public SmileyParser(Context pContext) {
		mContext = pContext;
		mSmileyToRes = new HashMap<String, Integer>();
		StringBuilder vRegex = new StringBuilder();
		for (int i = 0; i < FACE_RES_IDS.length; i++) {
			String vCode = getSmileyCode(i);
			mSmileyToRes.put(vCode, FACE_RES_IDS[i]);
			if (i > 0) {
				vRegex.append('|');
			}
			// Quoting keeps the brackets literal; since every code ends in "]", "[f1]" cannot
			// match inside "[f10]".
			vRegex.append(Pattern.quote(vCode));
		}
		mPattern = Pattern.compile(vRegex.toString());
		mFaceSize = (int) (FACE_SIZE_DP
				* pContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The code typed for face number pIndex+1, e.g. 0 gives "[f1]".
	 */
	private static String getSmileyCode(int pIndex) {
		return "[f" + (pIndex + 1) + "]";
	}

	/**
	 * 将文本中的表情代码替换为表情图片
	 * 
	 * Returns a new Spannable; the argument is not changed. A null argument is returned as is.
	 */
	public CharSequence strToSmiley(CharSequence pText) {
		if (pText == null) {
			return null;
		}
		// Spans go on a copy, so the argument's spans stay and it is not changed. Matching runs on
		// pText, and its offsets fit the builder because both hold the same characters.
		SpannableStringBuilder vBuilder = new SpannableStringBuilder(pText);
		Matcher vMatcher = mPattern.matcher(pText);
		while (vMatcher.find()) {
			Integer vResId = mSmileyToRes.get(vMatcher.group());
			if (vResId == null) {
				continue;
			}
			Drawable vFace = mContext.getResources().getDrawable(vResId);
			if (vFace == null) {
				continue;
			}
			// A drawable's bounds start empty, and ImageSpan sizes and draws by them, so without
			// this the face would take no space.
			vFace.setBounds(0, 0, mFaceSize, mFaceSize);
			// With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the code stays outside the
			// image span.
			vBuilder.setSpan(new ImageSpan(vFace, ImageSpan.ALIGN_BOTTOM),
					vMatcher.start(), vMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return vBuilder;
	}
}
