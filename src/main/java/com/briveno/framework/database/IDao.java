package com.briveno.framework.database;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;

/**
 * This is an ORMLite Dao with the entities' Integer id, plus paged queries and matching on an
 * entity's non-null fields.
 */
public interface IDao<T extends DBEntity> extends Dao<T, Integer> {

  public Page<T> query(PageQuery pageQuery) throws SQLException;

  public Page<T> query(T object, PageQuery pageQuery) throws SQLException;

  public long saveOrUpdate(Collection<T> data) throws SQLException;

  public long deleteForMatch(T object) throws SQLException;

  public long countOf(T object) throws SQLException;
}
