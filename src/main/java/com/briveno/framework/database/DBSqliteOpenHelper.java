package com.briveno.framework.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.briveno.framework.support.app.FrameworkApplication;
import com.briveno.framework.support.os.Debug;

/**
 * <b>功能:</b>数据库打开辅助类<br>
 * <b>用法:</b>继承本类并提供public无参构造方法，由DBManager按系统属性
 * <code>database.sqliteOpenHelper</code>实例化<br>
 * 数据库名与版本可由系统属性指定<br>
 * <code>-Ddatabase.name=&lt;数据库文件名&gt;</code>（默认 framework.db）<br>
 * <code>-Ddatabase.version=&lt;数据库版本&gt;</code>（默认 1）<br>
 * 子类实现onCreate/onUpgrade建表与升级。<br>
 */
public abstract class DBSqliteOpenHelper extends SQLiteOpenHelper {
  private static final String TAG = DBSqliteOpenHelper.class.getSimpleName();

  public static final String DATABASE_NAME = "database.name";
  public static final String DATABASE_VERSION = "database.version";

  private static final String DATABASE_NAME_DEFAULT = "framework.db";
  private static final int DATABASE_VERSION_DEFAULT = 1;

  /**
   * <b>方法描述: 使用系统属性中的数据库名与版本</b><br>
   * <b>功能: </b>上下文取FrameworkApplication.INSTANCE<br>
   */
  protected DBSqliteOpenHelper() {
    this(getPropName(), getPropVersion());
  }

  /**
   * <b>方法描述: 指定数据库名与版本</b><br>
   * <b>功能: </b>上下文取FrameworkApplication.INSTANCE<br>
   */
  protected DBSqliteOpenHelper(String name, int version) {
    this(requireContext(), name, null, version);
  }

  protected DBSqliteOpenHelper(Context context, String name, CursorFactory factory, int version) {
    super(context, name, factory, version);
    if (Debug.enable()) {
      Log.d(TAG, "database name:" + name + ", version:" + version);
    }
  }

  /**
   * The helper is created while DBManager initializes, which FrameworkApplication does from its
   * init task, after INSTANCE is set. Creating it earlier is a programming error.
   */
  private static Context requireContext() {
    final Context context = FrameworkApplication.INSTANCE;
    if (context == null) {
      throw new IllegalStateException("FrameworkApplication.INSTANCE is null, can't open database");
    }
    return context;
  }

  private static String getPropName() {
    return System.getProperty(DATABASE_NAME, DATABASE_NAME_DEFAULT);
  }

  /**
   * A non-numeric property throws NumberFormatException.
   */
  private static int getPropVersion() {
    final String version = System.getProperty(DATABASE_VERSION, null);
    return version == null ? DATABASE_VERSION_DEFAULT : Integer.parseInt(version.trim());
  }
}
