/*
 * Performs an HTTP call described by tables in action.mess. REST_MAIN gives the method, URL, body
 * and target variables, while REST_HEADER and REST_QUERY give header and query pairs, and every
 * value passes through complexVal. Results are written back: response entry 0 as an int code,
 * entry 1 as text and entry 3 as header text. For POST, entry 2 is decoded from Base64 and stored
 * in the context as response headers.
 */
package datamaster.db.script.actions;

import datamaster.db.script.ScriptVarsParser;
import datamaster.db.structs.DataTable;
import datamaster.utils.DMUtils;
import datamaster.utils.RestCaller;
import datamaster.utils.StreamDM;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionRest extends Action {
  @Override
  public int run() {
    String mess = action.mess;
    String type = "";
    String url = "";
    String body = "";
    int varCode = -1;
    int varResult = -1;
    int varBody = -1;
    int varHeader = -1;
    Object[] data = DataTable.REST_MAIN().rowFromXml(mess);
    if (DMUtils.isNotEmpty(data)) {
      type = DMUtils.assertNull(data[0]);
      url = complexVal(data[1]);
      body = complexVal(data[2]);
      varCode = DMUtils.parseIntO(data[3]);
      varResult = DMUtils.parseIntO(data[4]);
      // Columns 5 and 6 are optional, so shorter rows leave varBody and varHeader at -1.
      if (data.length>5) varBody = DMUtils.parseIntO(data[5]);
      if (data.length>6) varHeader = DMUtils.parseIntO(data[6]);
    }
    Map<String, String> mpHeaders = hParams(mess, DataTable.REST_HEADER());
    Map<String, String> mpParams = hParams(mess, DataTable.REST_QUERY());
    List<String> res;
    try {
      Object ov = (varBody==-1)?null:getScriptVars().get(varBody);
      // A byte[] variable is sent as is, and a String variable is decoded as Base64.
      byte[] bodyBytes = (ov instanceof byte[])?(byte[])ov:null;
      if (bodyBytes==null && ov instanceof String) {
        bodyBytes = DMUtils.fromBase64(DMUtils.assertNull(ov));
      }
      res = RestCaller.restCallCore(urlCode(url), type, mpParams,
        mpHeaders,body,bodyBytes);
    } catch (Exception ex) {
      // On any failure res is null, which gives code -1 and an empty result and header.
      res = null;
      DMUtils.toLog("ActionRest.run", ex, new Object[]{con().db(), conf.logData(), mess});
    }
    if (varCode != -1) getScriptVars().put(varCode, (res == null) ? -1 : DMUtils.parseInt(res.get(0)));
    if (varResult != -1) getScriptVars().put(varResult, (res == null) ? "" : res.get(1));
    if (varHeader != -1) getScriptVars().put(varHeader, (res != null&&res.size()>3) ? res.get(3) : "");
    if (type.equalsIgnoreCase("POST") && res!=null && res.size()>2) {
      List<List<String>> lh = DMUtils.toDList(String.class, DMUtils.fromBase64(res.get(2)));
      if (lh!=null) context.setResponseHeader(lh);
    }
    return 0;
  }

  private Map<String, String> hParams(String mess, DataTable dt) {
    return StreamDM.streamDM(dt.fromXml(mess)).toMap(row->complexVal(row[0]),
      row->complexVal(row[1]));
  }

  /**
   * Only the query part is encoded. Keys stay as written, and every piece after an '=' is
   * URL-encoded separately, so "a=x y&b=1=2" becomes "a=x+y&b=1=2".
   */
  private String urlCode(String url) {
    int idx = url.indexOf('?');
    if (idx == -1) return url;
    String prefix = url.substring(0, idx);
    String suffix = url.substring(idx + 1);

    try {
      List<String> encodedPairs = new ArrayList<>();

      String[] pairs = suffix.split("[&]");
      for (String s : pairs) {
        List<String> pieces = new ArrayList<>();
        String[] kv = s.split("[=]", -1);
        pieces.add(kv[0]);
        for (int j = 1; j < kv.length; j++) {
          pieces.add(URLEncoder.encode(kv[j], StandardCharsets.UTF_8));
        }
        encodedPairs.add(StreamDM.streamDM(pieces).join("="));
      }
      suffix = StreamDM.streamDM(encodedPairs).join("&");
    } catch (Exception ex) {
      return url;
    }
    return prefix + "?" + suffix;
  }

  private String complexVal(Object oval) {
    if (oval == null) return "";
    String sv = oval.toString();
    // A case-insensitive "response(Name)" value reads header Name saved from an earlier response.
    // substring(9, ...) strips the nine-character prefix and the closing bracket.
    if (DMUtils.lower(sv).startsWith("response(")) { 
      return context.fromResponseHeader(sv.substring(9, sv.length() - 1));
    }
    return ScriptVarsParser.run(sv, this);
  }

}
