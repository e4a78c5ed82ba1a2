/*
 * Edits one Kafka consumer connection, stored as the JSON object jn inside the shared array an,
 * and shows that consumer's log in a lazily loaded grid. Fields in the left panel write straight
 * into jn and then call save. Save serialises the whole array into the admin parameters and asks
 * TasksManager to start or stop consumers. Most edits also reset active to 0, so the consumer has
 * to be started again. The grid pulls its rows through fetchLazy and lazyCount from a LogDataKafka
 * bound to jn's guid at construction. Further buttons delete the entry, regenerate its guid, or
 * set a topic offset.
 */
package welvilio.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.dataobjects.Attr;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ILazyGridProvider;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.LogEventDlg;
import datamaster.uiflow.logs.LogColumn;
import datamaster.uiflow.logs.LogViewer;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.TasksManager;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * Dedicated to kafka setting dialog
 */
public class KafkaConsumerDlg extends Dlg implements ILazyGridProvider<Object[]> {

    /**
     * Kept as fields because both the run/stop click handler and save(jn) rewrite their text.
     */
    private final SpanCtrl lblActive;
    private final BtnCtrl btnActive;
    private final GridFlow<Object[]> tbl;
    /**
     * The whole array is written back on every save. jn is expected to be one of its elements, and
     * delete finds it by identity.
     */
    private final ArrayNode an;
    /**
     * Bound to the guid read at construction. The refresh-guid action closes the dialog, so this
     * log never outlives that guid.
     */
    private final LogDataKafka logData;
    private final Locale LC = Locale.OF();

    /**
     * Calls from static method
     * @param jn kafka connection node
     * @param an kafka conections array
     */
    public static void show(JsonNode jn, ArrayNode an) {
        new KafkaConsumerDlg(jn,an).open();
    }


    private KafkaConsumerDlg(JsonNode jn, ArrayNode an) {
        super("",0,0,true);

        setTitle(LC.changingConnect);

        this.an = an;
        String guid = DMUtils.assertNull(JsonWorker.strValue(jn,"guid"));
        logData = new LogDataKafka(guid);

        LayoutVG panel = LayoutVG.verFull();

        tbl = GridFlow.lazy(this);
        tbl.withMargin(null,4);

        content.splitHorPanel(panel.ctrl(), tbl, 25F);
        panel.edit(LC.name, DMUtils.assertNull(JsonWorker.strValue(jn,"name"))).withChanger(val -> {
            ((ObjectNode)jn).put("name", val);
            save(jn);
        }).withWidthFull(-2);

        // Connection templates are read from admin option 9 as a JSON array of objects with "name"
        // and "topics". Each template contributes its name to the combo, and the one matching jn's
        // type supplies the topic list.
        String jsIntegrations = DMUtils.toStr(FDL.admin().options(9).bytesParam2);
        List<Attr> kafkaTypes = StreamDM.streamDM(JsonWorker.arrayNode(jsIntegrations).spliterator()).mapList(jtn -> Attr.of(-1,JsonWorker.strValue(jtn,"name")));
        String jnType = DMUtils.assertNull(JsonWorker.strValue(jn,"type"));
        JsonNode typeJn = StreamDM.streamDM(JsonWorker.arrayNode(jsIntegrations).spliterator()).filterFirst(jin -> jnType.equals(JsonWorker.strValue(jin,"name")));
        List<String> topics;
        // With no matching template the topic list stays empty, so the offset menu gets no items.
        // The list is built once, so changing the template does not refresh the menu until the
        // dialog is reopened.
        if (typeJn!=null) {
            ArrayNode anTopics = (ArrayNode) typeJn.get("topics");
            topics = StreamDM.streamDM(anTopics.spliterator()).mapList(tn -> JsonWorker.strValue(tn, "name"));
        } else
            topics = new ArrayList<>();

        panel.comboField(LC.template).withPlaceholder(LC.selectValue).withItemsA(kafkaTypes).withValue(jnType).withChangerLabel(caption -> {
            ((ObjectNode)jn).put("type", caption);
            save(jn);
        });
        panel.edit(LC.broker, DMUtils.assertNull(JsonWorker.strValue(jn,"broker"))).withChanger(val -> {
            ((ObjectNode)jn).put("broker", val);
            save(jn);
        }).withWidthFull(-2);
        panel.edit(LC.connectionIdKafka, DMUtils.assertNull(JsonWorker.strValue(jn,"id"))).withChanger(val -> {
            ((ObjectNode)jn).put("id", val);
            save(jn);
        }).withWidthFull(-2);
        panel.layoutHBorder("Consumer guid (group.id)").span(DMUtils.assertNull(JsonWorker.strValue(jn,"guid"))).withMargin(8);
        // The consumer counts as active only when the value reads as the string "1".
        boolean isActive = "1".equals(JsonWorker.strValue(jn,"active"));
        lblActive = panel.spanBold(isActive ? LC.consumerStarted : LC.consumerNotStarted);
        btnActive = panel.btn(isActive ? LC.stop : LC.run, null).asStandart().withWidthFull();
        btnActive.withClick(() -> {
            // Re-reads the flag on every click instead of using isActive, because other edits
            // reset it to 0 through save(jn).
            boolean iA = "1".equals(JsonWorker.strValue(jn,"active"));
            ((ObjectNode)jn).put("active", iA ? 0 : 1);
            // Passes null so that save does not overwrite the toggled flag with 0.
            save(null);
            lblActive.setText(iA ? LC.consumerNotStarted : LC.consumerStarted);
            btnActive.setText(iA ? LC.run : LC.stop);
        });
        panel.btn(LC.refreshLog, tbl::refreshAll).asStandart().withWidthFull();
        panel.btn(LC.deleteConnection, () -> {
            boolean iA = "1".equals(JsonWorker.strValue(jn,"active"));
            // A running consumer is stopped before its entry is removed.
            if (iA) {
                String sguid = DMUtils.assertNull(JsonWorker.strValue(jn,"guid"));
                if (DMUtils.isNotEmpty(sguid))
                    TasksManager.MAIN.stopKafkaConsumer(FDL.db(),sguid);
            }
            // Compares by reference, so only this exact node matches. If none matches, idx is -1,
            // nothing is saved, and the dialog still closes.
            int idx = StreamDM.intRange(0,an.size()).filterFirst(i -> an.get(i) == jn);
            if (idx!=-1) {
                an.remove(idx);
                save(null);
            }
            close();
        }).asStandart().withWidthFull();
        panel.btn(LC.refreshGuid, () -> {
            boolean iA = "1".equals(JsonWorker.strValue(jn,"active"));
            String sGuid = DMUtils.assertNull(JsonWorker.strValue(jn,"guid"));
            if (iA && DMUtils.isNotEmpty(sGuid)) {
                TasksManager.MAIN.stopKafkaConsumer(FDL.db(), sGuid);
            }
            // Writes the new guid and persists the array directly, without
            // startStopKafkaConsumers. The active flag is left unchanged, and the info message
            // asks the user to restart. Closing keeps the grid from showing the log bound to the
            // old guid.
            sGuid = DMUtils.randomUUID();
            ((ObjectNode)jn).put("guid",sGuid);
            FDL.admin().setKafkaParams(an.toString());
            FDL.info(LC.guidRefreshed);
            close();
        }).asStandart().withWidthFull();
        ContextMenuCtrl cm = panel.btn(LC.setConsumerOffset, null).asStandart().withWidthFull().context();
        // Adds one menu item per topic of the matched template. Offsets can be set only while the
        // consumer is active.
        topics.forEach(tp -> {
            cm.withItem(tp, () -> {
                boolean iA = "1".equals(JsonWorker.strValue(jn,"active"));
                if (!iA) {
                    FDL.info(LC.consumerStartNeed);
                    return;
                }
                rename(LC.setTopicOffset+tp, "", val -> {
                    long offset = DMUtils.parseLong(val);
                    // Only a non-negative parsed offset is sent to TasksManager; anything else is
                    // ignored silently.
                    if (offset>=0) {
                        String sguid = DMUtils.assertNull(JsonWorker.strValue(jn,"guid"));
                        if (DMUtils.isNotEmpty(sguid)) {
                            TasksManager.MAIN.setOffsetKafkaConsumer(FDL.db(), sguid,tp,offset);
                        }
                    }
                });
            });
        });
        panel.btn(LC.logFull, () -> {
            // Builds a fresh LogDataKafka, so the full viewer does not share the grid's sort
            // state.
            new LogViewer(new LogDataKafka(guid)).open();
        }).asStandart().withWidthFull();

        List<LogColumn> columns = logData.tableColumns();
        // Each lambda captures the column index i, so row arrays are indexed by their position in
        // the full column list, even though hidden columns get no grid column.
        StreamDM.intRange(0, columns.size(), i -> {
            if (columns.get(i).visible) {

                Grid.Column<Object[]> col;
                if (columns.get(i).cClass == Date.class) {
                    // Date cells may hold either a Long or a LocalDateTime. Longs are converted
                    // with localDateWin.
                    col = tbl.colDateFormat((ValueProvider<Object[], LocalDateTime> & Serializable) o -> o[i] instanceof Long ? DMUtils.localDateWin((Long) o[i]) : (LocalDateTime) o[i],
                            "dd.MM.yyyy HH:mm:ss.SSS");
                } else {
                    col = tbl.colString((ValueProvider<Object[], String> & Serializable) o -> {
                        String sd = DMUtils.assertNull(o[i]);
                        // Cell text is cut to 300 characters plus "..." and the tooltip shows the
                        // full value; a 450-character message displays its first 300.
                        return sd.length() > 300 ? sd.substring(0, 300) + "..." : sd;
                    });
                    col.setTooltipGenerator((SerializableFunction<Object[], String> & Serializable) o -> DMUtils.assertNull(o[i]));
                }
                col.setId(columns.get(i).name);
                col.setHeader(columns.get(i).name);
                // A positive width gives a fixed pixel column that does not flex. Zero or less
                // falls back to auto width.
                if (columns.get(i).width > 0)
                    col.setAutoWidth(false).setFlexGrow(0).setWidth(columns.get(i).width + "px");
                else
                    col.setAutoWidth(true);
                col.setSortable(columns.get(i).allowSort);
            }
        });
        tbl.withColsResizable();
        tbl.dblClicker((o, c) -> {
            Object[] data = tbl.selected();
            // The sixth element of the selected row is the details text. A double-click opens the
            // details dialog only when that text is non-empty.
            if (data != null && DMUtils.isNotEmpty(DMUtils.assertNull(data[5])))
                LogEventDlg.showDetails(DMUtils.assertNull(data[5]));
        });
    }

    /**
     * With a non-null node, the consumer is marked inactive and the label and button are reset
     * before persisting. Any failure while persisting or restarting is only logged, so the user
     * sees no error.
     */
    private void save(JsonNode jn) {
        try {
            if (jn!=null) {
                ((ObjectNode) jn).put("active", 0);
                lblActive.setText(LC.consumerNotStarted);
                btnActive.setText(LC.run);
            }
            FDL.admin().setKafkaParams(an.toString());
            TasksManager.MAIN.startStopKafkaConsumers(FDL.db());
        } catch (Exception ex) {
            DMUtils.toLog("KafkaConsumerDlg.save", ex);
        }
    }



    @Override
    public Stream<Object[]> fetchLazy(int offset, int limit, String order, SortDirection direction) {
        // Sorting is applied only when the grid's order names a known column. An unknown name
        // leaves the previous sort in effect.
        if (DMUtils.isNotEmpty(order)) {
            LogColumn sortcol = StreamDM.streamDM(logData.tableColumns()).filterFirst(tci->tci.name.equals(order));
            if (sortcol!=null) {
                logData.setSorted(sortcol,direction==SortDirection.DESCENDING);
            }
        }
        // Delegates paging to LogDataKafka, using the grid's offset and limit as they are.
        return logData.page(offset, limit).stream();
    }

    @Override
    public int lazyCount() {
        // Returns the count held by logData as it stands, without reloading.
        return logData.totalCnt;
    }

    private static class Locale {

        public String changingConnect = "Настройка подключений к Apache Kafka";

        public String name = "Наименование";

        public String template = "Шаблон подключения";

        public String selectValue = "Выбрать значение";

        public String broker = "Брокер Kafka (ip:port)";

        public String connectionIdKafka = "Идентификатор подключения (параметр REST API)";

        public String consumerStarted = "Consumer запущен";

        public String consumerNotStarted = "Consumer не запущен";

        public String stop = "Остановить";

        public String run = "Запустить";

        public String refreshLog = "Обновить журнал";

        public String deleteConnection = "Удалить подключение";

        public String refreshGuid = "Обновить Consumer guid (group.id)";

        public String guidRefreshed = "Consumer guid (group.id) обновлен. Перезапустите Consumer";

        public String setConsumerOffset = "Установить offset (повтор сообщений)";

        public String consumerStartNeed = "Необходимо запустить Consumer";

        public String setTopicOffset = "Установить смещение для топика ";

        public String logFull = "Полная версия журнала";


        /**
         * Loads the captions for this dialog under the key "admin.kafka", with the field
         * initialisers as defaults.
         */
        private static KafkaConsumerDlg.Locale OF() {
            return (KafkaConsumerDlg.Locale) DmData.LC("admin.kafka", KafkaConsumerDlg.Locale.class);
        }
    }
}
