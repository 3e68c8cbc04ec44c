/*
 * Holds one page of query results plus its paging numbers; SimpleDao fills it through from,
 * setTotal and list.
 */
package com.briveno.framework.database;

import java.util.List;

public class Page<T extends DBEntity> {
  public Long total;
  public Long pageTotal;
  public Long page;
  public Long size;
  public List<T> list;

  public static <T extends DBEntity> Page<T> from(PageQuery pageQuery) {
    Page<T> page = new Page<T>();
    page.page = pageQuery.page;
    page.size = pageQuery.size;
    return page;
  }

  public void setTotal(Long total) {
    this.total = total;
    // Ceiling division that needs a non-null, non-zero size: total 45 with size 20 gives 2 + 1 = 3
    // pages, total 40 gives 2, and total 0 gives 0.
    this.pageTotal = this.total % this.size == 0 ? this.total / this.size : (this.total
            / this.size)
            + 1;
  }

  @Override
  public String toString() {
    return "Page [total=" + total + ", pageTotal=" + pageTotal + ", page=" + page
            + ", size=" + size + ", list=" + list + "]";
  }
}
