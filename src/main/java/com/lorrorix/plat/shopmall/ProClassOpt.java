/*
 * Reads and edits product class rows in the pro_class table, where each row keeps its parent id, a
 * level and a count of its children. Methods without a Base argument open a connection, pass a
 * Base to the query overloads and close it in finally; on an exception they log it and return
 * null. getProClass2List filters rows and regroups them so each top-level class is followed by its
 * direct children, and the select and Doc builders reuse it. The edit and delete methods run as
 * one transaction: they validate, adjust parents' child counts, write a system log row through the
 * same Base, then commit, or roll back on any exception. Both return a JSON object with type,
 * errorCode and msg.
 */
package com.lorrorix.plat.shopmall;

import com.baje.sz.ajax.AjaxXml;
import com.baje.sz.ajax.LogUtility;
import com.baje.sz.db.Base;
import com.baje.sz.db.Dbc;
import com.baje.sz.db.DbcFactory;
import com.baje.sz.util.Doc;
import com.baje.sz.util.RequestUtil;
import com.lorrorix.plat.syslog.LogOpt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

public class ProClassOpt {

    /**
     * Owns the connection for the Base overload. Its regrouped list is never null, so a null
     * return here means the query or regrouping threw.
     */
    public List getProClass2List(int class_status, int parentid,String class_name){
		Dbc dbc = DbcFactory.getBbsInstance();
	   	Base base = new Base();
	    try {
	    	dbc.openConn();
			base.setDbc(dbc);
			 return getProClass2List(class_status,parentid,class_name,base);
	    }catch (Exception e) {
			e.printStackTrace();
			LogUtility.log(e, "获取栏目列表");
			return null;
		}finally{
		      dbc.closeConn();
		}
	}

    /**
     * A parentid of -1 or below skips the parent filter, and a null or empty name skips the name
     * filter. For example, status 1, parentid -1 and name shoe add only the like clause, with
     * parameters [1, "%shoe%"].
     */
    public List getProClass2List(int class_status, int parentid,String class_name,Base base)throws Exception{
	    String sql="select id,class_name,eclass_name,order_num,level,child,parentid from pro_class where isdel=0 and class_status=?";
	    List sqlList = new ArrayList();
	    sqlList.add(new Integer(class_status));
	    if(parentid>-1)
		{
			sql+=" and parentid=?";
			sqlList.add(new Integer(parentid));
		}
	    if(class_name!=null && !class_name.equals(""))
		{
			sql+=" and class_name like ?";
			sqlList.add("%"+class_name+"%");
		}
			
		// Sorting by parentid ascending puts root rows (parentid 0) first, with higher order_num
		// first within each parent. The regrouping below keeps this order for parents and for the
		// children listed under each one.
		sql+=" order by parentid asc,order_num desc,id asc";
			
		List list=base.executeQuery2List(sql,sqlList);
		List backlist=new ArrayList();
		if(list!=null && !list.isEmpty())
		{
			// top-level classes, each followed by its direct children
			// Only rows at level 0 under parent 0 start a group, so with parentid above 0 no row
			// qualifies and the result is empty; level 2 rows never appear.
			for(Iterator its=list.iterator();its.hasNext();){
				Doc doc = (Doc)its.next();
				if(doc.getIn("level")==0 && doc.getIn("parentid")==0){
					backlist.add(doc);
					// The stored child count decides whether children are looked up at all. The
					// lookup is a full second pass over the list for each parent that has
					// children.
					if(doc.getIn("child")>0){
						for(Iterator its2=list.iterator();its2.hasNext();){
							Doc doc2 = (Doc)its2.next();
							if(doc2.getIn("parentid")==doc.getIn("id")){
								backlist.add(doc2);
							}
						}
					}
				}
			}
			return backlist;
		}
		return backlist;
	}
    
    /**
     * Runs the same filtered query as getProClass2List but returns the rows as the query gives
     * them, without regrouping.
     */
    public List getProClassChild2List(int class_status, int parentid,String class_name,Base base)throws Exception{
	    String sql="select id,class_name,eclass_name,order_num,level,child,parentid from pro_class where isdel=0 and class_status=?";
	    List sqlList = new ArrayList();
	    sqlList.add(new Integer(class_status));
	    if(parentid>-1)
		{
			sql+=" and parentid=?";
			sqlList.add(new Integer(parentid));
		}
	    if(class_name!=null && !class_name.equals(""))
		{
			sql+=" and class_name like ?";
			sqlList.add("%"+class_name+"%");
		}
			
		sql+=" order by parentid asc,order_num desc,id asc";
			
		List list=base.executeQuery2List(sql,sqlList);
		return list;
	}

    public List getProClass2ListByEname(int class_status,String classename){
		Dbc dbc = DbcFactory.getBbsInstance();
	   	Base base = new Base();
	    try {
	    	dbc.openConn();
			base.setDbc(dbc);
			// Takes the first row of a one-row query. Only when a class with this English name
			// exists are its direct children listed; the empty name adds no name filter. If no
			// class matches, null is returned, just as on an error.
			Doc classDoc=base.executeQuery2Docs("select id from pro_class where eclass_name=? and isdel=0",new Object[]{classename},1)[0];
			if(classDoc!=null && !classDoc.isEmpty()){
				return getProClassChild2List(class_status,classDoc.getIn("id"),"",base);
			}else{
				return null;
			}
			 
	    }catch (Exception e) {
			e.printStackTrace();
			LogUtility.log(e, "获取栏目列表");
			return null;
		}finally{
		      dbc.closeConn();
		}
	}
    
    /**
     * Builds option tags and marks the one whose id equals nowid. For example, a level 1 row with
     * id 5 and name Shoes, with nowid 5, gives <option value="5"
     * selected="selected">&nbsp;&nbsp;|--Shoes</option>. Names are escaped before they are
     * appended.
     */
    public String getProClassList2Select(int class_status, int parentid,int nowid) {
	    Dbc dbc = DbcFactory.getBbsInstance();
	    Base base = new Base();
	    try{
	    	dbc.openConn();
	    	base.setDbc(dbc);
	    	List list = getProClass2List(class_status,parentid,"",base);
	    	if (list != null && !list.isEmpty()) {
	    		StringBuffer back = new StringBuffer();
	    		for (Iterator its = list.iterator();its.hasNext();) {
	    			Doc doc = (Doc) its.next();
	    			back.append("<option value=\""+doc.get("id")+"\"");
	    			if(doc.getIn("id")==nowid){
	    				back.append(" selected=\"selected\"");
	    			}
	    			back.append(">");
	    			if(doc.getIn("level")==1){
	    				back.append("&nbsp;&nbsp;|--"+escapeHtml(doc.get("class_name")));
	    			}
	    			else if(doc.getIn("level")==2){
	    				back.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;|--|--"+escapeHtml(doc.get("class_name")));
	    			}
	    			else{
	    				back.append(escapeHtml(doc.get("class_name")));
	    			}
	    			
	    			back.append("</option>");
	    		}
	    		return back.toString();
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	LogUtility.log(e, "获取栏目的SELECT字符串");
	    	return null;
	    } finally {
	    	dbc.closeConn();
	    }
	    // Reached only when the list is empty, so callers get an empty string for no rows and null
	    // for an error.
	    return "";
    }

    /**
     * Escapes the five HTML-special characters, so a name like a<b renders as a&lt;b. A null value
     * becomes the text "null".
     */
    private static String escapeHtml(Object value) {
    	String s = String.valueOf(value);
    	StringBuffer sb = new StringBuffer(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
	/**
	 * Flattens all rows into one Doc keyed by field name plus id, so the row with id 7 yields
	 * class_name7 and eclass_name7. It returns an empty Doc when no rows match.
	 */
	public Doc getProClassList2Doc(int class_status, int parentid) {
		Dbc dbc = DbcFactory.getBbsInstance();
		Base base = new Base();
		try {
			dbc.openConn();
			base.setDbc(dbc);
			List list = getProClass2List(class_status,parentid,"",base);
			Doc back = new Doc();
			if (list != null && !list.isEmpty()) {
				for (Iterator its = list.iterator(); its.hasNext();) {
					Doc doc = (Doc) its.next();
					back.put("class_name" + doc.get("id"), doc.get("class_name"));
					back.put("eclass_name" + doc.get("id"), doc.get("eclass_name"));
				}
				return back;
			}
			return back;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.log(e, "将所有栏目存入到DOC,通过ID取内容");
			return null;
		} finally {
			dbc.closeConn();
		}
	}
	
	/**
	 * Returns the first row for the id among rows not marked deleted. The id column is not
	 * selected, so the caller must already know it.
	 */
	public Doc getProClassDoc(int class_id) {
		Dbc dbc = DbcFactory.getBbsInstance();
	   	Base base = new Base();
	    try {
	    	dbc.openConn();
	    	base.setDbc(dbc);
	    	Doc doc = base.executeQuery2Docs("select parentid,class_status,class_name,eclass_name,order_num,level,child,create_time from pro_class where id=? and isdel=0",new Object[]{class_id},1)[0];
	    	 
	    	return doc;
	    } catch (Exception e) {
	        e.printStackTrace();
	        LogUtility.log(e, "获取栏目详情");
	        return null;
	    } finally {
	      dbc.closeConn();
	    }
	}
	

    public JSONObject setProClassEdit(HttpServletRequest request,int userid,String username,int gym_group_id,int gym_id,int log_type){
		Dbc dbc = DbcFactory.getBbsInstance();
		Base base= new Base();
		String ajaxRequest = "";
    	JSONObject back = new JSONObject();
    	try{
    		dbc.openConn();
    		// The Base is set up for the explicit commit or rollback at the end, so all writes
    		// below succeed or fail together.
    		base.setDbc(dbc,false);
    		RequestUtil ru=new RequestUtil(request);
    		ajaxRequest = AjaxXml.getParameterStr(request);
    		 
    		int id =ru.getInt("id");
    		int parentid =ru.getInt("parentid");
    		int class_status =ru.getInt("class_status");
    		String class_name=ru.getString("class_name");
    		String eclass_name=ru.getString("eclass_name");
    		int order_num =ru.getInt("order_num");
    		int child = 0;
    		int level = 0;
    		// Level comes only from parentid: 0 for a root class and 1 for any other, so this
    		// method only ever writes level 0 or 1.
    		if(parentid>0){
    			level = 1;
    		}
    		if(class_name.equals("")){
    			back.put("type", false);
				back.put("msg", "栏目名不能为空");
				back.put("errorCode", 90001);
				return back;
    		}
    		String sql = "";
    		List sqllist = new ArrayList();
    		int create_time=AjaxXml.getTimestamp("now");
    		// English names must be unique among non-deleted siblings under the same parent. For a
    		// new class (id 0 or less) any match rejects it with 90005. For an existing class a
    		// match rejects it only if it is a different row.
    		if(!eclass_name.equals("")){
    			Doc egdoc = base.executeQuery2Docs("select id from pro_class where eclass_name=? and parentid=? and isdel=0",new Object[]{eclass_name,new Integer(parentid)},1)[0];
    			if(egdoc!=null && !egdoc.isEmpty()){
    				if(id<=0){
	    				back.put("type", false);
	    				back.put("errorCode", 90005);
	    				back.put("msg", "栏目已经存在");
	    				return back;
    				}else{
    					if(id!=egdoc.getIn("id")){
    						back.put("type", false);
    	    				back.put("errorCode", 90005);
    	    				back.put("msg", "栏目已经存在");
    	    				return back;
    					}
    				}
    			}
    		}
    		
    		// Display names follow the same sibling rule with error 90002. A negative id skips the
    		// insert branch, reaches the lookup below and fails there with 90003.
    		Doc gdoc = base.executeQuery2Docs("select id from pro_class where class_name=? and parentid=? and isdel=0",new Object[]{class_name,new Integer(parentid)},1)[0];
    		if(id==0){
    			if(gdoc!=null && !gdoc.isEmpty()){
    				back.put("type", false);
    				back.put("errorCode", 90002);
    				back.put("msg", "栏目已经存在");
    				return back;
    			}
    			sql="insert into pro_class(parentid,class_status,class_name,eclass_name,order_num,child,level,create_time) values (?,?,?,?,?,?,?,?)";
    			// The parent's child count is raised before the insert. Both writes share the
    			// transaction, so a later failure undoes the increment too.
    			if(parentid>0){
    				base.executeUpdate("update pro_class set child=child+1 where id=?", new Object[]{new Integer(parentid)});
    			}
    		}else{
    			if(gdoc!=null && !gdoc.isEmpty() &&gdoc.getIn("id")!=id){
    				back.put("type", false);
    				back.put("errorCode", 90002);
    				back.put("msg", "栏目已经存在");
    				return back;
    			}
    			Doc doc = base.executeQuery2Docs("select child,level,parentid from pro_class where id=?",new Object[]{new Integer(id)},1)[0];
    			if(doc==null || doc.isEmpty()){
    				back.put("type", false);
    				back.put("errorCode", 90003);
    				back.put("msg", "栏目不存在");
    				return back;
    			}
    			// Carrying the stored child count into the update keeps this class's own count
    			// from being reset.
    			child=doc.getIn("child");
    			// moving to another parent: adjust both parents' child counts
    			if(parentid!=doc.getIn("parentid")){
    				base.executeUpdate("update pro_class set child=child-1 where id=?", new Object[]{doc.getI("parentid")});
    				base.executeUpdate("update pro_class set child=child+1 where id=?", new Object[]{new Integer(parentid)});
    			}
    			sql = "update pro_class set parentid=?,class_status=?,class_name=?,eclass_name=?,order_num=?,child=?,level=? where id=?";
    		}
    		// The parameter order matches both column lists. The first seven values are shared;
    		// after them comes either the id for the update's where clause or create_time for the
    		// insert's last column.
    		sqllist.add(new Integer(parentid));
    		sqllist.add(new Integer(class_status));
    		sqllist.add(class_name);
    		sqllist.add(eclass_name);
    		sqllist.add(new Integer(order_num));
    		sqllist.add(new Integer(child));
    		sqllist.add(new Integer(level));
    		if(id>0){
    			sqllist.add(new Integer(id));
    			base.executeUpdate(sql, sqllist);
    		}else{
    			sqllist.add(new Integer(create_time));
    			base.executeUpdate(sql, sqllist);
    		}
    		
    		// The log row goes through the same Base, so it is committed or rolled back together
    		// with the edit.
    		LogOpt.setSysLogAdd(gym_group_id,gym_id,ajaxRequest,"编辑栏目",username,userid,ru.getIps(),log_type,base);
    		base.commit();
    		back.put("type", true);
			back.put("errorCode", 0);
			back.put("msg", "提交成功");
			return back;
    	}catch (Exception e) {
    		// Every validation return happens before the first write, so an early return leaves
    		// nothing uncommitted. Only exceptions reach this rollback.
    		base.rollback();
    		e.printStackTrace();
    		LogUtility.log(e, "编辑栏目");
			 
    		back.put("type", false);
			back.put("errorCode",-99);
			back.put("msg", "系统忙，请稍候再试");
			return back;
    	}finally{
    		dbc.closeConn();
    	}
    }

    public JSONObject setProClassDel(HttpServletRequest request,int userid,String username,int gym_group_id,int gym_id,int log_type){
		Dbc dbc = DbcFactory.getBbsInstance();
		Base base = new Base();
		String ajaxRequest = "";
     	JSONObject back = new JSONObject();
    	try{
    		dbc.openConn();
    		base.setDbc(dbc,false);
    		ajaxRequest = AjaxXml.getParameterStr(request);
    		RequestUtil ru=new RequestUtil(request);
    		int id = ru.getInt("class_id");
    		Doc gdoc = base.executeQuery2Docs("select id,parentid,child from pro_class where id=? and isdel=0",new Object[]{new Integer(id)},1)[0];
    		if(gdoc==null || gdoc.isEmpty()){
    			back.put("type", false);
				back.put("msg", "栏目不存在");
				back.put("errorCode", 90003);
				return back;
    		}
    		// A class that still counts children is refused with 90004, so children must be
    		// deleted before their parent.
    		if(gdoc.getIn("child")>0){
    			back.put("type", false);
				back.put("errorCode", 90004);
				back.put("msg", "存在子栏目，必须先删除子栏目");
				return back;
    		}
    		// Deletion only sets isdel, and every query here filters isdel=0, so the row
    		// disappears from all reads while staying in the table.
    		base.executeUpdate("update pro_class set isdel=1 where id=?", new Object[]{new Integer(id)});
    		// Root classes have no parent row to update. For any other class, the parent's count
    		// drops so that parent can later be deleted itself.
    		if(gdoc.getIn("parentid")>0){
    			base.executeUpdate("update pro_class set child=child-1 where id=?", new Object[]{gdoc.getI("parentid")});
    		}
    		LogOpt.setSysLogAdd(gym_group_id,gym_id,ajaxRequest,"删除栏目",username,userid,ru.getIps(),log_type,base);
    		// The success fields are set before commit. If commit throws, the catch block
    		// overwrites them with type false and error -99.
    		back.put("type", true);
			back.put("errorCode", 0);
			back.put("msg", "删除成功");
    		base.commit();
    		return back;
    	}catch (Exception e) {
    		base.rollback();
    		e.printStackTrace();
    		LogUtility.log(e, "删除栏目");
			back.put("type", false);
			back.put("errorCode",-99);
			back.put("msg", "系统慢，请稍候再试");
			return back;
    	}finally{
    		dbc.closeConn();
    	}
    }
   
    
}
