/*
 * Serves product data from the pro_product table as JSON objects for a shop front end. Each public
 * entry point opens its own database connection and builds a count query plus a page query,
 * filtering out rows with isdel or is_check set and optionally filtering by class. It then copies
 * each row's fields into a JSON array. Every response carries type, msg and errorCode, and list
 * responses add pagesize and counts. The three-argument list method and the request-driven list
 * method share the same query logic; the three-argument one delegates to the overload that takes a
 * caller-supplied Base. Failures are logged and turned into errorCode -99 rather than thrown,
 * except in that Base-taking overload.
 */
package com.lorrorix.plat.shopmall;

import com.baje.sz.ajax.AjaxXml;
import com.baje.sz.ajax.LogUtility;
import com.baje.sz.db.Base;
import com.baje.sz.db.Dbc;
import com.baje.sz.db.DbcFactory;
import com.baje.sz.util.Doc;
import com.baje.sz.util.RequestUtil;
import com.baje.sz.util.Selectic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Holds no fields; each method gets its own Dbc from DbcFactory and closes it before returning, so
 * calls on one instance share no state.
 */
public class ProductApi {
	
	/**
	 * 商品-接口-获取栏目下的商品
	 * @param request
	 * @return
	 */
	public JSONObject getProductList(HttpServletRequest request){
		
		JSONObject backjson = new JSONObject();

		Dbc dbc = DbcFactory.getBbsInstance();
		Base base = new Base();
		
		//日志标题
		String logtitle="商品-接口-获取列表";
		
		//获取前台参数
		String ajaxRequest = "";

		try {
			dbc.openConn();
			base.setDbc(dbc);
	
			// Captured before any query runs so that the catch block can log the raw request
			// parameters if a later step fails.
			ajaxRequest = AjaxXml.getParameterStr(request);
			
			RequestUtil ru = new RequestUtil(request);
			
			//获取请求参数
			int class_id = ru.getInt("class_id");
			int pages = ru.getInt("pages");
			int counts = 0;
			// A pn of 0 (also what a missing parameter yields if getInt returns 0) becomes a page
			// size of 15, while -1 is kept as the "no paging" marker below.
			int pn = ru.getInt("pn");
			if(pn==0) pn = 15;
			
			
			// Soft-deleted or unchecked products never appear; a class_id of 0 or less leaves the
			// class filter off, so every product is listed.
			String wheres = "where  isdel=0 and is_check=0 ";
			List sqllist = new ArrayList();

			if(class_id>0){
				wheres += " and class_id=?";
				// The same parameter list feeds both the count query and the row query, so their
				// placeholders must stay in step with wheres.
				sqllist.add(class_id);
			}
			
			String table = "pro_product";
			String fields = "id,pro_model,title,sub_title,class_id,market_price,sale_price,mark_pic,big_pic,stock_num,summary";
			String order = " order by index_order_num desc,id desc";
			String sql = "";
			
			Doc countdoc = null;
			int pagesize = 0;
			
			//声明数组
			JSONArray dataArray = new JSONArray();
			
			//先检索总数
			countdoc = base.executeQuery2Docs("select count(id) as counts from "+table+" "+wheres, sqllist,
					1)[0];

			// counts stays 0 when the count row is missing or empty, so an empty table reports
			// counts 0 rather than failing.
			if (countdoc != null && (!countdoc.isEmpty()) && countdoc.getIn("counts") > 0) {
				counts = countdoc.getIn("counts");
			}

			Selectic utildb = new Selectic();

			// 拼写SQL语句
			if (pn == -1) {
				// With pn == -1 the whole filtered set is returned unpaged, and pagesize stays 0
				// so the page-range check below is skipped.
				sql = "select " + fields + " from " + table + " " + wheres + order;
			} else {
				sql = utildb.getPageSql(pages, pn, counts, table, wheres, fields, order);
				// pagesize is computed from the same counts and pn that built the page SQL, so the
				// range test that follows compares pages against that same pagination.
				pagesize = utildb.getPageSize(counts, pn);
				//说明超出了页数
				if(pages>pagesize){

					// An out-of-range page is answered as a success with an empty array and no row
					// query, so the client can tell it has read past the end.
					backjson.put("type", true);
	    			backjson.put("msg", "获取成功");
	    			backjson.put("errorCode", 0);
	    			backjson.put("pagesize", pagesize);
	    			backjson.put("counts", counts);
	    			backjson.put("dataArray", dataArray.toString());
	    			return backjson;
				}
			}
			List list = base.executeQuery2List(sql, sqllist );
			if(list != null && (!list.isEmpty())){
				//声明数组对象
				Iterator its = list.iterator();
				while (its.hasNext()) {
					Doc doc = (Doc) its.next();

					//声明Json对象
					JSONObject datajson = new JSONObject();
					
					// Numeric columns are read with getIn and text columns with get; summary alone
					// is passed through changeAreatoHTML before output.
					datajson.put("id",doc.getIn("id"));
					datajson.put("pro_model",doc.get("pro_model"));
					datajson.put("title",doc.get("title"));
					datajson.put("sub_title",doc.get("sub_title"));
					datajson.put("class_id",doc.getIn("class_id"));
					datajson.put("market_price",doc.getIn("market_price"));
					datajson.put("sale_price",doc.getIn("sale_price"));
					datajson.put("mark_pic",doc.get("mark_pic"));
					datajson.put("big_pic",doc.get("big_pic"));
					datajson.put("stock_num",doc.getIn("stock_num"));
					datajson.put("summary",AjaxXml.changeAreatoHTML(doc.get("summary")));
					
					//加入到数组对象中
					dataArray.add(datajson);
				}
			}

			backjson.put("type", true);
			backjson.put("msg", "获取成功");
			backjson.put("errorCode", 0);
			backjson.put("pagesize", pagesize);
			backjson.put("counts", counts);
			// dataArray is put as JSON text, which json-lib turns back into the array itself, so
			// clients get a nested array.
			backjson.put("dataArray", dataArray.toString());
			
		} catch (Exception e) {
			// rollback
			base.rollback();

			//打印日志
			LogUtility.log(e, logtitle + "\r\n" + ajaxRequest + "\r\n ");
			
			// print the stack trace
			e.printStackTrace();
			
			// The -99 code with type false is the only way callers learn of a failure, because the
			// exception itself is not rethrown.
			backjson.put("type", false);
			backjson.put("msg", "系统忙，请稍候再试");
			backjson.put("errorCode", -99);
			
		} finally {
			// Runs on the early returns too, so the connection is closed whichever path the method
			// leaves by.
			dbc.closeConn();
		}
		
		return backjson;
	}
	/**
	 * 通过栏目id获取栏目下商品列表
	 * @param class_id
	 * @return
	 */
	public JSONObject getProductList(int class_id,int pages,int pn){
		JSONObject backjson = new JSONObject();

		Dbc dbc = DbcFactory.getBbsInstance();
		Base base = new Base();
		
		//日志标题
		String logtitle="商品-接口-获取列表";

		try {
			dbc.openConn();
			base.setDbc(dbc);
	
			// Reuses this Base with its connection already open; any exception from the delegate
			// is caught below and mapped to -99.
			return getProductList( class_id,pages,pn,base);
			
		} catch (Exception e) {
			// rollback
			base.rollback();

			//打印日志
			LogUtility.log(e, logtitle);
			
			// print the stack trace
			e.printStackTrace();
			
			backjson.put("type", false);
			backjson.put("msg", "系统忙，请稍候再试");
			backjson.put("errorCode", -99);
			
		} finally {
			dbc.closeConn();
		}
		
		// Reached only after an exception, since a successful delegate call returns from inside
		// the try.
		return backjson;
	}
	/**
	 * 获取栏目下的商品
	 * @param class_id
	 * @param pages
	 * @param pn
	 * @param base
	 * @return
	 * @throws Exception
	 */
	public JSONObject getProductList(int class_id,int pages,int pn,Base base)throws Exception{
		// Requires base to hold an open Dbc already, and leaves opening, closing and error
		// handling to the caller by letting exceptions propagate. With pn 0 it pages 15 rows at a
		// time, and with pn -1 it returns every matching row unpaged.
		JSONObject backjson = new JSONObject();
		int counts = 0;
		if(pn==0) pn = 15;
		
		String wheres = "where  isdel=0 and is_check=0 ";
		List sqllist = new ArrayList();

		if(class_id>0){
			wheres += " and class_id=?";
			sqllist.add(class_id);
		}
		
		String table = "pro_product";
		String fields = "id,pro_model,title,sub_title,class_id,market_price,sale_price,mark_pic,big_pic,stock_num,summary";
		String order = " order by index_order_num desc,id desc";
		String sql = "";
		
		Doc countdoc = null;
		int pagesize = 0;
		
		//声明数组
		JSONArray dataArray = new JSONArray();
		
		//先检索总数
		countdoc = base.executeQuery2Docs("select count(id) as counts from "+table+" "+wheres, sqllist,
				1)[0];

		if (countdoc != null && (!countdoc.isEmpty()) && countdoc.getIn("counts") > 0) {
			counts = countdoc.getIn("counts");
		}

		Selectic utildb = new Selectic();

		// 拼写SQL语句
		if (pn == -1) {
			sql = "select " + fields + " from " + table + " " + wheres + order;
		} else {
			sql = utildb.getPageSql(pages, pn, counts, table, wheres, fields, order);
			// pagesize is computed here only; for pn -1 the response reports pagesize 0.
			pagesize = utildb.getPageSize(counts, pn);
			//说明超出了页数
			if(pages>pagesize){

				backjson.put("type", true);
    			backjson.put("msg", "获取成功");
    			backjson.put("errorCode", 0);
    			backjson.put("pagesize", pagesize);
    			backjson.put("counts", counts);
    			backjson.put("dataArray", dataArray.toString());
    			return backjson;
			}
		}
		// Runs the paged or unpaged SQL chosen above with the class parameter, if any, bound.
		List list = base.executeQuery2List(sql, sqllist );
		if(list != null && (!list.isEmpty())){
			//声明数组对象
			Iterator its = list.iterator();
			while (its.hasNext()) {
				Doc doc = (Doc) its.next();

				//声明Json对象
				JSONObject datajson = new JSONObject();
				
				datajson.put("id",doc.getIn("id"));
				datajson.put("pro_model",doc.get("pro_model"));
				datajson.put("title",doc.get("title"));
				datajson.put("sub_title",doc.get("sub_title"));
				datajson.put("class_id",doc.getIn("class_id"));
				datajson.put("market_price",doc.getIn("market_price"));
				datajson.put("sale_price",doc.getIn("sale_price"));
				datajson.put("mark_pic",doc.get("mark_pic"));
				datajson.put("big_pic",doc.get("big_pic"));
				datajson.put("stock_num",doc.getIn("stock_num"));
				datajson.put("summary",AjaxXml.changeAreatoHTML(doc.get("summary")));
				
				//加入到数组对象中
				dataArray.add(datajson);
			}
		}

		backjson.put("type", true);
		backjson.put("msg", "获取成功");
		backjson.put("errorCode", 0);
		backjson.put("pagesize", pagesize);
		backjson.put("counts", counts);
		backjson.put("dataArray", dataArray.toString());
		
		return backjson;
	}
	/**
	 * 通过栏目的英文名，获取栏目下的商品
	 * @param classename
	 * @return
	 */
	public JSONObject getProductListByClassEname(String classename,int pages,int pn){
		
		JSONObject backjson = new JSONObject();

		Dbc dbc = DbcFactory.getBbsInstance();
		Base base = new Base();
		
		//日志标题
		String logtitle="商品-接口-通过栏目的英文名，获取栏目下的商品";
		
		//获取前台参数
		String ajaxRequest = "";

		try {
			dbc.openConn();
			base.setDbc(dbc);
	
			// Only the first matching row is used, so if several live classes share an
			// eclass_name, the one returned first wins.
			Doc classDoc = base.executeQuery2Docs("select id from pro_class where eclass_name=? and isdel=0",
					new Object[] { classename }, 1)[0];
			// An unknown or deleted class name is reported with errorCode 90003 while type stays
			// true, so clients must check errorCode, not only type.
			if (classDoc == null || classDoc.isEmpty()) {
				backjson.put("type", true);
				backjson.put("msg", "栏目不存在");
				backjson.put("errorCode", 90003);
				return backjson;
			}
			int class_id = classDoc.getIn("id");
			
			int counts = 0;
			if(pn==0) pn = 15;
			
			String wheres = "where  isdel=0 and is_check=0 ";
			List sqllist = new ArrayList();

			// A class row whose id is 0 or less would drop the class filter and list all products,
			// as in the id-based list methods.
			if(class_id>0){
				wheres += " and class_id=?";
				sqllist.add(class_id);
			}
			
			String table = "pro_product";
			// Same columns as the id-based listing plus str1 and str2, which are added to each
			// item below.
			String fields = "id,pro_model,title,sub_title,class_id,market_price,sale_price,mark_pic,big_pic,stock_num,summary,str1,str2";
			String order = " order by index_order_num desc,id desc";
			String sql = "";
			
			Doc countdoc = null;
			int pagesize = 0;
			
			//声明数组
			JSONArray dataArray = new JSONArray();
			
			//先检索总数
			countdoc = base.executeQuery2Docs("select count(id) as counts from "+table+" "+wheres, sqllist,
					1)[0];

			if (countdoc != null && (!countdoc.isEmpty()) && countdoc.getIn("counts") > 0) {
				counts = countdoc.getIn("counts");
			}

			Selectic utildb = new Selectic();

			// 拼写SQL语句
			if (pn == -1) {
				sql = "select " + fields + " from " + table + " " + wheres + order;
			} else {
				sql = utildb.getPageSql(pages, pn, counts, table, wheres, fields, order);
				pagesize = utildb.getPageSize(counts, pn);
				//说明超出了页数
				if(pages>pagesize){

					backjson.put("type", true);
	    			backjson.put("msg", "获取成功");
	    			backjson.put("errorCode", 0);
	    			backjson.put("pagesize", pagesize);
	    			backjson.put("counts", counts);
	    			backjson.put("dataArray", dataArray.toString());
	    			// As in the other list methods, requesting a page past the last one yields an
	    			// empty dataArray with type true.
	    			return backjson;
				}
			}
			List list = base.executeQuery2List(sql, sqllist );
			if(list != null && (!list.isEmpty())){
				//声明数组对象
				Iterator its = list.iterator();
				while (its.hasNext()) {
					Doc doc = (Doc) its.next();

					//声明Json对象
					JSONObject datajson = new JSONObject();
					
					datajson.put("id",doc.getIn("id"));
					datajson.put("pro_model",doc.get("pro_model"));
					datajson.put("title",doc.get("title"));
					datajson.put("sub_title",doc.get("sub_title"));
					datajson.put("class_id",doc.getIn("class_id"));
					datajson.put("market_price",doc.getIn("market_price"));
					datajson.put("sale_price",doc.getIn("sale_price"));
					datajson.put("mark_pic",doc.get("mark_pic"));
					datajson.put("big_pic",doc.get("big_pic"));
					datajson.put("stock_num",doc.getIn("stock_num"));
					datajson.put("summary",AjaxXml.changeAreatoHTML(doc.get("summary")));
					// These two extra fields appear only in this class-name listing and in the
					// detail response.
					datajson.put("str1",doc.get("str1"));
					datajson.put("str2",doc.get("str2"));
					
					//加入到数组对象中
					dataArray.add(datajson);
				}
			}

			backjson.put("type", true);
			backjson.put("msg", "获取成功");
			backjson.put("errorCode", 0);
			backjson.put("pagesize", pagesize);
			backjson.put("counts", counts);
			backjson.put("dataArray", dataArray.toString());
			
		} catch (Exception e) {
			// rollback
			base.rollback();

			//打印日志
			LogUtility.log(e, logtitle + "\r\n" + ajaxRequest + "\r\n ");
			
			// print the stack trace
			e.printStackTrace();
			
			backjson.put("type", false);
			backjson.put("msg", "系统忙，请稍候再试");
			backjson.put("errorCode", -99);
			
		} finally {
			// Also closes the connection after the early "class missing" return.
			dbc.closeConn();
		}
		
		return backjson;
	}
	/**
	 * 获取商品详情
	 * @param request
	 * @return
	 */
	public JSONObject getProductDetail(HttpServletRequest request){
		JSONObject backjson = new JSONObject();

		Dbc dbc = DbcFactory.getBbsInstance();
		Base base = new Base();
		
		//日志标题
		String logtitle="商品-接口-获取商品详情";
		
		//获取前台参数
		String ajaxRequest = "";

		try {
			dbc.openConn();
			base.setDbc(dbc);
	
			// Stored first so the error log carries the request parameters even if the lookup
			// fails.
			ajaxRequest = AjaxXml.getParameterStr(request);
			
			RequestUtil ru = new RequestUtil(request);
			
			//获取请求参数
			int product_id = ru.getInt("product_id");

			//通过商品id获取商品信息
			Doc doc = base.executeQuery2Docs("select id,pro_model,title,sub_title,class_id,market_price,sale_price,mark_pic,big_pic,stock_num,summary,content,str1,str2,str3 from pro_product where id=? and isdel=0 and is_check=0", new Object[] { product_id }, 1)[0];
			// Products that are deleted or unchecked are reported the same way as ones that do not
			// exist: errorCode 91005 with type true.
			if (doc == null || doc.isEmpty()) {
				backjson.put("type", true);
				backjson.put("msg", "商品不存在");
				backjson.put("errorCode", 91005);
				return backjson;
			}
			// Unlike the list methods, the product fields are placed directly on the top-level
			// response next to type, msg and errorCode, not inside a dataArray.
			backjson.put("id",doc.getIn("id"));
			backjson.put("pro_model",doc.get("pro_model"));
			backjson.put("title",doc.get("title"));
			backjson.put("sub_title",doc.get("sub_title"));
			backjson.put("class_id",doc.getIn("class_id"));
			backjson.put("market_price",doc.getIn("market_price"));
			backjson.put("sale_price",doc.getIn("sale_price"));
			backjson.put("mark_pic",doc.get("mark_pic"));
			backjson.put("big_pic",doc.get("big_pic"));
			backjson.put("stock_num",doc.getIn("stock_num"));
			backjson.put("summary",AjaxXml.changeAreatoHTML(doc.get("summary")));
			// content goes out as stored, whereas summary above is converted with
			// changeAreatoHTML.
			backjson.put("content",doc.get("content"));
			backjson.put("str1",doc.get("str1"));
			backjson.put("str2",doc.get("str2"));
			backjson.put("str3",doc.get("str3"));
			
			backjson.put("type", true);
			backjson.put("msg", "获取成功");
			backjson.put("errorCode", 0);
			
		} catch (Exception e) {
			// rollback
			base.rollback();

			//打印日志
			LogUtility.log(e, logtitle + "\r\n" + ajaxRequest + "\r\n ");
			
			// print the stack trace
			e.printStackTrace();
			
			// On failure the response may already hold some product fields written before the
			// exception, alongside type false and -99.
			backjson.put("type", false);
			backjson.put("msg", "系统忙，请稍候再试");
			backjson.put("errorCode", -99);
			
		} finally {
			dbc.closeConn();
		}
		
		return backjson;
	}
}
