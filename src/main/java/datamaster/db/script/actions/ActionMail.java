/*
 * Builds mail from action.mess after variable substitution and sends it. Mail.script receives a
 * substitution callback and fileData as the attachment provider. processLinks then turns node
 * references into anchors through linkHtml, and sendSeparate delivers over the current connection.
 * A null mail means nothing is sent.
 */
package datamaster.db.script.actions;

import datamaster.db.files.FileNode;
import datamaster.db.script.ScriptVarsParser;
import datamaster.db.structs.Mail;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ActionMail extends Action {
  /**
   * Deserialization allows only classes in the datamaster.db.files, java.lang and java.util
   * packages, and the trailing !* rejects everything else.
   */
  private static final ObjectInputFilter FILE_NODE_FILTER = ObjectInputFilter.Config.createFilter(
    "datamaster.db.files.*;java.lang.*;java.util.*;!*");

  @Override
  public int run() {
    String pmess = ScriptVarsParser.run(action.mess, this);
    Mail mail = Mail.script(pmess, s -> ScriptVarsParser.run(s, this), this::fileData);
    if (mail != null) {
      mail.processLinks(this::linkHtml);
      mail.sendSeparate(con());
    }
    return 0;
  }

  private String linkHtml(long node, int pos) {
    // Node 42 at position 3 yields ...&node=42&forder=3 with the node label as link text, and pos
    // -1 omits forder.
    return "<a href=\"" + con().linkMail() + "/?conf=" + con().db() + "&node=" + node 
      + (pos == -1 ? "" : "&forder=" + pos) + "\">" + escapeHtml(String.valueOf(inode().label(node)))
      + "</a>";
  }

  private static String escapeHtml(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private List<Map.Entry<String, byte[]>> fileData(int ndoc, int pos) {
    List<Map.Entry<String, byte[]>> res = new ArrayList<>() ;
    // Values of -1000 and below name a script variable, resolved against the current node, that
    // must hold a list of serialized FileNode byte arrays. Entries that fail to deserialize become
    // null and are dropped.
    if (ndoc <= -1000) {
      ScriptVarsParser parser = ScriptVarsParser.of(DMUtils.wrapAngle(ndoc), this).withNode(node());
      Object oval = parser.parse();
      if (oval instanceof List) {
        @SuppressWarnings("unchecked")
        List<byte[]> pFiles = (List<byte[]>) oval;
        List<FileNode> fnList = StreamDM.streamDM(pFiles).map(buf -> {
          try (ByteArrayInputStream bis = new ByteArrayInputStream(buf)) {
          ObjectInputStream ois = new ObjectInputStream(bis);
          ois.setObjectInputFilter(FILE_NODE_FILTER);
          return (FileNode) ois.readObject();
          } catch (Exception ex) {
            return null;
          }
        }).filterList(Objects::nonNull);
         fnList.forEach(fn -> res.add(fileItem(fn.node, fn.pos, fn.version)));
      }
    } else if (ndoc != -1 && pos != -1) {
      long doc = context.objectId(ndoc);
      if (doc >= 0) res.add(fileItem(doc, pos, ""));
    }
    return res;
  }

  /**
   * Names the attachment after the file cell unless a name is given, then appends the stored
   * file's extension, so "Contract" becomes "Contract.pdf". It returns null when no bytes were
   * read, and fileData adds that result as is.
   */
  private Map.Entry<String, byte[]> fileItem(long doc, int pos, String name) {
    String mailFile = "";
    byte[] bData = null;
    if (doc != -1) {
      mailFile = DMUtils.isEmpty(name) ? iconf().fileCell(inode().type(doc), pos).name
        : name;
      String fname = inode().file(FileNode.of(doc, pos));
      if (DMUtils.isNotEmpty(fname)) {
        int idxExt = fname.lastIndexOf(".");
        mailFile = mailFile + (idxExt == -1 ? "" : fname.substring(idxExt));
        bData = con().storage().fileBytes(FileNode.of(doc, pos));
      }
    }
    return (bData == null) ? null : DMUtils.entry(mailFile, bData);
  }

}
