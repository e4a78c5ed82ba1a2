/*
 * Evaluates one script expression and converts the result to a value that fits an attribute type
 * code. The stages run in a fixed order: a whole-term `{var}` lookup, two fast paths (search-table
 * checks and base64dec), then date-style functions rewritten in place inside `termBuilder`, then
 * string functions, then variable and attribute substitution through ScriptVarsParser, then date
 * differences, and last a conversion by `atp` to a number, a date or text. Every helper reads or
 * rewrites the shared `termBuilder`, so they must run in the order `parse` calls them. Each
 * instance runs `parse` for one term.
 */
package datamaster.db.script;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.script.actions.Action;
import datamaster.db.structs.FileReceivedData;
import datamaster.db.structs.MathEval;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.emptyObject;
import static datamaster.utils.DMUtils.fromBase64;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.lower;
import static datamaster.utils.DMUtils.md5;
import static datamaster.utils.DMUtils.parseDouble;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseIntO;
import static datamaster.utils.DMUtils.parseLocalDate;
import static datamaster.utils.DMUtils.parseLocalDateTime;
import static datamaster.utils.DMUtils.strDate;
import static datamaster.utils.DMUtils.time;
import static datamaster.utils.DMUtils.toBytes;
import static datamaster.utils.DMUtils.toLog;
import static datamaster.utils.DMUtils.upper;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;

public class ScriptComplexParser {

  /**
   * Original expression text, never modified; list and quoting checks in `parse` look at this text
   * rather than the rewritten buffer.
   */
  private final String term;
  /**
   * Lower-case copy of the original term, used for case-insensitive function detection; it is not
   * updated as `termBuilder` is rewritten.
   */
  private final String termLower;
  /**
   * Node passed to every variable parser and to `objectId` lookups; it is -1 when built from a
   * bare string.
   */
  private final long currentNode;
  /**
   * Target attribute type code that selects the conversion at the end of `parse`; it is 0 when
   * built from a bare string.
   */
  private final int atp;
  /**
   * Source condition; it is null for the string factory, so the branches that read `cond.value` or
   * `cond.attr` need the factory that takes a condition.
   */
  private final Script.Cond cond;
  /**
   * Working copy of the term that the function passes rewrite in place; `parse` replaces it after
   * substitution and again after a date difference.
   */
  private StringBuilder termBuilder;
  private final Action action;
  /**
   * Slot 0 flags "nodesofsearchtable", and slot j+1 flags entry j of `dateComplexFuncts`, so the
   * list order must match the `has*` accessors below.
   */
  private boolean[] hasDateComplexFuncts;
  private boolean hasStrFuncts;
  /**
   * Set when the original term contains -d, -m, -h, -s or -y in any case; `runDateDifFunctions`
   * does nothing without it.
   */
  private boolean hasDateDif;
  
  /**
   * Position in this list fixes the flag index (position + 1), so new entries must be appended
   * with a matching accessor.
   */
  private static final List<String> dateComplexFuncts = List.of(
          "calculate(", 
          "yearofdate(", "monthofdate(", "weekday(", "dayofdate(", "monthimenofdate(", "monthroditofdate(",
          "numberstr(", "formatdate(", "date_to_str(", "date_from_str(", "fileexists(", "base64dec(");
  /**
   * Functions handled by `runStrFuncts`; any match only sets `hasStrFuncts`, and the exact
   * function is found again later in the rewritten text.
   */
  private static final List<String> functionsString = List.of("toupper(", 
          "substring(", "tolower(", "contains(", "contains_all(", "indexof(", "trim(", "length(", 
          "remove(", "replace(", "md5(", "md5_utf-16le(", "split(", "base64(", "base64enc(", "regex(",
          "urlencode(", "format(");
  private static final int minLengthFun = 4; //length of the shortest function name "md5("
  
  /**
   * Builds a parser for a bare expression with no node, type code 0 and no condition.
   */
  public static ScriptComplexParser of(String term, Action action) {
    return new ScriptComplexParser(term, action);
  }
    
  /**
   * Builds a parser for a condition value evaluated against a node and a target type code.
   */
  public static ScriptComplexParser of(Script.Cond cond, long node, int atp, Action action) {
    return new ScriptComplexParser(cond, node, atp, action);
  }
  
  private ScriptComplexParser(Script.Cond cond, long node, int atp, Action action) {
    this.term = cond.value;
    this.termLower = lower(cond.value);
    this.currentNode = node;
    this.atp = atp;    
    this.action = action;
    this.cond = cond;
  }
  
  private ScriptComplexParser(String term, Action action) {
    this.term = term;
    this.termLower = lower(term);
    this.currentNode = -1;
    this.atp = 0;   
    this.action = action;
    this.cond = null;
  }
          
  private boolean hasNodesofsearchtable() {
    return hasDateComplexFuncts[0];
  }
  
  private boolean hasCalculate() {
    return hasDateComplexFuncts[1];
  }
  
  private boolean hasYearofdate() {
    return hasDateComplexFuncts[2];
  }
  
  private boolean hasMonthofdate() {
    return hasDateComplexFuncts[3];
  }
  
  private boolean hasWeekday() {
    return hasDateComplexFuncts[4];
  }
  
  private boolean hasDayofdate() {
    return hasDateComplexFuncts[5];
  }
  
  private boolean hasMonthimenofdate() {
    return hasDateComplexFuncts[6];
  }
  
  private boolean hasMonthroditofdate() {
    return hasDateComplexFuncts[7];
  }
  
  private boolean hasNumberstr() {
    return hasDateComplexFuncts[8];
  }
  
  private boolean hasFormatdate() {
    return hasDateComplexFuncts[9];
  }
  
  private boolean hasDate_to_str() {
    return hasDateComplexFuncts[10];
  }
  
  private boolean hasDate_from_str() {
    return hasDateComplexFuncts[11];
  }
  
  private boolean hasFileexists() {
    return hasDateComplexFuncts[12];
  }
  
  private boolean hasBase64dec() {
    return hasDateComplexFuncts[13];
  }
  
  private boolean hasDateComplexFunctsAny() {
    return streamDM(hasDateComplexFuncts).anyMatch(b -> b);
  }
  
  private boolean hasStringFunctsAny() {
    return hasStrFuncts;
  }
  
  /**
   * Returns the term converted for `atp`. A `{var}` term returns its looked-up value, or the raw
   * term when that value is null. Empty results give null, or "" for textual types, 9 and negative
   * codes. Lists come back as is or as a JSON table, and byte data is passed through. Type code 16
   * gives zipped image bytes, and the remaining codes give numbers, dates or strings.
   */
  public Object parse() {
    String bpmnVar = bpmnVar();
    if (bpmnVar != null) {
      Object res = calcBpmnVar(bpmnVar);
      return res == null ? term : res;
    }
    // Flags are reset on each call because the same fields are reused by the accessors.
    hasDateComplexFuncts = new boolean[dateComplexFuncts.size() + 1];
    hasStrFuncts = false;
    hasDateComplexFuncts[0] = termLower.contains("nodesofsearchtable");
    // Without a parenthesis no function call can be present, so the scan is skipped and only slot
    // 0 can be set.
    if (term.contains("("))
      for (int i = termLower.length() - minLengthFun; i >= 0; i--) {
        for (int j = 0; j < dateComplexFuncts.size(); j++)
          if (termLower.regionMatches(i, dateComplexFuncts.get(j), 0, dateComplexFuncts.get(j).length()))
            hasDateComplexFuncts[j + 1] = true;
        // One string-function match is enough, so later positions skip this inner loop.
        if (!hasStrFuncts)
          for (String s : functionsString)
            if (termLower.regionMatches(i, s, 0, s.length())) {
              hasStrFuncts = true;
              break;
            }
      }
    //0 - nodesofsearchtable / 1 - calculate(code) / 2 - yearofdate / 3- monthofdate(code) / 4- weekday(date)
    //5-dayofdate(date) / 6-monthimenofdate / 7-monthroditofdate / 8-numberstr / 
    //9-formatdate(now,dd.MM.yyyy HH:mm:ss) / 10-date_to_str(now,yyyymm_yyyymmdd) / 
    //11-date_from_str(term,yyyymm_yyyymmdd) / 12-fileexists(3) / 13 - base64dec(term)
    hasDateDif = termLower.contains("-d") || termLower.contains("-m") || termLower.contains("-h")
             || termLower.contains("-s") || termLower.contains("-y");
    // Search-table checks return at once and skip substitution and conversion.
    if (hasNodesofsearchtable())
      return complexSTChecked(cond.value);
    // A term of the exact form `base64dec(...)` has its argument substituted and decoded, and the
    // other stages are skipped.
    String base64Dec = base64Dec();
    if (base64Dec != null) {
      String sval = assertNull(processVarsAttrs(base64Dec, currentNode, cond.attr));
      return fromBase64(sval);
    }
    // Type code 17 runs substitution only and then reads the result as an object reference through
    // `complexST`.
    if (atp == 17)
      return complexST(processVarsAttrs(cond.value));
    // Type code 7 accepts only a list result; any other substituted value becomes null.
    if (atp == 7) {
      Object oval = processVarsAttrs(cond.value, currentNode, cond.attr);
      return oval instanceof List ? oval : null;
    }
    
    termBuilder = new StringBuilder(term);
    // Date functions run before `canCalc` and the string functions, so their text results can feed
    // arithmetic and string calls.
    processDateComplex();
    // This arithmetic check sees the buffer after date functions but before string functions and
    // substitution.
    boolean isVar = canCalc();
    if (hasStringFunctsAny())
      runStrFuncts();
    
    // Substitution runs on the fully rewritten buffer, not on the original term.
    Object oval = processVarsAttrs(termBuilder.toString());
    if (emptyObject(oval))
      return null;
    if (oval instanceof List) {
      // Terms written as a list literal keep the raw list; any other list is turned into a JSON
      // table.
      if (term.startsWith("TLIST(") || term.startsWith("[") 
              || term.startsWith("<"))
        return oval;
      return formJsonTable((List) oval);
    }
    if (oval instanceof byte[] || oval instanceof FileReceivedData)
      return oval;    
    if (atp == 16) {
      String simg = assertNull(oval);
      if (simg.startsWith("Base64"))
        return simg;
      // Text that starts with "Base64" is returned unchanged. Otherwise a three-letter gif/png/jpg
      // prefix is dropped before decoding, and the bytes are zipped.
      return IOWorker.zip(fromBase64(base64Image(simg) ? simg.substring(3) : simg));
    }
    // From here the buffer holds the substituted text, so the date-difference pass works on real
    // values.
    termBuilder = new StringBuilder(assertNull(oval));
    runDateDifFunctions();
    // Terms mentioning "time" or "date_to_str" are always treated as dates; others only when
    // arithmetic was detected and `canDate` agrees.
    boolean isdatevar = termLower.contains("time") || termLower.contains("date_to_str") ||
            (isVar && canDate());
    // Outside rounddig, a result that still contains letters is no longer treated as arithmetic,
    // so it falls through to the date or text branch.
    if (isVar && !termLower.contains("rounddig"))
      isVar = !termBuilder.chars().anyMatch(Character::isLetter);
    if (termBuilder.length() == 0)
      return AttrTypes.isTextual(atp) || atp == 9 || atp < 0 ? "" : null;
    String resstr = termBuild();
    Object val;
    // Numeric branch, taken for integer types or for arithmetic that is not a date.
    if (AttrTypes.isIntable(atp) || (isVar && !isdatevar)) {
      if ("true".equalsIgnoreCase(resstr))
        val = 1;
      else if ("false".equalsIgnoreCase(resstr))
        val = 0;
      else {
        // A brace left after substitution means a variable stayed unresolved, so no number is
        // produced.
        if (resstr.contains("{"))
          val = null;
        else {
          String sc;
          // In rounddig only the last comma separates the arguments and earlier commas become
          // decimal points, e.g. "rounddig(1,5,2)" becomes "rounddig(1.5,2)"; "&#044;" is first
          // turned into a comma.
          if (termLower.contains("rounddig")) {
            sc = resstr.replace("&#044;", ",");
            int idx = sc.lastIndexOf(",");
            if (idx != -1) {
              String firstTerm = sc.substring(0, idx);
              sc = firstTerm.replace(',', '.') + sc.substring(idx);
            }
          } else            
            sc = resstr.replace(',', '.');
          //Cyrillic upper and lower letters (1040..1103)
          boolean hasCyrillic = sc.chars().anyMatch(v -> v >= 1072 && v <= 1103
                  || v >= 1040 && v <= 1071);
          // Any Cyrillic letter makes the value 0.0 without evaluation; otherwise MathEval
          // computes it and errors are logged.
          Double db = hasCyrillic ? 0.0
                  : MathEval.run(sc, (ex, res) -> toLog("ScriptComplexParser.parse",
                                    ex, "", resstr, res), false);
          // A failed evaluation of a detected arithmetic term returns the text itself; in other
          // cases NaN becomes 0.0.
          if (Double.isNaN(db) && isVar)
            return resstr;
          db = Double.isNaN(db) ? 0.0 : db;
          // Integer types get an int only when the value is strictly inside the int range;
          // otherwise the text is returned.
          if (AttrTypes.isIntable(atp))
            val = db < Integer.MAX_VALUE && db > Integer.MIN_VALUE ? db.intValue() : resstr;
          else
            val = db;
        }
      }
    }
    else if (atp == 11) {
      // Type code 11 sends any text with an operator, including a leading minus, to MathEval;
      // plain numbers are parsed directly.
      if (hasMathSymbols(resstr))
        val = MathEval.run(resstr.replace(',', '.'), (ex, res) -> toLog("ScriptComplexParser.parse",
                                    ex, "", resstr, res), true);
      else {
        //try decimal point, then decimal comma, then the raw string
        AtomicBoolean bget = new AtomicBoolean(false);
        AtomicReference<Double> dq = new AtomicReference<>(0.0);
        // The callback runs only on a successful parse, so `bget` records whether any attempt
        // worked and `dq` keeps its value.
        parseDouble(resstr.replace(",", "."), dbl -> setDoubleParse(bget, dq, dbl));
        if (!bget.get()) {
          parseDouble(resstr.replace(".", ","), dbl -> setDoubleParse(bget, dq, dbl));
          if (!bget.get())
            parseDouble(resstr, dbl -> setDoubleParse(bget, dq, dbl));
        }
        // If all three attempts fail the value is null, not 0.
        val = bget.get() ? dq.get() : null;
      }
    }
    else if (atp == 4 || isdatevar) { //term like date complex functions
      // Type code 4 or a date-like term: NOW, TODAY, a date with an offset, or the text itself in
      // date-variable mode.
      val = calcDate(resstr, isdatevar);
    }
    else {
      // Any other type code that is not textual, 9 or negative yields null.
      if (AttrTypes.isTextual(atp) || atp == 9 || atp < 0)
        val = resstr;
      else
        val = null;
    }
    return val;
  }
  
  /**
   * Writes each row as an object whose keys are "col" plus the column index, e.g. [["a","b"]]
   * gives [{"col0":"a", "col1":"b"}]; cell values are inserted between quotes as they are.
   */
  private static String formJsonTable(List<List<String>> lst) {
    StringBuilder jsonTable = new StringBuilder("[");
    lst.forEach(l -> {
      if (jsonTable.length() > 1)
        jsonTable.append(", ");
      jsonTable.append("{");
      intRange(0, l.size(), i -> {
        if (i > 0)
          jsonTable.append(", ");
        jsonTable.append("\"col").append(i).append("\":\"")
                        .append(assertNull(l.get(i))).append("\"");
      });
      jsonTable.append("}");
    });
    jsonTable.append("]");
    return jsonTable.toString();
  }
  
    
  /**
   * True for text that starts with gif, png or jpg; `parse` drops those three characters before
   * decoding.
   */
  public static boolean base64Image(String simg) {
    return simg.startsWith("gif") || simg.startsWith("png") || simg.startsWith("jpg");
  }
  
  /**
   * Any minus counts, so "-5" also goes to MathEval in the type code 11 branch.
   */
  private boolean hasMathSymbols(String str) {
    return str.contains("-") || str.contains("+") || str.contains("*")
            || str.contains("/") || str.contains("(");
  }
  
  /**
   * Callback for `parseDouble` that records success together with the value.
   */
  private void setDoubleParse(AtomicBoolean bget, AtomicReference<Double> dq, double dbl) {
    bget.set(true); 
    dq.set(dbl);
  }

  /**
   * NOW gives the current time, TODAY gives midnight, NULL gives null. "01.02.2020+3d" splits into
   * "01.02.2020" and "3d" and adds 3 days, while a minus anywhere in the term negates the offset.
   */
  private Object calcDate(String term, boolean dateVar) { //parses a date term with an optional +/- offset
    Object val = null;
    if ("NOW".equalsIgnoreCase(term))
      val = LocalDateTime.now();
    else if ("TODAY".equalsIgnoreCase(term))
      val = LocalDateTime.of(LocalDate.now(), LocalTime.of(0, 0, 0));
    else if (!"NULL".equalsIgnoreCase(term)) {
      if (term.contains("-") || term.contains("+")) {
        // '+' is changed to '-' so one split handles both signs; a date that itself contains '-'
        // gives more than two parts, and then no offset is applied.
        String[] sVals = term.replace('+', '-').split("-");
        LocalDateTime dvl = sVals.length == 2 ? parseLocalDateTime(sVals[0].trim()) : null;
        if (dvl != null) {
          String sD = sVals[1].trim();
          String sDLow = lower(sD);
          // Any unit letter in the offset counts as a suffix, and the last character is removed
          // before parsing the number.
          boolean hasSuffix = sDLow.contains("d") || sDLow.contains("m") || sDLow.contains("y")
                  || sDLow.contains("h") || sDLow.contains("s");
          int ival = parseInt(hasSuffix ? sD.substring(0, sD.length() - 1) : sD);          
          int iparamval = term.contains("-") ? -ival : ival;
          // Case decides two units: "M" means months and "m" means minutes; the other letters
          // match in either case, and a missing unit means days.
          if (sDLow.endsWith("d"))
            dvl = dvl.plusDays(iparamval);
          else if (sD.endsWith("M"))
            dvl = dvl.plusMonths(iparamval);
          else if (sD.endsWith("m"))
            dvl = dvl.plusMinutes(iparamval);  
          else if (sDLow.endsWith("y"))
            dvl = dvl.plusYears(iparamval);  
          else if (sDLow.endsWith("h"))
            dvl = dvl.plusHours(iparamval);  
          else if (sDLow.endsWith("s"))
            dvl = dvl.plusSeconds(iparamval);  
          else                        
            dvl = dvl.plusDays(iparamval);
          val = dvl;
        }
        else if (dateVar)
          val = term;
      }
      else {
        // In date-variable mode the text is returned unparsed for later use; otherwise it is
        // parsed as a date-time.
        if (dateVar)
          val = term;
        else
          val = parseLocalDateTime(term);
      }
    }
    return val;
  }
  
  /**
   * A term looks like a date if it has a '.', no '*', '/' or rounddig, and either no sign or some
   * letter (for example an offset unit).
   */
  private boolean canDate() {
    if (termBuilder.chars().anyMatch(ch -> ch == '.')) {
      // "<-" is collapsed to "<" so that the sequence does not count as a minus sign.
      String tp = termBuilder.toString().replace("<-", "<");
      if (!tp.contains("*") && !tp.contains("/") && !tp.contains("rounddig"))
        return !tp.contains("-") && !tp.contains("+") 
                || termBuilder.chars().anyMatch(Character::isLetter);
    }
    return false;
  }
  
  /**
   * Arithmetic is only recognised when the type code is -1000 or lower and an operator or rounddig
   * is present.
   */
  private boolean canCalc() {
    String tp = termBuild().replace("<-", "<");
    return atp <= -1000 && (tp.contains("-") || tp.contains("+") 
                   || tp.contains("*") || tp.contains("/") || tp.contains("rounddig"));
  }
  
  /**
   * Handles forms like "[O2]nodesofsearchtable(<12>)[3]": the attribute id comes from the angle
   * brackets inside the first parentheses, the object order from the optional "[O..]" prefix, and
   * the column from the next square brackets. A -1 from any part yields "".
   */
  private Object complexSTChecked(String strfunc) {
    String oper = brStrContent(strfunc, '(', ')');
    int aId = brIntContent(oper, '<', '>');
    if (aId == -1)
      return "";
    int nOrder = 0;
    if (hasObjectPrefix(strfunc)) {
      int lastIdx = strfunc.indexOf(']');
      // Skips "[" and the letter O, so "[O2]" gives order 2; the rest of the string after ']' is
      // then searched for the column.
      oper = strfunc.substring(strfunc.indexOf('[') + 2, lastIdx);       
      nOrder = parseInt(oper);
      if (nOrder == -1)
        return "";
      strfunc = strfunc.substring(lastIdx + 1);
    }
    int ncol = brIntContent(strfunc, '[', ']');
    if (ncol == -1)
      return "";      
    // Order 0 uses the action's current node; a positive order looks up that object relative to
    // it.
    long ido = nOrder > 0 ? action.objectId(action.node(), nOrder) : action.node();
    return Attr.of(aId)
            .checkedTable(ncol, ido, action.con());
  }

  /**
   * Lists pass through; text starting with a Latin or Cyrillic 'O', such as "O2(5=abc)", becomes
   * {5, "abc", object id for index 1}. Any other text is returned unchanged.
   */
  private Object complexST(Object oval) {
    if (oval instanceof ArrayList)
      return oval;
    String res = oval.toString();
    if (res.isEmpty() || res.charAt(0) != 'О' && res.charAt(0) != 'O') {
      return res;
    }
    String[] sSpil = brStrContent(res, '(', ')').split("=");
    if (sSpil.length != 2)
      return null;
    // The digits between 'O' and '(' are 1-based, with a default of 1, so they are shifted to a
    // 0-based index.
    int no = parseInt(res.substring(1, res.indexOf('(')), 1) - 1;    
    return new Object[] {parseInt(sSpil[0], 0), sSpil[1], action.objectId(-1, no)};
  }
  
  /**
   * Requires at least four characters so the prefix can hold "[", the letter, a digit and "]".
   */
  public static boolean hasObjectPrefix(String str) { //"[O..." with Latin or Cyrillic O
    return str.length() >= 4 && str.charAt(0)=='[' && (str.charAt(1)=='О' || str.charAt(1)=='O');
  }
  
  /**
   * Returns the text between the first opening and the first closing character, or "" when either
   * is missing or out of order.
   */
  private String brStrContent(String str, char open, char close) {
    int idxOpen = str.indexOf(open);
    int idxClose = str.indexOf(close);
    return idxOpen >= 0 && idxClose >= 0 && idxOpen < idxClose ? 
            str.substring(idxOpen + 1, idxClose) : "";
  }
  
  private int brIntContent(String str, char open, char close) {
    return parseInt(brStrContent(str, open, close));
  }
  
  /**
   * Recognises a whole-term "{name}" whose name is SYS_AUTHOR.something, a known variable, or a
   * dotted path whose first segment is a known variable; anything else returns null and goes on to
   * normal parsing.
   */
  private String bpmnVar() {
    if (!term.startsWith("{"))
      return null;
    if (term.endsWith("}")) {
      String var = term.substring(1, term.length() - 1);
      if (var.startsWith("SYS_AUTHOR.") || action.hasVar(var))
        return var;
      int idx = var.indexOf(".");
      if (idx != -1) {
        String fVar = var.substring(0, idx);
        return action.hasVar(fVar) ? var : null;
      }    
    }
    return null;
  }
  
  /**
   * SYS_AUTHOR.FIO resolves to the author's user text, or "" when no user is found; other
   * SYS_AUTHOR suffixes return the name itself. Dotted names are read by `RunProcess.jsonVar` from
   * the script card, and plain known names are read directly.
   */
  private Object calcBpmnVar(String var) {
    if (var.startsWith("SYS_AUTHOR.")) {
      // 11 is the length of "SYS_AUTHOR.".
      String sValSuffix = var.substring(11);
      if ("FIO".equalsIgnoreCase(sValSuffix)) {
        int iUser = (int) action.getScriptCard().get("SYS_AUTHOR");
        User ui = action.con().iadmin().user(iUser, false);
        return ui == null ? "" : ui.toString();
      }
      else
        return var;
    }
    else if (var.contains(".")) {
      return RunProcess.jsonVar(var, action.getScriptCard());
    }
    if (action.hasVar(var))
      return action.getScriptCard().get(var);
    return var;
  }
  
  /**
   * Returns the argument only when the whole term is one base64dec call; 10 is the length of
   * "base64dec(".
   */
  private String base64Dec() {
    if (!hasBase64dec())
      return null;
    if (!termLower.startsWith("base64dec("))
      return null;
    if (term.endsWith(")"))
      return term.substring(10, term.length() - 1);
    return null;
  }
  
  /**
   * Replaces the first calculate(...) with the referenced attribute value, e.g.
   * "calculate([O3]<15>)" reads attribute 15 of the object at 0-based index 2. The text is then
   * passed through `exchangeAttrIds`.
   */
  private void calculate() {
    String tLower = lower(termBuilder.toString());
    int idxB = tLower.indexOf("calculate(");
    // The first ')' after the name ends the argument, so nested parentheses are not supported
    // here.
    int lastIdx = tLower.indexOf(")", idxB + 10);
    if (lastIdx == -1)
      return;
    String sExchange = termBuilder.substring(idxB + 10, lastIdx);
    //calculate([Object2]<iAttributeId>) - attribute of the object with the given order
    int nObject = 0;
    if (sExchange.charAt(0) == '[') {
      int idx = sExchange.indexOf(']');
      if (idx != -1) {
        // Reads the characters from position 2 up to ']' as a 1-based order, with a default of 1.
        nObject = parseInt(sExchange.substring(2, idx), 1) - 1;
        sExchange = sExchange.substring(idx + 1);
      }
    }
    // An id that does not parse leaves an empty replacement; type code -200 is passed to `attrVal`
    // as its last flag.
    if (sExchange.charAt(0) == '<' && sExchange.charAt(sExchange.length() - 1) == '>') {
      int ida = parseInt(sExchange.substring(1, sExchange.length() - 1), Integer.MIN_VALUE);
      if (ida == Integer.MIN_VALUE)
        sExchange = "";
      else {
        long ido = action.objectId(currentNode, nObject);
        sExchange = assertNull(action.attrVal(ida, ido, false, atp == -200));
      }
    }
    sExchange = action.exchangeAttrIds(sExchange);     
    termBuilder.replace(idxB, lastIdx + 1, sExchange);
  }
 
  /**
   * Order is calculate, then the date and text functions, then fileexists.
   */
  private void processDateComplex() {
    if (hasDateComplexFunctsAny()) {
      if (hasCalculate())
        calculate();
      processDateFuncts();
      processFileExists((String sExchange) -> {
        int order = parseIntO(processVarsAttrs(sExchange));
        // Orders below 1000 always give "0"; for 1000 and above, "1" means the current object has
        // more than order − 1000 file cells, e.g. 1002 needs at least three.
        if (order < 1000)
          return "0";
        List<Type> cells = action.con().inode().fileNodeCells(action.objectId());
        return isNotEmpty(cells) && cells.size() > order - 1000 ? "1" : "0";
      });
    }
  }
  
  /**
   * Evaluates the rightmost string function first, so an inner call is replaced by its result
   * before the enclosing call is found. The method then calls itself until no function name is
   * left.
   */
  private void runStrFuncts() {
    int firstIdx = -1;
    String fun = "";
    String tLow = lower(termBuild());
    for (int i = tLow.length() - minLengthFun; i >= 0; i--) {
      for (String s : functionsString)
        if (tLow.regionMatches(i, s, 0, s.length())) {
          firstIdx = i;
          fun = s;
          break;
        }
      if (firstIdx != -1)
        break;
    }
    // Each case rewrites the call in place through `calcSimpleFun`, whose argument has already had
    // variables substituted.
    if (firstIdx != -1 && findLastIdx(termBuilder, firstIdx + fun.length(), '(', ')') > firstIdx) {
      switch (fun) {
        case "toupper(":
          calcSimpleFun(fun, firstIdx, DMUtils::upper);
          break;
        case "tolower(":
          calcSimpleFun(fun, firstIdx, DMUtils::lower);
          break;
        case "trim(":
          calcSimpleFun(fun, firstIdx, String::trim);
          break;
        case "md5_utf-16le(":
          calcSimpleFun(fun, firstIdx, content -> md5Calc(content, "UTF-16LE"));
          break;
        case "md5(":
          calcSimpleFun(fun, firstIdx, content -> md5Calc(content, "UTF8"));
          break;
        case "base64(":
        case "base64enc(":
          calcSimpleFun(fun, firstIdx, content -> DMUtils.toBase64(toBytes(content)));
          break;
        case "urlencode(":
          calcSimpleFun(fun, firstIdx, DMUtils::urlEncode);
          break;
        case "length(":
          calcSimpleFun(fun, firstIdx, (String content) -> assertNull(content.length()));
          break;
        case "regex(":
          calcSimpleFun(fun, firstIdx, content -> {
            // Arguments are split by `splitZap`; the result is capture group 1 of the first match,
            // or "" when there is no match or the pattern fails.
            String[] spL = splitZap(content);
            if (spL.length < 2)
              return "";
            String pattern = spL[1];
            String data = spL[0];
            try {
              if (spL.length > 2) { //pattern is the last part, data may contain commas
                pattern = spL[spL.length - 1];
                int idx = content.indexOf(pattern);
                // The data ends one character before the pattern, which removes the separating
                // comma.
                data = content.substring(0, idx - 1);
              }
              Pattern p = Pattern.compile(pattern);
              Matcher m = p.matcher(data);
              if (!m.find())
                return "";
              return m.group(1);
            } catch (Exception ex) {
              toLog("StringComplexParser.runStrFuncts.regex", ex, data, pattern);
              return "";
            }
          });
          break;
        case "contains(":
          calcSimpleFun(fun, firstIdx, content -> {
            String[] spL = splitZap(content);
            if (spL.length < 2)
              return "";
            // "1" if the first part contains any of the later parts, "0" otherwise.
            return intRange(1, spL.length).anyMatch(i -> spL[0].contains(spL[i]))
                    ? "1" : "0";
          });
          break;
        case "contains_all(":
          calcSimpleFun(fun, firstIdx, content -> {
            String[] spL = splitZap(content);
            if (spL.length < 2)
              return "";
            return intRange(1, spL.length).allMatch(i -> spL[0].contains(spL[i]))
                    ? "1" : "0";
          });
          break;
        case "substring(":
          calcSimpleFun(fun, firstIdx, content -> {
            String[] spL = splitZap(content);
            if (spL.length >= 3) {
              // Start and length are the last two parts, evaluated as expressions;
              // "substring(abcdef,1,3)" gives "bcd", and a range outside the text gives "".
              int startidx = MathEval.runInt(spL[spL.length - 2], null);
              int len = MathEval.runInt(spL[spL.length - 1], null);
              String res;
              if (len > 0 && startidx >= 0 && spL[0].length() >= startidx + len)
                res = spL[0].substring(startidx, startidx + len);
              else
                res = "";
              return res;
            }
            return "";
          });
          break;
        case "remove(":
          calcSimpleFun(fun, firstIdx, content -> {
            String[] spL = splitZap(content);
            if (spL.length >= 3) {
              int startidx = MathEval.runInt(spL[spL.length - 2], null);
              int len = MathEval.runInt(spL[spL.length - 1], null);
              // "remove(abcdef,1,2)" gives "adef"; when start plus length reaches the end, only
              // the prefix is kept.
              if (startidx < 0 || startidx > spL[0].length())
                return spL[0];
              return spL[0].length() > startidx + len
                      ? spL[0].substring(0, startidx) + spL[0].substring(startidx + len)
                      : spL[0].substring(0, startidx);
            }
            return "";
          });
          break;
        case "indexof(":
          calcSimpleFun(fun, firstIdx, content -> {
            String[] spL = splitZap(content);
            if (spL.length < 2)
              return "";
            return assertNull(spL[0].indexOf(spL[1]));
          });
          break;
        case "replace(":
          calcSimpleFun(fun, firstIdx, content -> {
            String[] spL = splitZap(content);
            if (spL.length >= 2 && isEmpty(spL[1].trim())) //blank search text - nothing to replace
              return spL[0];
            if (spL.length < 2)
              return spL[0];
            if (spL.length >= 3) {
              try {
                // Search text containing '[' or a single . , ; or : is replaced literally; other
                // search text is treated as a regular expression, with a literal replacement if
                // the expression fails.
                if (spL[1].contains("["))
                  return spL[0].replace(spL[1], spL[2]);
                else if (".".equals(spL[1]) || ",".equals(spL[1])
                                   || ";".equals(spL[1]) || ":".equals(spL[1]))
                  return spL[0].replace(spL[1], spL[2]);
                return spL[0].replaceAll(spL[1], spL[2]);
              }
              catch (Exception ex) {
                return spL[0].replace(spL[1], spL[2]);
              }
            }
            try {
              return spL[0].replaceAll(spL[1], "");
            } catch (Exception ex) {
              return spL[0].replace(spL[1], "");
            }
          });
          break;          
        case "format(":
          //example 1  format(12,2) = 12
          //example 2  format(12,4) = 0012
          calcSimpleFun(fun, firstIdx, content -> {
            // Pads with leading zeros up to the given width; a width of 0 or less, or a wrong
            // number of parts, returns the argument unchanged.
            String[] spL = content.contains("&#044;") ? content.split("&#044;") : content.split(",");
            if (spL.length == 2) {
              int kl = parseInt(spL[1]);
              if (kl > 0) {
                StringBuilder sres = new StringBuilder(spL[0]);
                while (sres.length() < kl)
                  sres.insert(0, "0");
                return sres.toString();  
              }
            }
            return content;            
          });
          break;
        case "split("://split(text,separator) = JSON array of the parts
          calcSimpleFun(fun, firstIdx, content -> {
            String[] spL = splitZap(content);
            if (spL.length < 2)
              return "";
            String regex = spL[1];
            // A single-character separator is wrapped in a character class so that characters like
            // '.' or '|' split literally; square brackets are escaped inside it.
            if (spL[1].length() == 1) {
              if (!"[".equals(spL[1]) && !"]".equals(spL[1]))
                regex = "[" + spL[1] + "]";
              else
                regex = "[\\" + spL[1] + "]";
            }
            // Returns a JSON array of the parts wrapped in quotes, e.g. "split(a;b,;)" gives
            // ["a","b"].
            String[] vals = spL[0].split(regex);
            return isEmpty(vals) ? "" :
                      "[" + streamDM(vals).map(s -> "\"" + s + "\"").join(",") + "]";
          });
      }
      runStrFuncts(); //recursive 
    }
  }
  
  /**
   * UTF8 output is zero-padded to 32 upper-case hex digits; the other charset gives lower-case hex
   * without leading zeros. If `md5` returns null, the text is returned unchanged.
   */
  private String md5Calc(String content, String utf) {
    byte[] bytes = md5(content, utf);
    if (bytes == null)
      return content;
    BigInteger i = new BigInteger(1, bytes);
    return "UTF8".equals(utf) ? upper(String.format("%032x", i)) : i.toString(16);
  }
  
  /**
   * When the argument contains "&#044;" that sequence is the separator, so plain commas can stay
   * inside values.
   */
  private String[] splitZap(String content) {
    return content.contains("&#044;") ? content.split("&#044;") : content.split(",");
  }
  
  /**
   * Each flagged function is replaced in the buffer, in this fixed order, by the text its lambda
   * returns.
   */
  private void processDateFuncts() {
    if (hasYearofdate())
      complexDateFun("yearofdate(", dt -> strDate(dt, "yyyy"));
    if (hasMonthofdate())
      complexDateFun("monthofdate(", dt -> strDate(dt, "MM"));
    // java.time numbers weekdays from 1 for Monday to 7 for Sunday.
    if (hasWeekday())
      complexDateFun("weekday(", dt -> dt != null ? assertNull(dt.getDayOfWeek().getValue()) : "");
    if (hasDayofdate())
      complexDateFun("dayofdate(", dt -> strDate(dt, "dd"));
    if (hasMonthimenofdate())
      complexDateFun("monthimenofdate(", dt -> {
        int month = dt == null ? -1 : parseInt(strDate(dt, "MM"));
        // Russian month names; month 1 maps to index 0, and a null or unparsable date gives "".
        String[] months = {"январь", "февраль", "март", "апрель", "май", "июнь", 
                           "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
        return month >= 1 && month < months.length + 1 ? months[month - 1] : "";
      });
    if (hasMonthroditofdate())
      complexDateFun("monthroditofdate(", dt -> {
        int month = dt == null ? -1 : parseInt(strDate(dt, "MM"));
        String[] months = {"января", "февраля", "марта", "апреля", "мая", "июня", 
                           "июля", "августа", "сентября", "октября", "ноября", "декабря"};
        return month >= 1 && month < months.length + 1 ? months[month - 1] : "";
      });
    // The argument goes to `RusNumber.convert`, which is given `processVarsAttrs` for
    // substitution.
    if (hasNumberstr()) {
      calcMultiFun("numberstr(", (String sExchange) -> RusNumber.convert(sExchange, this::processVarsAttrs));
    }
    if (hasFormatdate()) {
      calcMultiFun("formatdate(", sExchange -> {
        // Needs exactly two comma-separated parts, date and pattern, both substituted; a date of
        // "now" is formatted from the current time.
        String[] spl = sExchange.split("[,]");
        if (spl.length != 2)
          return "";
        spl[0] = assertNull(processVarsAttrs(spl[0]));
        spl[1] = assertNull(processVarsAttrs(spl[1]));
        if ("now".equalsIgnoreCase(spl[0])) 
          return dateToStrWithZone(LocalDateTime.now(), spl[1]);      
        return strParsedDate(spl[0], spl[1]);
      });
    }  
    if (hasDate_to_str())
      calcMultiFun("date_to_str(", sExchange -> {
        String[] spl = sExchange.split("[,]");
        if (spl.length != 2)
          return "";
        // The date part uses the DTS variant of substitution.
        spl[0] = assertNull(processVarsAttrsDts(spl[0]));
        spl[1] = assertNull(processVarsAttrs(spl[1]));
        LocalDateTime ldt;
        if ("now".equalsIgnoreCase(spl[0]))
          ldt = LocalDateTime.now();
        else
          ldt = parseLocalDateTime(spl[0]);
        if (ldt == null)
          return "";
        return dateToStrWithZone(ldt, spl[1]);
      });
    if (hasDate_from_str())
      calcMultiFun("date_from_str(", sExchange -> {
        String[] spl = sExchange.split("[,]");
        if (spl.length != 2)
          return "";
        spl[0] = assertNull(processVarsAttrs(spl[0]));
        spl[1] = assertNull(processVarsAttrs(spl[1]));
        // First tries the pattern as given; ISO-style 'T' values and zone patterns with Z or XXX
        // get a second attempt.
        LocalDateTime ldt = parseLocalDateTime(spl[0], spl[1]);
        if (ldt == null && (spl[0].contains("T") || spl[1].contains("Z") || spl[1].contains("XXX"))) {
          //date string with time zone and "T"
          String st = spl[0];
          String sf = spl[1];
          if (spl[0].contains("T")) {
            st = st.replace('T', ' ');
            sf = sf.replace('T', ' ');
          }
          if (!sf.contains("Z") && !sf.contains("XXX"))
            ldt = parseLocalDateTime(st, sf);
          else {
            // Zoned input is read with the system default zone and then converted to local time;
            // on failure the Z and XXX markers are removed and the text is parsed as local time.
            DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern (sf);
            try {  
              ZonedDateTime zdt = ZonedDateTime.parse (st, FORMATTER.withZone(ZoneId.systemDefault()));
              ldt = zdt.toLocalDateTime();
            }
            catch (Exception ex) {
              ldt = parseLocalDateTime(st.replace("Z", "").replace("XXX", ""), sf.replace("Z", "").replace("XXX", ""));
            }
          }
        }
        // A date-only parse is the last fallback.
        if (ldt == null)
          return strDate(parseLocalDate(spl[0], spl[1]));          
        return strDate(ldt);
      });
  }
  
  /**
   * Tries a date-time first and falls back to a date only.
   */
  private String strParsedDate(String str, String format) {
    LocalDateTime ldt = parseLocalDateTime(str, format);
    if (ldt == null) 
      return strDate(parseLocalDate(str, format));    
    return strDate(ldt);
  }
  
  private void processFileExists(Function<String, String> cmd) {
    if (hasFileexists())
      calcMultiFun("fileexists(", cmd);
  }
  
  private String termBuild() {
    return termBuilder.toString();
  }
  
  /**
   * A 'T' in the pattern is formatted as a space, and every space in the output is then turned
   * back into 'T'; Z or XXX patterns are formatted in the system default zone.
   */
  private String dateToStrWithZone(LocalDateTime ldt, String sf) {
    String st;
    boolean hasT = sf.contains("T");
    if (hasT)
      sf = sf.replace('T', ' ');
    if (!sf.contains("Z") && !sf.contains("XXX"))
      st = strDate(ldt, sf);
    else {
      DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern (sf);
      st = ZonedDateTime.of(ldt, ZoneId.systemDefault()).format(FORMATTER);
    }
    return hasT ? st.replace(' ', 'T') : st;
  }
  
  /**
   * Substitutes variables in the argument, parses it as a date-time, and passes the result, which
   * may be null, to the given function.
   */
  private void complexDateFun(String funct, Function<LocalDateTime, String> ld) { 
    calcMultiFun(funct, (String sExchange) 
            -> ld.apply(parseLocalDateTime(assertNull(processVarsAttrs(sExchange)))));
  }
  
  /**
   * Replaces every call of `fun`, starting with the leftmost. Positions are searched again after
   * each replacement because the buffer length changes, and the loop stops when no call remains.
   */
  private void calcMultiFun(String fun, Function<String, String> doCalc) {
    int[] idxes = funIndexes(fun);
    //example   yearofdate([14.08.2012]-30)
    //if there are two equal date functions:  iParent2=yearofdate([2.12.2010])$sS23=yearofdate([2.12.2010])   
    //the first one is calculated first, then the second
    while (idxes[0] != -1 && idxes[1] > idxes[0]) {  
      String formul = termBuilder.substring(idxes[0] + fun.length(), idxes[1]);      
      termBuilder.replace(idxes[0], idxes[1] + 1, doCalc.apply(formul));
      idxes = funIndexes(fun);
    }
  }
  
  /**
   * Finds the call's matching ')' starting after the opening parenthesis at `idx`, substitutes
   * variables in the argument, and replaces the whole call with the result; nothing changes when
   * no ')' is found.
   */
  private void calcSimpleFun(String fun, int idx, Function<String, String> doCalc) {
    int lastIdx = findLastIdx(termBuilder, idx + fun.length(), '(', ')');
    if (lastIdx > idx) {
      String formul = assertNull(processVarsAttrs(termBuilder.substring(idx + fun.length(), lastIdx)));
      termBuilder.replace(idx, lastIdx + 1, doCalc.apply(formul));
    }
  }
  
  /**
   * Returns the start of the first case-insensitive match of `fun` and its closing parenthesis;
   * either is -1 when absent.
   */
  private int[] funIndexes(String fun) {
    String currentLower = lower(termBuilder.toString());
    int idx = currentLower.indexOf(fun);
    int lastIdx = idx == -1 ? -1 : findLastIdx(termBuilder, idx + fun.length(), '(', ')');
    return new int[]{idx, lastIdx};
  }
  
  /**
   * Angle-bracket form, used for attribute references like "<12>".
   */
  public static int findLastIdx(StringBuilder sb, int start) {   
    return findLastIdx(sb, start, '<', '>');
  }

  /**
   * Returns the closing character that closes a bracket opened before `start`, e.g. in
   * "toupper(a(b)c)" with start 8 it returns 13. Nested pairs are skipped. Unbalanced text falls
   * back to the last closing character, or -1.
   */
  public static int findLastIdx(StringBuilder str, int start, char firstChar, char secondChar) {
    int cnt = 0;
    for (int i = start; i < str.length(); i++) {
      if (str.charAt(i) == firstChar)
        cnt++;
      else if (str.charAt(i) == secondChar) {
        cnt--;
        if (cnt < 0)
          return i;
      }
    }
    return str.lastIndexOf(Character.toString(secondChar));
  }
  
  /**
   * Replaces "date1-unit-date2-unit" with the whole-number difference in the unit; e.g. a gap of
   * 172800 seconds gives 2 with -d and 48 with -h.
   */
  private void runDateDifFunctions() {
    if (!hasDateDif)
      return;
    //example =([.iParent13<236>]-d-[.iParent13<235>]-d) / just days
    String lCase = lower(termBuild());
    // Exactly two parts of under 25 characters each are required; any other shape leaves the
    // buffer unchanged.
    String[] ds = lCase.split("-d|-m|-h|-s|-y");
    if (ds.length != 2 || ds[0].length() >= 25 || ds[1].length() >= 25)
      return;
    try {
      LocalDateTime dt1 = "NOW".equalsIgnoreCase(ds[0]) ? LocalDateTime.now() : parseLocalDateTime(ds[0]);
      LocalDateTime dt2 = "NOW".equalsIgnoreCase(ds[1]) ? LocalDateTime.now() : parseLocalDateTime(ds[1]);
      if (dt1 == null || dt2 == null)
        return;
      // The difference of the two `time` values divided by 1000 is used as seconds; a month is
      // counted as 30 days and a year as 365.
      long diffSec = (time(dt1) - time(dt2)) / 1000;
      // -d has priority; -M (months) and -m (minutes) are checked case-sensitively on the buffer,
      // while the other units are matched in lower case.
      if (lCase.contains("-d"))
        termBuilder = new StringBuilder(assertNull(diffSec / (24L * 60 * 60)));
      else if (termBuilder.indexOf("-M") != -1)
        //case sensitive: -M months (30 days), -m minutes
        termBuilder = new StringBuilder(assertNull(diffSec / (30L * 24 * 60 * 60)));
      else if (lCase.contains("-y"))
        termBuilder = new StringBuilder(assertNull(diffSec / (365L * 24 * 60 * 60)));
      else if (termBuilder.indexOf("-m") != -1)
        termBuilder = new StringBuilder(assertNull(diffSec / 60));
      else if (lCase.contains("-h"))
        termBuilder = new StringBuilder(assertNull(diffSec / (60L * 60)));
      else if (lCase.contains("-s"))
        termBuilder = new StringBuilder(assertNull(diffSec));
      else
        termBuilder = new StringBuilder(assertNull(diffSec / (24L * 60 * 60)));
    } catch (Exception ex) {
      toLog("ScriptComplexParser.runDateDifFunctions", ex, "", termBuild());
    }
  }
  
  /**
   * Type code -200 turns on table-cycle mode in the variable parser.
   */
  private Object processVarsAttrs(String term) {
    ScriptVarsParser parser = ScriptVarsParser.of(term, action).withNode(currentNode);
    if (atp == -200)
      parser.withTableCycle();
    return parser.parse();
  }
  
  /**
   * Same substitution with DTS mode turned on, used for the date argument of date_to_str.
   */
  private Object processVarsAttrsDts(String term) {
    ScriptVarsParser parser = ScriptVarsParser.of(term, action).withNode(currentNode).withDTS();
    return parser.parse();
  }
  
  /**
   * Substitution against an explicit node and table attribute, used on the condition value.
   */
  private Object processVarsAttrs(String str, long id, int tableAttr) { 
    ScriptVarsParser parser = ScriptVarsParser.of(str, action).withNode(id).withTableAttr(tableAttr);
    return parser.parse();
  }

}
