/*
 * Tests the class tree edits and lists of ProClassOpt, with each edit made as admin 1 of gym group
 * 2, gym 3 and log type 1. setUp puts phones and tablets at the top level and android under
 * phones. Each of these three adds writes a sys_log row, which the log counts below include.
 */
package com.lorrorix.plat.shopmall;

import static com.lorrorix.plat.shopmall.Shop.addClass;
import static com.lorrorix.plat.shopmall.Shop.request;
import static com.lorrorix.plat.shopmall.Shop.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baje.sz.util.Doc;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

public class ProClassOptTest {
	private final ProClassOpt opt = new ProClassOpt();
	private int phones, android, tablets;

	@Before
	public void setUp() throws Exception {
		Shop.clean();
		phones = addClass("手机", "phone", 0);
		android = addClass("安卓", "android", phones);
		tablets = addClass("平板", "tablet", 0);
	}

	private int edit(String... nameValues) {
		// Returns only the errorCode, where 0 means the edit was saved.
		return opt.setProClassEdit(request(nameValues), 1, "admin", 2, 3, 1).getInt("errorCode");
	}

	private int delete(int id) {
		return opt.setProClassDel(request("class_id", "" + id), 1, "admin", 2, 3, 1).getInt("errorCode");
	}

	@Test
	public void editAddsAndMovesAClassAndLogsEachEdit() throws Exception {
		Doc child = row("select level,parentid from pro_class where id=?", android);
		// A child of a top-level class gets level 1, and the parent's child count is kept on the
		// parent row.
		assertEquals(1, child.getIn("level"));
		assertEquals(1, row("select child from pro_class where id=?", phones).getIn("child"));

		// Moving android under tablets lowers the old parent's count from 1 to 0 and raises the
		// new parent's count from 0 to 1.
		assertEquals(0, edit("id", "" + android, "class_name", "安卓平板", "eclass_name", "android", "parentid", "" + tablets));
		assertEquals("安卓平板", row("select class_name from pro_class where id=?", android).get("class_name"));
		assertEquals(0, row("select child from pro_class where id=?", phones).getIn("child"));
		assertEquals(1, row("select child from pro_class where id=?", tablets).getIn("child"));
		// 4 = the three adds in setUp + this move.
		assertEquals(4, row("select count(*) as n from sys_log where title='编辑栏目' and username='admin'").getIn("n"));
	}

	@Test
	public void editRefusesEmptyTakenAndUnknown() throws Exception {
		// The codes are: 90001 for an empty name, and 90002 for a name already used under the same
		// parent, whether adding or renaming. 90005 is for an English name already in use, and
		// 90003 is for an unknown id.
		assertEquals(90001, edit("class_name", ""));
		assertEquals(90002, edit("class_name", "手机"));
		assertEquals(90002, edit("id", "" + tablets, "class_name", "手机"));
		assertEquals(90005, edit("class_name", "电话", "eclass_name", "phone"));
		assertEquals(90005, edit("id", "" + tablets, "class_name", "平板", "eclass_name", "phone"));
		assertEquals(90003, edit("id", "999", "class_name", "无"));
		// names are unique among siblings only
		assertEquals(0, edit("class_name", "手机", "eclass_name", "phone", "parentid", "" + tablets));
		// The refused edits write no log: 3 rows come from setUp and 1 from the one saved add.
		assertEquals(4, row("select count(*) as n from sys_log").getIn("n"));
	}

	@Test
	public void deleteWaitsForTheChildren() throws Exception {
		// A class that still has a child gives 90004. Deleting the child sets the parent's count
		// back to 0, and a second delete of the same class gives 90003.
		assertEquals(90004, delete(phones));
		assertEquals(0, delete(android));
		assertEquals(0, row("select child from pro_class where id=?", phones).getIn("child"));
		assertEquals(0, delete(phones));
		assertEquals(90003, delete(phones));
		assertEquals("删除栏目", row("select title from sys_log order by id desc").get("title"));
	}

	@Test
	public void listGroupsChildrenUnderTheirParentAndFiltersByName() {
		// Status 0 with parentid -1 lists the whole tree, with each parent followed by its
		// children before the next top-level class.
		List list = opt.getProClass2List(0, -1, "");
		assertEquals(3, list.size());
		assertEquals("" + phones, ((Doc) list.get(0)).get("id"));
		assertEquals("" + android, ((Doc) list.get(1)).get("id"));
		assertEquals("" + tablets, ((Doc) list.get(2)).get("id"));
		// Filtering on 平 keeps only the tablets row.
		assertEquals(1, opt.getProClass2List(0, -1, "平").size());
	}

	@Test
	public void listByEnglishNameGivesTheChildren() {
		List list = opt.getProClass2ListByEname(0, "phone");
		assertEquals(1, list.size());
		assertEquals("安卓", ((Doc) list.get(0)).get("class_name"));
		// An unknown English name gives null rather than an empty list.
		assertNull(opt.getProClass2ListByEname(0, "nothing"));
	}

	@Test
	public void selectIndentsChildrenAndSelectsTheCurrentOne() throws Exception {
		addClass("a<b", "", 0);
		String options = opt.getProClassList2Select(0, -1, android);
		// A child is indented by two &nbsp; and |--, and the option whose id is nowid is marked
		// selected. Names are HTML-escaped, so < becomes &lt;.
		assertTrue(options, options.contains("<option value=\"" + android + "\" selected=\"selected\">&nbsp;&nbsp;|--安卓</option>"));
		assertTrue(options, options.contains(">a&lt;b</option>"));
		// No class has status 1, so the result is an empty string.
		assertEquals("", opt.getProClassList2Select(1, -1, 0));
	}

	@Test
	public void docMapsIdsToNames() {
		Doc names = opt.getProClassList2Doc(0, -1);
		// Keys are the field name followed by the id, for example class_name plus android's id.
		assertEquals("安卓", names.get("class_name" + android));
		assertEquals("tablet", names.get("eclass_name" + tablets));
	}

	@Test
	public void classDocGivesOneLiveClass() {
		assertEquals("phone", opt.getProClassDoc(phones).get("eclass_name"));
		// An unknown id gives an empty Doc rather than null.
		assertTrue(opt.getProClassDoc(999).isEmpty());
	}
}
