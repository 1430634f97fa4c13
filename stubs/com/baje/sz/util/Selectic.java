// Replacement of the com.baje.sz framework's Selectic, written from its callers: paging SQL.
package com.baje.sz.util;

public class Selectic {
	/** The SQL of page number pages (counted from 1; below 1 reads as 1) of pn rows. */
	public String getPageSql(int pages, int pn, int counts, String table, String wheres, String fields, String order) {
		return "select " + fields + " from " + table + " " + wheres + order + " limit " + (Math.max(pages, 1) - 1) * pn + "," + pn;
	}

	/** The number of pages that counts rows fill, pn to a page. */
	public int getPageSize(int counts, int pn) {
		return (counts + pn - 1) / pn;
	}
}
