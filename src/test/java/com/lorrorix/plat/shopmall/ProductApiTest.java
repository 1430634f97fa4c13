/*
 * Tests the shop's public product reads. setUp adds three products to the phone class and one to
 * tablets, then sets is_check to 1 on the third product. Every read below leaves that product out:
 * the phone lists hold only first and second, and its detail request is refused.
 */
package com.lorrorix.plat.shopmall;

import static com.lorrorix.plat.shopmall.Shop.addClass;
import static com.lorrorix.plat.shopmall.Shop.addProduct;
import static com.lorrorix.plat.shopmall.Shop.request;
import static org.junit.Assert.assertEquals;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

public class ProductApiTest {
	private final ProductApi api = new ProductApi();
	private int classId, first, second, third;

	@Before
	public void setUp() throws Exception {
		Shop.clean();
		classId = addClass("手机", "phone", 0);
		first = addProduct(classId, "M1", "1", 1);
		second = addProduct(classId, "M2", "2", 1);
		third = addProduct(classId, "M3", "3", 1);
		addProduct(addClass("平板", "tablet", 0), "P1", "4", 1);
		new ProductOpt().setProductCheck(request("id", "" + third, "is_check", "1"), 1, "admin", 2, 3, 1);
	}

	private static JSONArray rows(JSONObject back) {
		return JSONArray.fromObject(back.get("dataArray"));
	}

	@Test
	public void listPagesTheCheckedProductsOfAClass() {
		JSONObject page1 = api.getProductList(request("class_id", "" + classId, "pages", "1", "pn", "1"));
		// With pn at 1 row per page, counts is 2 rows and pagesize is the page count, 2 / 1 = 2.
		// Rows come newest first, so page 1 holds second.
		assertEquals(2, page1.getInt("counts"));
		assertEquals(2, page1.getInt("pagesize"));
		assertEquals(second, rows(page1).getJSONObject(0).getInt("id"));
		JSONObject page2 = api.getProductList(request("class_id", "" + classId, "pages", "2", "pn", "1"));
		assertEquals(first, rows(page2).getJSONObject(0).getInt("id"));
		// A page past the end gives an empty list rather than an error.
		assertEquals(0, rows(api.getProductList(request("class_id", "" + classId, "pages", "3", "pn", "1"))).size());
		// no class and pn -1: every checked product, unpaged
		assertEquals(3, rows(api.getProductList(request("pn", "-1"))).size());
	}

	@Test
	public void listByEnglishNameFindsTheClass() {
		JSONObject back = api.getProductListByClassEname("phone", 1, 15);
		assertEquals(2, back.getInt("counts"));
		// Rows are newest first again, so TM2 comes before TM1.
		assertEquals("TM2", rows(back).getJSONObject(0).getString("title"));
		// An unknown English name gives 90003, the same code ProClassOpt uses for an unknown
		// class.
		assertEquals(90003, api.getProductListByClassEname("nothing", 1, 15).getInt("errorCode"));
	}

	@Test
	public void detailShowsOneLiveCheckedProduct() {
		new ProductOpt().setProductEdit(request("id", "" + first, "title", "T", "pro_model", "M1", "class_id", "" + classId,
				"summary", "a\nb"), 1, "admin", 2, 3, 1);
		JSONObject back = api.getProductDetail(request("product_id", "" + first));
		assertEquals(0, back.getInt("errorCode"));
		// The line break saved in summary comes back as <br>.
		assertEquals("a<br>b", back.getString("summary"));
		assertEquals(91005, api.getProductDetail(request("product_id", "" + third)).getInt("errorCode"));
	}
}
