/*
 * Lets the user edit a group's rights as a bit mask. The constructor builds one checkbox per right
 * under bold section headings. Each checkbox starts ticked when its bit is set in the incoming
 * mask. On save, the ticked bits are ORed back into a long and handed to the consumer. The checks
 * map, keyed by bit value, is the only state that links construction to save.
 */
package welvilio.admin;

import com.vaadin.flow.component.AbstractField;

import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.StreamMap;

import welvilio.DmData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The Class dedicated to set group permissions
 */
public class GroupRightsDlg extends Dlg {

    /**
     * Keyed by the single-bit value each checkbox controls. Save relies on the keys being distinct
     * powers of two so that ORing them rebuilds the mask.
     */
    private final Map<Long, CheckCtrl> checks;
    /**
     * Receives the rebuilt mask on every save.
     */
    private final Consumer<Long> consumer;

    /**
     * Calls from static method
     * @param mask bit mask of the current group rights
     * @param consumer metod to save result
     */
    public static void show(long mask, Consumer<Long> consumer) {
        // The constructor is private, so this is the only way to build and open the dialog.
        new GroupRightsDlg(mask, consumer).open();
    }

    private GroupRightsDlg(long mask, Consumer<Long> consumer) {
        super(290, 540);
        // Captions come from DmData.LC under the key "admin.groupRights", with the Locale field
        // initialisers as their defaults.
        Locale LC = Locale.OF();

        setTitle(LC.groupRights);
        this.consumer = consumer;
        checks = new HashMap<>();
        content.spanBold(LC.administration).withMargin(null,4);
        // Bit values follow no display order; editingDicts, for example, is listed fourth but uses
        // 2048. Mask bits not listed here get no checkbox, so save drops them.
        chb(checks,LC.workInAdministrator, mask, 1L);
        chb(checks,LC.configTemplateReports, mask, 2L);
        chb(checks,LC.changingCatalogRules, mask, 4L);
        chb(checks,LC.editingDicts, mask, 2048L);
        content.spanBold(LC.searchAndReports).withMargin(null,4);
        chb(checks,LC.userReports, mask, 8L);
        chb(checks,LC.extSearch, mask, 16L);
        chb(checks,LC.runTemplatesReports, mask, 32L);
        content.spanBold(LC.catalog).withMargin(null,4);
        chb(checks,LC.importDir, mask, 64L);
        chb(checks,LC.importPackage, mask, 128L);
        chb(checks,LC.exportPackage, mask, 256L);
        chb(checks,LC.noDisplayCatalog, mask, 1024L);
        content.spanBold(LC.configuring).withMargin(null,4);
        chb(checks,LC.workInConfigurator, mask, 512L);
        chb(checks,LC.bpmnTemplatesConfig, mask, 4096L);
        chb(checks,LC.processMon, mask, 8192L);
    }

    /**
     * Adds one row holding a caption and a checkbox. Because every bit is a single power of two,
     * the test (mask & bit)==bit means "bit is set". For mask 5 (1|4), bits 1 and 4 are ticked and
     * bit 2 is not. A repeated bit would replace the earlier map entry, and that earlier checkbox
     * would be ignored on save.
     */
    private void chb(Map<Long, CheckCtrl> checks, String caption, long mask, long bit) {
        LayoutVG hor = content.layoutH(26);
        hor.span(caption).withWidthFull().withMargin(16);
        checks.put(bit,hor.check("", (mask & bit)==bit).withMargin(null, 1));
    }


    @Override
    protected boolean save() {
        AtomicLong result = new AtomicLong(0);
        // An AtomicLong holds the running OR because the lambda cannot assign a local variable.
        // filterVal keeps only the entries whose checkbox value is true.
        StreamMap.streamMap(checks).filterVal(AbstractField::getValue).forEach((key, val) -> result.set(result.get() | key));
        consumer.accept(result.get());
        return true;
    }

    /**
     * Field initialisers supply the default captions, which OF() passes to DmData.LC along with
     * the class.
     */
    private static class Locale {

        public String groupRights = "Права доступа для группы";

        public String administration = "Администрирование";

        public String workInAdministrator = "Работа с Администратором";

        public String configTemplateReports = "Настройка отчетов по шаблону";

        public String changingCatalogRules = "Настройка правил каталогизации";

        public String editingDicts = "Редактирование словарей";

        public String searchAndReports = "Поиск / Отчеты";

        public String userReports = "Пользовательские отчеты";

        public String extSearch = "Расширенный поиск";

        public String runTemplatesReports = "Запуск отчетов по шаблону";

        public String catalog = "Каталог";

        public String importDir = "Импорт файловой директории";

        public String importPackage = "Импорт пакета";

        public String exportPackage = "Экспорт пакета";

        public String noDisplayCatalog = "Не отображать структуру каталога";

        public String configuring = "Конфигурирование";

        public String workInConfigurator = "Работа с Конфигуратором";

        public String bpmnTemplatesConfig = "Настройка шаблонов процессов";

        public String processMon = "Мониторинг процессов";


        private static GroupRightsDlg.Locale OF() {
            return (GroupRightsDlg.Locale) DmData.LC("admin.groupRights", GroupRightsDlg.Locale.class);
        }
    }
}
