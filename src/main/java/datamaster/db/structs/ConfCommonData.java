/*
 * Loads global settings from numbered admin options into editable fields. SetData writes back the
 * group named by its field and records each change as event 728 with a detail code. meta and
 * writeMeta read and replace per-role values in the ROLES XML table kept in option 4.
 * detailsFileParam describes which file-parameter bits changed. A missing option reads as a fresh
 * ProtoOption, so its fields take that object's defaults.
 */
package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfCommonData {
	public String title;
	public String version;
	public int adminMax;
	public String metaTag;
	public String jsIntegrations;
	public boolean userInTitle;
	public boolean noPersonalData;
	public boolean noAdminContextMenu;
	public int fileParam;
	public List<Attr> resultAttrs;
	public List<Attr> notIndexedAttrs;
	public final Map<Integer, ProtoOption> mpOptions;

	public static ConfCommonData load(ConnectItem con) {
		return new ConfCommonData(con);
	}

	private ConfCommonData(ConnectItem con) {
		mpOptions = con.iadmin().options();
		ProtoOption rdc3 = mpOptions.getOrDefault(3, new ProtoOption());
		this.title = rdc3.strParam1; this.version = rdc3.strParam2;
		// A non-positive stored value becomes -1.
		this.adminMax = rdc3.intParam1 <= 0 ? -1 : rdc3.intParam1;
		ProtoOption rdc4 = mpOptions.getOrDefault(4, new ProtoOption());
		// metaTag is the value for role -1 taken from the ROLES XML in option 4.
		this.metaTag = meta(rdc4.strParam2, -1, "METAVAL");
		ProtoOption rdc6 = mpOptions.getOrDefault(6, new ProtoOption());
		this.userInTitle = rdc6.intParam1 > 0;
		ProtoOption rdc7 = mpOptions.getOrDefault(7, new ProtoOption());
		this.noPersonalData = rdc7.intParam2 > 0;
		this.noAdminContextMenu = rdc7.intParam3 > 0;
		this.jsIntegrations = DMUtils.toStr(mpOptions.getOrDefault(9, new ProtoOption()).bytesParam2);
		fileParam = con.iconf().extraFileParam();
		resultAttrs = con.imine().resultAttrs(-1);
		// Option 10 stores attribute ids as bytes; each id is resolved to an Attr with its
		// configured name and type.
		List<Integer> niList = DMUtils.toList(Integer.class, mpOptions.getOrDefault(10, new ProtoOption()).bytesParam2);
		notIndexedAttrs = StreamDM.streamDM(niList).mapList(id -> Attr.of(id, con.iconf().attrName(id), con.iconf().attrType(id)));
	}

	/**
	 * Compares 13 bits, from 1 through 4096. For each bit i that differs, appends log item 4+2i if
	 * the bit is now set, or 5+2i if it was cleared. Example: old 0 and new 5 differ in bits 0 and
	 * 2, giving items 4 and 8.
	 */
	public static String detailsFileParam(int fileParam, int old) {
		List<Integer>  extraCodes = List.of(1, 2, 4, 8,
				16, 32, 64, 128, 256, 512,
				1024, 2048, 4096);
		StringBuilder sb = new StringBuilder();
		StreamDM.intRange(0, extraCodes.size(), i -> {
				boolean bold = (old & extraCodes.get(i)) == extraCodes.get(i);
				boolean bnew = (fileParam & extraCodes.get(i)) == extraCodes.get(i);
				if (bold != bnew)
					sb.append(LogEvent.lgItem(bnew ? 4 + i * 2 : 5 + i * 2));
		});
		return sb.toString();
	}

	public static String meta(String sMeta, long role, String param) {
		// The XML is parsed only if it contains "ROLES", "IDROLE" and param; otherwise the input
		// is returned unchanged. Column 1 is read for METAVAL and column 2 otherwise. The result
		// is the first non-null value in a row matching the role, or "" if none matches.
		if (DMUtils.isNotEmpty(sMeta) && sMeta.contains("ROLES") && sMeta.contains("IDROLE") && sMeta.contains(param)) {
			int idx = "METAVAL".equals(param) ? 1 : 2;
			List<Object[]> ids = DataTable.ROLES().fromXml(sMeta);
			sMeta = !DMUtils.isNotEmpty(ids) ? "" :  (String)StreamDM.streamDM(ids).filter(row -> DMUtils.assertNull(role).equals(DMUtils.assertNull(row[0])))
					.filter(row -> row[idx] != null).mapFirst(row -> row[idx].toString(), "");
		}
		return sMeta;
	}

	/**
	 * Moves the role's row to the end as [role, meta, hsb], and returns the table as XML. A null
	 * meta or hsb keeps that value from the old row.
	 */
	public static String writeMeta(String sMeta, long role, String meta, String hsb) {
		List<Object[]> ids = DataTable.ROLES().fromXml(sMeta);
		Object[] oarray = null;
		if (!DMUtils.isEmpty(ids)) {
			oarray = (Object[]) StreamDM.streamDM(ids).filterFirst(row -> DMUtils.assertNull(role).equals(DMUtils.assertNull(row[0])));
			ids.removeIf(row -> DMUtils.assertNull(role).equals(DMUtils.assertNull(row[0])));
		} else {
			ids = new ArrayList<>();
		}
		if (oarray != null) {
			if (meta == null)
				meta = oarray[1] == null ? null : oarray[1].toString();
			if (hsb == null)
				hsb = oarray.length > 2 && oarray[2] != null ? oarray[2].toString() : null;
			ids.removeIf(row -> DMUtils.assertNull(role).equals(DMUtils.assertNull(row[0])));
		}
		ids.add(new Object[]{DMUtils.assertNull(role), meta, hsb});
		return DataTable.ROLES().toXml(ids);
	}

	/**
	 * The enclosing instance's fields are the new values; field selects which option group is
	 * compared and written.
	 */
	public class SetData extends LogEvent.ActConf {
		private final String field;

		public SetData(String field, ConnectItem con) {
			super(con);
			this.field = field;
		}

		@Override
		protected int logEvent() {
			return 728;
		}

		@Override
		protected boolean run() {
			// Title, version and adminMax share option 3, so any one of them compares all three
			// and rewrites the record. Title and version changes are logged together with info 5,
			// and adminMax with info 0.
			if ("title".equals(field) || "version".equals(field) || "adminMax".equals(field)) {
				ProtoOption rdc = con.iadmin().options(3);
				if (rdc == null) {
					rdc = new ProtoOption();
				}
				// Normalized as in the constructor, so a stored 0 and an adminMax of -1 count as
				// equal.
				int oldMax = rdc.intParam1 <= 0 ? -1 : rdc.intParam1;
				if (!title.equals(rdc.strParam1) || !version.equals(rdc.strParam2) || oldMax != adminMax) {
					if (!title.equals(rdc.strParam1) || !version.equals(rdc.strParam2)) {
						StringBuilder sb = new StringBuilder();
						if (!title.equals(rdc.strParam1))
							sb.append(item(2, rdc.strParam1, title));
						if (!version.equals(rdc.strParam2))
							sb.append(item(3, rdc.strParam2, version));
						LogEvent.of(728).withInfo(5).withDetails(sb.toString()).write(con);
					}
					if (oldMax != adminMax) {
						LogEvent.of(728).withInfo(0).withDetails(item(0, DMUtils.assertNull(oldMax), DMUtils.assertNull(adminMax))).write(con);
					}
					rdc.intParam1 = adminMax;
					rdc.strParam1 = title; rdc.strParam2 = version;
					con.iadmin().setOptions(3, rdc);
				}
			}
			if ("metaTag".equals(field)) {
				// Merges the new value for role -1 into the current XML; the change is logged and
				// written even when nothing differs.
				String sMeta = con.iadmin().option(4, 5);
				String metaDB = writeMeta(sMeta, -1, metaTag, null);
				ProtoOption rdc = con.iadmin().options(4);
				if (rdc == null)
					rdc = new ProtoOption();
				LogEvent.of(728).withInfo(11).withDetails(item(0, rdc.strParam2, metaDB)).write(con);
				rdc.strParam2 = metaDB;
				con.iadmin().setOptions(4, rdc);
			}
			if ("userInTitle".equals(field)) {
				ProtoOption rdc = con.iadmin().options(6);
				if (rdc == null)
					rdc = new ProtoOption();
				int iVal = userInTitle ? 1 : 0;
				// Negative stored flags count as 0.
				int old = Math.max(rdc.intParam1, 0);
				if (iVal != old) {
					LogEvent.of(728).withInfo(1).withDetails(item(0, DMUtils.assertNull(old), DMUtils.assertNull(iVal))).write(con);
					rdc.intParam1 = iVal;
					con.iadmin().setOptions(6, rdc);
				}
			}
			if ("noPersonalData".equals(field) || "noAdminContextMenu".equals(field)) {
				ProtoOption rdc = con.iadmin().options(7);
				if (rdc == null)
					rdc = new ProtoOption();
				int iVal2 = noPersonalData ? 1 : 0;
				int iVal3 = noAdminContextMenu ? 1 : 0;
				int old2 = Math.max(rdc.intParam2, 0);
				int old3 = Math.max(rdc.intParam3, 0);
				if (iVal2 != old2) {
					rdc.intParam2 = iVal2;
					LogEvent.of(728).withInfo(3).withDetails(item(0, DMUtils.assertNull(old2), DMUtils.assertNull(iVal2))).write(con);
				}
				if (iVal3 != old3) {
					rdc.intParam3 = iVal3;
					LogEvent.of(728).withInfo(4).withDetails(item(0, DMUtils.assertNull(old3), DMUtils.assertNull(iVal3))).write(con);
				}
				// Option 7 is written even when neither flag changed.
				con.iadmin().setOptions(7, rdc);
			}
			if ("fileParam".equals(field)) {
			  // The file parameter is kept through iconf rather than the options map.
			  int old = con.iconf().extraFileParam();
			  if (old != fileParam) {
				  con.iconf().setExtraFileParam(fileParam);
				  LogEvent.of(728).withInfo(13).withDetails(detailsFileParam(fileParam, old)).write(con);
			  }
			}
			if ("resultAttrs".equals(field)) {
				// Result attributes and non-indexed attributes are logged and written on every
				// call.
				LogEvent.of(728).withInfo(10).write(con);
				con.imine().setResultAttrs(-1, resultAttrs);
			}
			if ("notIndexedAttrs".equals(field)) {
				LogEvent.of(728).withInfo(14).write(con);
				// Option 10 is replaced by a new ProtoOption that holds only the id list.
				ProtoOption rdc = new ProtoOption();
				List<Integer> sList = StreamDM.streamDM(notIndexedAttrs).mapList(ai -> ai.id);
				rdc.bytesParam2 = DMUtils.toBytes(sList);
				con.iadmin().setOptions(10, rdc);
			}
			if ("integrations".equals(field)) {
				ProtoOption rdc = con.iadmin().options(9);
				if (rdc == null)
					rdc = new ProtoOption();
				String jsOld = DMUtils.toStr(rdc.bytesParam2);
				// Integrations are logged and written only when the text differs.
				if (!jsOld.equals(jsIntegrations)) {
					LogEvent.of(728).withInfo(12).write(con);
					rdc.bytesParam2 = DMUtils.toBytes(jsIntegrations);
					con.iadmin().setOptions(9, rdc);
				}
			}
			// Returns false for every field.
			return false;
		}
	}
}
