/*
 * Answers search and display queries on HBase: which types and attributes are searchable, which
 * columns a type shows, how result rows get their attribute values, and which scripts belong to
 * types and attributes. The class is itself an HBaseClient opened on the connection item's server
 * and database, while names, attribute types and rights come through the connection item's conf,
 * admin and node interfaces. Script bodies live zipped in events.data, and a type or attribute
 * points to one through an event column holding its id, where -1 means none.
 */
package datamaster.db.clients.hbase;

import datamaster.db.clients.IMine;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.IQuery;
import datamaster.db.structs.RowResult;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.hbase.HBaseClient;
import datamaster.utils.structs.ProtoCalcAttr;
import datamaster.utils.structs.ProtoST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MineHbase extends HBaseClient implements IMine
{
	private final ConnectItemHbase con;

	public MineHbase(ConnectItemHbase ci)
	{
		super(ci.server, ci.db());
		this.con = ci;
	}

	@Override // ИД, имя классов объектов, по которым осуществляется поиск
	public List<Type> searchTypes() 
	{
		List<Type> res = new ArrayList<>();
		// Column index 1 is b_not_search, and types with it set are left out. Index 0 (str_name)
		// gives the name.
		rows("types", row ->
		{
			if(!row.bool(1))
				res.add(Type.of(row.ikey(), row.sval0()));
		}, new String[]{"str_name", "b_not_search"});
		return res;
	}

	@Override
	public List<Node> linksTable(List<Long> nodes)
	{
		List<Node> res = new ArrayList<>();
		scanKeys("node", nodes, row -> res.add(Node.of(row.lkey(), 0, row.sval0())), new String[] { "SL" });
		return res;
	}

	@Override // закрепленные узлы с полями SL, ST, SM
	public List<Node> fixedNodes(List<Long> nodes)
	{
		List<Node> res = new ArrayList<>();
		scanKeys("node", nodes, row ->
		{
			// ST (index 1) gives the node type, SM (index 2) the mode and SL the label.
			Node nd = Node.of(row.lkey(), row.ival(1), row.sval0(), -2);
			nd.mode = row.ival(2);
			res.add(nd);
		}, new String[] { "SL", "ST", "SM" });
		return res;
	}

	@Override // список простых атрибутов поисковых типов
	public List<Attr> searchAttrs(List<Integer> types)
	{
		List<Attr> resList = new ArrayList<>();
		// An empty list, or one whose first entry is -1, means all searchable types.
		if(DMUtils.isEmpty(types) || types.get(0) == -1)
			types = searchTypeIds();

		// Holds attribute ids already seen, because one attribute can belong to several types and
		// must be listed once.
		Set<Integer> mpBool = new HashSet<>();
		StreamDM.streamDM(types).map(idt -> con.iconf().attrs(idt)).withAll(Objects::nonNull, lst -> lst.forEach(ai ->
		{
			if(!mpBool.contains(ai.id))
			{
				mpBool.add(ai.id);
				int atp = ai.atp;
				if(ai.isSimple())
				{
					// An intParam2 of -1 counts as no flags. An attribute is kept only when bits
					// 0x200 and 0x400 are both clear, so 0x201 is excluded and 0x001 is kept.
					int opt = ai.intParam2 == -1 ? 0 : ai.intParam2;
					if((opt & 0x200) == 0 && (opt & 0x400) == 0)
					{
						boolean buser = true;
						// Reference attributes (atp 8) are kept only when the first type of their
						// search table is -6.
						if(atp == 8)
						{
							ProtoST rsti = confHbase().searchTable(ai.id);
							buser = (rsti != null && rsti.types.length > 0 && rsti.types[0] == -6);
						}
						if(buser)
							resList.add(Attr.of(ai.id, ai.name, atp));
					}
				}
			}
		}));
		resList.sort((a1, a2) -> a1.name.compareToIgnoreCase(a2.name));
		return resList;
	}

	@Override // список видимых аттрибутов и их размер для конкретного типа
	public List<Attr> resultAttrs(int type)
	{
		// faceconfig maps display order to "id:width:param". Keys are parsed and sorted as
		// numbers, so order 10 follows 9. For example, "-5:-1:2" gives id -5, width 100, and the
		// name and type of the third file cell of the type.
		Map<String, String> dct = DMUtils.toMap(String.class, String.class, binScalar("types", "faceconfig", type));
		if(DMUtils.isEmpty(dct))
			return null;
		return StreamDM.streamDM(dct.keySet()).map(DMUtils::parseInt).sorted().map(iorder -> dct.get(DMUtils.assertNull(iorder)).split(":")).mapList(ssplit ->
		{
			Attr fai = new Attr();
			fai.id = DMUtils.parseInt(ssplit[0]);
			fai.atp = 0;
			fai.intParam1 = "-1".equals(ssplit[1]) ? 100 : DMUtils.parseInt(ssplit[1]);
			fai.intParam2 = DMUtils.parseInt(ssplit[2]);
			if(fai.id == -5 && fai.intParam2 >= 0) // то свойство, указываемое как колонка в таблице
			{
				List<Type> lst = con.iconf().fileCells(type);
				if(lst != null && lst.size() > fai.intParam2)
				{
					fai.name = lst.get(fai.intParam2).name;
					fai.atp = lst.get(fai.intParam2).id;
				}
			} 
			else 
			{
				fai.name = con.iconf().attrName(fai.id);
				fai.atp = con.iconf().attrType(fai.id);
			}
			return fai;
		});
	}

	@Override // установка списка аттрибутов-колонок для отображения
	public boolean setResultAttrs(int type, List<Attr> items) 
	{
		// Keys are list positions, and width and param are written as -1, so resultAttrs reads
		// each entry back with width 100.
		Map<String, String> dct = StreamDM.intRange(0, items.size()).toMap(i -> DMUtils.assertNull(i), i -> items.get(i).id + ":-1:-1");
		return put("types", type, "faceconfig", DMUtils.isEmpty(dct) ? null : dct);
	}

	@Override // список логинов, под которыми зарегистрирован пользователь в БД
	public Set<String> logins(Set<String> adGroups)
	{
		// Admins get null. For other users, the set holds their own login plus either the supplied
		// groups or the str_name of each group listed in their groups column.
		if(con.isAdmin())
			return null;
		Set<String> stRes = new HashSet<>();
		stRes.add(con.iadmin().login(con.user()));
		if(adGroups != null)
			stRes.addAll(adGroups);
		else 
		{
			List<Long> groups = DMUtils.toList(Long.class, binScalar("users", "groups", con.user()));
			if(DMUtils.isNotEmpty(groups))
				scanKeys("groups", groups, row -> stRes.add(row.sval0()), new String[] { "str_name" });
		}
		return stRes;
	}

	@Override
	public List<CalcAttr> calcedAttrs(int funAttr, int type, long node)
	{
		List<CalcAttr> al = new ArrayList<>();
		// Any attribute of the type may carry a calc definition in column t<type>calc of its attrs
		// row. Only definitions whose funAttr matches are returned, each initialised for the given
		// node.
		List<Integer> attrs = DMUtils.toList(Integer.class, binScalar("types", "attrs", type));
		StreamDM.streamDM(attrs).forEach(ida ->
		{
			ProtoCalcAttr calc = (ProtoCalcAttr)DMUtils.toClass(ProtoCalcAttr.class, binScalar("attrs", "t" + type + "calc", ida));
			if(calc != null && calc.funAttr == funAttr)
				al.add(CalcAttr.of(calc)
					.withAttrType(ida.intValue(), type)
					.init(type, node, con));
		});
		return al;
	}

	@Override // заполнение каждой строки выборки значениями атрибутов
	public void fillAttrs(List<RowResult> rows, IQuery query, boolean withImages)
	{
		List<Long> lnodes = StreamDM.streamDM(rows).mapList(r -> r.node);
		// Advances once per scanned row, so it counts rows in scan order. Its
		// value is passed to fillAttr as the row-number offset.
		AtomicInteger in = new AtomicInteger(0);
		List<Attr> attrs = query.attrCols();
		List<String> prefixes = query.aprefixes();
		scanAllKeys("node", lnodes, (bidn, vals) ->
		{
			long lidn = DMUtils.toLong(bidn);
			RowResult rr = (RowResult)StreamDM.streamDM(rows).filterFirst(r -> r.node == lidn);
			int rowIn = in.getAndIncrement();
			StreamDM.intRange(0, attrs.size(), i -> fillAttr(rr, prefixes.get(i), attrs.get(i), rowIn, query.startIndex(), vals));
			if(query.isCalcFaceType())
			{
				byte[] bVal = (byte[])StreamMap.streamMap(vals).filterKey(key -> key.equals("ST")).map((key, val) -> val).first(null);
				rr.type = DMUtils.toInt(bVal);
			}
		});
	}

	@Override 
	public List<Integer> searchTypeIds() 
	{
		return StreamDM.streamDM(searchTypes()).mapList(tp -> tp.id);
	}

	@Override
	public String hasFile(long node)
	{
		// Returns "1" when the node has a non-empty files column and the user is an admin or holds
		// right 262144; otherwise it returns an empty string.
		boolean hasFile = !DMUtils.isEmpty(binScalar("node", "files", node));
		if(hasFile && (con.isAdmin() || 
				Node.of(node).hasRight(262144L, con) || Node.of(node).hasRight(262144L, con))) 
			return "1";
		return "";
	}

	private ConfHbase confHbase() { return (ConfHbase)con.iconf(); }

	/**
	 * Fills one cell from the node's column map. Negative ids are pseudo-columns: -2 is the row
	 * number start + in + 1 (start 20 and in 4 give 25). For -5, -11 and ids at or below -1000,
	 * the value is the file entry under "s" plus dbFilePos(intParam2). -6 is the constant "1", and
	 * -9 is the node itself.
	 */
	private void fillAttr(RowResult rr, String prefix, Attr ai, int in, int start, Map<String, byte[]> mpVals) 
	{
		if(ai.id == -2) // номер строки
			rr.add(-2, start + in + 1);
		else if(ai.id <= -1000 || ai.id == -5 || ai.id == -11) // значение из файла
		{
			Map<String, String> mpFiles = DMUtils.toMap(String.class, String.class, mpVals.get("files"));
			String mFile = null;
			if(mpFiles != null)
			{
				int pos = dbFilePos(ai.intParam2);
				mFile = mpFiles.getOrDefault("s" + pos, null);
			}
			rr.add(ai.id, mFile);
		} 
		else 
		{
			if(ai.id == -6) // прав на изменение свойств и связей
				rr.add(-6, "1");
			else if(ai.id == -9) // сам узел, по которому идет выборка
				rr.add(-9, rr.node);
			else 
			{
				String skey = "Type".equals(prefix) ? "ST" : prefix; // тип объекта узла определяется ключом ST
				byte[] bVal = (byte[])StreamMap.streamMap(mpVals).filterKey(key -> key.equals(skey)).map((key, val) -> val).first(null);
				// When the key is absent and the prefix starts with RS, the value is looked up
				// under the user-link key built from the rest of the prefix. A reference found
				// this way is labelled with a user title instead of a node label.
				boolean userRef =  (bVal == null && prefix.startsWith("RS"));
				bVal = userRef ? mpVals.get(KEYS.LINK_USER_BUILD(prefix.substring(2))) : bVal; 
				// A missing or empty value adds nothing, leaving the cell unset.
				if(bVal == null || bVal.length <= 0)
					;
				else if("ST".equals(prefix) || "SN".equals(prefix)) // тип объекта узла определяется ключом ST
					rr.add(ai.id, DMUtils.toInt(bVal));
				else if(ai.id == -3 || ai.id == -4)
					rr.add(ai.id, DMUtils.toLocalDate(bVal));
				else 
				{
					// The value type follows the column prefix, except that id -1 is always read
					// as type 0. Type 5 becomes true only for a stored 1, and type 8 is a node
					// reference where -1 means no link.
					int atp = KEYS.ATTRTYPE_BY_KEY(prefix);
					if(ai.id == -1) atp = 0;
					Object oVal = AttrType.of(atp).fromDB(bVal);
					if(atp == 5)
						oVal = ((Integer)oVal).intValue() == 1;
					if(atp == 8) // содержит ссылку
					{
						long ref = (long)oVal;
						if(ref != -1)
						{
							String str = userRef ? con.iadmin().userTitle(ref) : con.inode().label(ref);
							rr.addLink(ai.id, ref, str);
						}
					} else
						rr.add(ai.id, oVal);
				}
			}
		}
	}

	@Override
	public int hasTypeScript(int type, int mode)
	{
		return iscalar("types", "event" + mode, type);
	}
	
	@Override
	public int attrScriptId(int attr)
	{
		return iscalar("attrs", "event", attr);
	}
	
	@Override
	public int[] nodeScriptId(long node, int mode) 
	{
		int type = con.inode().type(node);
		return new int[] { hasTypeScript(type, mode), type };
	}

	@Override
	public int setScriptParams(Script script)
	{
		// The script's data is cleared first. The script id is then written into the type's
		// event<typeEvent> column, or else the attribute's event column; when both are -1, only
		// the clear happens.
		put("events", script.id, "data", null);
		if(script.type != -1)
			put("types", script.type, "event" + script.typeEvent, script.id);
		else if(script.attr != -1)
			put("attrs", script.attr, "event", script.id);
		return script.id;
	}
	
	@Override // протокол данных скрипта
	public Script script(int id, boolean full)
	{
		Script script = Script.ofId(id);
		return full ? script.init(IOWorker.unzip(binScalar("events", "data", id))) : script;
	}

	@Override
	public List<Script.Object> scriptObjects(int script)
	{
		Script sdata = Script.proto(IOWorker.unzip(binScalar("events", "data", script)));
		return sdata == null ? null : sdata.objects;
	}

	@Override
	public Map<Integer, Script> typeScripts(int type)
	{
		Map<Integer, Script> events = new HashMap<>();
		// Slots 0 to 10 are read from the type's own row, and slots 11 and 12 from row 0 of types,
		// which every type shares. A value of -1 marks an empty slot.
		String[] fields = (String[])StreamDM.intRange(0, 11).map(i -> "event" + i).toArray(String[]::new);
		rowScalar("types", type, row ->
		{
			StreamDM.intRange(0, 11, i ->
			{
				int ide = row.ival(i);
				if(ide != -1)
					events.put(i, Script.of(ide, type, -1, i, 1));
			});
		}, fields);
		rowScalar("types", 0, row ->
		{
			int ide = row.ival(0);
			if(ide != -1)
				events.put(11, Script.of(ide, type, -1, 11, 1));
			ide = row.ival(1);
			if(ide != -1)
				events.put(12, Script.of(ide, type, -1, 12, 1));
		}, new String[] { "event11", "event12" });
		return events;
	}

	@Override
	public boolean delScript(int id)
	{
		return del("events", id);
	}

	@Override // clear script data from attr
	public void delAttrScript(int attr)
	{
		// The id is read before the column is cleared, because afterwards the script could no
		// longer be found to delete it.
		int id = iscalar("attrs", "event", attr);
		put("attrs", attr, "event", null);
		if(id != -1)
			delScript(id);
	}
	
	@Override
	public boolean delTypeScript(Script script)
	{
		put("types", script.type, "event" + script.typeEvent, null);
		return delScript(script.id);
	}

	@Override
	public Script attrScript(int id, int attr)
	{
		// An id of -1 means the id is taken from the attribute's event column. The method returns
		// null when that column has none either.
		if(id == -1)
			id = iscalar("attrs", "event", attr);
		if(id == -1)
			return null;
		Script script = Script.ofAttr(id, attr);
		return script.init(IOWorker.unzip(binScalar("events", "data", id)));
	}
	
	@Override
	public Script typeScript(int type, int mode, boolean full)
	{
		int id = iscalar("types", "event" + mode, type);
		if(id == -1)
			return null;
		Script script = Script.ofType(id, type, mode);
		return full ? script.init(IOWorker.unzip(binScalar("events", "data", id))) : script;
	}

	@Override
	public List<CalcAttr> calcedAttrsForTable(long node, int ida) 
	{
		int itype = con.inode().type(node);
		List<Integer> attrs = DMUtils.toList(Integer.class, binScalar("types", "attrs", itype));
		return CalcAttr.list(StreamDM.streamDM(attrs).map(attr -> (ProtoCalcAttr)DMUtils.toClass(ProtoCalcAttr.class, binScalar("attrs", "t" + itype + "calc", attr))).filterList(calc -> calc != null && calc.funAttr == ida));
	}

	@Override
	public boolean setScriptDataDB(int script, byte[] bdata, boolean isNew) 
	{
		return put("events", script, "data", bdata);
	}

	@Override
	public List<Attr> scriptAttrs(int type)
	{
		List<Integer> typeAttrs = type == -1 ? null : DMUtils.toList(Integer.class, binScalar("types", "attrs", type));
		List<Attr> res = new ArrayList<>();
		rows("attrs", row ->
		{
			int attr = row.ikey();
			int id = row.ival(0);
			// With type -1, every attribute whose event id is above 0 is listed. Otherwise only
			// those that are also in the type's attrs list are listed.
			if(id > 0 && (type == -1 || (typeAttrs != null && typeAttrs.contains(attr))))
				res.add(Attr.of(attr, row.sval(1)));
		}, new String[] { "event", "str_name", "types" });
		return res;
	}	
}
