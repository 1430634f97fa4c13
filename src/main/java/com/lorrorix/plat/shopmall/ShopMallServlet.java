/*
 * Dispatches each request to ProductApi, ProClassOpt, ProductOpt or OrderApi according to act,
 * after reading the shared user, gym and class_status parameters once, and writes whatever the
 * chosen method returns. The four order actions go through order(), which opens its own connection
 * with auto-commit off and then commits or rolls back the whole action. The other actions get the
 * request or plain values. The type of the returned value picks the reply format, so a handler
 * that returns a String is sent as HTML exactly as it is.
 */
package com.lorrorix.plat.shopmall;

import com.baje.sz.ajax.AjaxXml;
import com.baje.sz.ajax.LogUtility;
import com.baje.sz.db.Base;
import com.baje.sz.db.Dbc;
import com.baje.sz.db.DbcFactory;
import com.baje.sz.util.RequestUtil;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/**
 * Serves every job of the shop: the parameter act names the method, and its answer is written as
 * JSON, or as HTML for the option list. Sign-in is not part of this project: the admin actions take
 * the admin's userid, username, gym_group_id, gym_id and log_type from request parameters.
 */
@WebServlet("/shopmall")
public class ShopMallServlet extends HttpServlet {

	/**
	 * Overriding service itself sends GET, POST and every other HTTP method down the same path,
	 * because HttpServlet's doGet/doPost dispatch is bypassed.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// This must run before the first parameter is read, because the servlet API ignores it
		// once the body has been parsed. Non-ASCII values, such as the Chinese class names in the
		// tests, would then be decoded with the container's default charset.
		request.setCharacterEncoding("UTF-8");
		RequestUtil ru = new RequestUtil(request);
		String act = ru.getString("act");
		int userid = ru.getInt("userid");
		String username = ru.getString("username");
		int gym_group_id = ru.getInt("gym_group_id");
		int gym_id = ru.getInt("gym_id");
		int log_type = ru.getInt("log_type");
		int class_status = ru.getInt("class_status");
		// New handler objects are made for each request, so nothing is kept on these instances
		// between calls.
		ProductApi productApi = new ProductApi();
		ProClassOpt proClassOpt = new ProClassOpt();
		ProductOpt productOpt = new ProductOpt();
		Object back;
		if (act.equals("getProductList")) back = productApi.getProductList(request);
		else if (act.equals("getProductListByClassEname")) back = productApi.getProductListByClassEname(ru.getString("classename"), ru.getInt("pages"), ru.getInt("pn"));
		else if (act.equals("getProductDetail")) back = productApi.getProductDetail(request);
		else if (act.matches("setOrder(AddNoCart|PayBefore|PaySuccess|PayFail)")) back = order(act, request, response, ru);
		else if (act.equals("getMyOrder")) back = new OrderApi().getMyOrder(userid);
		else if (act.equals("getProClass2List")) back = proClassOpt.getProClass2List(class_status, ru.getInt("parentid"), ru.getString("class_name"));
		else if (act.equals("getProClass2ListByEname")) back = proClassOpt.getProClass2ListByEname(class_status, ru.getString("classename"));
		else if (act.equals("getProClassList2Select")) back = proClassOpt.getProClassList2Select(class_status, ru.getInt("parentid"), ru.getInt("nowid"));
		else if (act.equals("getProClassList2Doc")) back = proClassOpt.getProClassList2Doc(class_status, ru.getInt("parentid"));
		else if (act.equals("getProClassDoc")) back = proClassOpt.getProClassDoc(ru.getInt("class_id"));
		else if (act.equals("setProClassEdit")) back = proClassOpt.setProClassEdit(request, userid, username, gym_group_id, gym_id, log_type);
		else if (act.equals("setProClassDel")) back = proClassOpt.setProClassDel(request, userid, username, gym_group_id, gym_id, log_type);
		else if (act.equals("setProductEdit")) back = productOpt.setProductEdit(request, userid, username, gym_group_id, gym_id, log_type);
		else if (act.equals("setProductDel")) back = productOpt.setProductDel(request, userid, username, gym_group_id, gym_id, log_type);
		else if (act.equals("setProductBatchDel")) back = productOpt.setProductBatchDel(request, userid, username, gym_group_id, gym_id, log_type);
		else if (act.equals("setProductCheck")) back = productOpt.setProductCheck(request, userid, username, gym_group_id, gym_id, log_type);
		else if (act.equals("setProductRecommend")) back = productOpt.setProductRecommend(request, userid, username, gym_group_id, gym_id, log_type);
		else {
			// An unknown act gets a 400 with no JSON body. Returning here keeps the writer below
			// from running after sendError.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown act: " + act);
			return;
		}
		// A String result, such as the option list of getProClassList2Select, is printed as it is,
		// as HTML. Any other result goes through JSONSerializer, which makes a JSON array of a
		// list and an object of a map or bean.
		boolean html = back instanceof String;
		response.setContentType(html ? "text/html;charset=UTF-8" : "application/json;charset=UTF-8");
		response.getWriter().print(html ? back : JSONSerializer.toJSON(back));
	}

	/** The order actions run on one Base without auto-commit, committed at the end, as ProductOpt does. */
	private JSONObject order(String act, HttpServletRequest request, HttpServletResponse response, RequestUtil ru) {
		// Each order action gets its own connection, which is closed in the finally block whether
		// the action committed or rolled back.
		Dbc dbc = DbcFactory.getBbsInstance();
		Base base = new Base();
		OrderApi orderApi = new OrderApi();
		// One timestamp, taken before any work, is passed to whichever order method runs.
		int create_time = AjaxXml.getTimestamp("now");
		JSONObject back;
		try {
			dbc.openConn();
			// With auto-commit off, the rows the order writes become one transaction; the tests
			// read these rows in the order, detail, product counter and pay log tables.
			base.setDbc(dbc, false);
			if (act.equals("setOrderAddNoCart")) back = orderApi.setOrderAddNoCart(request, response, create_time, base);
			else if (act.equals("setOrderPayBefore")) back = orderApi.setOrderPayBefore(request, response, create_time, base);
			else if (act.equals("setOrderPaySuccess")) back = orderApi.setOrderPaySuccess(ru.getInt("userid"), ru.getString("order_no"), create_time, ru.getString("pay_no"), base);
			else back = orderApi.setOrderPayFail(ru.getInt("userid"), ru.getString("order_no"), create_time, base);
			// This is reached whenever the order method returns, including when it returns a
			// refusal code such as 91006. Only a thrown exception leads to the rollback below.
			base.commit();
		} catch (Exception e) {
			// The rollback comes first, so the failed action's writes are undone before finally
			// closes the connection.
			base.rollback();
			// The log keeps the act and every request parameter, so the failing call can be
			// identified.
			LogUtility.log(e, act + "\r\n" + AjaxXml.getParameterStr(request));
			// The caller sees only a generic busy answer with type false and errorCode -99, while
			// the exception itself stays in the log.
			back = new JSONObject();
			back.put("type", false);
			back.put("errorCode", -99);
			back.put("msg", "系统忙，请稍候再试");
		} finally {
			dbc.closeConn();
		}
		return back;
	}
}
