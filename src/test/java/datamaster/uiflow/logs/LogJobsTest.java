/*
 * Checks the event log as the log viewer data, the history queries, the log report, the access
 * matrix and the Kafka connection log read it back. The events are written once in start. start
 * brings up the job environment with Solr and opens a UI for the admin client. It then produces
 * five security events: a second client's login, a node creation, a mail event written directly, a
 * user edit and that client's exit. It waits until five are counted. The tests run by their Order
 * numbers, not by their place in the file, and they share the static admin client, node id and
 * day. kafkaConnectionLog erases the security log, so it must stay last: every earlier count
 * assumes all five events are still there.
 */
package datamaster.uiflow.logs;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogEvent;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.SecQuery;
import datamaster.uiflow.ui.JobUI;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import welvilio.admin.LogDataClient;
import welvilio.admin.LogDataKafka;

/** The event log in Solr as the log viewer, the history dialogs and the log reports read it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogJobsTest {
    /**
     * Taken once when the class loads, so every date filter, the report's end bound and the erase
     * cut-offs of all tests refer to the same day.
     */
    static final LocalDate TODAY = LocalDate.now();
    static Client admin;
    /**
     * Id of the node created in start; the history query filters on it and the viewer's detail row
     * must show it.
     */
    static long node;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        admin = JobEnv.admin();
        // Must come before any test: the tests build LogDataClient objects and call UIData.data()
        // with this admin client installed as the page's logged-in client.
        JobUI.open(admin);
        // A separate client, so that its later exit adds its own event to the five counted below.
        Client user = JobEnv.login(1, "administrator", true);
        user.setRole(-1); // 101 once the role is chosen
        // The node created here is shown as 'Root\Docs' in the viewer's decoded row and in the
        // access matrix.
        node = admin.node().addNode(Node.of(-1, 0, "Docs"), 0); // 301
        // Written with the node's id, so the node's history counts two events: this one and the
        // creation.
        admin.admin().writeLog(LogEvent.of(317).withId(node).withDetails(0, "a@b.c", "Subj", "Text")); // as MailDlg
        User guest = admin.admin().user(2, true);
        guest.name = "Guest Two";
        // The new name is what the user-history test expects inside the edit event's info, as
        // "Guest Two (guest)".
        admin.admin().setUser(guest, admin.admin().groups(2), ""); // 602
        user.exit(); // 103
        // The events need not be countable at once, so the class waits for all five before any
        // test reads the log.
        waitCount(new SecQuery(null), 5);
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, and returns quietly on a timeout; the
     * caller's next assertion is what fails then.
     */
    static void waitCount(SecQuery query, int n) throws InterruptedException {
        for (int i = 0; i < 50 && admin.admin().logCount(query) != n; i++)
            Thread.sleep(100);
    }

    /**
     * Takes the first filter column of the given type; get() throws if the data has no such
     * column. The values are passed through unchanged with the operator code.
     */
    static LogFilterData filter(LogData data, int type, int op, String... vals) {
        return new LogFilterData(data.filterColumns().stream().filter(c -> c.type == type).findFirst().get(), op, List.of(vals));
    }

    /** The security log viewer lists the events written by the program, decoded; filters and grouping narrow it. */
    @Test
    @Order(2)
    void securityLogViewer() {
        LogDataClient data = new LogDataClient();
        // totalCnt is already filled after construction, before init.
        assertThat(data.totalCnt).isEqualTo(5);
        data.init();
        // Column 3 of each page row holds the decoded event name; all five events written in start
        // must appear exactly once.
        List<Object[]> rows = data.page(0, 50);
        assertThat(rows).extracting(r -> r[3]).containsExactlyInAnyOrder("Выход из системы", "Редактирование пользователя",
            "Отправка ссылки или файла по email", "Создание раздела", "Вход в систему");
        Object[] created = rows.stream().filter(r -> r[3].equals("Создание раздела")).findFirst().get();
        assertThat(created).contains("Запись", "administrator", "Создан раздел: 'Root\\Docs'");
        // fullRow yields label/value pairs, and one of them pairs the node-id label with the node
        // id as text.
        assertThat(data.fullRow(List.of(created[0]), created)).anySatisfy(r -> assertThat(r).containsExactly("ID раздела", "" + node));
        // The saved rows carry a formatted details column at index 9, built from the three detail
        // fields written in start.
        assertThat(data.pageSaved(0)).extracting(r -> r[9]).contains("Адресаты: 'a@b.c', тема: 'Subj', текст письма: 'Text'");
        // Grouping on column 10 lists the distinct categories in this order.
        assertThat(data.groupedData(10, true)).containsExactly("Администрирование", "Доступ", "Запись");

        // Operator 6 on column type 11 with two event names matches two of the five events.
        data.setFilter(List.of(filter(data, 11, 6, "Создание раздела", "Редактирование пользователя")));
        data.init();
        assertThat(data.filterCnt).isEqualTo(2);
        // Both filters apply together: today up to its last second on column type 1, and only the
        // "Запись" category on type 10, which leaves two events.
        data.setFilter(List.of(filter(data, 1, 8, DMUtils.strDateShort(TODAY), LogData.timeLastSecond(TODAY)), filter(data, 10, 6, "Запись")));
        data.init();
        assertThat(data.filterCnt).isEqualTo(2);
        // All events are dated today, so grouping on yesterday's date leaves none.
        data.setGrouped(1, DMUtils.strDateShort(TODAY.minusDays(1)));
        data.init();
        assertThat(data.filterCnt).isZero();
        // Both the grouping and the filter are cleared first, so the new grouping alone narrows
        // the list to the single login.
        data.clearGrouped();
        data.clearFilter();
        data.setGrouped(11, "Вход в систему");
        data.init();
        assertThat(data.page(0, 10)).hasSize(1);
    }

    /** The history dialogs of a node and of a user count and page the events of that object. */
    @Test
    @Order(1)
    void nodeAndUserHistory() {
        // Filter type 3 with operator 0 on the node id selects the node's events, as the node's
        // history dialog does.
        SecQuery ofNode = new SecQuery(List.of(LogFilter.of(3, "" + node).withOp(0))); // HistoryDlg.show(node)
        assertThat(admin.admin().logCount(ofNode)).isEqualTo(2);
        // The page holds event 301 before 317.
        assertThat(admin.admin().logPage(ofNode.withSort(11, false).witOffset(0, 10))).extracting(e -> e.event).containsExactly(301, 317);
        // Both filters must hold: object 2 and category 6, which leaves only the edit of that
        // user.
        SecQuery ofUser = new SecQuery(List.of(LogFilter.of(3, "2").withOp(0), LogFilter.of(10, "6").withOp(0))); // from UserEditDlg
        // The info field must equal exactly what LogEvent.lgItem builds for item kind 4 with the
        // new name.
        assertThat(admin.admin().logPage(ofUser.withSort(-1, false).witOffset(0, 10))).singleElement()
            .satisfies(e -> assertThat(e.info).isEqualTo(LogEvent.lgItem(4, "Guest Two (guest)")));
    }

    /** The log report's row per user and its peak row, the rows of the xlsx export, and their templates. */
    @Test
    @Order(3)
    void logReportAndExport() {
        // One row per user plus a final peak row, which makes two rows here, since only
        // "administrator" logged in.
        List<List<String>> report = admin.admin().logReport("", LogData.timeLastSecond(TODAY)); // as LogReport
        assertThat(report).hasSize(2);
        assertThat(report.get(0)).hasSize(16).startsWith("administrator").endsWith("1", "administrator");
        // Columns 3 to 5: two counts of one, then a value beginning with today's date.
        assertThat(report.get(0).subList(3, 6)).startsWith("1", "1").last().asString().startsWith(DMUtils.strDateShort(TODAY));
        assertThat(report.get(1)).containsExactly("2", DMUtils.strDateShort(TODAY)); // two sessions at once
        // Row 2 of the parsed template holds the column placeholders from {COL1} to {COL15}.
        assertThat(LogMatrixReport.parseRowData(UIData.data().logTemplateContent())[2]).contains("{COL1}", "{COL15}");

        LogDataClient data = new LogDataClient(); // as LogViewer.saveFile
        data.init();
        // With no filter the saved rows cover every filtered event, and each has as many cells as
        // saveColumns defines.
        assertThat(data.pageSaved(0)).hasSize(data.filterCnt).allSatisfy(r -> assertThat(r).hasSameSizeAs(data.saveColumns()));
        assertThat(UIData.data().logSaveContent()).isNotEmpty();
    }

    /** The access matrix of a user marks the rights held on each node down to the chosen level. */
    @Test
    @Order(4)
    void accessMatrixReport() {
        // The placeholders must all be replaced, so none may remain in the built xml.
        String xml = LogMatrixReport.build(2, 0, 2); // as UserEditDlg
        assertThat(xml).contains("Access matrix: Guest Two (guest)", ">Root\\Docs<").doesNotContain("{ROW}", "{RIGHT");
        // Cuts out the text between the Root cell and the Root\Docs cell, which is the Root node's
        // row.
        String root = xml.substring(xml.indexOf(">Root<"), xml.indexOf(">Root\\Docs<"));
        // Four pieces around " + " means three marks in that row.
        assertThat(root.split(" \\+ ")).hasSize(4); // visible, card view, file view of the group's 802816
        // With level 1 the child node Docs is left out.
        assertThat(LogMatrixReport.build(2, 0, 1)).doesNotContain("Docs");
    }

    /** A Kafka connection's log holds its own 8xx events only; erasing it or the security log keeps the other. */
    @Test
    @Order(5)
    void kafkaConnectionLog() throws Exception {
        // The resource closes the connection once both events are written.
        try (ConnectItem con = admin.connectItem()) { // as TasksManager
            LogEvent.of(804).withKafkaOffset(7).withKafkaGuid("k1").withKafkaTopic("orders").withDetails("{}").writeKafka(con);
            LogEvent.of(802).withKafkaGuid("k2").withDetails("no broker").writeKafka(con);
        }
        // An empty filter list narrowed to the log of guid k1.
        SecQuery k1 = new SecQuery(List.of()).asKafka("k1");
        waitCount(k1, 1);
        LogDataKafka data = new LogDataKafka("k1");
        assertThat(data.totalCnt).isEqualTo(1);
        data.init();
        assertThat(data.page(0, 10)).singleElement().satisfies(r -> assertThat(Arrays.copyOfRange(r, 2, 6))
            .containsExactly("Сообщение", 7L, "orders", "{}"));
        // The Kafka events do not add to the security log, which still counts five.
        assertThat(new LogDataClient().totalCnt).isEqualTo(5);
        // A cut-off of tomorrow covers all of today's events of k1.
        assertThat(admin.admin().logEraseKafka("k1", TODAY.plusDays(1))).isTrue();
        waitCount(k1, 0);
        assertThat(admin.admin().logCount(k1)).isZero();
        // The erase of the security log leaves a single event, 611, while the log of k2 below
        // keeps its one event.
        assertThat(admin.admin().logEraseAdmin(TODAY.plusDays(1))).isTrue(); // LogDataClient.erase
        waitCount(new SecQuery(null), 1);
        assertThat(admin.admin().logPage(new SecQuery(null).withSort(-1, false).witOffset(0, 10))).extracting(e -> e.event).containsExactly(611);
        assertThat(admin.admin().logCount(new SecQuery(List.of()).asKafka("k2"))).isEqualTo(1);
    }
}
