/*
 * Each helper opens its own connection from DbcFactory and closes it in finally, so its writes and
 * reads are separate from any base a test holds. addClass and addProduct go through the real edit
 * methods as admin 1 of gym group 2, gym 3 and log type 1. As a result, each of them also writes a
 * sys_log row, and each takes the new id to be the table's highest.
 */
package com.lorrorix.plat.shopmall;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.baje.sz.db.Base;
import com.baje.sz.db.Dbc;
import com.baje.sz.db.DbcFactory;
import com.baje.sz.util.Doc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Test helpers: an empty database, requests with parameters, and rows read back. */
final class Shop {

	static void clean() throws Exception {
		Dbc dbc = DbcFactory.getBbsInstance();
		try {
			dbc.openConn();
			Base base = new Base();
			base.setDbc(dbc);
			for (String table : new String[]{"pro_class", "pro_product", "pro_order", "pro_order_detail", "pro_order_pay_log", "sys_log"}) {
				// sys_log is emptied too, so the log counts in the tests start from zero.
				base.executeUpdate("truncate table " + table, new Object[0]);
			}
		} finally {
			dbc.closeConn();
		}
	}

	/** The first row of a select. */
	static Doc row(String sql, Object... params) throws Exception {
		Dbc dbc = DbcFactory.getBbsInstance();
		try {
			dbc.openConn();
			Base base = new Base();
			base.setDbc(dbc);
			return base.executeQuery2Docs(sql, params, 1)[0];
		} finally {
			dbc.closeConn();
		}
	}

	static HttpServletRequest request(String... nameValues) {
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		// Arguments come in name, value pairs, and an odd count makes nameValues[i + 1] go out of
		// bounds. A repeated name keeps the last value.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], new String[]{nameValues[i + 1]});
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameterMap()).thenReturn(params);
		// getParameter answers from the same map as getParameterMap and gives null for a name not
		// supplied. Calls that are not stubbed get Mockito's defaults.
		when(request.getParameter(anyString())).thenAnswer(call -> {
			String[] value = params.get(call.getArgument(0));
			return value == null ? null : value[0];
		});
		when(request.getRemoteAddr()).thenReturn("127.0.0.1");
		return request;
	}

	static int addClass(String name, String ename, int parentid) throws Exception {
		new ProClassOpt().setProClassEdit(request("class_name", name, "eclass_name", ename, "parentid", "" + parentid), 1, "admin", 2, 3, 1);
		// max(id) is the new class only if the edit was saved; a refused name would give the
		// previous class's id.
		return row("select max(id) as id from pro_class").getIn("id");
	}

	/** A product of class classId, sold at salePrice yuan, with stock units in stock. */
	static int addProduct(int classId, String model, String salePrice, int stock) throws Exception {
		// salePrice is in yuan, and the market price is always 30.
		new ProductOpt().setProductEdit(request("title", "T" + model, "pro_model", model, "class_id", "" + classId,
				"market_price", "30", "sale_price", salePrice, "stock_num", "" + stock), 1, "admin", 2, 3, 1);
		return row("select max(id) as id from pro_product").getIn("id");
	}
}
