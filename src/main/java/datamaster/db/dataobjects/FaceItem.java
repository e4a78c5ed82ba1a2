/*
 * Holds a cell face style as lists of colour, font and font-colour parts plus a list of
 * conditions. It converts that style to and from nano protobuf byte arrays through parse and
 * toBytesList, and to inline CSS text through initTableStyle. Values come in either as
 * colon-joined strings that of splits into lists, or from ProtoFaceItem messages. initTableStyle
 * hands the lists to parseRGB and parseFonts, which accept both already-split lists and a single
 * colon-joined element, so style can pass one-element lists.
 */
package datamaster.db.dataobjects;

import com.google.protobuf.nano.MessageNano;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoFaceCond;
import datamaster.utils.structs.ProtoFaceItem;

import java.util.List;

public class FaceItem {

	public List<String> color = null;
	public List<String> font = null;
	public List<String> fontColor = null;
	public boolean isRow = false;
	public List<FaceCond> conds = null;
	
	/**
	 * Wraps each argument in a one-element list, so the parsers split that first element on ':'.
	 * For example, color "255:0:0" yields background-color: RGB(255, 0, 0)!important.
	 */
	public static String style(String color, String font, String fontColor) {
		FaceItem fi = new FaceItem();
		fi.color = StreamDM.singleList(color);
		fi.font = StreamDM.singleList(font);
		fi.fontColor = StreamDM.singleList(fontColor);
		return fi.initTableStyle();
	}
	
	@Override
	public String toString() {return "color = '" + color + "', font = '" + font + "', fontColor = '"
			+ fontColor + "'" + ", conds = " + conds;}
	
	/**
	 * Rejoins a list with ':', the reverse of the split in of. The list must be non-null, because
	 * String.join throws on a null iterable.
	 */
	public String collectColor() {return String.join(":", color);}
	public String collectFont() {return String.join(":", font);}
	public String collectFontColor() {return String.join(":", fontColor);}
	
	public static List<FaceItem> parse(byte[][] data) {
		List<ProtoFaceItem> lst = ProtoFaceItem.list(data);
		return StreamDM.streamDM(lst).mapList(FaceItem::of);
	}
	/**
	 * Each item becomes one serialized ProtoFaceItem, kept in list order, so parse reads the same
	 * array back into the same items.
	 */
	public static byte[][] toBytesList(List<FaceItem> lst) {
		List<ProtoFaceItem> res = StreamDM.streamDM(lst).mapList(FaceItem::proto);
		return StreamDM.streamDM(res).map(MessageNano::toByteArray).toArray(byte[][]::new);
	}
	
	/**
	 * Splits each colon-joined string into a list. An empty string gives a one-element list
	 * holding "", and a null argument throws; conds stays null.
	 */
	public static FaceItem of(String color, String font, String fontColor, boolean isRow) {
		FaceItem fi = new FaceItem();
		fi.color = StreamDM.streamDM(color.split("[:]")).toList();
		fi.font = StreamDM.streamDM(font.split("[:]")).toList();
		fi.fontColor = StreamDM.streamDM(fontColor.split("[:]")).toList();
		fi.isRow = isRow;
		return fi;
	}
	private static FaceItem of(ProtoFaceItem pfi) {
		FaceItem fi = new FaceItem();
		fi.color = StreamDM.streamDM(pfi.color).toList();
		fi.conds = StreamDM.streamDM(pfi.conds).mapList(FaceCond::of);
		fi.font = StreamDM.streamDM(pfi.font).toList();
		fi.fontColor = StreamDM.streamDM(pfi.fontColor).toList();
		fi.isRow = pfi.isRow;
		return fi;
	}
	private static ProtoFaceItem proto(FaceItem fi) {
		ProtoFaceItem pfi = new ProtoFaceItem();
		// Null or empty lists become empty arrays, so these message fields always get an array.
		pfi.color = DMUtils.isEmpty(fi.color) ? new String[0] : fi.color.toArray(new String[0]);
		pfi.conds = StreamDM.streamDM(fi.conds).map(FaceCond::proto)
				.toArray(ProtoFaceCond[]::new);
		pfi.font = DMUtils.isEmpty(fi.font) ? new String[0] : fi.font.toArray(new String[0]);
		pfi.fontColor = DMUtils.isEmpty(fi.fontColor) ? new String[0] : fi.fontColor.toArray(new String[0]);
		pfi.isRow = fi.isRow;
		return pfi;
	}
	
	public String initTableStyle() {
		StringBuilder sb = new StringBuilder();
		initRGBStyle(sb, color, "background-color");
		initRGBStyle(sb, fontColor, "color");
		if (DMUtils.isNotEmpty(font)) {
			String[] split = parseFonts(font);
			// Every flag that DMUtils.isTrue accepts is written; line-through and underline share
			// one text-decoration. The font size is added independently of these
			// flags.
			if (DMUtils.isTrue(split[1])) {
				sb.append("font-weight: bold; ");
			}
			if (DMUtils.isTrue(split[2])) {
				sb.append("font-style: italic; ");
			}
			if (DMUtils.isTrue(split[3]) && DMUtils.isTrue(split[4])) {
				sb.append("text-decoration: line-through underline; ");
			} else if (DMUtils.isTrue(split[3])) {
				sb.append("text-decoration: line-through; ");
			} else if (DMUtils.isTrue(split[4])) {
				sb.append("text-decoration: underline; ");
			}
			if (!split[0].isEmpty()) {
				sb.append("font-size: ").append(split[0]).append("px; ");
			}
		}
		return sb.toString();
	}
	private void initRGBStyle(StringBuilder sb, List<String> rgb, String css) {
		if (DMUtils.isNotEmpty(rgb)) {
			String[] split = parseRGB(rgb);
			sb.append(css).append(": RGB(").append(split[0]).append(", ").append(split[1])
				.append(", ").append(split[2]).append(")!important; ");
		}
	}
	/**
	 * A three-element list is taken as R, G, B. Any other non-empty list uses only its first
	 * element, split on ':', and pads missing parts with "0"; for example, ["10:20"] gives
	 * {"10","20","0"}.
	 */
	public static String[] parseRGB(List<String> color) {
		if (DMUtils.isEmpty(color))
			return new String[] {"0", "0", "0"};
		if (color.size() == 3)
			return new String[] {color.get(0), color.get(1), color.get(2)};
		String[] ssp = color.get(0).split(":");
		return new String[] {ssp[0], arrVal(ssp, 1, "0"), arrVal(ssp, 2, "0")};
	}
	/**
	 * Returns five slots, which initTableStyle reads as the size followed by four style flags. For
	 * a list of any length other than five or six, only the first element is split on ':' and
	 * missing slots become ""; for example, ["12:1"] gives {"12","1","","",""}.
	 */
	public static String[] parseFonts(List<String> font) {
		if (DMUtils.isEmpty(font))
			return new String[] {"", "", "", "", ""};
		if (font.size() == 6) {
			/* six values: the first one is skipped */
			return new String[] {font.get(1), font.get(2), font.get(3), font.get(4), font.get(5)};
		}
		if (font.size() == 5) {
			return new String[] {font.get(0), font.get(1), font.get(2), font.get(3), font.get(4)};
		}
		String[] ssp = font.get(0).split(":");
		return new String[] {
			arrVal(ssp, 0), arrVal(ssp, 1), arrVal(ssp, 2), arrVal(ssp, 3), arrVal(ssp, 4)
		};
	}
	private static String arrVal(String[] data, int idx) {return arrVal(data, idx, "");}
	private static String arrVal(String[] data, int idx, String def) {
		return data.length>idx ? data[idx] : def;
	}
}
