package com.lorrorix.plat.syslog;

import com.baje.sz.ajax.AjaxXml;
import com.baje.sz.db.Base;

/**
 * The operation log. A row is written through the caller's base, so it is committed or rolled
 * back with the edit it records.
 */
public class LogOpt {
	public static void setSysLogAdd(int gym_group_id, int gym_id, String ajaxRequest, String title, String username, int userid, String ip, int log_type, Base base) throws Exception {
		base.executeUpdate("insert into sys_log(gym_group_id,gym_id,ajax_request,title,username,userid,ip,log_type,create_time) values (?,?,?,?,?,?,?,?,?)",
				new Object[]{gym_group_id, gym_id, ajaxRequest, title, username, userid, ip, log_type, AjaxXml.getTimestamp("now")});
	}
}
