/*
 * Fills a Word template held as bytes with data from WordBuilderCore and writes the result back
 * into fileData as a DOCX or a PDF. run loads the package with docx4j and reads the template's
 * document variables from the settings part. It then calls setFldChar to replace DOCVARIABLE
 * fields in the default headers and footers and in the body paragraphs, and finally calls
 * setTables to expand table rows. The inner DocVarField parses one field instruction, computes its
 * value and writes text, line breaks, an image or imported XHTML in place of the field result.
 * Paragraph-level replacements of whole field elements are queued and applied only after iterating
 * the paragraph.
 */
package datamaster.db.structs;

import datamaster.db.dataobjects.Table;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.docx4j.Docx4J;
import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.fonts.IdentityPlusMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.fonts.PhysicalFont;
import org.docx4j.fonts.PhysicalFonts;
import org.docx4j.jaxb.Context;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTDocVar;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.jvnet.jaxb2_commons.ppp.Child;

/**
 * Класс для преобразования шаблонов WordprocessingML данных о документе в заполнненный Word-файл
 */
public class WordBuilderDocx
{
	/**
	 * Holds the template before run and the produced file after a successful run; when run returns
	 * false it keeps the template bytes, because it is reassigned only as the last step of the try
	 * block.
	 */
	public byte[] fileData;
	private final boolean isPdf;                 // результат выборки данных - PDF- или Word-файл?
	/**
	 * Filled by run before any DocVarField is built; parseAttr searches this list by variable
	 * name, so fields must only be created after the settings part has been read.
	 */
	private List<CTDocVar> docxVars;             // документные переменные шаблона
	/**
	 * Ссылка на "базовый класс"
	 */
    protected final WordBuilderCore dbCore;

	public WordBuilderDocx(WordBuilderCore dbCore, byte[] data, boolean isPdf)
	{
		this.dbCore = dbCore;
		fileData = data;
		this.isPdf = isPdf;
	}

	/**
	 * Генерируем файл
	 * @return true, если файл сформирован
	 */
	public boolean run()
	{
		// Null or empty input ends the run at once, without loading anything.
		if (DMUtils.isEmpty(fileData)) {
			return false;
		}
		try
		{
			final WordprocessingMLPackage template =
					WordprocessingMLPackage.load(new ByteArrayInputStream(fileData));
			if (template == null) {
				return false;
			}

			String uHome = DMUtils.assertNull(System.getProperty("user.home"));
			if (DMUtils.isEmpty(uHome) || "/".equals(uHome)) {
				Docx4jProperties.setProperty(
						"docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart.tmpFontDir",
						"/var/log/tomcat9");
			}

			DocumentSettingsPart settingsPart = template.getMainDocumentPart().getDocumentSettingsPart();
			// Every w:docVar node of the settings part is collected, so DocVarField can later
			// write computed values back into the matching variable.
			List<Object> list = settingsPart.getJAXBNodesViaXPath("//w:docVar", false);
			docxVars = StreamDM.streamDM(list).mapList(o -> (CTDocVar) o);

			// Only the default header and footer of each section are filled; other header and
			// footer kinds are not visited.
			for (SectionWrapper section : template.getDocumentModel().getSections()) {
				if (section.getHeaderFooterPolicy() != null) {
					List<P> paragraphs = getAllElementFromObject(section.getHeaderFooterPolicy().getDefaultHeader(), P.class);
					// A null row makes table variables report isTableSkip, so their fields survive
					// this pass untouched and setTables can still find their instructions.
					setFldChar(template, paragraphs, null);
					paragraphs = getAllElementFromObject(section.getHeaderFooterPolicy().getDefaultFooter(), P.class);
					setFldChar(template, paragraphs, null);
				}
			}
			List<P> paragraphs = getAllElementFromObject(template.getMainDocumentPart(), P.class);
			setFldChar(template, paragraphs, null);
			// Tables are expanded after plain fields, using the template rows whose table fields
			// were skipped in the pass above.
			setTables(template);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// For PDF, an identity font mapper is used, with Liberation Serif standing in for
			// three common fonts when it is found among the discovered physical fonts; otherwise
			// the identity mapping alone applies.
			if (isPdf) {
				Mapper fontMapper = new IdentityPlusMapper();
				template.setFontMapper(fontMapper);
				PhysicalFonts.discoverPhysicalFonts();
				PhysicalFont font = PhysicalFonts.get("liberation serif");
				if (font != null) {
					fontMapper.put("Arial", font);
					fontMapper.put("Times New Roman", font);
					fontMapper.put("Courier New", font);
				}
				Docx4J.toPDF(template, bos);
			} else {
				template.save(bos);
			}
			fileData = bos.toByteArray();
		}
		catch (Exception ex) {
			// Any failure is logged and reported as false, leaving fileData unchanged.
			DMUtils.toLog("WordBuilderDocx.run", ex, dbCore.node);
			return false;
		}
		return true;
	}

	/**
	 * Walks up Child.getParent until an ancestor whose class equals toSearch exactly (subclasses
	 * do not match); returns null as soon as the walk reaches an object that is not a Child.
	 */
	private static <T> T getParent(Object obj, Class<T> toSearch) {
		if (obj instanceof Child) {
			Child cObj = (Child) obj;
			Object parent = cObj.getParent();
			if (parent.getClass().equals(toSearch)) {
				return (T) parent;
			}
			return getParent(parent, toSearch);
		}
		return null;
	}

	/**
	 * Depth-first search in document order for elements of exactly the class toSearch, unwrapping
	 * JAXBElement wrappers; a matched element is not searched further, and a null root yields an
	 * empty list.
	 */
	private static <T> List<T> getAllElementFromObject(Object obj, Class<T> toSearch) {
		List<T> result = new ArrayList<>();
		if (obj == null) {
			return result;
		}
		if (obj instanceof JAXBElement) {
			obj = ((JAXBElement<?>) obj).getValue();
		}
		if (obj.getClass().equals(toSearch)) {
			result.add((T) obj);
		} else if (obj instanceof ContentAccessor) {
			List<?> children = ((ContentAccessor) obj).getContent();
			for (Object child : children) {
				result.addAll( getAllElementFromObject(child, toSearch) );
			}
		}
		return result;
	}

	/**
	 * Two-class variant used by setTables to gather Text and CTSimpleField nodes together; since
	 * matches are not descended into, a Text inside a matched CTSimpleField is not reported
	 * separately.
	 */
	private static List<Object> getAllElementFromObject(Object obj, Class<?> toSearch1, Class<?> toSearch2) {
		List<Object> result = new ArrayList<>();
		if (obj instanceof JAXBElement) {
			obj = ((JAXBElement<?>) obj).getValue();
		}
		if (obj.getClass().equals(toSearch1) || obj.getClass().equals(toSearch2)) {
			result.add(obj);
		}
		else if (obj instanceof ContentAccessor) {
			List<?> children = ((ContentAccessor) obj).getContent();
			for (Object child : children) {
				result.addAll( getAllElementFromObject(child, toSearch1, toSearch2) );
			}
		}
		return result;
	}

	/**
	 * Handles two field forms. A simple field is a CTSimpleField with one text run. A complex
	 * field spans runs: BEGIN, instruction text, SEPARATE, result text, END. varMode tracks this:
	 * 0 outside a field, 1 collecting the instruction, 2 waiting for the first result text, 3
	 * after the value is written. Example: runs BEGIN, " DOCVARIABLE $A12$ ", SEPARATE, "old",
	 * "more", END build the instruction, overwrite "old" with the value, delete "more", and return
	 * to 0 at END.
	 */
	private void setFldChar(WordprocessingMLPackage template, List<P> paragraphs, String[] row) {
		StreamDM.streamDM(paragraphs).forEach(paragraph -> {
			List<Object> children = paragraph.getContent();
			// State is reset for each paragraph, so a complex field is tracked only while all its
			// runs lie in the same paragraph.
			int varMode = 0;
			StringBuilder docVars = new StringBuilder();
			// Pairs of the element to replace and its replacement (or null); applying them inside
			// the for-each over children would throw ConcurrentModificationException, so they are
			// applied after the loop.
			List<Object[]> toRemove = new ArrayList<>();
			for (Object child : children) {
				if (child instanceof JAXBElement) {
					child = ((JAXBElement<?>) child).getValue();
				}
				if (child instanceof CTSimpleField) {
					String instr = ((CTSimpleField) child).getInstr();
					List<Object> gChildren = ((CTSimpleField) child).getContent();
				    // Only a simple field whose content is exactly one element is filled; the
				    // element is unwrapped from its run and JAXB wrapper before the Text check.
				    if (gChildren != null && gChildren.size() == 1) {
						Object elem = gChildren.get(0);
						if (elem instanceof R) {
							elem = ((R) elem).getContent().get(0);
						}
						if (elem instanceof JAXBElement) {
							elem = ((JAXBElement<?>) elem).getValue();
						}
						if (elem instanceof Text) {
							DocVarField field = new DocVarField(instr, row);
							if (field.isTableSkip()) {
								// A table variable met outside a table row pass is left as it is.
								continue;
							}
							field.setValue(gChildren, template, child, toRemove);
						}
					}
				}
				else if (child instanceof ContentAccessor) {
				    List<Object> gChildren = ((ContentAccessor) child).getContent();
				    // Runs with more than one child are ignored by the state machine.
				    if (gChildren != null && gChildren.size() == 1) {
						Object elem = gChildren.get(0);
						if (elem instanceof JAXBElement) {
							elem = ((JAXBElement<?>) elem).getValue();
						}
						if (elem instanceof FldChar && ((FldChar) elem).getFldCharType() == STFldCharType.BEGIN) {
							// BEGIN starts a fresh instruction buffer, so text from an earlier
							// field cannot leak into this one.
							docVars = new StringBuilder();
							varMode = 1;
						}
						else if (elem instanceof FldChar && ((FldChar) elem).getFldCharType() == STFldCharType.END) {
							varMode = 0;
						}
						else if (elem instanceof FldChar && ((FldChar) elem).getFldCharType() == STFldCharType.SEPARATE && varMode == 1) {
							varMode = 2;
						}
						else if (elem instanceof Text && varMode == 1) {
							String tv = ((Text) elem).getValue();
							docVars.append(tv);
						}
						else if ((elem instanceof Text) && varMode == 2) {
							DocVarField field = new DocVarField(docVars.toString(), row);
							if (field.isTableSkip()) {
								// Resetting to 0 leaves the result text of a skipped table field
								// in place, and later result texts are not removed.
								varMode = 0;
								continue;
							}
							field.setValue(gChildren, template, child, toRemove);
							varMode = 3;
						}
						else if (elem instanceof Text && varMode == 3) {
							// Removal happens in the run's own content, not in the paragraph list
							// being iterated, so only the first result run keeps text, holding the
							// value.
							gChildren.remove(0);
						}
					}
				}
			}
			StreamDM.streamDM(toRemove).forEach(array -> {
				Object oldChild = array[0];
				// The replacement is inserted at the old element's index before the old element is
				// removed, keeping its position; a null replacement just deletes the field
				// element.
				int idx = children.indexOf(oldChild);
				if (array[1] != null) {
					children.add(idx, array[1]);
				}
				children.remove(oldChild);
			});
		});
	}

	/**
	 * A format of "SZ<width>-<height>" gives the size in pixels, converted at 9525 EMU per pixel
	 * (914400 EMU per inch at 96 pixels per inch). Example: "SZ200-100" gives 1905000 by 952500
	 * EMU. A width alone uses the width-only overload, and no size uses the image's own size.
	 */
	private R addImageField(WordprocessingMLPackage template, String base64Img, String format, int id) {
		try {
			long cx = 0;
			long cy = 0;
			if (DMUtils.isNotEmpty(format) && format.startsWith("SZ")) {
				String[] split = format.substring(2).split("[-]");
				cx = DMUtils.parseInt(split[0]); // размер указан в пикселях
				if (split.length > 1) {
					cy = DMUtils.parseInt(split[1]);
				}
			}
			byte[] imageBytes = null;
			// A data URI is decoded from the text after the first comma; any other value is taken
			// as Base64 that is first tried as zipped data, falling back to the plain decoded
			// bytes when unzip returns null.
			if (base64Img.startsWith("data")) {
				String[] sSplit = base64Img.split("[,]");
				if (sSplit.length > 1) {
					imageBytes = Base64.getDecoder().decode(sSplit[1]);
				}
			}
			else {
				imageBytes = IOWorker.unzip(Base64.getDecoder().decode(base64Img));
				if (imageBytes == null) {
					imageBytes = Base64.getDecoder().decode(base64Img);
				}
			}
			if (DMUtils.isEmpty(imageBytes)) {
				return null;
			}
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(template, imageBytes);
			Inline inline;
			if (cx != 0 && cy != 0) {
				// id and id + 1 are passed as the two drawing object ids; callers pass 0 for
				// attribute images and the image index for HTML images.
				inline = imagePart.createImageInline("image", "image", id, id + 1, cx * 9525, cy * 9525, false);
			}
			else if (cx != 0) {
				inline = imagePart.createImageInline("image", "image", id, id + 1, cx * 9525, false);
			}
			else {
				inline = imagePart.createImageInline("image", "image", id, id + 1, false);
			}
			ObjectFactory factory = Context.getWmlObjectFactory();
			R run = factory.createR();
			Drawing drawing = factory.createDrawing();
			run.getContent().add(drawing);
			// The run always carries a Drawing, even when no inline could be created.
			if (inline != null) {
				drawing.getAnchorOrInline().add(inline);
			}
			return run;
		}
		catch (Exception ex) {
			// Errors are logged and null is returned; setValue then removes the field with no
			// replacement.
			DMUtils.toLog("WordBuilderDocx.addImageField", ex, dbCore.node);
		}
		return null;
	}

	/**
	 * Подставляем табличные данные в шаблон
	 * @param template шаблон
	 */
	private void setTables(WordprocessingMLPackage template) {
		// The text nodes are collected once, before any row is removed or copied, so the three
		// passes (GN group rows, CN data rows, TN totals rows) all work on elements of the
		// original template.
		List<Object> texts = getAllElementFromObject(template.getMainDocumentPart(), Text.class, CTSimpleField.class);
		List<Object> groups = tableDocVars(texts, "GN"); // нашли все "групповые" переменные
		Map<Integer, DocVarField> groupFields = new HashMap<>(); // и все группы по этим переменным
		for (Object text : groups) {
			Tr groupTr = getParent(text, Tr.class);
			if (groupTr != null) {
				// The group template row is stored in a DocVarField keyed by attribute id and then
				// removed from its table, so it only reappears as filled copies before each group.
				DocVarField field = new DocVarField(text);
				Tbl tbl = getParent(groupTr, Tbl.class);
				field.calcTableGroups(groupTr);
				groupFields.put(field.attr, field);
				tbl.getContent().remove(groupTr);
			}
		}
		List<Object> mainRows = tableDocVars(texts, "CN");
		Map<Integer, List<String[]>> tablesData = new HashMap<>();
		Set<Tr> trSet = new HashSet<>();
		for (Object text : mainRows) {
			Tr realTr = getParent(text, Tr.class);
			// trSet makes a row containing several CN fields expand only once; the first CN field
			// found decides which attribute's data fills it.
			if (realTr != null && !trSet.contains(realTr)) {
				DocVarField field = new DocVarField(text);
				trSet.add(realTr);
				Tbl tbl = getParent(realTr, Tbl.class);
				// Copies are inserted at the template row's index and push it down, and the
				// template is removed afterwards. Example: template at index 2 with three data
				// rows gives copies at 2, 3, 4 and removes the template now at 5.
				AtomicInteger rowIdx = new AtomicInteger(tbl.getContent().indexOf(realTr));
				if (groupFields.containsKey(field.attr)) {
					DocVarField groupField = groupFields.get(field.attr);
					// For each distinct group value in first-appearance order, a filled copy of
					// the group row is added, followed by filled copies of the data row for that
					// group's rows.
					StreamDM.streamDM(groupField.groupValues).forEach(groupValue -> {
						// добавляем строки с группами...
						Tr workingGroupRow = (Tr) XmlUtils.deepCopy(groupField.groupTr);
						// The group row's data array is only groupCol + 1 long with just the last
						// slot set; groupCol 2 and value X give [null, null, X].
						String[] grRow = StreamDM.intRange(0, groupField.groupCol + 1)
									  .map(i -> (String) null)
									  .toArray(String[]::new);
						grRow[groupField.groupCol] = groupValue;
						processTableRow(template, workingGroupRow, grRow);
						tbl.getContent().add(rowIdx.getAndIncrement(), workingGroupRow);
						// и строки под ними
						StreamDM.streamDM(groupField.rowByGroups.get(groupValue)).forEach(dataRow -> {
							Tr workingRow1 = (Tr) XmlUtils.deepCopy(realTr);
							processTableRow(template, workingRow1, dataRow);
							tbl.getContent().add(rowIdx.getAndIncrement(), workingRow1);
						});
					});
				}
				else {
					// Attribute id -1 means no $-delimited variable was found in the instruction.
					// Only ungrouped tables are recorded in tablesData, so totals over a grouped
					// table find no rows and stay 0.
					List<String[]> valRows = field.attr == -1 ? null :
							dbCore.table(field.attr, dbCore.attrType(field.attr));
					tablesData.put(field.attr, valRows);
					StreamDM.streamDM(valRows).forEach(dataRow -> {
						Tr workingRow1 = (Tr) XmlUtils.deepCopy(realTr);
						processTableRow(template, workingRow1, dataRow);
						tbl.getContent().add(rowIdx.getAndIncrement(), workingRow1);
					});
				}
				tbl.getContent().remove(realTr);
			}
		}
		List<Object> totals = tableDocVars(texts, "TN");
		trSet.clear();
		Map<Integer, List<String>> mpTotals = new HashMap<>();
		// Each TN field sums the integers that DMUtils.parseInt reports for its column across the
		// recorded rows; columns outside a row's length contribute an empty string.
		for (Object text : totals) {
			DocVarField field = new DocVarField(text);
			List<String[]> tVals = tablesData.get(field.attr);
			int tblCol = field.tblColVal();
			AtomicLong sum = new AtomicLong(0);
			if (tVals != null) {
				StreamDM.intRange(0, tVals.size(), i -> {
					String strValue = tblCol >= 0 && tblCol < tVals.get(i).length ?
									  tVals.get(i)[tblCol] : "";
					DMUtils.parseInt(strValue, iv -> sum.set(sum.get() + iv));
				});
			}
			// The per-attribute list is padded with nulls up to the column index so set can store
			// the sum there; a TN field for column 3 gives a list of size 4 with the sum in slot
			// 3.
			mpTotals.computeIfAbsent(field.attr, k -> new ArrayList<>());
			while (mpTotals.get(field.attr).size() <= tblCol) {
				mpTotals.get(field.attr).add(null);
			}
			mpTotals.get(field.attr).set(tblCol, DMUtils.assertNull(sum.get()));
		}
		if (!DMUtils.isEmpty(mpTotals)) { // и обрабатываем общие строки
			trSet = new HashSet<>();
			// Each totals row is filled once with the attribute's padded sums as its row data and
			// replaced in place by the filled copy.
			for (Object text : totals) {
				Tr realTr = getParent(text, Tr.class);
				if (realTr != null && !trSet.contains(realTr)) {
					DocVarField field = new DocVarField(text);
					String[] row = StreamDM.streamDM(mpTotals.get(field.attr)).toArray(String[]::new);
					trSet.add(realTr);
					Tbl tbl = getParent(realTr, Tbl.class);
					AtomicInteger rowIdx = new AtomicInteger(tbl.getContent().indexOf(realTr));
					Tr workingRow = (Tr) XmlUtils.deepCopy(realTr);
					processTableRow(template, workingRow, row);
					tbl.getContent().add(rowIdx.getAndIncrement(), workingRow);
					tbl.getContent().remove(realTr);
				}
			}
		}
	}

	/**
	 * Matches by substring anywhere in the instruction: it must contain DOCVARIABLE and the marker
	 * given by tField.
	 */
	private List<Object> tableDocVars(List<Object> texts, String tField) {
		return StreamDM.streamDM(texts).filterList(tx -> {
			String val = tx instanceof Text ? ((Text) tx).getValue() : ((CTSimpleField) tx).getInstr();
			 return val.contains("DOCVARIABLE") && val.contains(tField);
		});
	}

	/**
	 * With a non-null row, table variables are not skipped, so every field in the copied row is
	 * filled from the row data.
	 */
	private void processTableRow(WordprocessingMLPackage template, Tr tr, String[] row) {
		setFldChar(template, getAllElementFromObject(tr, P.class), row);
	}

	/************* Handle fields ***************/

	/**
	 * внутренний класс для обработки полей шаблона
	 */
	private class DocVarField {
		/**
		 * Null when the field is filled outside a table row pass.
		 */
		private final String[] row;                   // данные строки таблицы
		private final String term;                    // термин
		private String calculated;                    // вычисленное значение
		private boolean isVariable;                   // переменная?
		private boolean isTblVariable;                // табличная переменная?
		private boolean isImageAttr = false;          // атрибут-изображение?
		private boolean isFromCtrl;                   // элемент управления?
		private int attr = -1;                        // ид-р атрибута
		private String sAttrSetts = "";               // форматирование переменной подстановки
		private List<String> groupValues;             // значения для группы значений
		private Map<String, List<String[]>> rowByGroups; // строки по значениям группы
		private int groupCol = -1;                    // номер группирующей колонки
		private Tr groupTr = null;                    // строка-шаблон для группы
		private List<Table.Col> cols;                 // список колонок таблицы (если обрабатываемый атрибут - табличный)
		private CTDocVar docVar;                      // контейнер под текущее значение
		private int imageIdx = -1;                    // порядковый номер изображения
		private Map<Integer, R> htmlImages;           // map вставленных в текст html-изображений

		/**
		 * The kind flags come from substring checks on the instruction; table variables also load
		 * the attribute's column list, which calc uses to detect image columns.
		 */
		private DocVarField(String term, String[] row) {
			this.row = row;
			this.term = term;
			isVariable = term.contains("DOCVARIABLE");
			isTblVariable = term.contains("CN") || term.contains("GN") || term.contains("TN");
			parseAttr();
			if (isTblVariable) {
				cols = dbCore.tableCols(this.attr);
			}
		}

		/**
		 * Used by setTables only to read attr and the column number; the kind flags stay false and
		 * no columns are loaded.
		 */
		private DocVarField(Object elem) {
			term = elem instanceof Text ? ((Text) elem).getValue() : ((CTSimpleField) elem).getInstr();
			row = null;
			parseAttr();
		}

		private boolean isTableSkip() {
			return row == null && isTblVariable;
		}

		/**
		 * вычисляем значение по данным атрибута
		 */
		private void calc() {
			// Table variables take row[column], with an image flag from the column's intParam2
			// being 16. Other variables read a control value (for ids marked C) or an attribute
			// value. Attribute type 5 becomes "+" only for "OK", "true" or 1 and "-" otherwise. Type
			// 4 dates go through parseDateValue. An empty result becomes a single space, and the
			// matching document variable is updated too.
			calculated = ""; // ранее вычисленное значение сбрасываем
			if (isVariable) {
				if (isTblVariable) {
					if (row != null) {
						int tblCol = tblColVal();
						if (DMUtils.isNotEmpty(cols) && tblCol >= 0 && cols.size() > tblCol) {
							isImageAttr = cols.get(tblCol).intParam2 == 16;
						}
						calculated = tblCol >= 0 && tblCol < row.length ? row[tblCol] : "";
					}
				} else {
					calculated = "";
					if (attr != -1) {
						if (isFromCtrl) {
							calculated = DMUtils.strDate(dbCore.attrCtrlVal(this.attr));
						} else {
							int atp = dbCore.attrType(this.attr);
							isImageAttr = atp == 16;
							Object val = isImageAttr ? dbCore.imageAttrVal(this.attr) : dbCore.attrVal(this.attr);
							if (val != null) {
								calculated = DMUtils.strDate(val);
								if (atp == 5) {
									calculated = (!"OK".equals(calculated) && !"true".equals(calculated) && !"1".equals(calculated)) ? "-" : "+";
								} else if (atp == 4 && val instanceof LocalDateTime) {
									calculated = parseDateValue((LocalDateTime) val);
								}
							}
						}
					}
					calculated = DMUtils.isEmpty(calculated) ? " " : calculated;
					if (docVar != null) {
						docVar.setVal(calculated);
					}
				}
			}
		}

		/**
		 * The first space-separated token that begins and ends with $ is the variable; it is split
		 * on $, so "$A12$00111$" gives attribute 12, not a control, and settings "00111", while
		 * "$C7$" gives control 7. The matching CTDocVar is found by the whole token as its name.
		 */
		private void parseAttr() { // парсим DOCVARIABLE-поле, разбивая его на части по пробелу
			// и находим в нём переменную
			String[] split = term.split("[ ]");
			String sAttrId = "";
			for (String sv : split) {
				if (sv.startsWith("$") && sv.endsWith("$")) {
					sAttrId = sv;
					break;
				}
			}
			if (DMUtils.isNotEmpty(sAttrId)) {
				String sa = sAttrId;
				this.docVar = (CTDocVar) StreamDM.streamDM(docxVars).filterFirst(ct -> sa.equals(ct.getName()));
				String[] ssplit = sa.split("[$]"); // разбиваем её, чтобы выделить идентификатор атрибута
				isFromCtrl = ssplit[1].startsWith("C");
				this.attr = DMUtils.parseInt(ssplit[1].substring(1));
				sAttrSetts = ssplit.length > 2 ? ssplit[2] : "";
			}
		}

		/**
		 * The column number is the integer after the first of CN, GN or TN up to the next $;
		 * "…CN2$…" gives column 2, and -1 is returned when no $ follows.
		 */
		private int tblColVal()
		{
			int iTemp = -1;
			// ищем номер "колонки" таблицы с данным атрибутом...
			int gidx = this.term.indexOf("CN");
			if (gidx == -1) {
				gidx = this.term.indexOf("GN");
			}
			if (gidx == -1) {
				gidx = this.term.indexOf("TN");
			}
			String send = this.term.substring(gidx + 2);
			gidx = send.indexOf("$");
			if (gidx != -1) {
				iTemp = DMUtils.parseInt(send.substring(0, gidx));
			}
			return iTemp;
		}

		/**
		 * парсим шаблон даты...
		 * @param date дата
		 * @return результат
		 */
		String parseDateValue(LocalDateTime date) {
			try {
				if (DMUtils.isEmpty(sAttrSetts)) {
					return DMUtils.strDate(date);
				}
				Boolean[] format = sAttrSetts.chars().mapToObj(iChar -> (char) iChar == '1').toArray(Boolean[]::new);
				boolean hasDay = format.length > 2 && format[2];
				boolean hasMonth = format.length > 3 && format[3];
				boolean hasYear = format.length > 4 && format[4];
				if (format.length > 5 && format[5]) {
					StringBuilder res = new StringBuilder();
					if (hasDay) {
						res.append("\"").append(DMUtils.strDate(date, "dd")).append("\" ");
					}
					if (hasMonth) {
						int iMonth = DMUtils.parseInt(DMUtils.strDate(date, "MM"));
						res.append(dbCore.monthStr(iMonth - 1)).append(" ");
					}
					if (hasYear) {
						res.append(DMUtils.strDate(date, "yyyy")).append(" г.");
					}
					return res.toString();
				}
				String dayFormat = (hasDay ? "dd." : "") + (hasMonth ? "MM." : "") + (hasYear ? "yyyy" : "");
				// A trailing dot is trimmed, so day plus month gives "dd.MM" rather than "dd.MM.".
				if (dayFormat.endsWith(".")) {
					dayFormat = dayFormat.substring(0, dayFormat.length() - 1);
				}
				boolean hasHour = format.length > 6 && format[6];
				boolean hasMin = format.length > 7 && format[7];
				String timeFormat = hasHour && hasMin ? "HH:mm" : hasHour ? "HH" :
						hasMin ? "mm" : "";
				return DMUtils.strDate(date, dayFormat + (DMUtils.isNotEmpty(dayFormat)
						&& DMUtils.isNotEmpty(timeFormat) ? " " : "") + timeFormat);
			}
			catch (Exception ex) {
				return "";
			}
		}

		/**
		 * Buckets the attribute's table rows by the value in the group column, keeping the
		 * distinct values in first-appearance order. Example: column values A, B, A give groups
		 * [A, B], with rows 0 and 2 under A and row 1 under B. With no rows both collections stay
		 * empty, so the grouped table expands to nothing.
		 */
		private void calcTableGroups(Tr groupTr) {
			this.groupTr = groupTr;
			List<String[]> valRows = this.attr == -1 ? null :
					dbCore.table(this.attr, dbCore.attrType(this.attr));
			groupCol = tblColVal();
			groupValues = new ArrayList<>();
			rowByGroups = new HashMap<>();
			// The group column is checked only against the first row's length.
			if (DMUtils.isNotEmpty(valRows) && groupCol < valRows.get(0).length) {
				StreamDM.intRange(0, valRows.size(), i -> {
					String gValue = valRows.get(i)[groupCol];
					if (!groupValues.contains(gValue)) {
						groupValues.add(gValue);
					}
					rowByGroups.computeIfAbsent(gValue, key -> new ArrayList<>());
					rowByGroups.get(gValue).add(valRows.get(i));
				});
			}
		}

		/**
		 * @noinspection deprecation
		 */
		private void setValue(List<Object> gChildren, WordprocessingMLPackage template,
							  Object child, List<Object[]> toRemove) {
			// calc runs first so that calculated and isImageAttr reflect this field before the
			// output form is chosen.
			calc();
			Object elem = gChildren.get(0);
			if (elem instanceof R) {
				elem = ((R) elem).getContent().get(0);
			}
			if (elem instanceof JAXBElement) {
				elem = ((JAXBElement<?>) elem).getValue();
			}
			if (isImageAttr) { // заполняем изображение
				// An image replaces the whole field element through the queue, not just its text.
				toRemove.add(new Object[]{child, addImageField(template, calculated, sAttrSetts, 0)});
				return;
			}
			if (elem instanceof Text) {
				// HTML is detected by a few tag markers. The value then replaces the enclosing
				// paragraph: the code climbs from the Text to its run, to the paragraph, and to
				// the paragraph's container. It removes the paragraph there and inserts the
				// imported elements at its position. Example: a paragraph at index 4 replaced by
				// three imported paragraphs fills indexes 4, 5 and 6.
				if (calculated.contains("<p>") || calculated.contains("<p ") ||
					calculated.contains("<ol>") || calculated.contains("<ul>") ||
					calculated.contains("<img ")
				   )
				{
					Object parent = ((Text) elem).getParent();
					gChildren.remove(elem);
					try {
						XHTMLImporterImpl importer = new XHTMLImporterImpl(template);
						Object oldParent = null;
						if (parent instanceof R) {
							oldParent = parent;
							parent = ((R) parent).getParent();
						}
						if (parent instanceof P) {
							oldParent = parent;
							parent = ((P) parent).getParent();
						}
						Object realParent = parent;
						List<Object> realChildren = realParent instanceof ContentAccessor ?
								((ContentAccessor) realParent).getContent() : null;
						String out = outBody(template);
						out = out.replace("<o:p>", "").replace("</o:p>", "");
						List<Object> htmlList = DMUtils.isEmpty(out) ? new ArrayList<>() :
								importer.convert(out, null);
						int idx;
						if (oldParent != null && realChildren != null) {
							idx = realChildren.indexOf(oldParent);
							realChildren.remove(oldParent);
						}
						else {
							idx = 0;
						}
						AtomicInteger counter = new AtomicInteger(0);
						StreamDM.streamDM(htmlList).forEach(element -> {
							if (element instanceof P) {
								P paragraph = (P) element;
								List<Object> lChild = paragraph.getContent();
								// Runs whose text starts with "[img" are the placeholders written
								// by outBody; each is swapped for the image run stored under its
								// number.
								List<Object> images = StreamDM.streamDM(lChild)
										.filterList(obj -> obj instanceof R && DMUtils.isNotEmpty(((R) obj).getContent())
												&& ((R) obj).getContent().get(0) instanceof Text
												&& ((Text) ((R) obj).getContent().get(0)).getValue().startsWith("[img")
												);
								if (DMUtils.isNotEmpty(images)) {
									StreamDM.streamDM(images).forEach(r -> {
										String txt = ((Text) ((R) r).getContent().get(0)).getValue();
										int idxL = txt.indexOf("]");
										if (idxL != -1) {
											int pictId = DMUtils.parseInt( txt.substring(4, idxL) );
											if (pictId != -1 && htmlImages.containsKey(pictId)) {
												int idxR = lChild.indexOf(r);
												lChild.remove(r);
												lChild.add(idxR, htmlImages.get(pictId));
											}
										}
									});
								}
							}
							if (realChildren != null) {
								realChildren.add(idx == -1 ? counter.getAndIncrement() :
										idx + counter.getAndIncrement(), element);
							}
						});
					}
					catch (Exception ex) {
						DMUtils.toLog("WordBuilderDocx.HTML", ex, dbCore.node);
					}
				}
				else {
					// Lines are split with StringTokenizer, so empty lines are dropped. A Br goes
					// before each line once the run already has content, so "a\nb" in a run with
					// no other content becomes text a, a break, then text b. The space attribute
					// is copied so spacing rules are kept.
					if (calculated.contains("\n")) {
						Object parent = ((Text) elem).getParent();
						List<Object> lineRun = gChildren.get(0) instanceof R ?
								((R) gChildren.get(0)).getContent() : gChildren;
						lineRun.remove(0);
						StringTokenizer st = new StringTokenizer(calculated, "\n");
						while (st.hasMoreTokens()) {
							String line = st.nextToken();
							if (DMUtils.isNotEmpty(lineRun)) {
								lineRun.add(new Br());
							}
							Text txt = new Text();
							txt.setValue(line);
							txt.setSpace(((Text) elem).getSpace());
							lineRun.add(txt);
							txt.setParent(parent);
						}
					} else {
						((Text) elem).setValue(calculated);
					}
				}
			}
		}

		/**
		 * Removes &nbsp; and line feeds. It then replaces each <figure class="image"> block, then
		 * each remaining <img> tag, with "<span>[imgN]</span>" when a src value is found, storing
		 * the image run under N; otherwise the tag is dropped. The loop stops when no <img remains
		 * or a closing mark is missing. Example: "<p>x<img src=\"…\"></p>" becomes
		 * "<body><p>x<span>[img0]</span></p></body>".
		 */
		private String outBody(WordprocessingMLPackage template)
		{
			imageIdx = 0;
			htmlImages = new HashMap<>();
			String out = calculated.replace("&nbsp;", " ").replace("\n", "");
			while (out.contains("<img ")) {
				if (out.contains("<figure class=\"image\">") && out.contains("<img ")) {
					// попадается ли изображение в виде figure, это мы вырезаем
					int idx1 = out.indexOf("<figure class=\"image\">");
					if (idx1 != -1) {
						int idx2 = out.indexOf("</figure>", idx1);
						if (idx2 != -1) {
							if (checkBase64Image(out, template, idx1)) {
								out = out.substring(0, idx1) + "<span>[img" + imageIdx + "]</span>" + out.substring(idx2 + "</figure>".length());
								imageIdx++;
							}
							else {
								out = out.substring(0, idx1) + out.substring(idx2 + "</figure>".length());
							}
							continue;
						}
					}
				}
				else if (out.contains("<img ")) {
					int idx1 = out.indexOf("<img ");
					if (idx1 != -1) {
						int idx2 = out.indexOf(">", idx1);
						if (idx2 != -1) {
							if (checkBase64Image(out, template, idx1)) {
								out = out.substring(0, idx1) + "<span>[img" + imageIdx + "]</span>" + out.substring(idx2 + ">".length());
								imageIdx++;
							}
							else {
								out = out.substring(0, idx1) + out.substring(idx2 + ">".length());
							}
							continue;
						}
					}
				}
				break;
			}
			return DMUtils.isEmpty(out) ? "" : "<body>" + out + "</body>";
		}

		/**
		 * Returns the src attribute value of the first <img tag at or after idx0, or an empty
		 * string when there is no tag or no quoted src.
		 */
		private String base64Img(String out, int idx0) {
			int idx1 = out.indexOf("<img ", idx0);
			if (idx1 == -1) {
				return "";
			}
			int idx2 = out.indexOf("src=\"", idx1);
			int idx3 = out.indexOf("\"", idx2 + "src=\"".length() + 1);
			if (idx2 != -1 && idx3 != -1 && idx2 <= idx3) {
				return out.substring(idx2 + "src=\"".length(), idx3); // пропускаем название и скобочку
			}
			return "";
		}

		private boolean checkBase64Image(String out, WordprocessingMLPackage template, int idx1)
		{
			String sBase64Img = base64Img(out, idx1);
			if (DMUtils.isNotEmpty(sBase64Img)) {
				// imageIdx serves both as the map key matched against the [imgN] placeholders and
				// as the drawing id; outBody increments it only after a successful registration.
				htmlImages.put(imageIdx, addImageField(template, sBase64Img, "", imageIdx));
				return true;
			}
			return false;
		}
	} /* DocVarField */
}
