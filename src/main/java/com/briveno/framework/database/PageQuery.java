/*
 * Paging request with a 1-based page, a size and raw ORDER BY text; defaults are page 1, 20 rows,
 * ordered by _id.
 */
package com.briveno.framework.database;

public class PageQuery {
  public PageQuery() {
  }

  public Long page = 1L;
  public Long size = 20L;
  public String orderByRawSql = "_id ASC";

  public Long getOffset() {
    // Page 3 with size 20 gives offset 40.
    return (page - 1) * size;
  }

  public Long getLimit() {
    return size;
  }

  @Override
  public String toString() {
    return "PageQuery [page=" + page + ", size=" + size + ", orderByRawSql="
            + orderByRawSql + "]";
  }
}
