/*
 * Builds the admin page menu from the configured menuAdmin string, which may be plain menu XML or
 * a JSON wrapper carrying a type, a style class and the XML data. Either a custom menu is built
 * from that XML or the built-in system menu is used. In both cases item clicks go to
 * AdminCommands.run or admin.runCommand by numeric command id. The task and integration submenus
 * are filled lazily on mouseover. The shared loaded flag stops repeat builds, and integration
 * clicks clear it so the next hover rebuilds them.
 */
package welvilio.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.dom.DomEventListener;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Task;
import datamaster.db.structs.AttrParser;
import datamaster.uiflow.FDL;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.MenuDM;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoOption;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * МЕНЮ ADMIN
 */
public class AdminMenu {
  private final MenuDM menu;
  private final AdminRoute admin;
  /**
   * Maps command ids parsed from custom menu tags to their items; it is filled only in custom
   * mode, where ids 45 and 46 mark the parents of the task and integration submenus.
   */
  private final Map<Integer, MenuItem> commands = new HashMap<>();
  private MenuItem miTasks,miIntegrations;
  /**
   * True once the dynamic submenus are built; integration clicks reset it to false so the next
   * mouseover rebuilds them.
   */
  private boolean loaded = false;

  /**
   * Создать (Custom, если задано)
   */
  AdminMenu(AdminRoute admin) {
    this.admin = admin;
    String sMenu = FDL.conf().menuAdmin();
    // тип?
    int mType = -1;
    String className = "";
    if (JsonWorker.isJson(sMenu)){
      JsonNode jn = JsonWorker.jsonNode(sMenu);
      if (jn!=null)
        try {
          // If a key is missing, get returns null and the exception is swallowed, so values read
          // before the failing key stay assigned.
          mType = jn.get("type").asInt();
          className = jn.get("style").asText();
          sMenu = jn.get("data").asText();
        } catch (Exception ex){}
    }
    menu = new MenuDM(className);
    // Custom when type is 1, or when no JSON type was read and the string is non-empty; for
    // example type 0, or an empty string, gives the system menu.
    if (mType == 1 || (mType == -1 && DMUtils.isNotEmpty(sMenu)))
      initCustomMenu(sMenu);
    else {
      // создать системное
      menu.constructSystemAdmin();
      // при наведении на меню - загрузка динамических подменю
      menu.getElement().addEventListener("mouseover", (DomEventListener & Serializable)e -> initTasks());
      // обработчики системных кнопок
      menu.tagsMap.forEach((key, value) ->
              key.addClickListener((ComponentEventListener & Serializable) ev -> {
                // A tagsMap value is either an Object[] of command id and argument, or a bare
                // Integer id; id 18 receives the item's checked state instead of null.
                if (value instanceof Object[])
                  AdminCommands.run((Integer)((Object[])value)[0], admin, ((Object[])value)[1]);
                else
                  if ((Integer)value == 18)
                    AdminCommands.run(18, admin, ((MenuItem)ev.getSource()).isChecked());
                  else
                    AdminCommands.run((Integer)value, admin, null);
              })
      );
      // запомним заглушку для динамического подменю
      miTasks = menu.dynamicItem(0);
      // These placeholder items become the parents that initTasks refills.
      miIntegrations = menu.dynamicItem(1);
      admin.add(menu);
    }
  }

  //формирование элементов меню Задачи
  private void initTasks(){
    // Set before filling, so repeated mouseover events do nothing until an integration click
    // clears the flag.
    if (loaded) return;
    loaded = true;
    // Clearing first keeps a rebuild from duplicating entries.
    miTasks.getSubMenu().removeAll();
    fillTasks(miTasks);
    miIntegrations.getSubMenu().removeAll();
    fillIntegrations(miIntegrations);
  }

  // Исполнять автоматические задачи
  private void fillTasks(MenuItem parent){
    List<Task> tasks = FDL.conf().tasks();
    StreamDM.streamDM(tasks).forEach(ittask -> menu.addSub(parent, ittask.name).addClickListener
            ((ComponentEventListener & Serializable)ev -> AdminCommands.run(45, admin, ittask))
    );
    // The submenu is hidden when the task list is empty.
    parent.setVisible(!DMUtils.isEmpty(tasks));
  }

  // Интеграции в Kafka
  private void fillIntegrations(MenuItem parent){
    // данные интеграции
    ProtoOption po = FDL.admin().options(9);
    // Visibility depends on option 9 holding data, not on whether kafkaParams returned entries; a
    // null option gives "" and hides the submenu.
    String jsIntegrations = po==null ? "" : DMUtils.toStr(po.bytesParam2);
    ArrayNode an = FDL.admin().kafkaParams();
    if (an!=null)
      StreamDM.streamDM(an.spliterator()).forEach(jn -> menu.addSub(parent, JsonWorker.strValue(jn, "name")).addClickListener
              ((ComponentEventListener & Serializable)ev -> {
                // The clicked node and the whole array are both passed, and hover-opening is
                // turned off.
                AdminCommands.run(46, admin, new Object[]{jn, an});
                menu.setOpenOnHover(false);
                loaded=false; //перезаписать
              })
      );
    // разделитель
    parent.getSubMenu().add(Ctrls.hr());
    //добавить новые
    menu.addSub(parent, admin.LC.add).addClickListener
            ((ComponentEventListener & Serializable)ev ->  {
              // A null argument asks command 46 for a new entry rather than an existing one.
              AdminCommands.run(46, admin, null);
              menu.setOpenOnHover(false);
              loaded=false; //перезаписать
            });
    parent.setVisible(DMUtils.isNotEmpty(jsIntegrations));
  }

  private int addCommand(String tag, MenuItem mi){
    int cmd = -1;
    String[] ssplit = tag.split("/");
    // Returns -1 and records nothing unless the tag has a "/" and its first segment passes
    // DMUtils.is0.
    if (ssplit.length>1 && DMUtils.is0(ssplit[0])) {
      cmd = UtilConsts.AdminActions.parseMenuCommand(ssplit[1]);
      commands.put(cmd, mi);
    }
    return cmd;
  }

  //ИНИЦИАЛИЗАЦИЯ ПО КОНФИГУРАЦИИ
  private void initCustomMenu(String xml){
    try {
      // расшифровать из настроек ([ ] => <>)
      xml = AttrParser.decodeBrackets(xml);
      // An unparsable definition or one with no items leaves the menu off the page.
      Node record = ConfParams.xmlItemsNode(xml);
      if (record==null || record.getChildNodes().getLength()==0)
        return;
      //сконструировать
      menu.construct(record);
      menu.getElement().addEventListener("mouseover", (DomEventListener & Serializable) e -> setMenuClick());
      // обработчики системных кнопок
      menu.tagsMap.forEach((key, value) -> {
        // добавить обработчик
        int idfun = addCommand(value.toString(), key);
        // Command 18 is a check item whose initial tick mirrors isDetailedLog.
        if (idfun==18) {
          key.addClickListener((ComponentEventListener & Serializable) ev -> {
            AdminCommands.run(18, admin, ((MenuItem)ev.getSource()).isChecked());
          });
          key.setCheckable(true);
          //значение галочки
          key.setChecked(FDL.admin().isDetailedLog());
        } else
          key.addClickListener((ComponentEventListener & Serializable) ev -> {
            // Every other item runs its raw tag string through admin.runCommand, labelled with its
            // caption.
            String ld = String.format(admin.LC.runAdminMenuItem, ((MenuItem) ev.getSource()).getText());
            admin.runCommand(ld, value.toString());
          });
      });
      //добавить на страницу
      admin.add(menu);
    } catch (Exception ex){ DMUtils.toLog("AdminMenu.initCustomMenu", ex, xml);}
  }

  // MouseOver
  private void setMenuClick(){
    // Does nothing when no tag parsed to a command; otherwise it fills submenus for ids 45 and 46
    // only if present, then marks them loaded.
    if (!commands.isEmpty()) {
      if (!loaded && commands.containsKey(45)) {
        commands.get(45).getSubMenu().removeAll();
        fillTasks(commands.get(45));
      }
      if (!loaded && commands.containsKey(46)) {
        commands.get(46).getSubMenu().removeAll();
        fillIntegrations(commands.get(46));
      }
      loaded = true;
    }
  }

}
