/*
 * Handles admin requests that create, edit, soft-delete and flag rows in pro_product, each
 * returning a JSONObject with type, msg and errorCode. Every method follows the same path: open a
 * connection from DbcFactory, bind it to a Base, read parameters through RequestUtil, validate,
 * run the SQL, and write a system log through LogOpt on that same Base before committing. Any
 * exception rolls back, logs the request, and returns errorCode -99 with a busy message. The
 * connection is closed in finally on every path. Deletion only sets isdel=1, and the lookups here
 * only see rows with isdel=0.
 */
package com.lorrorix.plat.shopmall;

import com.baje.sz.ajax.AjaxXml;
import com.baje.sz.ajax.LogUtility;
import com.baje.sz.db.Base;
import com.baje.sz.db.Dbc;
import com.baje.sz.db.DbcFactory;
import com.baje.sz.util.Doc;
import com.baje.sz.util.RequestUtil;
import com.baje.sz.util.StringUtil;
import com.lorrorix.plat.syslog.LogOpt;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

public class ProductOpt {
	//产品编辑
		public JSONObject setProductEdit(HttpServletRequest request,int userid,String username,int gym_group_id, int gym_id,int log_type)  {
			JSONObject back = new JSONObject();
			Dbc dbc = DbcFactory.getBbsInstance();
			Base base = new Base();
			String logtitle = "商品-编辑";
			String ajaxRequest = "";
			try {
				dbc.openConn();
				// Writes stay pending until base.commit() at the end, so the product row and its
				// log row succeed or roll back together.
				base.setDbc(dbc,false);	
				// Captured before parsing so the catch block can log the raw request even if a
				// later read throws.
				ajaxRequest = AjaxXml.getParameterStr(request);
				RequestUtil ru = new RequestUtil(request);
				int id = ru.getInt("id");
				String pro_serials = ru.getString("pro_serials");	
				String title = ru.getString("title");
				String pro_model = ru.getString("pro_model");
				
				if(title.equals("")){
					back.put("type", false);
					back.put("msg", "商品名称不能为空");
					back.put("errorCode", 91001);
					return back;
				}
				// A product with an empty model is rejected, because the model is the key used for
				// the duplicate check below.
				if(title.equals("")||pro_model.equals("")){
					back.put("type", false);
					back.put("errorCode",91002 );
					back.put("msg","型号不能为空" );
					return back;
				}
				String sub_title = ru.getString("sub_title");
				int   class_id = ru.getInt("class_id");
				if(class_id<=0){
					back.put("type", false);
					back.put("msg", "商品主栏目不能为空");
					back.put("errorCode", 91003);
					return back;
				}
				int   sub_class_id = ru.getInt("sub_class_id");
				int   pro_class_two = ru.getInt("pro_class_two");
				int   pro_class_three = ru.getInt("pro_class_three");
				// Prices arrive as decimal strings and are stored in cents. Math.round matters
				// here: "0.29" times 100 is 28.999999999999996, which rounds to 29, whereas a
				// plain int cast would store 28.
				int   market_price = (int)Math.round(AjaxXml.getDouble(ru.getString("market_price")) * 100);//价格保存到数据库都用分表示
				int   sale_price = (int)Math.round(AjaxXml.getDouble(ru.getString("sale_price")) * 100);//价格保存到数据库都用分表示						
				String mark_pic = ru.getString("mark_pic");
				String big_pic = ru.getString("big_pic");		
				int   stock_num = ru.getInt("stock_num");	
				int   is_check = ru.getInt("is_check");
				int    class_order_num = ru.getInt("class_order_num");	
				int    index_order_num = ru.getInt("index_order_num");	
				// The summary goes through changeAreatoHTML. The content is unescaped, and then
				// every "^…" sequence becomes "&".
				String summary =AjaxXml.changeAreatoHTML(ru.getString("summary"));
				String content = ru.getString("content");
				content = AjaxXml.unescape(content);
				content = StringUtil.replace(content,"^…","&");
				int    is_recommend = ru.getInt("is_recommend");	
				String str1 = ru.getString("str1");
				String str2 = ru.getString("str2");
				String str3 = ru.getString("str3");
				String str4 = ru.getString("str4");
				String str5 = ru.getString("str5");
			
				//receive pro_parame
				StringBuffer pro_para = new StringBuffer(",");
				// Builds a comma-wrapped list of exactly 15 slots, with any non-positive value
				// stored as 0. For example, pro_para1=3 and the rest unset gives
				// ",3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,", so each slot can be matched as ",n,".
				for(int p = 1 ; p<=15 ;p++){	
					if(ru.getInt("pro_para"+p)>0){
						pro_para.append(ru.getInt("pro_para"+p)+",");
					}else{
						pro_para.append("0,");
					}
				}
				String sql = "";
				List sqllist = new ArrayList();			
				int create_time = AjaxXml.getTimestamp("now");
				// Only the first returned Doc is used. A match means another live product already
				// has this model in the same main category.
				Doc   gdoc = base.executeQuery2Docs("select id from pro_product where pro_model=? and class_id=? and isdel=0",new Object[]{pro_model,new Integer(class_id)},1)[0];
				if(id==0){
					if(gdoc!=null&&!gdoc.isEmpty()){
						back.put("type", false);
						back.put("msg", "商品型号已经存在");
						back.put("errorCode",91004);
						return back;
					}
					sql = "insert into pro_product(pro_model,pro_serials,title,sub_title,class_id,sub_class_id,pro_class_two,pro_class_three,market_price,sale_price,mark_pic,big_pic,stock_num,is_check,class_order_num,index_order_num,summary,content,pro_para,is_recommend,str1,str2,str3,str4,str5,create_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				}else{//编辑
					// When editing, a match whose id equals the edited row is the row itself, so
					// keeping the same model is allowed.
					if(gdoc!=null&&!gdoc.isEmpty()&&gdoc.getIn("id")!=id){//型号已经存在
						back.put("type", false);
						back.put("msg", "商品型号已经存在");
						back.put("errorCode",91004);
						return back;
					}else{//更新
						sql = "update pro_product set pro_model=?,pro_serials=?,title=?,sub_title=?,class_id=?,sub_class_id=?,pro_class_two=?,pro_class_three=?,market_price=?,sale_price=?,mark_pic=?,big_pic=?,stock_num=?,is_check=?,class_order_num=?,index_order_num=?,summary=?,content=?,pro_para=?,is_recommend=?,str1=?,str2=?,str3=?,str4=?,str5=? where id=?";
					}
				}
				//参数添加
				sqllist.add(pro_model);
				// These parameters bind in the same column order used by both the insert and the
				// update statements. Only the final parameter differs between them.
				sqllist.add(pro_serials);
				sqllist.add(title);
				sqllist.add(sub_title);
				sqllist.add(new Integer(class_id));		
				sqllist.add(new Integer(sub_class_id));	
				sqllist.add(new Integer(pro_class_two));	
				sqllist.add(new Integer(pro_class_three));	
				sqllist.add(new Integer(market_price));
				sqllist.add(new Integer(sale_price));
				sqllist.add(mark_pic);			
				sqllist.add(big_pic);	
				sqllist.add(new Integer(stock_num));
				sqllist.add(new Integer(is_check));
				sqllist.add(new Integer(class_order_num));
				sqllist.add(new Integer(index_order_num));
				sqllist.add(summary);
				sqllist.add(content);
				sqllist.add(pro_para.toString());
				sqllist.add(new Integer(is_recommend));
				sqllist.add(str1);
				sqllist.add(str2);
				sqllist.add(str3);
				sqllist.add(str4);
				sqllist.add(str5);
				//添加和编辑处理
				if(id>0){//编辑	
					sqllist.add(new Integer(id));
					base.executeUpdate(sql,sqllist);
				}else{//添加
					sqllist.add(new Integer(create_time));
					base.executeUpdate(sql,sqllist);
				}				
				// The log row is written through the same Base, so it falls inside this
				// transaction and is rolled back with the product on failure.
				LogOpt.setSysLogAdd(gym_group_id, gym_id,ajaxRequest,logtitle, username,userid,ru.getIps(),log_type, base);	
				back.put("type", true);
				back.put("class_id", class_id);
				back.put("errorCode", 0);
				back.put("msg", "提交成功");
				// The early validation returns above skip this commit, but nothing has been
				// written by then, and finally still closes the connection.
				base.commit();
			} catch (Exception e) {
				base.rollback();
				LogUtility.log(e, logtitle + "\r\n" + ajaxRequest + "\r\n ");
				e.printStackTrace();
				back.put("type", false);
				back.put("errorCode", -99);
				back.put("msg", "系统忙，请稍候再试");	
			} finally {
				dbc.closeConn();
			}
			return back;
		}
		//产品删除
			public JSONObject setProductDel(HttpServletRequest request,int userid,String username,int gym_group_id, int gym_id,int log_type)  {
				JSONObject back = new JSONObject();
				Dbc dbc = DbcFactory.getBbsInstance();
				Base base = new Base();
				String logtitle = "商品-删除";
				String ajaxRequest = "";
				try {
					
					dbc.openConn();
					base.setDbc(dbc,false);	
					ajaxRequest = AjaxXml.getParameterStr(request);
					RequestUtil ru = new RequestUtil(request);
					int id = ru.getInt("id");
					
					// An unknown id, or a row already marked deleted, yields errorCode 91005, and
					// nothing is written.
					Doc gdoc = base.executeQuery2Docs("select id,pro_serials from pro_product where id=? and isdel=0",new Object[]{new Integer(id)},1)[0];
					if(gdoc==null||gdoc.isEmpty()){
						back.put("type",false);
						back.put("msg","商品不存在");
						back.put("errorCode",91005);
						return back;
					}
					
					base.executeUpdate("update pro_product set isdel=1 where id=?",new Object[]{new Integer(id)});
				
					LogOpt.setSysLogAdd(gym_group_id, gym_id,ajaxRequest,logtitle, username,userid,ru.getIps(),log_type, base);	
					back.put("type", true);
					back.put("msg", "删除成功");
					back.put("errorCode", 0);
					base.commit();

				} catch (Exception e) {
					base.rollback();
					LogUtility.log(e, logtitle + "\r\n" + ajaxRequest + "\r\n ");
					e.printStackTrace();
					back.put("type", false);
					back.put("msg", "系统忙，请稍候再试");
					back.put("errorCode",-99);
				} finally {
					dbc.closeConn();
				}

				return back;
			}
			
			//产品-批量删除
			public JSONObject setProductBatchDel(HttpServletRequest request,int userid,String username,int gym_group_id, int gym_id,int log_type)  {
				JSONObject back = new JSONObject();
				Dbc dbc = DbcFactory.getBbsInstance();
				Base base = new Base();
				String logtitle = "商品-批量删除";
				String ajaxRequest = "";
				try {
					
					dbc.openConn();
					base.setDbc(dbc,false);	
					ajaxRequest = AjaxXml.getParameterStr(request);
					RequestUtil ru = new RequestUtil(request);
					String ids = ru.getString("ids"); //逗号分隔的id
					String[] idArr = StringUtil.strs2array(ids,",");
					StringBuffer wenhao = new StringBuffer("");
					List sqllist = new ArrayList();
					// Produces one placeholder per id, for example "?,?,?" for three ids. Each id
					// is bound as the string taken from the request.
					for(int i=0;i<idArr.length;i++){
						if(i==0){
							wenhao.append("?");
						}else{
							wenhao.append(",?");
						}
						sqllist.add(idArr[i]);
					}
					// The placeholder list is concatenated into the SQL text, while the id values
					// themselves are still passed as bound parameters.
					base.executeUpdate("update pro_product set isdel=1 where id in("+wenhao+")",sqllist);
					LogOpt.setSysLogAdd(gym_group_id, gym_id,ajaxRequest,logtitle, username,userid,ru.getIps(),log_type, base);	
					back.put("type", true);
					back.put("msg", "删除成功");
					back.put("errorCode", 0);
					base.commit();

				} catch (Exception e) {
					base.rollback();
					LogUtility.log(e, logtitle + "\r\n" + ajaxRequest + "\r\n ");
					e.printStackTrace();
					back.put("type", false);
					back.put("msg", "系统忙，请稍候再试");
					back.put("errorCode",-99);
				} finally {
					dbc.closeConn();
				}

				return back;
			}
					//产品是否审核
		public JSONObject setProductCheck(HttpServletRequest request,int userid,String username,int gym_group_id, int gym_id,int log_type)  {
			JSONObject back = new JSONObject();
			Dbc dbc = DbcFactory.getBbsInstance();
			Base base = new Base();
			String logtitle = "商品-设置显示";
			String ajaxRequest = "";
			try {
				
				dbc.openConn();
				base.setDbc(dbc,false);	
				ajaxRequest = AjaxXml.getParameterStr(request);
				RequestUtil ru = new RequestUtil(request);
				int id = ru.getInt("id");
				int is_check = ru.getInt("is_check");
				
				// The same existence check as delete: only a row with isdel=0 can have its flag
				// changed, and otherwise the result is 91005.
				Doc gdoc = base.executeQuery2Docs("select id,pro_serials from pro_product where id=? and isdel=0",new Object[]{new Integer(id)},1)[0];
				if(gdoc==null||gdoc.isEmpty()){
					back.put("type",false);
					back.put("msg","商品不存在");
					back.put("errorCode",91005);
					return back;
				}
				base.executeUpdate("update pro_product set is_check=? where id=?",new Object[]{new Integer(is_check),new Integer(id)});
			
				LogOpt.setSysLogAdd(gym_group_id, gym_id,ajaxRequest,logtitle, username,userid,ru.getIps(),log_type, base);	
				back.put("type", true);
				back.put("msg", "设置成功");
				back.put("errorCode", 91000);
				base.commit();

			} catch (Exception e) {
				base.rollback();
				LogUtility.log(e, logtitle + "\r\n" + ajaxRequest + "\r\n ");
				e.printStackTrace();
				back.put("type", false);
				back.put("msg", "系统忙，请稍候再试");
				back.put("errorCode",-99);
			} finally {
				dbc.closeConn();
			}

			return back;
		}
		
		//产品是否推荐
		public JSONObject setProductRecommend(HttpServletRequest request,int userid,String username,int gym_group_id, int gym_id,int log_type)  {
			JSONObject back = new JSONObject();
			Dbc dbc = DbcFactory.getBbsInstance();
			Base base = new Base();
			String logtitle = "商品-设置推荐";
			String ajaxRequest = "";
			try {
				
				dbc.openConn();
				base.setDbc(dbc,false);	
				ajaxRequest = AjaxXml.getParameterStr(request);
				RequestUtil ru = new RequestUtil(request);
				int id = ru.getInt("id");
				int is_recommend = ru.getInt("is_recommend");
				
				Doc gdoc = base.executeQuery2Docs("select id,pro_serials from pro_product where id=? and isdel=0",new Object[]{new Integer(id)},1)[0];
				if(gdoc==null||gdoc.isEmpty()){
					back.put("type",false);
					back.put("msg","商品不存在");
					back.put("errorCode",91005);
					return back;
				}
				// The flag is written as given, with no range check, after the existence check
				// above has passed.
				base.executeUpdate("update pro_product set is_recommend=? where id=?",new Object[]{new Integer(is_recommend),new Integer(id)});
			
				LogOpt.setSysLogAdd(gym_group_id, gym_id,ajaxRequest,logtitle, username,userid,ru.getIps(),log_type, base);	
				back.put("type", true);
				back.put("msg", "设置成功");
				back.put("errorCode", 0);
				base.commit();

			} catch (Exception e) {
				base.rollback();
				LogUtility.log(e, logtitle + "\r\n" + ajaxRequest + "\r\n ");
				e.printStackTrace();
				back.put("type", false);
				back.put("msg", "系统忙，请稍候再试");
				back.put("errorCode",-99);
			} finally {
				dbc.closeConn();
			}

			return back;
		}
}
