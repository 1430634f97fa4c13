/*
 * Takes a shop order from creation through payment and lists a user's orders. setOrderAddNoCart
 * checks the product, price and stock, then writes a detail row, raises the product's orders_num
 * and inserts the order. setOrderPayBefore checks the order again, soft-deletes pending payment
 * logs and inserts a new pending log. The success and failure callbacks then settle that log, and
 * success adds the bought quantity to succ_orders_num, which the stock checks subtract. Methods
 * that take a Base use the caller's connection, while getMyOrder opens and closes its own.
 */
package com.lorrorix.plat.shopmall;

import com.baje.sz.ajax.AjaxXml;
import com.baje.sz.ajax.LogUtility;
import com.baje.sz.db.Base;
import com.baje.sz.db.Dbc;
import com.baje.sz.db.DbcFactory;
import com.baje.sz.util.Doc;
import com.baje.sz.util.RequestUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class OrderApi {
	/**
	 * Appends user_id, left-padded with zeros to five digits, to the timestamp from
	 * AjaxXml.getTimestamp("now"); for example user_id 42 gives "00042", while 123456 is appended
	 * unpadded and makes a longer number.
	 */
	public String orderNoCreate(String create_time,int user_id)throws Exception{
		String orderNo=AjaxXml.getTimestamp("now")+"";
		if(user_id<10){
			orderNo+="0000"+user_id;
		}else if(user_id<100){
			orderNo+="000"+user_id;
		}
		else if(user_id<1000){
			orderNo+="00"+user_id;
		}
		else if(user_id<10000){
			orderNo+="0"+user_id;
		}else{
			orderNo+=user_id;
		}
		return orderNo;
	}
	//setOrderAddNoCart 下单到未付款之间的正式订单创建动作
	public JSONObject setOrderAddNoCart(HttpServletRequest request,
			  HttpServletResponse response,int create_time,Base base) throws Exception {
		JSONObject backjson=new JSONObject();
		Doc doc=null;
		RequestUtil ru=new RequestUtil(request);
		int order_type=ru.getInt("order_type");
		int userid=ru.getInt("userid");
		int product_id=ru.getInt("product_id");
		int buy_num=ru.getInt("buy_num");
		int pay_price=ru.getInt("pay_price");
		int pay_mode=ru.getInt("pay_mode");
		String contact_name=ru.getString("contact_name");
		String contact_phone=ru.getString("contact_phone");
		String contact_mobile=ru.getString("contact_mobile");
		String contact_province=ru.getString("contact_province");
		String contact_city=ru.getString("contact_city");
		String contact_area=ru.getString("contact_area");
		String contact_address=ru.getString("contact_address");
		String contact_code=ru.getString("contact_code");
		String message=ru.getString("message");
		
		String orderNo=orderNoCreate(create_time+"",userid);
		doc=(base.executeQuery2Docs("select id from pro_order where order_no=?",
				new Object[]{orderNo},1))[0];
		// Only one lookup is made: if the number exists, "_2" is appended and the suffixed number
		// is used without another query.
		if(doc!=null&&!doc.isEmpty()){orderNo+="_2";}
		Doc proDoc=(base.executeQuery2Docs("select market_price,sale_price,stock_num,succ_orders_num from pro_product where id=? and isdel=0 and is_check=0",
				new Object[]{product_id},1))[0];
		// Error replies still set type to true, so callers tell failure from success only by a
		// nonzero errorCode.
		if(proDoc==null||proDoc.isEmpty()){
			backjson.put("type",true);backjson.put("errorCode",91005);
			backjson.put("msg","商品不存在");return backjson;
		}
		//下单验证价格
		if(pay_price!=(buy_num*proDoc.getIn("sale_price"))){
			backjson.put("type",true);backjson.put("errorCode",91006);
			backjson.put("msg","价格不对，请重新下单");return backjson;
		}
		//下单验证库存
		if(proDoc.getIn("stock_num")>-1){
			if(buy_num>(proDoc.getIn("stock_num")-proDoc.getIn("succ_orders_num"))){
				backjson.put("type",true);backjson.put("errorCode",91007);
				backjson.put("msg","商品库存不足，请稍候再试");return backjson;
			}
		}
		//创建订单详情
		String detailSql="insert into pro_order_detail (mem_userid,order_no,pro_id,buy_num,market_price,sale_price,create_time)"
				+" values (?,?,?,?,?,?,?)";
		// Values are added in the same order as the column list of detailSql, since the
		// placeholders are positional.
		List detailList=new ArrayList();
		detailList.add(userid);
		detailList.add(orderNo);
		detailList.add(product_id);
		detailList.add(buy_num);
		detailList.add(proDoc.getI("market_price"));
		detailList.add(proDoc.getI("sale_price"));
		detailList.add(create_time);
		base.executeUpdate(detailSql,detailList);
		//商品销量跟随改变
		base.executeUpdate("update pro_product set orders_num=orders_num+? where id=?",
				new Object[]{buy_num,product_id});
		//创建订单
		String sql="insert into pro_order (order_type,mem_userid,order_no,total_market_price,total_sale_price"
				+",total_pay_price,create_time,logistics_mode,pay_mode,contact_name,contact_phone"
				+",contact_mobile,contact_province,contact_city,contact_area,contact_address,contact_code"
				+",logistics_cost,message"
				+") values (?,?,?,?,?"
				+",?,?,?,?,?,?"
				+",?,?,?,?,?,?"
				+",?,?"
				+")";
		// The 19 values line up with the 19 placeholders; total_sale_price and total_pay_price
		// both take pay_price, logistics_mode is an empty string and logistics_cost is 0.
		List sqlList=new ArrayList();
		sqlList.add(order_type);
		sqlList.add(userid);
		sqlList.add(orderNo);
		// Market total is buy_num × market_price, for example 3 × 2500 = 7500.
		sqlList.add(buy_num*proDoc.getIn("market_price"));
		sqlList.add(pay_price);
		sqlList.add(pay_price);
		sqlList.add(create_time);
		sqlList.add("");
		sqlList.add(pay_mode);
		sqlList.add(contact_name);
		sqlList.add(contact_phone);
		sqlList.add(contact_mobile);
		sqlList.add(contact_province);
		sqlList.add(contact_city);
		sqlList.add(contact_area);
		sqlList.add(contact_address);
		sqlList.add(contact_code);
		sqlList.add(0);
		sqlList.add(message);
		base.executeUpdate(sql,sqlList);
		backjson.put("type",true);backjson.put("errorCode",0);
		backjson.put("msg","成功下单");
		// The returned order_no is the key that setOrderPayBefore and both payment callbacks look
		// orders up by.
		backjson.put("order_no",orderNo);
		return backjson;
	}
	
	//setOrderPayBefore 订单创建后未支付前的收集信息和处理动作
	public JSONObject setOrderPayBefore(HttpServletRequest request,
			  HttpServletResponse response,int create_time,Base base) throws Exception {
		JSONObject backjson=new JSONObject();
		Doc orderDoc=null,orderDetailDoc=null,productDoc=null;
		RequestUtil ru=new RequestUtil(request);
		int userid=ru.getInt("userid");
		String order_no=ru.getString("order_no");
		int pay_price=ru.getInt("pay_price");
		int pay_mode=ru.getInt("pay_mode");
		String remark=ru.getString("remark");
		//订单状态
		orderDoc=(base.executeQuery2Docs("select id,total_pay_price from pro_order where order_no=? and mem_userid=? and isdel=0",
				new Object[]{order_no,userid},1))[0];
		if(orderDoc==null||orderDoc.isEmpty()){
			backjson.put("type",true);backjson.put("errorCode",92001);
			backjson.put("msg","订单不存在");return backjson;
		}
		//订单详情和商品状态
		if(orderDoc.getIn("total_pay_price")!=pay_price){
			backjson.put("type",true);backjson.put("errorCode",92002);
			backjson.put("msg","订单价格不对，请重新下单");return backjson;
		}
		// Only the first detail row is read, so the checks below cover one product per order.
		orderDetailDoc=(base.executeQuery2Docs("select pro_id,buy_num from pro_order_detail where order_no=? and mem_userid=? and isdel=0",
				new Object[]{order_no,userid},1))[0];
		if(orderDetailDoc==null||orderDetailDoc.isEmpty()){
			backjson.put("type",true);backjson.put("errorCode",92001);
			backjson.put("msg","订单不存在");return backjson;
		}
		productDoc=(base.executeQuery2Docs("select market_price,sale_price,stock_num,succ_orders_num from pro_product where id=? and isdel=0 and is_check=0",
				new Object[]{orderDetailDoc.getI("pro_id")},1))[0];
		if(productDoc==null||productDoc.isEmpty()){
			backjson.put("type",true);backjson.put("errorCode",91005);
			backjson.put("msg","商品不存在");return backjson;
		}
		//下单验证价格
		if(pay_price!=(orderDetailDoc.getIn("buy_num")*productDoc.getIn("sale_price"))){
			backjson.put("type",true);backjson.put("errorCode",91006);
			backjson.put("msg","价格不对，请重新下单");return backjson;
		}
		//下单验证库存
		if(productDoc.getIn("stock_num")>-1){
			if(orderDetailDoc.getIn("buy_num")>(productDoc.getIn("stock_num")-productDoc.getIn("succ_orders_num"))){
				backjson.put("type",true);backjson.put("errorCode",91007);
				backjson.put("msg","商品库存不足，请稍候再试");return backjson;
			}
		}
		//原日志设置为已删除
		base.executeUpdate("update pro_order_pay_log set isdel=1 where order_no=? and mem_userid=? and isdel=0 and pay_status=0",
				new Object[]{order_no,userid});
		//创建日志
		String sql="insert into pro_order_pay_log (mem_userid,order_id,order_no,pay_time,pay_mode,pay_money,create_ip,create_time,remark)"
				+" values (?,?,?,?,?,?,?,?,?)";
		// pay_time and create_time both take create_time; create_ip comes from ru.getIps().
		List sqllist=new ArrayList();
		sqllist.add(userid);
		sqllist.add(orderDoc.getI("id"));
		sqllist.add(order_no);
		sqllist.add(create_time);
		sqllist.add(pay_mode);
		sqllist.add(pay_price);
		sqllist.add(ru.getIps());
		sqllist.add(create_time);
		sqllist.add(remark);
		base.executeUpdate(sql,sqllist);
		backjson.put("type",true);backjson.put("errorCode",0);
		backjson.put("msg","操作成功");
		return backjson;
	}
	//setOrderPaySuccess 支付成功回调接口
	public JSONObject setOrderPaySuccess(int userid,String order_no,int create_time,String pay_no,Base base) throws Exception {
		JSONObject backjson=new JSONObject();
		Doc orderDetailDoc=null;
		orderDetailDoc=(base.executeQuery2Docs("select pro_id,buy_num from pro_order_detail where order_no=? and mem_userid=? and isdel=0",
				new Object[]{order_no,userid},1))[0];
		if(orderDetailDoc==null||orderDetailDoc.isEmpty()){
			backjson.put("type",true);backjson.put("errorCode",92001);
			backjson.put("msg","订单不存在");return backjson;
		}
		//修改订单
		base.executeUpdate("update pro_order set trade_status=1,pay_time=?,pay_no=? where order_no=? and mem_userid=?",
				new Object[]{create_time,pay_no,order_no,userid});
		//修改对应付款日志
		base.executeUpdate("update pro_order_pay_log set pay_time=?,pay_mode_coding=?,pay_status=1 where order_no=? and mem_userid=? and isdel=0 and pay_status=0",
				new Object[]{create_time,pay_no,order_no,userid});
		//产品相关
		base.executeUpdate("update pro_product set succ_orders_num=succ_orders_num+? where id=?",
				new Object[]{orderDetailDoc.getI("buy_num"),orderDetailDoc.getI("pro_id")});
		backjson.put("type",true);backjson.put("errorCode",0);
		backjson.put("msg","处理成功");
		return backjson;
	}
	//setOrderPayFail 支付失败回调接口
	public JSONObject setOrderPayFail(int userid,String order_no,int create_time,Base base) throws Exception {
		JSONObject backjson=new JSONObject();
		//修改订单日志
		base.executeUpdate("update pro_order_pay_log set pay_time=?,pay_status=-1 where order_no=? and mem_userid=? and isdel=0 and pay_status=0",
				new Object[]{create_time,order_no,userid});
		backjson.put("type",true);backjson.put("errorCode",0);
		backjson.put("msg","处理成功");
		return backjson;
	}
	//getMyOrder 获取我的订单列表
	public JSONObject getMyOrder(int userid){
		JSONObject backjson=new JSONObject();
		Doc proDoc=null,detailDoc=null;
		Dbc dbc=DbcFactory.getBbsInstance();
		Base base=new Base();
		String logtitle="订单-接口-获取我的订单列表";
		String ajaxRequest="";
		List<Doc> list;
		JSONArray dataArray;
		JSONObject dataJson;
		try{
			dbc.openConn();
			base.setDbc(dbc);
			list=base.executeQuery2List("select order_no,total_market_price,total_pay_price,trade_status,create_time from pro_order where mem_userid=? and isdel=0",new Object[]{userid});
			dataArray=new JSONArray();
			if(list!=null&&!list.isEmpty()){
				for(Doc item:list){
					dataJson=new JSONObject();
					detailDoc=(base.executeQuery2Docs("select pro_id,buy_num,sale_price from pro_order_detail where order_no=? and mem_userid=? and isdel=0 limit 1",
							new Object[]{item.get("order_no"),userid},1))[0];
					if(detailDoc!=null&&!detailDoc.isEmpty()){
						// Unlike the ordering checks, this lookup does not filter on isdel or
						// is_check, so orders for products deleted since still appear.
						proDoc=(base.executeQuery2Docs("select id,title,mark_pic,str1,str2 from pro_product where id=? limit 1",
								new Object[]{detailDoc.getI("pro_id")},1))[0];
						if(proDoc!=null&&!proDoc.isEmpty()){
							dataJson.put("product_id", proDoc.getIn("id"));
							dataJson.put("product_title", proDoc.get("title"));
							dataJson.put("product_mark_pic", proDoc.get("mark_pic"));
							dataJson.put("product_str1", proDoc.get("str1"));
							dataJson.put("product_str2", proDoc.get("str2"));
							dataJson.put("buy_num", detailDoc.getIn("buy_num"));
							dataJson.put("sale_price", detailDoc.getIn("sale_price"));
							dataJson.put("total_market_price", item.getIn("total_market_price"));
							dataJson.put("create_time", item.get("create_time"));
							dataArray.add(dataJson);
						}
					}
				}
			}
			backjson.put("type",true);backjson.put("msg","获取成功");backjson.put("errorCode",0);
			backjson.put("dataArray", dataArray);
		}catch(Exception e){
			base.rollback();
			LogUtility.log(e,logtitle+"\r\n"+ajaxRequest+"\r\n ");
			e.printStackTrace();
			backjson.put("type",false);backjson.put("msg","系统忙，请稍候再试");backjson.put("errorCode",-99);
		}finally{
			dbc.closeConn();
		}
		return backjson;
	}
}
