/*
 * Keeps one process-wide registry that maps entity classes to DAO objects. All the DAOs share a
 * single ORMLite connection source, built from the DBSqliteOpenHelper implementation named by the
 * database.sqliteOpenHelper system property. The singleton is created when the class initializes,
 * so that property must be set before DBManager is first used. Callers register DAO classes with
 * pretreatment, which reads the entity from their DatabaseDao annotation, and later fetch them
 * with openDao; both touch the registry only under one lock.
 */
package com.briveno.framework.database;

import android.util.Log;

import com.briveno.framework.database.annotation.DatabaseDao;
import com.briveno.framework.support.os.Debug;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>功能:</b>数据库管理类<br>
 * <b>用法:</b>初始化时要指定DBSqliteOpenHelper的实现类<br>
 * 使用系统属性指定<br>
 * <code>-Ddatabase.sqliteOpenHelper=&lt;DBSqliteOpenHelper实现类&gt;</code><br>
 * <code>final DBManager dbMgr = DBManager.getInstance()</code><br>
 * <code>dbMgr.pretreatment(AppCache.class)</code><br>
 * <code>dbMgr.pretreatment(Application.ProductDao.class)</code><br>
 * <code>final IDao&lt;AppCache&gt; dao = dbMgr.openDao(AppCache.class);</code><br>
 * <code>ATTENTION: Product Dao IDao must be have DatabaseDao Annotation.</code><br>
 */
public class DBManager {
  public static final String DATABASE_SQLITE_OPEN_HELPER_IMPL = "database.sqliteOpenHelper";
  private static final String TAG = DBManager.class.getSimpleName();
  /**
   * Built eagerly during static initialization, so an error thrown by the constructor surfaces
   * when the class is first used, and later uses of the class then fail as well.
   */
  private static final DBManager sInstance = new DBManager();

  /**
   * <b>方法描述: 返回数据库管理类</b><br>
   * <b>功能: </b>返回数据库管理类单例<br>
   */
  public static DBManager getInstance() {
    return sInstance;
  }

  /**
   * Keys are entity classes taken from DatabaseDao.value and values are the DAO instances; it is
   * only read or written while holding mLock.
   */
  private Map<Class<?>, Object> mDatabaseDaoMap = new HashMap<Class<?>, Object>();

  private ConnectionSource mConnectionSource;

  private final Object mLock = new Object();

  private DBManager() {
    // The named class is created by reflection, so it needs an accessible no-argument constructor.
    // The three reflective failures caught below are only printed, leaving dataHelper null so the
    // check after them throws.
    String className = System.getProperty(DATABASE_SQLITE_OPEN_HELPER_IMPL, null);
    if (className == null) {
      throw new UnknownError("not found database.sqliteOpenHelper property to instance DBSqliteOpenHelper");
    }

    DBSqliteOpenHelper dataHelper = null;
    try {
      dataHelper = (DBSqliteOpenHelper) Class.forName(className).newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    if (dataHelper == null) {
      throw new UnknownError("can not instance DBSqliteOpenHelper " + className);
    }
    // This single connection source is passed to every DAO built in pretreatment.
    mConnectionSource = new AndroidConnectionSource(dataHelper);
  }

  /**
   * <b>方法描述: 返回实体对应的dao</b><br>
   * <b>功能: </b>未经pretreatment注册的实体会抛出UnknownError<br>
   */
  public <T extends DBEntity> IDao<T> openDao(Class<T> clazz) {
    synchronized (mLock) {
      @SuppressWarnings("unchecked")
      IDao<T> dao = (IDao<T>) mDatabaseDaoMap.get(clazz);
      if (dao == null) {
        throw new UnknownError("未知的database " + clazz);
      }
      return dao;
    }
  }

  /**
   * <b>方法描述: 预处理</b><br>
   * <b>功能: 实例化带DatabaseDao注解的dao类并按实体类注册</b><br>
   * @param clazz dao类，需有以ConnectionSource为参数的构造方法
   */
  public void pretreatment(Class<?> clazz) {
    try {
      // Classes without DatabaseDao are skipped silently. Registering a second DAO for the same
      // entity replaces the earlier one in the map.
      DatabaseDao databaseDao = clazz.getAnnotation(DatabaseDao.class);
      if (databaseDao != null) {
        synchronized (mLock) {
          Class<? extends DBEntity> clazzEntity = databaseDao.value();
          // getConstructor only finds a public constructor whose single parameter is
          // ConnectionSource.
          Constructor<?> constructor = clazz.getConstructor(ConnectionSource.class);
          Object dao = constructor.newInstance(mConnectionSource);
          mDatabaseDaoMap.put(clazzEntity, dao);
        }
      }
    } catch (Exception e) {
      // Any failure, such as a missing constructor or one that throws, is swallowed and only
      // logged when debugging is on. openDao then throws for that entity unless an earlier
      // registration exists.
      if (Debug.enable()) {
        Log.w(TAG, "got an exception when pretreatment clazz " + clazz);
        e.printStackTrace();
      }
    }
  }

}
