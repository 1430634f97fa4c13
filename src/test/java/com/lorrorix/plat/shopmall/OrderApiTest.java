/*
 * Tests OrderApi directly on the database with no servlet in between, each test using a single
 * connection opened in setUp. Every test starts from truncated tables and one product, M1, which
 * sells at 19.99 yuan, stored as 1999 fen, has a market price of 3000 fen and has 3 units in
 * stock. Prices passed to the api are in fen, so 2 units cost 3998. Buyer 7 places every order,
 * and the create times 100, 200 and 300 are fixed instead of taken from the clock.
 */
package com.lorrorix.plat.shopmall;

import static com.lorrorix.plat.shopmall.Shop.addClass;
import static com.lorrorix.plat.shopmall.Shop.addProduct;
import static com.lorrorix.plat.shopmall.Shop.request;
import static com.lorrorix.plat.shopmall.Shop.row;
import static org.junit.Assert.assertEquals;

import com.baje.sz.db.Base;
import com.baje.sz.db.Dbc;
import com.baje.sz.db.DbcFactory;
import com.baje.sz.util.Doc;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OrderApiTest {
	private final OrderApi api = new OrderApi();
	private final Dbc dbc = DbcFactory.getBbsInstance();
	private final Base base = new Base();
	private int phone;

	@Before
	public void setUp() throws Exception {
		Shop.clean();
		phone = addProduct(addClass("手机", "phone", 0), "M1", "19.99", 3);
		dbc.openConn();
		// Every api call in a test shares this base, and tearDown closes its connection.
		base.setDbc(dbc);
	}

	@After
	public void tearDown() {
		dbc.closeConn();
	}

	private JSONObject add(int productId, int buyNum, int payPrice) throws Exception {
		return api.setOrderAddNoCart(request("userid", "7", "product_id", "" + productId, "buy_num", "" + buyNum,
				"pay_price", "" + payPrice, "contact_name", "张三"), null, 100, base);
	}

	private int payBefore(String orderNo, int payPrice) throws Exception {
		return api.setOrderPayBefore(request("userid", "7", "order_no", orderNo, "pay_price", "" + payPrice, "pay_mode", "1"),
				null, 200, base).getInt("errorCode");
	}

	@Test
	public void addCreatesTheOrderAndCountsTheSale() throws Exception {
		JSONObject back = add(phone, 2, 3998);
		assertEquals(0, back.getInt("errorCode"));
		Doc order = row("select total_pay_price,total_market_price,contact_name from pro_order where order_no=? and mem_userid=7", back.getString("order_no"));
		assertEquals(3998, order.getIn("total_pay_price"));
		// 6000 is 2 units × 3000 fen, the market price of 30 yuan set by Shop.addProduct.
		assertEquals(6000, order.getIn("total_market_price"));
		assertEquals("张三", order.get("contact_name"));
		assertEquals(2, row("select buy_num from pro_order_detail where order_no=?", back.getString("order_no")).getIn("buy_num"));
		// orders_num grows by the number of units ordered, here 2, not by one per order.
		assertEquals(2, row("select orders_num from pro_product where id=?", phone).getIn("orders_num"));
	}

	@Test
	public void addRefusesUnknownProductWrongPriceAndShortStock() throws Exception {
		// Refusal codes: 91005 for an unknown product, and 91006 when pay_price is not units ×
		// price (1999 sent for 2 units at 1999). 91007 comes when the units exceed the stock (4 >
		// 3, even with the right price of 7996).
		assertEquals(91005, add(999, 1, 1999).getInt("errorCode"));
		assertEquals(91006, add(phone, 2, 1999).getInt("errorCode"));
		assertEquals(91007, add(phone, 4, 7996).getInt("errorCode"));
		// None of the refused adds leaves an order row behind.
		assertEquals(0, row("select count(*) as n from pro_order").getIn("n"));
		// a stock of -1 is not limited
		int unlimited = addProduct(addClass("平板", "tablet", 0), "P1", "1", -1);
		// 500 units × 100 fen = 50000.
		assertEquals(0, add(unlimited, 500, 50000).getInt("errorCode"));
	}

	@Test
	public void payBeforeLogsThePaymentOnce() throws Exception {
		String orderNo = add(phone, 1, 1999).getString("order_no");
		// 92001 is for an unknown order number, and 92002 is for an amount that differs from the
		// order total.
		assertEquals(92001, payBefore("nothing", 1999));
		assertEquals(92002, payBefore(orderNo, 1));
		assertEquals(0, payBefore(orderNo, 1999));
		// A second identical call still answers 0, but the log check below shows that it adds no
		// second unpaid row.
		assertEquals(0, payBefore(orderNo, 1999));
		Doc log = row("select count(*) as n,sum(pay_money) as money from pro_order_pay_log where order_no=? and isdel=0 and pay_status=0", orderNo);
		assertEquals(1, log.getIn("n"));
		assertEquals(1999, log.getIn("money"));
	}

	@Test
	public void paySuccessClosesTheOrderAndCountsTheSuccess() throws Exception {
		String orderNo = add(phone, 2, 3998).getString("order_no");
		payBefore(orderNo, 3998);
		// Success sets the order's trade_status to 1 and stores pay_no. It also marks the pay log
		// row 1 and adds the units, here 2, to succ_orders_num.
		assertEquals(0, api.setOrderPaySuccess(7, orderNo, 300, "PAY1", base).getInt("errorCode"));
		Doc order = row("select trade_status,pay_no,pay_time from pro_order where order_no=?", orderNo);
		assertEquals(1, order.getIn("trade_status"));
		assertEquals("PAY1", order.get("pay_no"));
		assertEquals(1, row("select pay_status from pro_order_pay_log where order_no=? and isdel=0", orderNo).getIn("pay_status"));
		assertEquals(2, row("select succ_orders_num from pro_product where id=?", phone).getIn("succ_orders_num"));
		// the paid units leave the stock: 3 - 2 leaves 1
		assertEquals(91007, add(phone, 2, 3998).getInt("errorCode"));
		// An unknown order number on success gives 92001, the same code as payBefore.
		assertEquals(92001, api.setOrderPaySuccess(7, "nothing", 300, "PAY2", base).getInt("errorCode"));
	}

	@Test
	public void payFailMarksThePayment() throws Exception {
		String orderNo = add(phone, 1, 1999).getString("order_no");
		payBefore(orderNo, 1999);
		assertEquals(0, api.setOrderPayFail(7, orderNo, 300, base).getInt("errorCode"));
		// Failure marks the pay log row -1 and leaves the order unpaid, with trade_status 0.
		assertEquals(-1, row("select pay_status from pro_order_pay_log where order_no=?", orderNo).getIn("pay_status"));
		assertEquals(0, row("select trade_status from pro_order where order_no=?", orderNo).getIn("trade_status"));
	}

	@Test
	public void myOrdersListTheBuyersOrders() throws Exception {
		add(phone, 2, 3998);
		JSONObject order = api.getMyOrder(7).getJSONArray("dataArray").getJSONObject(0);
		// product_title comes from the product, which Shop.addProduct titles with T followed by
		// the model.
		assertEquals("TM1", order.getString("product_title"));
		assertEquals(2, order.getInt("buy_num"));
		// Another buyer's list is empty rather than null.
		assertEquals(0, api.getMyOrder(8).getJSONArray("dataArray").size());
	}
}
