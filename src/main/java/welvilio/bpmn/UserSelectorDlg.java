/*
 * Lets the user pick one person for a task in three modes chosen by radio button: the user's
 * direct chief, one of the user's direct subordinates, or anyone. Every mode change rebuilds
 * dynamicPanel and resets selected, which is then set by the chief lookup, a grid selection or a
 * double click. Pressing OK, or double clicking a row, passes the chosen id and display name to
 * consumer.
 */
package welvilio.bpmn;

import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * --UserSelectorDlg - модальное окно поиска и выбора пользователя в системе
 */
public class UserSelectorDlg extends Dlg {
    /**
     * Receives the chosen user's id and name, with the name falling back to the login when it is
     * empty; it is not called when nothing is selected.
     */
    private final BiConsumer<Long, String> consumer;
    private LayoutVG dynamicPanel;

    User selected = null;
    /**
     * Cache of all users, filled by users() on first need.
     */
    private List<User> users = null;

    private final Locale LC = Locale.OF();

    /**
     * --show(): выбрать пользователя, которого необходимо ввести в задаче
     *
     * @param consumer потребитель результата
     */
    public static void show(BiConsumer<Long, String> consumer) {
        new UserSelectorDlg(consumer).open();
    }

    private UserSelectorDlg(BiConsumer<Long, String> consumer) {
        super(600, 400);
        setTitle(LC.selectUsers);
        this.consumer = consumer;
        init();
    }

    private void init() {
        RadioCtrl rc = content.radioS().withWidthFull()
                .withItems(LC.head, LC.subHead, LC.userAny)
                .withChanger(this::initDynamic);
        // Created before the start value is set, because the changer initDynamic clears and fills
        // this panel.
        dynamicPanel = content.layoutVFull();
        rc.withStartValue(LC.head);
    }


    /**
     * --initDynamic(String uType): задать интерфейс выбора пользователя
     *
     * @param uType выбранный тип пользователя
     */
    private void initDynamic(String uType) {
        dynamicPanel.removeAll();
        // Cleared on each mode change so that a choice made in another mode is never returned.
        selected = null;
        if (LC.head.equals(uType)) {
            // непосредственный начальник
            selected = FDL.admin().chief();
            // In chief mode the chief is the selection itself, so OK returns it without any click.
            // The label shows the login alone when the name is empty, and otherwise the name
            // followed by the wrapped login.
            String name = selected == null
                    ? LC.headNotFound
                    : DMUtils.isEmpty(selected.name)
                    ? selected.login
                    : selected.name + " " + DMUtils.wrapRnd(selected.login);
            dynamicPanel.spanBold(name);
        } else if (LC.subHead.equals(uType)) {
            // непосредственные подчиненные
            long current = FDL.client().user();
            // Subordinates are users whose chief field, parsed as a number, equals the current
            // user's id.
            List<User> startUsers = StreamDM.streamDM(users())
                    .filterList(u -> DMUtils.parseLong(u.chief) == current);
            // With no subordinates only a message is shown and selected stays null, so OK closes
            // without calling consumer.
            if (DMUtils.isEmpty(startUsers))
                dynamicPanel.spanBold(LC.subHeadsNotFound);
            else
                initTable(startUsers);
        } else
            initTable(users());
    }

    /**
     * --save(): расширить реализацию сохранения по кнопке "ОК"
     */
    @Override
    protected boolean save() {
        if (selected != null)
            consumer.accept(selected.id, DMUtils.isEmpty(selected.name) ? selected.login : selected.name);
        // The result is always true, whether or not a user was chosen.
        return true;
    }

    /**
     * --initTable(List<User> startUsers): задать таблицу для выбора всех доступных пользователей или части из них (список [startUsers]).
     * Поиск выполняется по подстроке в логине или ФИО
     *
     * @param startUsers список начальных пользователей для отображения в таблице
     */
    private void initTable(List<User> startUsers) {
        EditCtrl tfFilter = dynamicPanel.edit(true)
                .withPlaceholder(LC.enterHint);
        GridFlow<User> tbl = dynamicPanel.grid();
        // Both columns sort on their strings, and a single selection stores the row in selected.
        tbl.withColStrSorted("login", LC.login, 0, item-> item.login)
                .withColStrSorted("fio", LC.fio, 0, item->item.name)
                .withColsResizable().withMarginCells()
                .selector(u -> this.selected = u);
        // A double click picks the row and runs save and close directly, without the OK button.
        tbl.dblClicker((item, col) -> {
            selected = item;
            save();
            close();
        }).addAll(startUsers);
        // Filtering always starts from startUsers, not from the rows on screen, and keeps users
        // whose name or login contains the typed text in any letter case. For example, typing iv
        // keeps a user whose login contains Iv.
        tfFilter.withChanger(val -> {
            List<User> filtered = StreamDM.streamDM(startUsers)
                    .filterList(u -> DMUtils.lower(u.name).contains(DMUtils.lower(val))
                            || DMUtils.lower(u.login).contains(DMUtils.lower(val)));
            tbl.clear();
            tbl.addAll(filtered);
            tbl.refreshAll();
        });
    }

    /**
     * --users(): список всех пользователей в системе в порядке фио
     *
     * @return список пользователей
     */
    private List<User> users() {
        // Loaded once per dialog and sorted by name; the same list serves both the subordinate
        // mode and the any-user mode.
        if (users == null)
            users = StreamDM.streamDM(FDL.admin().users()).sorted(u -> u.name).toList();
        return users;
    }

    /**
     * --Locale - локализуемые строки
     */
    private static class Locale {
        public String selectUsers = "Выберите пользователей";
        public String head = "Руководитель";
        public String subHead = "Подчиненный";
        public String userAny = "Произвольный пользователь";
        public String headNotFound = "Руководитель не настроен в Вашей учетной записи";
        public String subHeadsNotFound = "Не найдены подчиненные для Вашей учетной записи";
        public String enterHint = "введите строку для поиска";
        public String login = "Логин";
        public String fio = "ФИО";

        private static Locale OF() {
            return (Locale) DmData.LC("bpmn.userSel", Locale.class);
        }
    }
}
