/*
 * Stores and reads tree nodes, their attached files, file versions, per-file attributes and
 * attribute inheritance in HBase tables. A node is one row in table "node" keyed by its id: SL
 * holds the label, SP the parent, ST the type, SN the order and SO the previous parent; "files"
 * holds a serialized map of file slots; and "fvers<pos>" holds one serialized map from version
 * string to that version's own serialized map. Inheritance is kept on both sides: an inheriting
 * node's "df<attr>" names its source node, and the source's "dp<attr>" list in family "d" names
 * every node that inherits from it. Most writers load a whole serialized map, change it in memory
 * and put it back whole. Tree-level changes are also pushed to the search index through
 * con.solrAttr().
 */
package datamaster.db.clients.hbase;

import datamaster.db.clients.INode;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileExtraParams;
import datamaster.db.files.FileNode;
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.STCond;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.hbase.HBaseClient;
import datamaster.utils.hbase.PutCmd;
import datamaster.utils.structs.ProtoST;
import datamaster.utils.structs.ProtoTypeAttr;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Every method works through the HBaseClient helpers: put, del, getAll, scalar, scanKeys and
 * putBatch, each taking a table name as its first argument.
 */
public class NodeHbase extends HBaseClient implements INode {
	/**
	 * Supplies the current user and login, the configuration (iconf), the cache, the admin client
	 * and the search index client.
	 */
	private final ConnectItemHbase con;

	public NodeHbase(ConnectItemHbase ci) {
		super(ci.server, ci.db());
		con = ci;
	}

// region fileExtraAttrs
	@Override
	public Map<Integer, String> fileExtraAttrs(String file) {
		// An empty file name yields null rather than an empty map.
		if (DMUtils.isEmpty(file)) return null;
		Map<String, String> mpAttrs = fileAttrsMap(file);
		List<Integer> fAttrs = FileExtraParams.enumFields();
		List<String> rFields = FileExtraParams.hbaseFields();
		// FileExtraParams returns two parallel lists: index i of hbaseFields is the stored key and
		// index i of enumFields is the integer key to return. Only stored keys found in
		// hbaseFields pass the filter, so the -1 fallback in the key mapper is not reached.
		Map<Integer, String> dct = StreamMap.streamMap(mpAttrs)
				.filterKey(rFields::contains)
				.toMap(skey -> {
							int idx = rFields.indexOf(skey);
							return (idx >= 0) ? fAttrs.get(idx) : -1;
						},
						val -> val);
		return User.parseAttach(dct, con);
	}

	@Override
	public void setFileAttrs(String file, Map<Integer, String> vals) {
		// The stored attributes are not read first. The written map therefore holds only the
		// fields mapped from vals, unlike setFileAttr, which merges into the existing map.
		Map<String, String> dct = new HashMap<>();
		List<String> fields = FileExtraParams.hbaseFields();
		List<Integer> enums = FileExtraParams.enumFields();
		StreamDM.intRange(0, fields.size(), i -> {
			// Enum keys that are missing from vals, or mapped to null, leave their field out of
			// the written map.
			Object ov = vals.getOrDefault(enums.get(i), null);
			if (ov != null) dct.put(fields.get(i), ov.toString());

		});
		put("fileattrs", file, "data", dct);
	}

	@Override
	public int versionCount(FileNode fp) {
		// Returns zero when the node has no "fvers<pos>" column.
		Map<String, byte[]> mp = versionsMap(fp);
		return mp == null ? 0 : mp.size();
	}

	@Override
	public List<String> workingVersion(FileNode fn) {
		List<String> res = new ArrayList<>();
		Map<String, byte[]> dict = versionsMap(fn);
		// A version is listed only when it is flagged IS_CHECKOUT and its STR_USER equals the
		// current login. Both values are set by setVersionFile.
		StreamMap.streamMap(dict).forEach((skey, bval) -> {
			Map<String, String> dctParam = DMUtils.toMap(String.class, String.class, bval);
			if (dctParam != null && DMUtils.is1(dctParam.getOrDefault("IS_CHECKOUT", ""))
					&& con.login().equals(dctParam.getOrDefault("STR_USER", "")))
				res.add(skey);
		});
		return res;
	}

	@Override
	public boolean hasVersions(FileNode fn) {
		// Checks only that the raw column bytes are non-empty. The map itself is not decoded.
		return !DMUtils.isEmpty(binScalar("node", "fvers" + fn.pos, fn.node));
	}

	@Override
	public String fileVersion(FileNode fn) {
		// Returns an empty string when the column or the entry for fn.version is missing.
		Map<String, String> dctParam = versionMap(fn, fn.version);
		return dctParam == null ? "" : dctParam.getOrDefault("STR_FILE", "");
	}

	@Override
	public String addNextVersion(FileNode fn, String parentVersion) {
		// Builds the version map of slot fn.pos as raw bytes (dct) and as decoded maps (mpv). An
		// absent column starts an empty map.
		Map<String, byte[]> dct = versionsMap(fn.node, fn.pos);
		if (dct == null) dct = new HashMap<>();
		Map<String, Map<String, String>> mpv = StreamMap.streamMap(dct).toMap(k -> k, this::stringMap);
		// An explicit version that already exists returns an empty string, which tells the caller
		// nothing was added.
		if (DMUtils.isNotEmpty(fn.version) && dct.containsKey(fn.version)) return "";

		String version = fn.version;
		if (DMUtils.isEmpty(version)) {
			if (DMUtils.isEmpty(parentVersion)) {
				// With no parent given, the first entry flagged IS_ACTUAL becomes the parent. When
				// no entry is flagged, "1" is used.
				parentVersion = StreamDM.streamDM(mpv.keySet()).filter(skey -> {
					Map<String, String> dctParam = mpv.get(skey);
					return (dctParam != null && DMUtils.is1(dctParam.getOrDefault("IS_ACTUAL", "")));
				}).mapFirst(String::new, "1");
			}
			// Finds the highest direct child number of the parent. Nested or non-numeric suffixes
			// are ignored. For example, with keys 1, 1.1, 1.3, 1.2.1 and x.5 under parent "1",
			// only 1 and 3 count, so nidx is 3 and the new version is 1.4.
			int nidx = 0;
			for (String skey : mpv.keySet()) {
				if (skey.startsWith(parentVersion + ".") && (skey.length() > parentVersion.length() + 1)) {
					String st = skey.substring(parentVersion.length() + 1);
					if (!st.contains(".")) {
						int itemp = DMUtils.parseInt(st);
						if (itemp != -1) {
							if (itemp > nidx) nidx = itemp;
						}
					}
				}
			}
			version = parentVersion + "." + (nidx + 1);
		}
		// A new entry carries only DATE_CREATE. The file, user and flags are filled in later by
		// setVersionFile.
		Map<String, String> vdict = new HashMap<>();
		vdict.put("DATE_CREATE", DMUtils.strDateFull());
		byte[] svdict = DMUtils.toBytes(vdict);
		// first version: take over the creation date and comment of the attached file
		if (DMUtils.is1(version) || "0.1.0".equals(version)) {
			String fDoc = file(fn);
			String sComment = fileComment(fDoc);
			Map<Integer, String> dextra = fileExtraAttrs(fDoc);
			if (dextra != null && dextra.containsKey(8)) {
				vdict.put("DATE_CREATE", dextra.get(8));
				svdict = DMUtils.toBytes(vdict);
			}
			if (DMUtils.isNotEmpty(sComment)) {
				Map<String, String> dctParam = mpv.get("1");
				if (dctParam != null) {
					dctParam.put("TXT_COMMENT", sComment);
					dct.put("1", DMUtils.toBytes(dctParam));
				} else {
					vdict.put("TXT_COMMENT", sComment);
					svdict = DMUtils.toBytes(vdict);
				}
				setFileComment(fDoc, "");
			}
		}
		// Writes back the whole map, including any change made to entry "1" above.
		dct.put(version, svdict);
		put("node", fn.node, "fvers" + fn.pos, dct);
		return version;
	}

	@Override
	public boolean delVersion(FileNode fn) {
		// Removes only the key for fn.version and writes the rest of the map back.
		Map<String, byte[]> mpb = versionsMap(fn);
		if (mpb != null) mpb.remove(fn.version);
		return put("node", fn.node, "fvers" + fn.pos, mpb);
	}

	@Override
	public boolean setVersionFile(FileNode fn, String file, String login, String comment, boolean actual, boolean inWork) {
		// Returns false when the slot has no versions column.
		Map<String, byte[]> dct = versionsMap(fn);
		if (dct == null) return false;
		Map<String, Map<String, String>> mp = StreamMap.streamMap(dct).toMap(k -> k, this::stringMap);
		if (actual) {
			mp.forEach((sk, mv) -> {
				if (mv != null) {
					if (DMUtils.is1(mv.getOrDefault("IS_ACTUAL", ""))) {
						mv.remove("IS_ACTUAL");
						dct.put(sk, DMUtils.toBytes(mv));
						put("node", fn.node, "fvers" + fn.pos, dct);
					}
				}
			});
		}
		// When fn.version is missing, false is returned, but the IS_ACTUAL clearing above has
		// already been written.
		Map<String, String> dctChange = mp.getOrDefault(fn.version, null);
		if (dctChange == null) return false;
		dctChange.put("STR_FILE", file);
		// IS_CHECKOUT is the flag that workingVersion and hasWorkingVersions read.
		if (inWork) dctChange.put("IS_CHECKOUT", "1"); else dctChange.remove("IS_CHECKOUT");
		dctChange.put("STR_USER", login);
		dctChange.put("DATE_LAST", DMUtils.strDateFull());
		if (actual) dctChange.put("IS_ACTUAL", "1"); else dctChange.remove("IS_ACTUAL");
		// An empty comment keeps the existing TXT_COMMENT.
		if (DMUtils.isNotEmpty(comment)) dctChange.put("TXT_COMMENT", comment);
		dct.put(fn.version, DMUtils.toBytes(dctChange));
		put("node", fn.node, "fvers" + fn.pos, dct);
		return true;
	}

	@Override
	public boolean setVersionNumber(FileNode fn, String newVersion) {
		// Renames a version by moving its stored bytes to the new key. Returns false when the
		// column is missing or newVersion is already taken.
		Map<String, byte[]> dict = versionsMap(fn);
		if (dict == null || dict.containsKey(newVersion)) return false;
		dict.put(newVersion, dict.get(fn.version));
		dict.remove(fn.version);
		return put("node", fn.node, "fvers" + fn.pos, dict);
	}

	@Override
	public List<List<String>> versions(FileNode fn) {
		// Each row has nine strings in a fixed order: version, IS_ACTUAL, IS_CHECKOUT, STR_USER,
		// TXT_COMMENT, DATE_CREATE, DATE_LAST, STR_FILE and IS_OFFICIAL. Missing fields become "".
		Map<String, byte[]> dct = versionsMap(fn);
		if (dct == null) return null;
		Map<String, Map<String, String>> mp = StreamMap.streamMap(dct).toMap(k -> k, this::stringMap);
		return StreamMap.streamMap(mp)
				.filterVal(Objects::nonNull)
				.mapList((key,val)-> StreamDM.listDM(new String[]{key,
						val.getOrDefault("IS_ACTUAL", ""),
						val.getOrDefault("IS_CHECKOUT", ""),
						val.getOrDefault("STR_USER", ""),
						val.getOrDefault("TXT_COMMENT", ""),
						val.getOrDefault("DATE_CREATE", ""),
						val.getOrDefault("DATE_LAST", ""),
						val.getOrDefault("STR_FILE", ""),
						val.getOrDefault("IS_OFFICIAL", "")}));
	}

	@Override
	public List<List<String>> moveVersions(FileNode fn) {
		List<List<String>> resfiles = new ArrayList<>();
		// Reads the versions of slot pos and rewrites their file names to slot pos-1. For example,
		// with pos 3, the part "doc4v" in a name becomes "doc3v". Returns [old, new] name pairs so
		// the caller can rename the stored files.
		Map<String, byte[]> dct = versionsMap(fn);
		Map<String, Map<String, String>> mp = StreamMap.streamMap(dct).toMap(key -> key, this::stringMap);
		StreamMap.streamMap(mp)
				.filterVal(val-> val!=null && val.containsKey("STR_FILE"))
				.forEach((key,val)-> {
					String sf = val.get("STR_FILE");
					String newFile = sf.replace("doc" + (fn.pos + 1) + "v", "doc" + fn.pos + "v");
					resfiles.add(List.of(sf, newFile));
					val.put("STR_FILE", newFile);
					dct.put(key, DMUtils.toBytes(val));
				});
		if (resfiles.isEmpty()) return null;
		// The rewritten map is written to column fvers<pos-1>. The column fvers<pos> is not
		// changed here.
		put("node", fn.node, "fvers" + (fn.pos - 1), dct);
		return resfiles.isEmpty() ? null : resfiles;
	}

	@Override
	public boolean setVersionComment(FileNode fn, String comment) {
		// With a version given, the comment goes into that entry's TXT_COMMENT. With none, it goes
		// into the attached file's STR_COMMENT attribute. The file path returns true even if no
		// file is attached.
		if (DMUtils.isNotEmpty(fn.version)) {
			Map<String, byte[]> dct = versionsMap(fn);
			Map<String, String> mv = versionMap(dct, fn.version);
			if (mv == null) return false;
			mv.put("TXT_COMMENT", comment);
			dct.put(fn.version, DMUtils.toBytes(mv));
			put("node", fn.node, "fvers" + fn.pos, dct);
		}
		else setFileComment(file(fn), comment);
		return true;
	}

	@Override
	public boolean setFileComment(FileNode fn, String comment) {
		// Finds the key of the actual version. When no version is actual, the key is "", which
		// sends setVersionComment down the file-attribute branch.
		Map<String, Map<String, String>> mp = versionsStr(fn);
		String keyVers = StreamMap.streamMap(mp)
				.filterVal(val-> val!=null && DMUtils.is1(val.get("IS_ACTUAL")))
				.map((key,val)->key).first("");
		return setVersionComment(FileNode.of(fn.node, fn.pos, keyVers), comment);
	}

	@Override
	public boolean setVersionOfficial(FileNode fn, boolean official) {
		// IS_OFFICIAL is stored as "1" or removed. Returns false when the version entry is
		// missing.
		Map<String, byte[]> dct = versionsMap(fn);
		Map<String, String> mv = versionMap(dct, fn.version);
		if (mv == null) return false;
		if (official) mv.put("IS_OFFICIAL", "1"); else mv.remove("IS_OFFICIAL");
		dct.put(fn.version, DMUtils.toBytes(mv));
		return put("node", fn.node, "fvers" + fn.pos, dct);
	}

	@Override
	public String hasWorkingVersions(FileNode fn) {
		// Returns the display title of the first checked-out version's user. When that title is
		// empty it returns the raw login, and when nothing is checked out it returns "".
		Map<String, byte[]> dct = versionsMap(fn);
		if (dct == null) dct = new HashMap<>();
		List<Map<String, String>> mp = StreamMap.streamMap(dct)
				.map((key, val)-> DMUtils.toMap(String.class,String.class, val))
				.filterList(Objects::nonNull);
		String res = StreamDM.streamDM(mp)
				.filter(mv -> DMUtils.is1(mv.getOrDefault("IS_CHECKOUT", "")))
				.mapFirst(mv -> mv.getOrDefault("STR_USER", ""), "");
		if (res.isEmpty()) return "";
		String sp = User.of(-1L, res).fileTitle(con);
		return sp.isEmpty() ? res : sp;
	}

	@Override
	public boolean exportFileFlag(String file) {
		// A flag is stored as "1" in the file attributes. The setters pass null for false, and
		// setFileAttr then removes the key.
		return DMUtils.is1(fileAttrsMap(file).getOrDefault("IS_EXPORT", ""));
	}

	@Override
	public boolean setExportFileFlag(String file, boolean val) {
		return setFileAttr(file, "IS_EXPORT", (val ? "1" : null));
	}

	@Override
	public boolean freeFileAccess(String file) {
		// Reads the IS_ACCESS flag from the same file attribute map that setFreeFileAccess writes.
		return DMUtils.is1(fileAttrsMap(file).getOrDefault("IS_ACCESS", ""));
	}

	@Override
	public boolean setFreeFileAccess(String file, boolean val) {
		return setFileAttr(file, "IS_ACCESS", (val ? "1" : null));
	}

	@Override
	public String lastComment(FileNode fn) {
		// Prefers the TXT_COMMENT of the actual version. When that is empty, it falls back to the
		// STR_COMMENT attribute of the attached file.
		Map<String, byte[]> dct = versionsMap(fn);
		String sxml = "";
		if (!DMUtils.isEmpty(dct)) {
			sxml = StreamDM.streamDM(dct.values())
					.map(bval -> DMUtils.toMap(String.class, String.class, bval))
					.nonNull()
					.filter(mp-> DMUtils.is1(mp.getOrDefault("IS_ACTUAL","")))
					.mapFirst(mp-> mp.getOrDefault("TXT_COMMENT",""),"");
		}
		if (DMUtils.isEmpty(sxml)) sxml = fileComment(file(fn));
		return DMUtils.assertNull(sxml);
	}

	@Override
	public boolean hasFileToken(String token) {
		// Each token is a row in "tokens" whose "data" column holds the path.
		return DMUtils.isNotEmpty(sscalar("tokens","data",token));
	}

	@Override
	public String pathFileToken(String token, boolean del) {
		// The path is read before the optional delete, so it is still returned when del is true.
		String path = sscalar("tokens","data",token);
		if (del) delFileToken(token);
		return path;
	}

	@Override
	public void delFileToken(String token) {
		del("tokens",token);
	}

	@Override
	public void addFileToken(String token, String path) {
		put("tokens",token,"data",path);
	}

	@Override
	public void exportFileNames(long node, Map<String, String> res) {
		Map<String, String> files = filesMap(node);
		if (!DMUtils.isEmpty(files)) {
			StreamDM.streamDM(files.keySet())
					.withAll(skey -> skey.startsWith("s") && !skey.startsWith("sz"), skey -> {
						int order = DMUtils.parseInt(skey.substring(1)) + 1;
						res.put("F" + order, files.get(skey));
					});
		}
	}

	@Override
	public String userCard(long node, long user) {
		// Per-user data lives in the node column "ua<userId>". A negative node id returns ""
		// without a read.
		return (node<0) ? "" : sscalar("node","ua"+user,node);
	}

	@Override
	public void setUserCard(long node, String xml) {
		// Writes for the current user only. An empty xml stores null.
		put("node",node,"ua"+con.user(), DMUtils.isEmpty(xml) ? null : xml);
	}

	@Override
	public CardNode card(long node, int view, List<Long> navNodes) {
		return new CardHelpHbase(con, node, view, navNodes).build();
	}

	@Override
	public List<String> attrSVals(long node, List<Integer> attrs) {
		// Ids that exist in the "users" table are read through User.attrDB. Other ids are read
		// from the node row, and attributes missing there come back as "". A node id of -1 or an
		// empty attrs list returns null.
		if ((node != -1) && (!DMUtils.isEmpty(attrs))) {
			if (existsKey("users", node)) {
				return StreamDM.streamDM(attrs).mapList(ida -> DMUtils.assertNull(User.of(node).attrDB(ida,con)));
			}
			else {
				Map<Integer, String> mp = attrSVals(node);
				return StreamDM.streamDM(attrs).mapList(ida-> mp.getOrDefault(ida,""));
			}
		}
		return null;
	}

	@Override
	public Map<Integer, String> attrSVals(long node) {
		return attrSValsDB(node, null);
	}

	@Override
	public boolean inherit(int attr, long node) {
		// The "df<attr>" column holds the id of the source node, and -1 means no inheritance link
		// exists.
		return lscalar("node","df"+attr,node) >= 0;
	}

	@Override
	public boolean hasNodeAttr(int attr, long node) {
		// Tests whether the node's type declares the attribute, not whether a value is stored.
		return containsAttr(attr, type(node));
	}

	@Override
	public byte[] attrBytes(int attr, long node, String prefix) {
		// attr is not used. The column is named only by prefix.
		return node<0 ? null : binScalar("node",prefix,node);
	}

	@Override
	public void setInherit(int attr, long node, boolean inherit) {
		if (inherit) {
			// Dropping any existing link first keeps the old source's dp list from still naming
			// this node.
			delInherit(attr, node);
			// Attr.inheritParent supplies the source node to link to. A result of -1 leaves the
			// node without a link.
			long idp = Attr.of(attr).inheritParent(node, con);
			if (idp != -1) {
				put("node",node,"df"+attr,idp);
				// Both sides are updated: df on this node and dp on the source.
				addDelParentInherit(idp,attr,node,false);
				// take over the parent's value
				Attr atr = Attr.of(attr);
				atr.setVal(node, atr.val(idp,con), con);
			}
		} else {
			long iparent = lscalar("node","df"+attr,node);
			if (iparent != -1) {
				// descendants of this node that inherited from the old parent now inherit from this node
				List<Long> blst = DMUtils.toList(Long.class, binScalar("node","dp"+attr,iparent, DMUtils.toBytes("d")));
				if (DMUtils.isNotEmpty(blst)) {
					List<Long> lstNew = new ArrayList<>();
					List<Long> lst = new ArrayList<>(blst);
					List<String> children = con.solrAttr().allChildren(node);
					StreamDM.streamDM(lst)
							.withAll(bv-> StreamDM.streamDM(children).anyMatch(s->s.equals(bv.toString())), bv->{
								lstNew.add(bv); blst.remove(bv);
							});
					if (DMUtils.isNotEmpty(lstNew)) {
						// The old source's list, this node's new list and each moved node's df
						// column are all written, so both sides of every link agree.
						put("node", new PutCmd(DMUtils.toBytes(iparent), DMUtils.toBytes("d")).add("dp" + attr, blst));
						put("node", new PutCmd(DMUtils.toBytes(node), DMUtils.toBytes("d")).add("dp" + attr, lstNew));
						putBatch("node", "df" + attr, lstNew, DMUtils.toBytes(node));
					}
				}
			}
			// Runs last, after the descendants have been relinked using the old parent id read
			// above.
			delInherit(attr, node);
		}
	}

	@Override
	public boolean exists(long node) {
		return existsKey("node", node);
	}

	@Override
	public List<String> checkNodes(List<String> nodes) {
		// Returns the given ids that have no node row. Ids are compared as parsed longs.
		return StreamDM.streamDM(nodes).filterList(nd-> !exists(DMUtils.parseLong(nd)));
	}

// endregion
// region FILES

	@Override
	public String file(FileNode fn) {
		// Returns "" when the node has no files column or no file at slot pos.
		Map<String, String> mp = filesMap(fn.node);
		return mp == null ? "" : mp.getOrDefault(KEYS.FILE_DOC_BUILD(fn.pos), "");
	}

// endregion
// region TREE
	@Override
	public List<String> pathNode(long node) {
		List<String> lst = new ArrayList<>();
		// Reads SP and SL together. The Node built here carries the parent id in id and this row's
		// label. Labels are collected from the node itself upward until the parent is -1 or a row
		// is missing.
		Node nd = scalar("node",node,row-> Node.of(row.lval(0),row.sval(1)),(Node) null,"SP","SL");
		while (nd != null) {
			lst.add(nd.label);
			if (nd.id != -1)
				nd = scalar("node",nd.id,row-> Node.of(row.lval(0),row.sval(1)),(Node) null,"SP","SL");
			else nd = null;
		}
		return lst;
	}

	@Override
	public long parent(long node) {
		// Returns -1 for a top-level node.
		return lscalar("node", "SP", node);
	}

	@Override
	public String nodeAuthor(long node) {
		return User.of(lscalar("node","SU",node)).authorTitle(con);
	}

	@Override
	public List<String> serviceData(long node) {
		// Returns [SD formatted, SC formatted, login of SU]. The login is "Administrator" when the
		// user has no login, and all three defaults apply when the row is missing.
		return (List<String>) scalar("node",node,
				row-> {
					String s1 = DMUtils.strDateFull(row.localDate(0));
					String s2 = DMUtils.strDateFull(row.localDate(1));
					String slogin = sscalar("users", "str_login", row.lval(2));
					return List.of(s1, s2, (DMUtils.isEmpty(slogin) ? "Administrator" : slogin));
				}, List.of("", "", "Administrator"),
				"SD", "SC", "SU");
	}

	@Override
	public boolean parentVisible(long node, long group) {
		// A node whose parent is -1 is always visible. Otherwise the parent row must hold a
		// non-empty column for the group.
		long parent = parent(node);
		byte[] bytes = binScalar("node", KEYS.GROUP_BUILD(group), parent);
		return ((parent == -1) || (!DMUtils.isEmpty(bytes)));
	}

	@Override
	public boolean putLabel(long node, String label) {
		return put("node",node,"SL",label);
	}

	@Override
	public List<Type> fileNodeCells(long node) {
		// Each stored cell is "typeId==name". A non-numeric id becomes 0, and a cell without "=="
		// gets an empty name.
		byte[] bdata = binScalar("node", "cells", node);
		List<String> lst = StreamDM.streamDM(DMUtils.toListBytes(bdata)).mapList(DMUtils::toStr);
		return DMUtils.isEmpty(lst) ? null :
				StreamDM.streamDM(lst).mapList(s -> {
					String[] ssplit = s.split("==");
					return Type.of(DMUtils.parseInt(ssplit[0], 0),(ssplit.length > 1) ? ssplit[1] : "");
				});
	}

	@Override
	public int mode(long node) {
		return iscalar("node","SM",node);
	}

	@Override
	public int type(long node) {
		return iscalar("node", "ST", node);
	}

	@Override
	public String label(long node) {
		return sscalar("node", "SL", node);
	}

	@Override
	public void selectRights(long parent, List<Long[]> grights, List<String> groupSolr) {
		// Each "G<groupId>" column holds a right value. Every pair goes into grights, and only
		// the ids of groups with positive right values, as strings, go into groupSolr.
		Map<String, byte[]> pDict = getAll("node", parent);
		StreamMap.streamMap(pDict)
				.filterKey(key-> key.charAt(0) == 'G')
				.forEach((key,val)-> {
					long lgroup = DMUtils.parseLong(key.substring(1));
					long nright = DMUtils.toLong(val);
					grights.add(new Long[]{lgroup, nright});
					if (nright > 0) groupSolr.add(DMUtils.assertNull(lgroup));
				});
	}

	@Override
	public void changeParent(long node, long newParent) {
		// parent(node) is read before the put, so SO receives the previous parent in the same
		// write that sets the new SP.
		put("node", PutCmd.of(node)
				.add("SP", newParent).add("SO",parent(node)));
	}

	@Override
	public void clearOldParent(long node) {
		put("node", node,"SO",null);
	}

	@Override
	public long oldParent(long node) {
		return lscalar("node","SO",node);
	}

	@Override
	public boolean delCore(List<String> children) {
		AttrParser.processBy1000(children, obj -> {
			List<Long> llst = StreamDM.streamDM(obj).mapList(DMUtils::parseLong);
			List<String> fileKeys = new ArrayList<>();
			scanKeys("node", llst, row -> {
					Map<String, String> mpf = DMUtils.toMap(String.class, String.class, row.bytes(0));
					StreamMap.streamMap(mpf).filterKey(this::fileKey)
							.forEach((skey, sval) -> fileKeys.add(sval));
				}, "files");
			if (DMUtils.isNotEmpty(fileKeys)) {
				del("fileattrs", fileKeys);
			}
			del("node", llst);
		});
		return true;
	}

	@Override
	public boolean setOrder(List<Long> nodes) {
		List<Integer> orders = StreamDM.intRange(0, nodes.size()).toList();
		if (putBatch("node", "SN", nodes, orders)) {
			con.solrAttr().setOrder(nodes);
			return true;
		}
		return false;
	}

	@Override
	public long copy(long node, long newParent, int copychild, Set<Long> created)
	{
		// The created set holds the ids made during this copy. Without it, copying a node under
		// itself would find the new copy among the children and recurse into it without end.
		if (created.contains(node)) return -1L;
		Map<String, byte[]> nDict = getAll("node", node);
		if (DMUtils.isEmpty(nDict)) return -1L;
		Node nd = Node.of(-1L, DMUtils.toInt(nDict.get("ST")), DMUtils.toStr(nDict.get("SL")));
		// Rows without a type or label are not copied.
		if (nd.type == -1 || DMUtils.isEmpty(nd.label)) return -1L;
		nd.order = DMUtils.toInt(nDict.get("SN"));
		List<Node> parents = new ArrayList<>();
		// isLight is true, so add skips inheritance and the label attribute. Both are handled from
		// the copied values below.
		long newNode = add(newParent, nd, con.user(), true, parents);
		if (newNode == -1) return -1L;
		PutCmd cmd = PutCmd.of(newNode);
		// Copies attribute, table, link, files and cells columns. System columns come from add, so
		// the copy gets its own parent, dates and author. The files map is copied as is, so both
		// nodes name the same stored files.
		nDict.forEach((skey, val)-> {
			if (KEYS.IS_ATTR_KEY(skey) || KEYS.IS_TBL_KEY(skey) ||
					KEYS.IS_LINK_KEY(skey) || "files".equals(skey) || "cells".equals(skey))
				cmd.add(skey, val);
		});
		put("node",cmd);
		created.add(newNode);
		// Attributes the source inherited are relinked to sources found among the new node's
		// parents.
		calcInheritsCreateMove(newNode, parents, inheritNodeAttrs(node), null);
		Map<String, byte[]> newnodeVals = getAll("node", newNode);
		Map<String, Object> simpleAttrs = new HashMap<>();
		// The row is re-read so that inherited values are included. The second character of an
		// attribute key selects how it is decoded for the index, and zipped text is unzipped.
		newnodeVals.forEach((skey,bval)-> {
			if (KEYS.IS_ATTR_KEY(skey)) {
				char ca = skey.charAt(1);
				if (ca=='C') { simpleAttrs.put(skey, DMUtils.toStr(bval)); } else
				if (ca=='T') { simpleAttrs.put(skey, IOWorker.unzipToStr(bval)); } else
				if (ca=='I') { simpleAttrs.put(skey, DMUtils.toInt(bval)); } else
				if (ca=='F') { simpleAttrs.put(skey, DMUtils.toDouble(bval)); } else
				if (ca=='D') { simpleAttrs.put(skey, DMUtils.toLong(bval)); }
			}
		});
		con.solrAttr().copyAttrs(node,newNode,simpleAttrs);
		// Children are copied only for copychild values 1 or 2. Other values copy this node alone.
		if ((copychild == 1) || (copychild == 2))
		{
			StreamDM.streamDM(con.solrAttr().children(node)).forEach(ln -> copy(ln,newNode,copychild, created));
		}
		return newNode;
	}

// endregion
// region FILES 2
	@Override
	public List<FileNode[]> childFiles(long node) {
		// Starts with the node itself, then all descendants from the index. Each distinct file
		// name is parsed once across all nodes.
		List<String> children = con.solrAttr().allChildren(node);
		children.add(0,DMUtils.assertNull(node));
		List<FileNode[]> forders = new ArrayList<>();
		Set<String> exFiles = new HashSet<>();
		children.forEach(schild->{
			long lchild = DMUtils.parseLong(schild);
			Map<String, String> dct = filesMap(lchild);
			if (!DMUtils.isEmpty(dct)) {
				StreamDM.streamDM(dct.keySet()).withAll(this::fileKey, key->{
					String sFile = dct.get(key);
					if (!exFiles.contains(sFile)) {
						exFiles.add(sFile);
						FileNode[]fp = FileNode.parseName(sFile, lchild);
						if (fp != null) {
							forders.add(fp);
							// The slot value is replaced by the parsed version. The files column
							// is written back for every node that has one, even when nothing in it
							// changed.
							dct.replace(key, fp[1].version);
						}
					}
				});
				put("node", lchild, "files", dct);
			}
		});
		return forders;
	}

	@Override
	public void setFile(FileNode fn, String name, long size) {
		// An empty name detaches the file and drops its versions.
		if (DMUtils.isEmpty(name)) dettachFile(fn);
		else {
			Map<String, String> mp = filesMap(fn.node);
			if (mp == null) mp = new HashMap<>();
			String fileold = mp.getOrDefault(KEYS.FILE_DOC_BUILD(fn.pos),"");
			// The old file's attribute row is deleted before the slot is repointed, so attributes
			// do not carry over to the new file.
			if (DMUtils.isNotEmpty(fileold))
				del("fileattrs",fileold);
			mp.put(KEYS.FILE_DOC_BUILD(fn.pos), name);
			mp.put(KEYS.FILE_TIME_BUILD(fn.pos), DMUtils.strDateFull());
			// A size of -1 stores null for the size key.
			mp.put(KEYS.FILE_SIZE_BUILD(fn.pos), (size == -1) ? null : DMUtils.assertNull(size));
			put("node", fn.node, "files", mp);
		}
	}

	@Override
	public boolean addFileCell(String cell, int cellType, long node) {
		// Cells are appended. A cell's index in the list plus 1000 is the slot pos that fileCell
		// and setFileCell use.
		List<String> lst = DMUtils.toListStr(binScalar("node", "cells", node));
		if (lst == null) lst = new ArrayList<>();
		lst.add(cellType + "==" + cell);
		return put("node", node, "cells", lst);
	}

	@Override
	public void setType(long node, int type) {
		List<Integer> typeAttrs = DMUtils.toList(Integer.class, binScalar("types","attrs",type));
		Set<Integer> newattrs = StreamDM.streamDM(typeAttrs).toSet();
		// drop the values of attributes the new type does not have
		Map<String, byte[]> dct = getAll("node",node);
		PutCmd cmd = PutCmd.of(node);
		cmd.add("ST", type);
		// SD, the changed time, is set in the same write as the new type.
		cmd.add("SD", DMUtils.timeWinNow());
		dct.keySet().forEach(skey->{
			int ida = -1;
			// Attribute, link and df keys carry the attribute id from index 2, and table keys
			// carry it from index 1. Keys that yield no id are always kept.
			if (KEYS.IS_ATTR_KEY(skey) || KEYS.IS_LINK_KEY(skey) || skey.startsWith("df")) ida = DMUtils.parseInt(skey.substring(2));
				else if (KEYS.IS_TBL_KEY(skey)) ida = DMUtils.parseInt(skey.substring(1));
			if ((ida != -1) && !newattrs.contains(ida)) cmd.add(skey, null);
		});
		put("node",cmd);
		con.solrAttr().setAttr("Type",node,DMUtils.assertNull(type));
	}

	@Override
	public List<Integer> delFileCell(FileNode fn) {
		List<Integer> aList = new ArrayList<>();
		List<String> lst = DMUtils.toListStr(binScalar("node", "cells", fn.node));
		if ((lst != null) && (lst.size() > fn.pos - 1000))
		{
			StreamDM.intRange(fn.pos - 1000 + 1, lst.size(), idx -> aList.add(1000 + idx));
			lst.remove(fn.pos - 1000);
		}
		// An empty list removes the cells column.
		put("node", fn.node, "cells", DMUtils.isEmpty(lst) ? null : lst);
		// Runs even when no cell was removed, so the file and versions at pos are always dropped.
		dettachFile(fn);
		return aList;
	}

	@Override
	public boolean sort(long node) {
		// The index clears its own order and returns the affected nodes, whose SN columns are then
		// nulled.
		List<Long> keys = con.solrAttr().clearOrder(node);
		if (DMUtils.isNotEmpty(keys)) {
			putBatch("node","SN",keys,(byte[])null);
		}
		return true;
	}

	@Override
	public Type fileCell(FileNode fn) {
		// Slots below 1000 come from the type configuration. Slots of 1000 and above come from the
		// node's own cells list. Returns null when the cell is missing or has no "==".
		if (fn.pos < 1000) return con.iconf().fileCell(type(fn.node), fn.pos);
		byte[] bdata = binScalar("node", "cells", fn.node);
		List<String> lst = StreamDM.streamDM(DMUtils.toListBytes(bdata)).mapList(DMUtils::toStr);
		String sitem = ((lst != null) && ((fn.pos - 1000) < lst.size())) ? lst.get(fn.pos - 1000) : "";
		if (DMUtils.isEmpty(sitem)) return null;
		String[] ssplit = sitem.split("==");
		if (ssplit.length < 2) return null;
		return Type.of(DMUtils.parseInt(ssplit[0]), ssplit[1]);
	}

	@Override
	public void setFileSize(FileNode fn, long size) {
		Map<String, String> files = filesMap(fn.node);
		// Does nothing when the node has no files.
		if (DMUtils.isEmpty(files)) return;
		files.put(KEYS.FILE_SIZE_BUILD(fn.pos),DMUtils.assertNull(size));
		put("node",fn.node,"files",files);
	}

	@Override
	public List<List<String>> files(long node) {
		List<List<String>> res = new ArrayList<>();
		Map<String, String> files = filesMap(node);
		if (!DMUtils.isEmpty(files)) {
			StreamDM.streamDM(files.keySet())
					.withAll(this::fileKey,skey-> {
						int forder = DMUtils.parseInt(skey.substring(1));
						Type ti = fileCell(FileNode.of(node,forder));
						if (ti != null)
							res.add(Arrays.asList(DMUtils.assertNull(forder), files.get(skey), ti.name));
					});
		}
		return res;
	}

	@Override
	public long fileSize(FileNode fn) {
		Map<String, String> mp = filesMap(fn.node);
		// A missing or unparsable size gives 0.
		String sval = (mp == null) ? "" : mp.getOrDefault(KEYS.FILE_SIZE_BUILD(fn.pos), "");
		return DMUtils.parseLong(sval,0L);
	}

	@Override
	public LocalDateTime fileEdited(FileNode fn) {
		Map<String, String> mp = filesMap(fn.node);
		String sd = (mp == null) ? "" : mp.getOrDefault(KEYS.FILE_TIME_BUILD(fn.pos), "");
		return DMUtils.parseLocalDateTime(sd,"dd.MM.yyyy HH:mm:ss");
	}

	@Override
	public boolean setFileCell(FileNode fn, String cell) {
		// Slots below 1000 have configured cells and are left unchanged. An out-of-range index
		// also returns true. Only the name part is replaced: "5==Old" becomes "5==New".
		if (fn.pos < 1000)
			return true;
		List<String> lst = DMUtils.toListStr(binScalar("node", "cells", fn.node));
		if ((lst != null) && (lst.size() > fn.pos - 1000))
		{
			String[] ssplit = lst.get(fn.pos - 1000).split("==");
			lst.set(fn.pos - 1000, ssplit[0] + "==" + cell);
			return put("node", fn.node, "cells", lst);
		}
		return true;
	}

	@Override
	public boolean canAdd(int parentType, int childType)
	{
		// A parent type may hold a child type only when the child type is in its "childtypes"
		// list.
		List<Integer> iList = DMUtils.toList(Integer.class, binScalar("types","childtypes",parentType));
		return ((iList != null) && iList.contains(childType));
	}

	@Override
	public LocalDateTime created(long node) {
		// SC and SD hold long values that DMUtils.localDateWin converts.
		return DMUtils.localDateWin(lscalar("node","SC",node));
	}

	@Override
	public LocalDateTime changed(long node) {
		return DMUtils.localDateWin(lscalar("node","SD",node));
	}

	@Override
	public Node parentNode(long node) {
		long id = lscalar("node", "SP", node);
		// Returns a Node with id -1 when the node is top-level or the parent row is missing.
		if (id != -1) return scalar("node",id,row-> Node.of(row.lkey(), row.ival(0), row.sval(1)),Node.of(-1L),"ST","SL");
		return Node.of(-1L);
	}

	@Override
	public String nodeLabelByFile(long node, String file, AtomicInteger type) {
		Map<String, String> mpf = filesMap(node);
		if (mpf!=null && mpf.containsValue(file)) {
			return scalar("node",node, row-> {
				// A label is returned, and type set, only when the file is attached to this node,
				// ST is not -1 and SM is not 100. Otherwise type is left untouched and "" is
				// returned.
				if ((row.ival(0) != -1) && (100 != row.ival(2))) {
					type.set(row.ival(0));
					return row.sval(1);
				} else return "";
			},"","ST","SL","SM");
		}
		return "";
	}

	@Override
	public boolean setFileNodeCells(long node, List<Type> cells) {
		// An empty list removes the cells column.
		List<String> lst = DMUtils.isEmpty(cells) ? null:
				StreamDM.streamDM(cells).mapList(ti->ti.id + "==" + ti.name);
		return put("node", node, "cells", lst);
	}

	@Override
	public List<Attr> fileChildParams(long node) {
		int idt = type(node);
		List<Integer> typeAttrs = DMUtils.toList(Integer.class, binScalar("types","attrs",idt));
		List<Attr> res = new ArrayList<>();
		StreamDM.streamDM(typeAttrs).forEach(ida->{
			// The per-type child settings of each attribute are read. Only attributes with
			// childMode 2 are returned.
			ProtoTypeAttr ta = (ProtoTypeAttr) DMUtils.toClass(ProtoTypeAttr.class, binScalar("attrs","t"+idt+"child",ida));
			if ((ta!=null) && (ta.childMode==2)) {
				res.add(Attr.child(ida,ta.linkAttr,ta.parentAttr));
			}
		});
		return res;
	}

	@Override
	public int fileRefOrder(int refAttr) {
		// A first type code below -1000 is mapped back to an order. For example, -1005 gives 1005
		// - 1001 = 4, and other values are returned as they are.
		ProtoST sti = ((ConfHbase)con.iconf()).searchTable(refAttr);
		if (sti != null && DMUtils.isNotEmpty(sti.types)) {
			int aorder = sti.types[0];
			return (aorder < -1000) ? -aorder - 1001 : aorder;
		}
		return 0;
	}

	@Override
	public void service() {

	}

	@Override
	public boolean hasDefChilds() {
		return true;
	}

	@Override
	public boolean setAttrsBatch(long node, List<Node.AttrVal> vals) {
		return false;
	}

	@Override
	public List<Node> scans(List<Node> nodes) {
		// Fills each node's file field in place with the STR_ORIGINNAME attribute of its slot-0
		// file, or "" when there is none. The same list is returned.
		nodes.forEach(ni-> {
			String file = file(FileNode.of(ni.id,0));
			if (DMUtils.isNotEmpty(file)) {
				byte[] bfattrs = binScalar("fileattrs","data",file);
				Map<String, String> mpAttrs = DMUtils.toMap(String.class, String.class, bfattrs);
				ni.file = mpAttrs == null ? "" : mpAttrs.getOrDefault("STR_ORIGINNAME", "");
			} else ni.file = "";
		});
		return nodes;
	}

	@Override
	public Set<Long> nodesWithFiles(List<Node> res) {
		List<Long> lnodes = StreamDM.streamDM(res).mapList(ni->ni.id);
		Set<Long> sfiles = new HashSet<>();
		// Collects the ids whose files column decodes to a non-empty map.
		scanKeys("node", lnodes, row-> row.bytes(0, bfiles-> {
			Map<String, String> mp = DMUtils.toMap(String.class, String.class, bfiles);
			if (!DMUtils.isEmpty(mp)) sfiles.add(row.lkey());
		}), "files");
		return sfiles;
	}

	@Override
	public long add(long parent, Node nd, long user, boolean isLight, List<Node> setParents) {
		// The new id comes from con.nextSeq, which is passed exists to test candidate ids. A
		// parent without a row aborts with -1, and no row is written.
		long node = con.nextSeq(this::exists);
		if (node == -1) return -1;
		//parent
		Map<String, byte[]> pDict = getAll("node",parent);
		if (pDict == null) return -1;
		Node ndp = Node.of(parent, type(parent),"");
		List<Node> parents = ndp.parents(con);
		// parents is ordered from the direct parent up to the root. calcInheritsCreateMove relies
		// on this order so the nearest source wins.
		parents.add(0, ndp);
		long dcreate = DMUtils.timeWinNow();
		PutCmd cmd = PutCmd.of(node).add("SL", nd.label).add("SP", parent).add("ST", nd.type)
				.add("SD",dcreate).add("SC",dcreate).add("SU",user);
		// Values sent to the search index. Map.of is immutable, so it is copied into a HashMap so
		// later puts can add to it.
		Map<String, Object> lMap = new HashMap<>(Map.of(
				"ST",DMUtils.assertNull(nd.type),
				"SN",DMUtils.assertNull(nd.order),
				"SP",DMUtils.assertNull(parent),
				"SD",DMUtils.assertNull(dcreate),
				"SC",DMUtils.assertNull(dcreate),
				"SU",DMUtils.assertNull(user)));
		// The parent's group columns are copied to the child. Groups with a positive right are
		// marked "1" for the index.
		StreamMap.streamMap(pDict)
				.filterKey(key-> key.charAt(0) == 'G')
				.forEach((key,val)-> {
					cmd.add(key, val);
					long lval = DMUtils.toLong(val);
					if (lval > 0) lMap.put(key,"1");
				});
		put("node", cmd);
		Object labelObject = null; int idal = -1; int atp = -1;
		// Light adds, used by copy, skip inheritance and label mirroring.
		if (!isLight) {
			List<Integer> dAttrs = con.cache().inheritAttrs(nd.type, con);
			calcInheritsCreateMove(node, parents, dAttrs == null ? null : new HashSet<>(dAttrs), lMap);
			// attribute that mirrors the label
			idal = labelAttr(nd.type);
			// The label is converted to the attribute's value type. When it does not parse, idal
			// is set to -1 and no label attribute is written.
			if (idal != -1) {
				atp = con.iconf().attrType(idal);
				String prefix = KEYS.DB_KEY(idal, atp);
				if (AttrTypes.isTextual(atp))
				{
					labelObject = nd.label;
					lMap.put(prefix, nd.label);
				}
				else
				{
					if (AttrTypes.isIntFlag(atp))
					{
						int iv = DMUtils.parseInt(nd.label, Integer.MIN_VALUE);
						if (iv == Integer.MIN_VALUE)
						{
							idal = -1;
						}
						else
						{
							labelObject = iv;
							lMap.put(prefix, nd.label);
						}
					}
					else
					{
						if (atp == 11)
						{
							double db = DMUtils.parseDouble(nd.label, Double.MIN_VALUE);
							if (db == Double.MIN_VALUE)
							{
								idal = -1;
							}
							else
							{
								labelObject = db;
								// %f prints six decimals, for example 2.500000, which trimZeros
								// shortens for the index.
								lMap.put(prefix, DMUtils.trimZeros(String.format("%f", db)));
							}
						}
						else
						{
							if (atp == 4)
							{
								LocalDateTime d1 = DMUtils.parseLocalDateTime(nd.label);
								if (d1 != null)
								{
									labelObject = d1;
									lMap.put(prefix, DMUtils.strDateFull(d1));
								}
								else
								{
									idal = -1;
								}
							}
							else
							{
								idal = -1;
							}
						}
					}
				}
			}
		}
		// The index receives every ancestor id together with the collected values.
		con.solrAttr().addNode(node,nd.label,lMap, StreamDM.streamDM(parents).mapSet(ni->ni.id));
		// Both option rows 0 and 1 receive the creation time. setNodeTime later updates only row
		// 1.
		putLong("options",0,"dlong",dcreate);
		putLong("options",1,"dlong",dcreate);
		// The label attribute is written only after the node is in the index.
		if (idal != -1)
			Attr.of(idal, atp).setVal(node, labelObject, con);
		// copy uses this parent chain to compute inheritance without reading it again.
		if (setParents != null) setParents.addAll(parents);
		return node;
	}

// endregion
// region PRIVATE
	private int labelAttr(int type) {
		// The result is cached per type. It is the first attribute of the type whose
		// "t<type>options" value is 1, or -1 when there is none.
		return con.cache().labelAttr(type, ()->{
			List<Integer> typeAttrs = DMUtils.toList(Integer.class, binScalar("types","attrs",type));
			return StreamDM.streamDM(typeAttrs).filterFirst(ida-> iscalar("attrs","t"+type+"options",ida)==1,-1);
		});
	}

	private long inheritParentDef(int attr, long node) {
		return lscalar("node", "df"+attr, node);
	}

	@Override
	public Map<Integer, byte[]> attrBytes(long node, List<Integer> attrs) {
		// Always returns null.
		return null;
	}

	@Override
	public Map<Integer, Map<Long, Object>> attrVals(List<Long> node, List<Integer> attrs) {
		// Reads one value per node and attribute pair, so the number of reads is the number of
		// attrs times the number of nodes.
		Map<Integer, Map<Long, Object>> mp = new HashMap<>();
		StreamDM.streamDM(attrs).forEach(a->{
			mp.put(a,new HashMap<>());
			StreamDM.streamDM(node).forEach(nd->mp.get(a)
					.put(nd,Attr.of(a).val(nd,con)));
		});
		return mp;
	}

	@Override
	public void calcInheritsCreateMove(long node, List<Node> parents, Set<Integer> attrs, Map<String, Object> lMap) {
		// attrs is consumed: each attribute resolved here is removed from the set the caller
		// passed in.
		if (DMUtils.isEmpty(attrs)) return;
		for (Node nip : parents)
		{
			List<Integer> typeattrs = DMUtils.toList(Integer.class, binScalar("types","attrs",nip.type));
			if (typeattrs == null) continue;
			List<Integer> exattrs = new ArrayList<>(attrs);
			exattrs.retainAll(typeattrs);
			exattrs.forEach(exa-> {
				// When the ancestor itself inherits the attribute, the new link points to that
				// ancestor's source. For example, if a parent inherits from node 5, the child's df
				// holds 5, not the parent's id.
				long realNode = inheritParentDef(exa, nip.id);
				realNode = (realNode == -1) ? nip.id : realNode;
				put("node", node, "df" + exa, realNode);
				addDelParentInherit(realNode, exa, node, false);
				int atp = con.iconf().attrType(exa);
				Attr aexa = Attr.of(exa,atp);
				Object oval = aexa.val(realNode, con);
				aexa.setVal(node,oval,con);
				if (aexa.isSimple()) {
					String prefix = KEYS.DB_KEY(exa, atp);
					// A null lMap, as passed by copy, skips the index values. The stored value is
					// still written.
					if (lMap!=null) lMap.put(prefix, AttrType.of(atp).strValue(oval));
				}
				// Once resolved at the nearest ancestor, an attribute is not looked up again at
				// farther ones.
				attrs.remove(exa);
			});
			if (attrs.isEmpty()) break;
		}
	}

	@Override
	public void setNodesMode(List<String> children, int mode) {
		if (DMUtils.isNotEmpty(children)) {
			List<Long> keys = StreamDM.streamDM(children).mapList(DMUtils::parseLong);
			// A mode of -1 clears SM.
			putBatch("node","SM",keys,(mode == -1) ? null :DMUtils.toBytes(mode));
		}
	}

	private void dettachFile(FileNode fn) {
		Map<String, String> mp = filesMap(fn.node);
		if (mp == null) return;
		String fileold = mp.getOrDefault(KEYS.FILE_DOC_BUILD(fn.pos),"");
		// The file's attribute row is deleted together with its slot keys.
		if (DMUtils.isNotEmpty(fileold)) del("fileattrs",fileold);
		mp.remove(KEYS.FILE_DOC_BUILD(fn.pos));
		mp.remove(KEYS.FILE_TIME_BUILD(fn.pos));
		mp.remove(KEYS.FILE_SIZE_BUILD(fn.pos));
		put("node", fn.node, "files", mp);
		delVersions(fn);
	}

	private void delVersions(FileNode fn) {
		// Writing null to "fvers<pos>" drops every version of the slot at once.
		put("node", fn.node, "fvers" + fn.pos, null);
	}

	@Override
	public List<Long> links(int attr, long node, boolean withCheck) {
		AtomicReference<byte[]> buf = new AtomicReference<>(null);
		AtomicBoolean usr = new AtomicBoolean(false);
		// The single-link, multi-link and user-link columns are tried in that order, and the first
		// non-empty one is used. Each entry is a list whose first element is the linked id.
		rowScalar("node", node, row-> {
			byte[] bval = row.bytes(0);
			if (!DMUtils.isEmpty(bval)) {
				buf.set(bval);
			} else {
				bval = row.bytes(1);
				if (!DMUtils.isEmpty(bval)) {
					buf.set(bval);
				} else {
					bval = row.bytes(2);
					if (!DMUtils.isEmpty(bval)) {
						usr.set(true);
						buf.set(bval);
					}
				}
			}
		},KEYS.LINK_ONE_BUILD(attr),KEYS.LINK_MULTI_BUILD(attr),KEYS.LINK_USER_BUILD(attr));
		List<Long> res = StreamDM.streamDM(DMUtils.toDList(String.class, buf.get()))
											.mapList(sl-> DMUtils.parseLong(sl.get(0)));
		// User links are kept when the admin client returns a login. Node links are kept when the
		// node row exists.
		if (withCheck)	return StreamDM.streamDM(res).filterList(idn->{
			if (usr.get()) return DMUtils.isNotEmpty(con.iadmin().login(idn));
			else return exists(idn);
		});
		return res;
	}

	@Override
	public boolean setAttrBytesDb(int attr, String prefix, long node, byte[] bval) {
		// Prefix "R" is resolved to the user-link or single-link column from the attribute's table
		// conditions.
		if ("R".equals(prefix)) {
			boolean isUserLink = STCond.isUserLink(con.iconf().tableCondsInit(attr));
			prefix = isUserLink ? KEYS.LINK_USER_BUILD(attr) : KEYS.LINK_ONE_BUILD(attr);
		}
		boolean changed = realChange(bval,binScalar("node",prefix,node));
		// Returns true, without writing, when the bytes are unchanged. Returns false after writing
		// a change.
		if (!changed) return true;
		put("node",node,prefix,bval);
		return false;
	}

	private boolean realChange(byte[] val, byte[] oldVal) {
		// null against null is no change. null against a stored value is a change. Otherwise the
		// bytes are compared.
		return (val == null) ? oldVal != null : ((oldVal == null) || !Arrays.equals(val, oldVal));
	}

	@Override
	public List<Long> setDefaultBytes(int attr, long node, byte[] bval, Object val, String prefix, boolean solr, List<Long> defChildren) {
		List<Long> lst = null;
		// When defChildren is given, lst stays null, nothing is propagated and null is returned.
		if (defChildren==null) {
			byte[] bdef = binScalar("node", "dp" + attr, node, DMUtils.toBytes("d"));
			lst = DMUtils.toList(Long.class, bdef);
		}
		if (DMUtils.isNotEmpty(lst)) {
			List<Long> realInh = new ArrayList<>();
			scanKeys("node",lst,row->{
				// Only nodes whose df still names this node receive the value, which skips dp
				// entries whose own link has moved elsewhere.
				if (row.lval(0) == node) realInh.add(row.lkey());
			},"df"+attr);
			if (DMUtils.isNotEmpty(realInh)) {
				if (solr) con.solrAttr().setAttrNodes(prefix, realInh, val);
				realInh.forEach(sn->put("node", sn, prefix, bval));
			}
		}
		return lst;
	}

	@Override
	public Map<Integer, List<Long>> defaultAttrsNodes(long node, List<Integer> attrs) {
		Map<Integer, List<Long>> mpRes = new HashMap<>();
		attrs.forEach(attr->{
			// Attributes with no inheriting nodes are left out of the map.
			byte[] bdef = binScalar("node", "dp" + attr, node, DMUtils.toBytes("d"));
			List<Long> lst = DMUtils.toList(Long.class, bdef);
			if (DMUtils.isNotEmpty(lst))
				mpRes.put(attr,lst);
		});
		return mpRes;
	}

	private void delInherit(int attr, long node) {
		long iparent = lscalar("node", "df" + attr, node);
		if (iparent != -1) {
			put("node", node, "df" + attr, null);
			// The node is also removed from the old source's dp list.
			addDelParentInherit(iparent, attr, node, true);
		}
	}

	private boolean containsAttr(int attr, int type) {
		List<Integer> typeAttrs = DMUtils.toList(Integer.class,binScalar("types","attrs",type));
		return ((typeAttrs != null) && typeAttrs.contains(attr));
	}

	@Override
	public Map<Integer, String> attrSValsDB(long node, Map<Integer, List<List<String>>> mTables) {
		Map<String, byte[]> bdict = getAll("node",node);
		Map<Integer,String> dct = new HashMap<>();
		bdict.forEach((skey,bvalue)->{
			// Keys that are not attribute keys give Integer.MIN_VALUE and are skipped.
			int ida = KEYS.ATTR_ID_BY_KEY(skey);
			if (ida != Integer.MIN_VALUE) {
				int atp = KEYS.ATTRTYPE_BY_KEY(skey);
				// Id -5 is stored as a long and returned as text. Ids -3 and -4 are read as dates
				// and given in short form.
				if (ida == -5)
					dct.put(ida, DMUtils.assertNull(DMUtils.toLong(bvalue)));
				else
				if ((ida == -3) || (ida == -4))
					dct.put(ida, DMUtils.strDateShort(DMUtils.toLocalDate(bvalue)));
				else {
					if (Attr.of(ida, atp).isSimple()) {
						Object oVal = AttrType.of(atp).fromDB(bvalue);
						dct.put(ida, DMUtils.strDate(oVal));
					} else {
						// Type 8 values are lists of rows, and their first cells are joined. For
						// example, [[12, a], [15, b]] gives "12,15".
						if (atp == 8) {
							List<List<String>> refs = DMUtils.toDList(String.class, bvalue);
								if (refs != null) {
									dct.put(ida, StreamDM.streamDM(refs).map(lg->lg.get(0)).join(","));
								}
							} else {
								// Type 7 values are unzipped into mTables only when the caller
								// passes a map.
								if ((atp == 7) && (mTables != null))
									mTables.put(ida, DMUtils.toDList(String.class, IOWorker.unzip(bvalue)));
							}
						}
					}
			}
		});
		// When -5 is present, -6 is filled with the parent of the node id stored in -5.
		if (dct.containsKey(-5))
			dct.put(-6,DMUtils.assertNull(parent(DMUtils.parseLong(dct.get(-5)))));
		return dct;
	}

	@Override
	public void setNodeTime(long node) {
		putLong("options", 1, "dlong", DMUtils.timeWinNow());
		put("node",node,"SD",DMUtils.time(LocalDateTime.now()));
	}

	@Override
	public Set<Integer> inheritNodeAttrs(long node) {
		Map<String, byte[]> nDict = getAll("node", node);
		Set<Integer> defattrs = new HashSet<>();
		StreamMap.streamMap(nDict)
				.filterKey(s->s.startsWith("df"))
				.forEach((key,val)->{
					// Each attribute id comes from the text after "df" in a key.
					DMUtils.parseInt(key.substring(2), defattrs::add);
				});
		return defattrs;
	}

// endregion
// region HELP
	private Map<String, String> fileAttrsMap(String file) {
		Map<String, String> mp = DMUtils.toMap(String.class, String.class,binScalar("fileattrs", "data", file));
		// Never returns null, so callers can read from and write to the result directly.
		return mp == null ? new HashMap<>() : mp;
	}

	private boolean setFileAttr(String file, String field, String val) {
		Map<String, String> mpAttrs = fileAttrsMap(file);
		// An empty or null value removes the field instead of storing it.
		if (DMUtils.isEmpty(val)) mpAttrs.remove(field); else mpAttrs.put(field, val);
		return put("fileattrs",file,"data",mpAttrs);
	}

	private Map<String, byte[]> versionsMap(long node, int pos) {
		return DMUtils.toMap(String.class, byte[].class,binScalar("node", "fvers" + pos, node));
	}

	private Map<String, byte[]> versionsMap(FileNode fp) {
		return DMUtils.toMap(String.class, byte[].class,binScalar("node", "fvers" + fp.pos, fp.node));
	}

	private Map<String, String> versionMap(Map<String, byte[]> dct, String version) {
		// Returns null when the version map itself is null.
		return dct==null ? null : DMUtils.toMap(String.class, String.class,dct.getOrDefault(version,null));
	}

	private Map<String, String> versionMap(FileNode fn, String version) {
		return versionMap(versionsMap(fn), version);
	}

	private Map<String, Map<String,String>> versionsStr(FileNode fn) {
		Map<String, byte[]> dct = versionsMap(fn);
		if (dct == null) dct = new HashMap<>();
		return StreamMap.streamMap(dct).toMap(k->k,this::stringMap);
	}

	private String fileComment(String sfile) {
		return DMUtils.isEmpty(sfile) ? "" : fileAttrsMap(sfile).getOrDefault("STR_COMMENT","");
	}

	private void setFileComment(String sfile, String comment) {
		if (DMUtils.isNotEmpty(sfile)) setFileAttr(sfile, "STR_COMMENT", comment);
	}

	private Map<String, String> filesMap(long node) {
		return DMUtils.toMap(String.class,String.class,binScalar("node","files",node));
	}

	private boolean fileKey(String key) {
		// File-slot keys start with "s". Keys starting with "sz" are excluded.
		return key.startsWith("s") && !key.startsWith("sz");
	}

	private void addDelParentInherit(long idp, int ida, long node, boolean isDel) {
		List<Long> lstP = DMUtils.toList(Long.class,binScalar("node","dp"+ida,idp, DMUtils.toBytes("d")));
		if (lstP == null) lstP = new ArrayList<>();
		// node is a long, so it boxes to Long and remove(Object) runs instead of removal by index.
		// Removing before adding keeps each node listed once.
		lstP.remove(node);
		if (!isDel) lstP.add(node);
		// The list is stored in family "d", which every dp reader in this class passes explicitly.
		put("node",new PutCmd(DMUtils.toBytes(idp), DMUtils.toBytes("d")).add("dp"+ida,lstP));
	}

	private Map<String, String> stringMap(byte[] bval) {
		Map<String, String> mp = DMUtils.toMap(String.class, String.class, bval);
		// Entries that fail to decode become empty maps, so callers never receive null.
		return mp == null ? new HashMap<>() : mp;
	}
// endregion
}
