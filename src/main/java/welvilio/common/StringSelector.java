/*
 * Dialog listing strings in a one-column grid; a double-click hands the clicked string to the
 * callback and closes the dialog.
 */
package welvilio.common;

import datamaster.uiflow.dlg.Dlg;

import welvilio.DmData;

import java.util.List;
import java.util.function.Consumer;

public class StringSelector extends Dlg {
   public static void show(List<String> vals, Consumer<String> selector) {
      new StringSelector(vals, selector).open();
   }

   private StringSelector(List<String> vals, Consumer<String> selector) {
      super("", 400, 400, true);
      setTitle(Locale.OF().title);
      var tbl = content.<String>grid();
      tbl.withMargin(0, 8);
      tbl.colString(s -> s);
      // Rows keep the order of vals, and each row's text is the string itself.
      tbl.addAll(vals);
      tbl.dblClicker((item, col) -> {
         // The callback runs before close.
         selector.accept(item);
         close();
      });
   }

   private static class Locale {
      public String title = "Выбрать значение";

      private static Locale OF() {
         return DmData.LC("dlg.strSelector", Locale.class);
      }
   }
}
