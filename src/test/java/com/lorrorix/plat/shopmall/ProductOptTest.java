/*
 * Tests the admin product edits of ProductOpt, all made as admin 1 of gym group 2, gym 3 and log
 * type 1. setUp adds one product through setProductEdit at 19.99 yuan with 10 in stock, and this
 * already writes one 商品-编辑 log row. Each saved action logs its own title, which lastLog reads from
 * the newest sys_log row.
 */
package com.lorrorix.plat.shopmall;

import static com.lorrorix.plat.shopmall.Shop.addClass;
import static com.lorrorix.plat.shopmall.Shop.addProduct;
import static com.lorrorix.plat.shopmall.Shop.request;
import static com.lorrorix.plat.shopmall.Shop.row;
import static org.junit.Assert.assertEquals;

import com.baje.sz.util.Doc;

import org.junit.Before;
import org.junit.Test;

public class ProductOptTest {
	private final ProductOpt opt = new ProductOpt();
	private int classId, phone;

	@Before
	public void setUp() throws Exception {
		Shop.clean();
		classId = addClass("手机", "phone", 0);
		phone = addProduct(classId, "M1", "19.99", 10);
	}

	private int edit(String... nameValues) {
		return opt.setProductEdit(request(nameValues), 1, "admin", 2, 3, 1).getInt("errorCode");
	}

	private String lastLog() throws Exception {
		return row("select title from sys_log order by id desc").get("title");
	}

	@Test
	public void editStoresPricesInFenAndUpdates() throws Exception {
		Doc saved = row("select sale_price,market_price,stock_num from pro_product where id=?", phone);
		// Prices given in yuan are stored as whole fen: 19.99 becomes 1999, and the market price
		// of 30 set by Shop.addProduct becomes 3000.
		assertEquals(1999, saved.getIn("sale_price"));
		assertEquals(3000, saved.getIn("market_price"));
		assertEquals(10, saved.getIn("stock_num"));

		// The content arrives in JavaScript escape() form and is stored decoded, as the assertion
		// below shows.
		assertEquals(0, edit("id", "" + phone, "title", "新", "pro_model", "M1", "class_id", "" + classId,
				"content", "%u4F60%3Cb%3E^…", "pro_para2", "5"));
		Doc edited = row("select title,content,pro_para from pro_product where id=?", phone);
		assertEquals("新", edited.get("title"));
		assertEquals("你<b>&", edited.get("content"));
		// The numbered parameters are kept in one comma-wrapped string. pro_para2 = 5 takes the
		// second place, and each parameter not sent is 0.
		assertEquals(",0,5,0,0,0,0,0,0,0,0,0,0,0,0,0,", edited.get("pro_para"));
		assertEquals("商品-编辑", lastLog());
	}

	@Test
	public void editRefusesMissingFieldsAndTakenModel() throws Exception {
		// Refusal codes: 91001 for no title, 91002 for no model and 91003 for no class. 91004 is
		// for a model another product already has, on add and on edit alike.
		assertEquals(91001, edit("pro_model", "M2", "class_id", "" + classId));
		assertEquals(91002, edit("title", "T", "class_id", "" + classId));
		assertEquals(91003, edit("title", "T", "pro_model", "M2"));
		assertEquals(91004, edit("title", "T", "pro_model", "M1", "class_id", "" + classId));
		int other = addProduct(classId, "M2", "1", 1);
		assertEquals(91004, edit("id", "" + other, "title", "T", "pro_model", "M1", "class_id", "" + classId));
		// 2 = the add in setUp + the add of other, and no refused edit writes a log row.
		assertEquals(2, row("select count(*) as n from sys_log where title='商品-编辑'").getIn("n"));
	}

	@Test
	public void deleteHidesTheProduct() throws Exception {
		assertEquals(0, opt.setProductDel(request("id", "" + phone), 1, "admin", 2, 3, 1).getInt("errorCode"));
		// Deleting keeps the row and sets isdel to 1. A second delete then gives 91005, the code
		// for a product not found.
		assertEquals(1, row("select isdel from pro_product where id=?", phone).getIn("isdel"));
		assertEquals("商品-删除", lastLog());
		assertEquals(91005, opt.setProductDel(request("id", "" + phone), 1, "admin", 2, 3, 1).getInt("errorCode"));
	}

	@Test
	public void batchDeleteHidesEachId() throws Exception {
		int other = addProduct(classId, "M2", "1", 1);
		int kept = addProduct(classId, "M3", "1", 1);
		// ids is a comma-separated list, and only the listed products are hidden.
		assertEquals(0, opt.setProductBatchDel(request("ids", phone + "," + other), 1, "admin", 2, 3, 1).getInt("errorCode"));
		assertEquals(2, row("select count(*) as n from pro_product where isdel=1").getIn("n"));
		assertEquals(0, row("select isdel from pro_product where id=?", kept).getIn("isdel"));
		assertEquals("商品-批量删除", lastLog());
	}

	@Test
	public void checkSetsTheFlag() throws Exception {
		// On success, setProductCheck answers 91000 rather than 0, while the flag is set and the
		// action is logged.
		assertEquals(91000, opt.setProductCheck(request("id", "" + phone, "is_check", "1"), 1, "admin", 2, 3, 1).getInt("errorCode"));
		assertEquals(1, row("select is_check from pro_product where id=?", phone).getIn("is_check"));
		assertEquals("商品-设置显示", lastLog());
		// An unknown id gives 91005 for both flag setters.
		assertEquals(91005, opt.setProductCheck(request("id", "999", "is_check", "1"), 1, "admin", 2, 3, 1).getInt("errorCode"));
	}

	@Test
	public void recommendSetsTheFlag() throws Exception {
		assertEquals(0, opt.setProductRecommend(request("id", "" + phone, "is_recommend", "1"), 1, "admin", 2, 3, 1).getInt("errorCode"));
		assertEquals(1, row("select is_recommend from pro_product where id=?", phone).getIn("is_recommend"));
		assertEquals("商品-设置推荐", lastLog());
		assertEquals(91005, opt.setProductRecommend(request("id", "999", "is_recommend", "1"), 1, "admin", 2, 3, 1).getInt("errorCode"));
	}
}
