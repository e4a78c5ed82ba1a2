/*
 * Handles file signatures for one node, driven by the first file condition. cond.action selects
 * reading, adding, verifying, describing, removing or listing signatures, and answers go into
 * variable cond.destObject. The cell position is literal when sourceType is 0, and otherwise it is
 * read from the variable it names. A negative node or position stops before any work.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Script;
import datamaster.db.files.FileNode;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;
import java.util.StringJoiner;

public class ActionSign extends ActionFileWork {
  @Override
  protected void runNode(long node) {
    if (DMUtils.isNotEmpty(action.fileConds)) {
      Script.File cond = action.fileConds.get(0);
      int pos = (cond.sourceType == 0) ? cond.sourceCellPos : varIntValue(cond.sourceCellPos);
      if (node < 0 || pos < 0)
        return;
      switch (cond.action) {
        case 0: {
          // Case 0: the SIG file holds a serialized list of signatures. The one at the index from
          // variable destType is stored as a string, or "" when the index is out of range.
          byte[] sign = con().storage()
              .fileBytes(FileNode.of(node, pos, "", "SIG"));
          List<byte[]> sigList = DMUtils.toList(byte[].class, sign);
          int idx = varIntValue(cond.destType);
          String res = "";
          if (idx >= 0 && sigList != null && sigList.size() > idx) {
            res = DMUtils.toStr(sigList.get(idx));
          }
          getScriptVars().put(cond.destObject, res);
          break;
        }
        case 1: {
          // Case 1: here destType names the variable holding the Base64 signature directly. The
          // number returned by storage is stored, or "" on -1 or empty input.
          String base64Sig = DMUtils.assertNull(getScriptVars().getOrDefault(cond.destType, null));
          int ires = -1;
          if (DMUtils.isNotEmpty(base64Sig)) {
            byte[] data = DMUtils.fromBase64(base64Sig);
            if (!DMUtils.isEmpty(data)) {
              ires = con().storage().addSign(FileNode.of(node, pos), data);
            }
          }
          getScriptVars().put(cond.destObject, (ires == -1) ? "" : DMUtils.assertNull(ires));
          break;
        }
        case 2: {
          List<List<byte[]>> data = con().storage().checkSign(FileNode.of(node,pos));
          int idx = varIntValue(cond.destType);
          String res = "";
          if (!DMUtils.isEmpty(data) && idx >= 0 
              && data.size() > idx) {
            List<byte[]> item = data.get(idx);
            // Entry 6 of the check result is the verification flag; any other value, or an index
            // out of range, yields "0".
            res = "1".equals(DMUtils.toStr(item.get(6)))?"1":"0";
          } else {
            res = "0";
          }
          getScriptVars().put(cond.destObject, res);
          break;
        }
        case 3: {
          int idx = varIntValue(cond.destType);
          List<String> data = con().storage().signCertInfo(FileNode.of(node,pos),idx);
          String res;
          if (DMUtils.isEmpty(data)) {
            res = "";
          } else {
            StringBuilder sb = new StringBuilder("{\n");
            // Values map to these keys by position, so data ["", "Paris"] gives {"city":"Paris"}.
            // Empty fields are skipped and double quotes are escaped.
            List<String> attrs = List.of("country", "city", "organization",
                "subdivision", "position", "fullName",
                "email", "surname", "givenname", "signDate",
                "certSN", "certStart", "certFinish", "algo", "issue");
            StringJoiner sj = new StringJoiner(",\n");
            StreamDM.intRange(0,data.size()).withAll(i->DMUtils.isNotEmpty(data.get(i)),
                i->sj.add("\"" + attrs.get(i) + "\":\""+
                    data.get(i).replace("\"","\\\"") +"\""));
            sb.append(sj);
            sb.append("\n}");
            res = sb.toString();
          }
          getScriptVars().put(cond.destObject, res);
          break;
        }
        case 4: {
          int idx = varIntValue(cond.destType);
          // Removal writes no variable.
          con().storage().removeSign(FileNode.of(node, pos),idx);
          break;
        }
        case 5: {
          byte[] sign = con().storage().fileBytes(FileNode.of(node,pos,"","SIG"));
          List<byte[]> sigList = DMUtils.toList(byte[].class, sign);
          int size = DMUtils.isEmpty(sigList)?0:sigList.size();
          if (size ==0) {
            getScriptVars().put(cond.destObject, "");
            break;
          }
          StringBuilder sb = new StringBuilder("{"+System.lineSeparator());
          sb.append("\"signList\":[").append(System.lineSeparator());
          StringJoiner sj = new StringJoiner(","+System.lineSeparator());
          // Three stored signatures produce "signList":["0","1","2"] with one index per line, and
          // no signatures store "".
          StreamDM.intRange(0,size,i->sj.add("\""+i+"\""));
          sb.append(sj);
          sb.append(System.lineSeparator()).append("]").append(System.lineSeparator())
            .append("}");
          getScriptVars().put(cond.destObject, sb.toString());
          
          break;
        }
      }
    }
  }
}
