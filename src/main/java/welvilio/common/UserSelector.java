/*
 * Multi-select dialog for choosing users or groups from pre-fetched rows, returning them all as
 * User objects. Each Object[] becomes a Row shown in a two-line cell. Emails in oldVal preselect
 * matching rows, and a text filter narrows the grid while allRows keeps the full list.
 * Double-click and save both end in select, which hands every selected row's User to the consumer
 * and closes.
 */
package welvilio.common;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.renderer.LitRenderer;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.List;
import java.util.function.Consumer;

public class UserSelector extends Dlg {
   private final GridFlow<Row> tbl;
   private final Consumer<List<User>> consumer;

   public static void show(List<Object[]> data, String oldVal, Consumer<List<User>> consumer) {
      new UserSelector(data, oldVal, consumer).open();
   }

   private UserSelector(List<Object[]> data, String oldVal, Consumer<List<User>> consumer) {
      super(700, 500);
      var LC = Locale.OF();
      setTitle(LC.userGroupSelecting);
      this.consumer = consumer;
      var filter = content.edit(true).withBorder().withClearBtn().withHeight(26).withMargin(0, 4, 0, 4).withWidthFull().withPlaceholder();
      tbl = content.grid();
      tbl.setSelectionMode(Grid.SelectionMode.MULTI);

      // Each row renders as two lines, name and login, then job and email, fed by the four
      // properties.
      tbl.addColumn(LitRenderer.<UserSelector.Row>of("<div style='height:21px; display: flex; align-items: center; gap: 0px 8px;'><span style='width: 50%; font-size:14px; white-space:nowrap; text-overflow:ellipsis; overflow:hidden;'>${item.user}</span> <span style='width: 50%; font-size:14px;'>${item.login}</span></div><div style='height:21px; display: flex; align-items: center; gap: 0px 8px;'><span style='width: 50%; font-size:12px; white-space:nowrap; text-overflow:ellipsis; overflow:hidden;'>${item.job}</span> <span style='width: 50%; font-size:14px;'>${item.email}</span> </div>").withProperty("user", (ValueProvider<UserSelector.Row, String>) r -> r.user).withProperty("login", (ValueProvider<UserSelector.Row, String>) r -> r.login).withProperty("job", (ValueProvider<UserSelector.Row, String>) r -> r.job).withProperty("email", (ValueProvider<UserSelector.Row, String>) r -> r.email));
      var allRows = StreamDM.streamDM(data).mapList(UserSelector.Row::of);
      tbl.dblClicker((item, col) -> this.select()).withItems(allRows);
      if (DMUtils.isNotEmpty(oldVal)) {
         // oldVal holds emails joined by "; ", and a row is preselected when its trimmed email
         // equals any part, ignoring case.
         var mails = oldVal.split("; ");
         StreamDM.streamDM(allRows).withAll(r -> StreamDM.streamDM(mails).anyMatch((m) -> r.email.trim().equalsIgnoreCase(m.trim())), tbl::select);
      }

      filter.addValueChangeListener(e -> {
         // Only user edits refilter. Empty text restores allRows; otherwise the grid keeps rows
         // whose lower-cased name or email contains the lower-cased text.
         if (e.isFromClient()) {
            tbl.clear();
            if (DMUtils.isEmpty((CharSequence) e.getValue())) tbl.withItems(allRows);
            else
               tbl.withItems(StreamDM.streamDM(allRows).filterList(r -> DMUtils.lower(r.user).contains(DMUtils.lower((String) e.getValue())) || DMUtils.lower(r.email).contains(DMUtils.lower((String) e.getValue()))));
            tbl.refreshAll();
         }
      });
   }

   private void select() {
      // Groups reach the consumer as User objects built in Row.of.
      consumer.accept(StreamDM.streamDM(tbl.multiSelected()).mapList(row -> row.userGroup));
      close();
   }

   protected boolean save() {
      // With nothing selected save does nothing; it returns false either way, and closing is left
      // to select.
      if (DMUtils.isEmpty(tbl.multiSelected())) return false;
      select();
      return false;
   }

   private static class Row {
      private User userGroup;
      private String user;
      private String login;
      private String job;
      private String email;

      /**
       * Expects data[0] to be a User or a Group, then name, job, email and login at indexes 1 to
       * 4. A Group becomes a User with its id and name, and the text fields pass through
       * assertNull.
       */
      private static UserSelector.Row of(Object[] data) {
         var row = new UserSelector.Row();
         if (data[0] instanceof User) {
            row.userGroup = (User) data[0];
         } else row.userGroup = User.of(((Group) data[0]).id, ((Group) data[0]).name);
         row.user = DMUtils.assertNull(data[1]);
         row.job = DMUtils.assertNull(data[2]);
         row.email = DMUtils.assertNull(data[3]);
         row.login = DMUtils.assertNull(data[4]);
         return row;
      }
   }

   private static class Locale {
      public String
            userGroupSelecting = "Выбор пользователя (группы)",
            user = "Пользователь",
            position = "Должность";

      private static Locale OF() {
         return DmData.LC("dlg.userSelector", Locale.class);
      }
   }
}
