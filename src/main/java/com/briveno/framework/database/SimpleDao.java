/*
 * Wraps one ORMLite Dao for a single entity class, forwarding the standard Dao methods unchanged
 * and adding the IDao extras: paged listing, paged and counted matching against an example entity,
 * deletion by example and batch create-or-update. The matching methods take the example's non-null
 * public @DatabaseField values from FieldValuesMapping and turn them into equality conditions
 * joined with AND. Both paged queries first store the matching row count in a Page, then load rows
 * only when the requested offset lies below that count. saveOrUpdate runs all its writes on one
 * thread connection inside a savepoint, so a SQLException rolls all of them back.
 */
package com.briveno.framework.database;

import android.text.TextUtils;
import android.util.Log;

import com.briveno.framework.support.os.Debug;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * DBManager.pretreatment creates DAO classes through a public constructor that takes only a
 * ConnectionSource. A subclass registered there must declare such a constructor and pass its
 * entity class to the constructor below.
 */
public class SimpleDao<T extends DBEntity> implements IDao<T> {
  private static final String TAG = SimpleDao.class.getSimpleName();
  /**
   * This is the underlying ORMLite Dao that every method here calls; it is protected, so
   * subclasses can use it directly.
   */
  protected Dao<T, Integer> dao;

  public SimpleDao(ConnectionSource connectionSource, Class<T> clazz)
          throws SQLException {
    // DaoManager caches DAOs per connection source and class, so several SimpleDao instances for
    // the same entity can share one underlying Dao.
    dao = DaoManager.createDao(connectionSource, clazz);
  }

  /**
   * From here through closeableIterator, each method passes its arguments straight to dao and
   * returns its result. Results, side effects and exceptions are therefore exactly ORMLite's.
   */
  @Override
  public void assignEmptyForeignCollection(T data, String fieldName)
          throws SQLException {
    dao.assignEmptyForeignCollection(data, fieldName);
  }

  @Override
  public <CT> CT callBatchTasks(Callable<CT> callable) throws Exception {
    return dao.callBatchTasks(callable);
  }

  @Override
  public void clearObjectCache() {
    dao.clearObjectCache();
  }

  @Override
  public void closeLastIterator() throws SQLException {
    dao.closeLastIterator();
  }

  @Override
  public void commit(DatabaseConnection databaseConnection) throws SQLException {
    dao.commit(databaseConnection);
  }

  @Override
  public long countOf() throws SQLException {
    return dao.countOf();
  }

  @Override
  public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
    return dao.countOf(preparedQuery);
  }

  @Override
  public int create(T data) throws SQLException {
    return dao.create(data);
  }

  @Override
  public T createIfNotExists(T data) throws SQLException {
    return dao.createIfNotExists(data);
  }

  @Override
  public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
    return dao.createOrUpdate(data);
  }

  @Override
  public int delete(T data) throws SQLException {
    return dao.delete(data);
  }

  @Override
  public int delete(Collection<T> datas) throws SQLException {
    return dao.delete(datas);
  }

  @Override
  public int delete(PreparedDelete<T> preparedStatement) throws SQLException {
    return dao.delete(preparedStatement);
  }

  @Override
  public DeleteBuilder<T, Integer> deleteBuilder() {
    return dao.deleteBuilder();
  }

  @Override
  public int deleteById(Integer id) throws SQLException {
    return dao.deleteById(id);
  }

  @Override
  public int deleteIds(Collection<Integer> ids) throws SQLException {
    return dao.deleteIds(ids);
  }

  @Override
  public void endThreadConnection(DatabaseConnection connection) throws SQLException {
    dao.endThreadConnection(connection);
  }

  @Override
  public int executeRaw(String statement, String... arguments) throws SQLException {
    return dao.executeRaw(statement, arguments);
  }

  @Override
  public int executeRawNoArgs(String statement) throws SQLException {
    return dao.executeRawNoArgs(statement);
  }

  @Override
  public Integer extractId(T data) throws SQLException {
    return dao.extractId(data);
  }

  @Override
  public FieldType findForeignFieldType(Class<?> clazz) {
    return dao.findForeignFieldType(clazz);
  }

  @Override
  public ConnectionSource getConnectionSource() {
    return dao.getConnectionSource();
  }

  @Override
  public Class<T> getDataClass() {
    return dao.getDataClass();
  }

  @Override
  public <FT> ForeignCollection<FT> getEmptyForeignCollection(String fieldName)
          throws SQLException {
    return dao.getEmptyForeignCollection(fieldName);
  }

  @Override
  public ObjectCache getObjectCache() {
    return dao.getObjectCache();
  }

  @Override
  public RawRowMapper<T> getRawRowMapper() {
    return dao.getRawRowMapper();
  }

  @Override
  public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
    return dao.getSelectStarRowMapper();
  }

  @Override
  public CloseableWrappedIterable<T> getWrappedIterable() {
    return dao.getWrappedIterable();
  }

  @Override
  public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> preparedQuery) {
    return dao.getWrappedIterable(preparedQuery);
  }

  @Override
  public boolean idExists(Integer id) throws SQLException {
    return dao.idExists(id);
  }

  @Override
  @Deprecated
  public boolean isAutoCommit() throws SQLException {
    return dao.isAutoCommit();
  }

  @Override
  public boolean isAutoCommit(DatabaseConnection databaseConnection) throws SQLException {
    return dao.isAutoCommit(databaseConnection);
  }

  @Override
  public boolean isTableExists() throws SQLException {
    return dao.isTableExists();
  }

  @Override
  public boolean isUpdatable() {
    return dao.isUpdatable();
  }

  @Override
  public CloseableIterator<T> iterator() {
    return dao.iterator();
  }

  @Override
  public CloseableIterator<T> iterator(int resultFlags) {
    return dao.iterator(resultFlags);
  }

  @Override
  public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery) throws SQLException {
    return dao.iterator(preparedQuery);
  }

  @Override
  public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery, int resultFlags)
          throws SQLException {
    return dao.iterator(preparedQuery, resultFlags);
  }

  @Override
  public T mapSelectStarRow(DatabaseResults results) throws SQLException {
    return dao.mapSelectStarRow(results);
  }

  @Override
  public String objectToString(T t) {
    return dao.objectToString(t);
  }

  @Override
  public boolean objectsEqual(T data, T other) throws SQLException {
    return dao.objectsEqual(data, other);
  }

  @Override
  public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
    return dao.query(preparedQuery);
  }

  @Override
  public QueryBuilder<T, Integer> queryBuilder() {
    return dao.queryBuilder();
  }

  @Override
  public List<T> queryForAll() throws SQLException {
    return dao.queryForAll();
  }

  @Override
  public List<T> queryForEq(String fieldName, Object value) throws SQLException {
    return dao.queryForEq(fieldName, value);
  }

  @Override
  public List<T> queryForFieldValues(Map<String, Object> fieldValues) throws SQLException {
    return dao.queryForFieldValues(fieldValues);
  }

  @Override
  public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) throws SQLException {
    return dao.queryForFieldValuesArgs(fieldValues);
  }

  @Override
  public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
    return dao.queryForFirst(preparedQuery);
  }

  @Override
  public T queryForId(Integer id) throws SQLException {
    return dao.queryForId(id);
  }

  @Override
  public List<T> queryForMatching(T data) throws SQLException {
    return dao.queryForMatching(data);
  }

  @Override
  public List<T> queryForMatchingArgs(T data) throws SQLException {
    return dao.queryForMatchingArgs(data);
  }

  @Override
  public T queryForSameId(T data) throws SQLException {
    return dao.queryForSameId(data);
  }

  @Override
  public GenericRawResults<String[]> queryRaw(String query, String... arguments)
          throws SQLException {
    return dao.queryRaw(query, arguments);
  }

  @Override
  public <UO> GenericRawResults<UO> queryRaw(String query, RawRowMapper<UO> mapper,
          String... arguments) throws SQLException {
    return dao.queryRaw(query, mapper, arguments);
  }

  @Override
  public GenericRawResults<Object[]> queryRaw(String query, DataType[] columnTypes,
          String... arguments) throws SQLException {
    return dao.queryRaw(query, columnTypes, arguments);
  }

  @Override
  public long queryRawValue(String query, String... arguments) throws SQLException {
    return dao.queryRawValue(query, arguments);
  }

  @Override
  public int refresh(T data) throws SQLException {
    return dao.refresh(data);
  }

  @Override
  public void rollBack(DatabaseConnection databaseConnection) throws SQLException {
    dao.rollBack(databaseConnection);
  }

  @Override
  @Deprecated
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    dao.setAutoCommit(autoCommit);
  }

  @Override
  public void setAutoCommit(DatabaseConnection connection, boolean autoCommit) throws SQLException {
    dao.setAutoCommit(connection, autoCommit);
  }

  @Override
  public void setObjectCache(boolean enabled) throws SQLException {
    dao.setObjectCache(enabled);
  }

  @Override
  public void setObjectCache(ObjectCache objectCache) throws SQLException {
    dao.setObjectCache(objectCache);
  }

  @Override
  public void setObjectFactory(ObjectFactory<T> objectFactory) {
    dao.setObjectFactory(objectFactory);
  }

  @Override
  public DatabaseConnection startThreadConnection() throws SQLException {
    return dao.startThreadConnection();
  }

  @Override
  public int update(T data) throws SQLException {
    return dao.update(data);
  }

  @Override
  public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
    return dao.update(preparedUpdate);
  }

  @Override
  public UpdateBuilder<T, Integer> updateBuilder() {
    return dao.updateBuilder();
  }

  @Override
  public int updateId(T data, Integer newId) throws SQLException {
    return dao.updateId(data, newId);
  }

  @Override
  public int updateRaw(String statement, String... arguments) throws SQLException {
    return dao.updateRaw(statement, arguments);
  }

  @Override
  public CloseableIterator<T> closeableIterator() {
    return dao.closeableIterator();
  }

  @Override
  public Page<T> query(T object, PageQuery pageQuery) throws SQLException {
    // Page.from copies page and size from the request; setTotal below divides by that size.
    Page<T> page = Page.from(pageQuery);
    QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
    // Keys are Java field names passed to where.eq as column names, so matching relies on columns
    // keeping their field names. Every non-null field, including _id and any primitive field,
    // becomes one equality.
    Map<String, Object> mapping = new FieldValuesMapping(object).getFieldValues();
    // With no field set there is nothing to match, so every row is paged.
    if (mapping.isEmpty()) {
      return query(pageQuery);
    }
    Set<Entry<String, Object>> entrySet = mapping.entrySet();
    Where<T, Integer> where = queryBuilder.where();
    // Each eq pushes one clause. where.and(n) then merges the last n clauses into a single AND, so
    // n has to equal the number of eq calls made here.
    for (Entry<String, Object> entry : entrySet) {
      Object value = entry.getValue();
      where.eq(entry.getKey(), value);
    }
    where.and(mapping.size());
    // where.countOf runs a COUNT over the same conditions, giving the match total across all
    // pages.
    page.setTotal(where.countOf());
    Long offset = pageQuery.getOffset();
    Long limit = pageQuery.getLimit();
    // Rows are fetched only if the page starts inside the result. With 45 matches and size 20,
    // page 3 has offset 40, which is below 45, so the query returns the last 5 rows. Page 4 has
    // offset 60, so no query runs and list stays null.
    if (page.total > offset) {
      // clear resets the builder, including its where clause, order, offset and limit. The same
      // conditions are then rebuilt from the same entrySet, so the rows fetched match what was
      // counted.
      queryBuilder.clear();
      where = queryBuilder.where();
      for (Entry<String, Object> entry : entrySet) {
        Object value = entry.getValue();
        where.eq(entry.getKey(), value);
      }
      where.and(mapping.size());
      // A null or empty orderByRawSql leaves row order to the database; otherwise the text is
      // appended to ORDER BY as raw SQL.
      if (!TextUtils.isEmpty(pageQuery.orderByRawSql)) {
        queryBuilder.orderByRaw(pageQuery.orderByRawSql);
      }
      queryBuilder.offset(offset);
      queryBuilder.limit(limit);
      // where.query runs the owning queryBuilder, so the order, offset and limit set above apply
      // to it.
      page.list = where.query();
    }

    return page;
  }

  @Override
  public Page<T> query(PageQuery pageQuery) throws SQLException {
    // Follows the same count-then-fetch flow without conditions: the total is the whole table's
    // row count, and list stays null when the offset is at or past it.
    Page<T> page = Page.from(pageQuery);
    QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
    page.setTotal(queryBuilder.countOf());
    Long offset = pageQuery.getOffset();
    Long limit = pageQuery.getLimit();
    if (page.total > offset) {
      queryBuilder.clear();
      if (!TextUtils.isEmpty(pageQuery.orderByRawSql)) {
        queryBuilder.orderByRaw(pageQuery.orderByRawSql);
      }
      queryBuilder.offset(offset);
      queryBuilder.limit(limit);
      page.list = queryBuilder.query();
    }
    return page;
  }

  @Override
  public long saveOrUpdate(Collection<T> data) throws SQLException {
    // The start time feeds only the debug log in finally.
    long start = System.currentTimeMillis();
    // startThreadConnection keeps one connection for this thread, so every createOrUpdate below
    // runs on it and inside the savepoint. endThreadConnection in finally releases it whether the
    // writes succeed or fail.
    DatabaseConnection connection = dao.startThreadConnection();
    Savepoint savepoint = null;
    try {
      // If setting the savepoint throws, savepoint is still null, so the catch rethrows without
      // attempting a rollback.
      savepoint = connection.setSavePoint("save");
      for (T t : data) {
        // createOrUpdate inserts an item whose id is null or not yet in the table and updates the
        // rest; on insert, the generated _id is written back into the item.
        dao.createOrUpdate(t);
      }
      // Committing the savepoint makes every write from the loop permanent at once.
      connection.commit(savepoint);
    } catch (SQLException e) {
      if (savepoint != null) {
        try {
          // Rolling back to the savepoint undoes all writes made so far in the loop. A failed
          // rollback is only printed, and the original exception is still thrown.
          connection.rollback(savepoint);
        } catch (SQLException e1) {
          e1.printStackTrace();
        }
      }
      throw e;
    } finally {
      try {
        dao.endThreadConnection(connection);
      } catch (SQLException e) {
        throw e;
      }
      if (Debug.enable()) {
        // The log reports how many items were passed and the elapsed seconds; for example, 1500 ms
        // is logged as 1.5.
        long count = data == null ? 0 : data.size();
        float time = (System.currentTimeMillis() - start) / 1000f;
        Log.d(TAG, String.format("批量插入/更新%s条数据, 耗时%s秒", count, time));
      }
    }
    // Returns the number of items passed in, counting inserts and updates alike, not the row
    // counts ORMLite returned.
    return data.size();
  }

  @Override
  public long deleteForMatch(T object) throws SQLException {
    // Builds a DELETE whose WHERE requires each non-null field of object to equal its column. It
    // uses the same field-to-column mapping and AND merge as the paged query.
    DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
    Map<String, Object> mapping = new FieldValuesMapping(object).getFieldValues();
    Set<Entry<String, Object>> entrySet = mapping.entrySet();
    Where<T, Integer> where = deleteBuilder.where();
    for (Entry<String, Object> entry : entrySet) {
      Object value = entry.getValue();
      where.eq(entry.getKey(), value);
    }
    where.and(mapping.size());

    // delete returns the number of rows removed, widened to long.
    return deleteBuilder.delete();
  }

  @Override
  public long countOf(T object) throws SQLException {
    QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
    Map<String, Object> mapping = new FieldValuesMapping(object).getFieldValues();
    // With no non-null fields the example matches every row, so the plain table count is returned.
    // Otherwise the equalities are ANDed and counted as in the paged query.
    if (mapping.isEmpty()) {
      return dao.countOf();
    }
    Set<Entry<String, Object>> entrySet = mapping.entrySet();
    Where<T, Integer> where = queryBuilder.where();
    for (Entry<String, Object> entry : entrySet) {
      Object value = entry.getValue();
      where.eq(entry.getKey(), value);
    }
    where.and(mapping.size());

    return where.countOf();
  }

}
