/*
 * Defines the contract of a content provider under one authority: each nested class stands for one
 * table (sub-categories, apps, loves, app progress and OAuth data) and gives its content URI, its
 * item and directory MIME types, two sort-order strings and its column names. Every nested class
 * implements BaseColumns, so each table also has the inherited _ID column, "_id". The classes hold
 * only compile-time constants and no state, and private constructors stop anyone from creating
 * instances of them.
 */
package com.briveno.mobile.appstore.variable;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class BrivenoAppStore {

	/**
	 * AUTHORITY is the host of every CONTENT_URI below and sits inside every MIME subtype, so
	 * changing it changes all of them together.
	 */
	public static final String AUTHORITY = "crossmoappstore";

	/**
	 * Private so the outer class only groups the table classes.
	 */
	private BrivenoAppStore() {
	}

	public static final class SubCategory implements BaseColumns {

		/**
		 * With the platform prefix this becomes
		 * "vnd.android.cursor.item/vnd.provider.crossmoappstore.subcate", the type for a single
		 * row; CONTENT_TYPE below uses "vnd.android.cursor.dir" for a set of rows.
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".subcate";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".subcate";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/subcate");

		/**
		 * Expands to "_id DESC", so rows with larger ids come first; the string is used as an SQL
		 * ORDER BY clause.
		 */
		public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

		public static final String ASCE_SORT_ORDER = _ID + " ASCE";

		public static final String SCID = "scid";

		public static final String SUB_CATE_ICON_URL = "icon_url";
		
		public static final String SUB_CATE_ICON_LOCAL_PATH = "icon_path";
		
		public static final String LOAD_NAME = "load_name";

		private SubCategory() {
		}
	}

	/**
	 * The URI path here is "apps" but the MIME suffix is ".app", so the two strings are not
	 * derived from each other.
	 */
	public static final class Apps implements BaseColumns {

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".app";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".app";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/apps");

		public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

		public static final String ASCE_SORT_ORDER = _ID + " ASCE";

		/**
		 * DB_ID is only another name for _ID and holds the same "_id" string.
		 */
		public static final String DB_ID = _ID;

		public static final String PID = "pid";

		public static final String NAME = "name";

		public static final String LOGO_URL = "logo_url";

		public static final String RATE = "rate";

		public static final String PRICE = "price";

		public static final String VERSION = "version";

		public static final String PROGRESS_VALUE = "progress_value";

		public static final String DOWNLOAD_STATUS = "download_status";

		public static final String FILE_NAME = "file_name";

		public static final String FILE_SIZE = "file_size";

		public static final String LOCAL_PATH = "local_path";

		public static final String DOWNLOADED_SIZE = "downloaded_size";

		public static final String APP_VERSION = "app_version";

		public static final String SLOGAN = "slogan";

		public static final String APP_DOWNLOAD_ID = "app_download_id";

		/**
		 * The stored column is "mfrom", not "from", so raw SQL must use the constant's value
		 * rather than the constant's name.
		 */
		public static final String FROM = "mfrom";

		public static final String PACKAGE_NAME = "package_name";

		private Apps() {
		}
	}

	/**
	 * Loves repeats the column strings of Apps one for one, so the same projection strings work on
	 * both tables; they are separate constants, though, so renaming a column in one class leaves
	 * the other unchanged.
	 */
	public static final class Loves implements BaseColumns {

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".love";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".love";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/loves");

		public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

		public static final String ASCE_SORT_ORDER = _ID + " ASCE";

		public static final String DB_ID = _ID;

		public static final String PID = "pid";

		public static final String NAME = "name";

		public static final String LOGO_URL = "logo_url";

		public static final String RATE = "rate";

		public static final String PRICE = "price";

		public static final String VERSION = "version";

		public static final String PROGRESS_VALUE = "progress_value";

		public static final String DOWNLOAD_STATUS = "download_status";

		public static final String FILE_NAME = "file_name";

		public static final String FILE_SIZE = "file_size";

		public static final String LOCAL_PATH = "local_path";

		public static final String DOWNLOADED_SIZE = "downloaded_size";

		public static final String APP_VERSION = "app_version";

		public static final String SLOGAN = "slogan";

		public static final String APP_DOWNLOAD_ID = "app_download_id";

		public static final String FROM = "mfrom";
		
		public static final String PACKAGE_NAME = "package_name";

		private Loves() {
		}
	}

	/**
	 * Holds only a pid and a progress value, with the same column strings as the matching columns
	 * in Apps.
	 */
	public static final class AppsProgress implements BaseColumns {

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".appsprogress";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".appsprogress";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/appsprogress");

		public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

		public static final String ASCE_SORT_ORDER = _ID + " ASCE";

		public static final String PID = "pid";

		public static final String PROGRESS_VALUE = "progress_value";

		private AppsProgress() {
		}
	}

	/**
	 * Sina and QQ each get an open id, token and type column, while the remaining columns hold one
	 * generic set of score, user and token fields.
	 */
	public static final class Oauth implements BaseColumns {

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".oauth";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.provider." + AUTHORITY + ".oauth";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/oauth");

		public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

		public static final String ASCE_SORT_ORDER = _ID + " ASCE";

		public static final String SINAOPENID = "mSinaOpenId";

		public static final String SINATOKEN = "mSinaToken";

		public static final String SINATYPE = "mSinaType";

		public static final String QQOPENID = "mQQOpenId";

		public static final String QQTOKEN = "mQQToken";

		public static final String QQTYPE = "mQQType";

		public static final String SCORE = "score";

		public static final String NICKNAME = "nickname";

		public static final String USER_ID = "userid";

		public static final String ACCESS_TOKEN = "access_token";

		public static final String TOKEN_TYPE = "token_type";

		public static final String REFRESH_TOKEN = "refresh_token";

		/**
		 * The stored column is spelled "expries_in", so code should refer to it through this
		 * constant rather than typing the name by hand.
		 */
		public static final String EXPIRES_IN = "expries_in";

		public static final String SCOPE = "scope";

		private Oauth() {
		}
	}
}
