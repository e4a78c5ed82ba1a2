/*
 * Adds a group with the given rights as a root row of a security tree, then one child row for each
 * user listed under that group's id; a group missing from the map gets no children.
 */
package welvilio.common;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.utils.StreamDM;

import java.util.List;
import java.util.Map;

public class SecurityItem {
   public String name;
   public Object data;
   public Group extData;

   public static void fillUserRights(TreeGridFlow<SecurityItem> tree, Map<Long, List<User>> users, Group data, long rights) {
      var si = new SecurityItem();
      si.name = data.name;
      si.data = data;

      // Rights are set both on a new Group holding only the id, kept in extData, and on the passed
      // group itself, which is changed in place.
      si.extData = Group.of(data.id);
      si.extData.rights = rights;
      data.rights = rights;
      tree.addRoot(si);
      if (users.containsKey(data.id)) {
         StreamDM.streamDM(users.get(data.id)).forEach(usr -> {
            var siChild = new SecurityItem();
            siChild.name = usr.title();
            siChild.data = usr;
            tree.addItem(si, siChild);
         });
      }
   }
}
