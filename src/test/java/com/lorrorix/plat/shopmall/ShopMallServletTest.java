/*
 * Drives ShopMallServlet as a container would, with requests built by Shop.request and a mocked
 * response whose writer fills body. Each test then reads the database back through Shop.row to see
 * what the act did.
 */
package com.lorrorix.plat.shopmall;

import static com.lorrorix.plat.shopmall.Shop.addClass;
import static com.lorrorix.plat.shopmall.Shop.addProduct;
import static com.lorrorix.plat.shopmall.Shop.request;
import static com.lorrorix.plat.shopmall.Shop.row;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;

public class ShopMallServletTest {
	private HttpServletResponse response;
	private StringWriter body;

	@Before
	public void setUp() throws Exception {
		Shop.clean();
		response = mock(HttpServletResponse.class);
		body = new StringWriter();
		// The PrintWriter writes straight into the StringWriter, so call can read the reply
		// without closing the writer.
		when(response.getWriter()).thenReturn(new PrintWriter(body, true));
	}

	/** As the container calls it. */
	private String call(ServletRequest request) throws Exception {
		// HttpServlet's public service(ServletRequest, ServletResponse) casts its arguments and
		// calls the protected service, as the container does, and the cast picks that overload.
		new ShopMallServlet().service(request, (ServletResponse) response);
		return body.toString();
	}

	@Test
	public void routesAdminEditsAndAnswersJson() throws Exception {
		HttpServletRequest request = request("act", "setProClassEdit", "class_name", "手机", "userid", "5", "username", "root");
		assertEquals(0, JSONObject.fromObject(call(request)).getInt("errorCode"));
		InOrder order = inOrder(request);
		// setCharacterEncoding must come before the first parameter is read.
		order.verify(request).setCharacterEncoding("UTF-8");
		order.verify(request, atLeastOnce()).getParameter(anyString());
		verify(response).setContentType("application/json;charset=UTF-8");
		// The log row keeps the userid and username taken from the request parameters.
		assertEquals("root", row("select username from sys_log where userid=5").get("username"));
	}

	@Test
	public void answersTheOptionListAsHtml() throws Exception {
		int id = addClass("手机", "phone", 0);
		// The body is the bare option list, with no JSON quoting around it.
		assertEquals("<option value=\"" + id + "\">手机</option>", call(request("act", "getProClassList2Select", "parentid", "-1")));
		verify(response).setContentType("text/html;charset=UTF-8");
	}

	@Test
	public void commitsAnOrderOnItsOwnBase() throws Exception {
		int phone = addProduct(addClass("手机", "phone", 0), "M1", "2", 5);
		String orderNo = JSONObject.fromObject(call(request("act", "setOrderAddNoCart", "userid", "7", "product_id", "" + phone,
				"buy_num", "1", "pay_price", "200"))).getString("order_no");
		// row reads on its own connection, so finding the total proves that order() committed. 200
		// fen is 1 unit at 2 yuan.
		assertEquals(200, row("select total_pay_price from pro_order where order_no=?", orderNo).getIn("total_pay_price"));
	}

	@Test
	public void refusesAnUnknownAction() throws Exception {
		call(request("act", "nothing"));
		// The unknown act is answered by sendError with 400 and its message.
		verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown act: nothing");
	}
}
