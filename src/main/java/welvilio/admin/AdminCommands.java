/*
 * Dispatches numbered admin commands to their actions. Each constant pairs an external numeric id
 * with a handler, and every handler is stored as a BiConsumer of the calling AdminRoute and an
 * optional tag. run looks up the constant by id and passes both arguments on. Handlers cast the
 * tag to whatever they need: User, Group, Long, Task, Boolean or Object[]. Most destructive
 * actions ask for confirmation through FDL.confirm first, call FDL.admin() or FDL.storage(), and
 * on success refresh the route's user or group list. UI texts come from the nested Locale, fetched
 * anew on each run.
 */
package welvilio.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vaadin.flow.component.UI;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Task;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogEvent;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.BuildInfoDlg;
import datamaster.uiflow.actions.ImportConfFlow;
import datamaster.uiflow.dlg.DictWin;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.logs.LogViewer;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.TasksManager;
import welvilio.actions.AboutDlg;
import welvilio.bpmn.MonitorBpmnDlg;
import welvilio.bpmn.RightsModelDlg;
import welvilio.common.FileWorker;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public enum AdminCommands {
    /**
     * Has no handler, and of returns it for any unmatched id, so run does nothing for unknown ids.
     */
    UNDEFINED(-1),
    /* 28 */ USER_EDIT(28, (admin, tag) -> UserEditDlg.show(((User)tag).id, admin)),
    /* 0 */ USER_ADD(0, admin -> UserEditDlg.show(-1L, admin)),
    /* 1 */ USER_ADD_AD(1, admin -> UserADDlg.show(admin, false)),
    /* 47 */ GROUP_ADD_AD(47, admin -> UserADDlg.show(admin, true)),
    /* 26 */ USER_SET_LOGIN(26, (admin, tag) -> {
        // The tag must be a non-null User; another type fails the cast, and null fails at
        // usr.login.
        User usr = (User)tag;
        // Fetched once here so that the nested dialog and confirm callbacks share the same texts.
        Locale LC = Locale.OF();
        // The chain runs as rename dialog, then confirmation, then renameUser with a new User
        // built from the old id and the new login. A false result is shown as a name clash, and
        // true reloads the user list.
        Dlg.rename(LC.rename, usr.login, newLogin -> {
            FDL.confirm(LC.renameLogin, () -> {
                if (!FDL.admin().renameUser(User.of(usr.id, newLogin)))
                    FDL.error(LC.nameExists);
                else
                    admin.loadUsers();
            });
        });
    }),
    /* 27 */ USER_DEL(27, (admin, tag) -> {
        User usr = (User)tag;
        // The confirmation text is the prefix with the login appended directly.
        FDL.confirm(Locale.OF().delUserConfirm + usr.login, () -> {
            if (!FDL.admin().delUser(usr.id))
                FDL.errorDb();
            else
                admin.loadUsers();
        });
    }),
    /* 31 */ GROUP_EDIT(31, (admin, tag) -> GroupEditDlg.show(((Group)tag).id, admin::loadGroups)),
    /* 2 */ GROUP_ADD(2, admin -> GroupEditDlg.show(-1L, admin::loadGroups)),
    /* 29 */ GROUP_SET_NAME(29, (admin, tag) -> {
        Group gr = (Group)tag;
        Locale LC = Locale.OF();
        // Mirrors USER_SET_LOGIN; despite its name, newLogin holds the new group name here.
        Dlg.rename(LC.rename, gr.name, newLogin -> {
            FDL.confirm(LC.renameGroupConfirm, () -> {
                if (!FDL.admin().renameGroup(Group.of(gr.id, newLogin)))
                    FDL.error(LC.nameExists);
                else
                    admin.loadGroups();
            });
        });
    }),
    /* 30 */ GROUP_DEL(30, (admin, tag) -> {
        Group gr = (Group)tag;
        FDL.confirm(Locale.OF().delGroupConfirm + gr.name, () -> {
            if (!FDL.admin().delGroup(gr.id))
                FDL.errorDb();
            else
                admin.loadGroups();
        });
    }),
    /* 32 */ ROLE_USERS(32, (admin, tag) -> RoleEditDlg.show((Long)tag, admin::loadUsers)),
    /* 3 */ RIGHTS_NAVIGATOR(3, (Runnable) NodeRightsDlg::show),
    /* 12 */ RIGHTS_PROCESS(12, (Runnable) RightsModelDlg::show),
    /* 6 */ DICTS(6, () -> DictWin.show(null)),
    /* 7 */ CATALOG_RULES(7, (Runnable) CatalogDlg::show),
    /* 45 */ TASKS(45, (admin, tag) -> TaskScheduleDlg.show((Task)tag)),
    /* 46 */ INTEGRATIONS(46, (admin, tag) -> {
        // A null tag means "add a connection". The entered name is appended as an object with a
        // "name" field to the current Kafka parameter array, and the whole array is saved back as
        // a string. An empty name saves nothing.
        if (tag == null)
            Dlg.rename(Locale.OF().connectionName, "", val -> {
                if (DMUtils.isNotEmpty(val)) {
                    ArrayNode an = FDL.admin().kafkaParams();
                    an.add(JsonWorker.object("name", val));
                    FDL.admin().setKafkaParams(an.toString());
                }
            });
        else {
            // Otherwise the tag must be a two-element array: [0] is the selected connection node
            // and [1] is the full parameter array it belongs to.
            Object[] data = (Object[])tag;
            KafkaConsumerDlg.show((JsonNode)data[0], (ArrayNode)data[1]);
        }
    }),
    /* 8 */ RECALC_ATTRS(8, (Runnable) CalcAttrDlg::show),
    /* 9 */ NORMALIZE(9, (Runnable) NormalizeDlg::show),
    /* 11 */ STORAGE_CLEAN(11, () -> {
        FDL.confirm(Locale.OF().cleanStorageConfirm, () -> {
            Locale LC = Locale.OF();
            // Both storage commands write the same event code and differ only in info, 0 here and
            // 1 in STORAGE_REINDEX.
            FDL.admin().writeLog(LogEvent.of(614).withInfo(0));
            // Cleaning runs in a worker with a wait window. The finally block closes that window
            // even when cleanStorage throws, after the error has been shown and logged.
            Dlg.thread(waitWin -> {
                try {
                    FDL.storage().cleanStorage();
                } catch (Exception ex) {
                    FDL.error(LC.storageCleaningErr);
                    DMUtils.toLog("AdminCommands.STORAGE_CLEAN", ex);
                } finally {
                    Dlg.finishThread(waitWin, null);
                }
            });
        });
    }),
    /* 50 */ STORAGE_REINDEX(50, () -> {
        FDL.confirm(Locale.OF().reindexStorageConfirm, () -> {
            Locale LC = Locale.OF();
            try {
                // Unlike cleaning, this runs synchronously in the confirm callback, and the
                // started message appears as soon as indexStorage returns without throwing.
                FDL.admin().writeLog(LogEvent.of(614).withInfo(1));
                FDL.storage().indexStorage();
                FDL.info(LC.reindexFilesStartInfo);
            } catch (Exception ex) {
                FDL.error(LC.storageIndexErr);
                DMUtils.toLog("AdminCommands.STORAGE_REINDEX", ex);
            }
        });
    }),
    /* 13 */ REINDEX(13, () -> {
        Locale LC = Locale.OF();
        FDL.confirm(LC.indexingConfirm, () -> {
            Dlg.thread(waitWin -> {
                // Computed on the worker thread and captured by the finish callback, which reports
                // success or failure after the wait window is closed.
                boolean indexResult = FDL.admin().indexSearch();
                Dlg.finishThread(waitWin, () -> {
                    if (indexResult)
                        FDL.info(LC.indexingCompleted);
                    else
                        FDL.error(LC.reindexErr);
                });
            });
        });
    }),
    /* 14 */ REINDEX_LAZY(14, () -> {
        Locale LC = Locale.OF();
        FDL.confirm(LC.indexingLazyConfirm, () -> {
            // UI.getCurrent is thread-bound in Vaadin, so the UI is captured here and set again
            // inside the new thread. Without this, code in lazyIndexSearch that relies on the
            // current UI would find none.
            UI currentUI = UI.getCurrent();
            DMUtils.thread(() -> {
                UI.setCurrent(currentUI);
                FDL.admin().lazyIndexSearch();
            });
            // Shown immediately, without waiting for the background indexing to finish.
            FDL.info(LC.indexingLazyStarted);
        });
    }),
    /* 33 */ UPDATE_CONFIGURATION(33, () -> {
        // TasksManager.MAIN::updateTasks is handed to the import flow as its callback.
        new ImportConfFlow(true, TasksManager.MAIN::updateTasks).open();
    }),
    /* 25 */ ABOUT(25, (Runnable) AboutDlg::show),
    /* 23 */ VERSION(23, (Runnable) BuildInfoDlg::show),
    /* 17 */ LOG(17, () -> {
        new LogViewer(new LogDataClient()).open();
    }),
    /* 22 */ HELP(22, () -> {
        String path = new File(UIData.data().realPath()).getAbsolutePath();
        // If the deployment path contains "webapps", the folder is everything before its first
        // occurrence plus "conf/datamaster". For example, "/opt/tomcat/webapps/app" keeps
        // "/opt/tomcat/". Otherwise the folder is the path itself.
        String folderName = path.contains("webapps") ? path.substring(0, path.indexOf("webapps")) + "/conf/datamaster/" : path + "/";
        // The CHM file named after FDL.db() is preferred and the PDF is the fallback; if neither
        // exists, nothing is downloaded and no message is shown.
        File helpFile = new File(folderName + FDL.db() + "_admin.chm");
        if (!helpFile.exists())
            helpFile = new File(folderName + FDL.db() + "_admin.pdf");

        if (helpFile.exists())
            FileWorker.downloadFile(helpFile, helpFile.getName());
    }),
    /* 5 */ EXIT(5, () -> UI.getCurrent().navigate("")),
    /* 43 */ STORAGE_INFO(43, () -> {
        long redisSize = FDL.admin().dbSize();
        Locale LC = Locale.OF();
        // A size of zero or below prints the "undefined" text; otherwise the size is scaled down
        // by 1024 twice before display.
        String sInfo = LC.dbSize + (redisSize <= 0 ? LC.undefined : DMUtils.assertNull(Math.round(100*redisSize/1024.0/1024.0)/100.0)) + "\n";
        // Expected as '+'-separated entries of name=busy=free. For example, "s1=10=90+s2=5=95"
        // becomes the lines "s1: занято 10 Mb, свободно 90 Mb" and "s2: занято 5 Mb, свободно 95
        // Mb".
        String sStorage = FDL.storage().storageInfo();
        StringBuilder alStorages = new StringBuilder(LC.storages + ":\n");
        if (DMUtils.isEmpty(sStorage))
            alStorages.append(LC.noInfo);
        else
            StreamDM.streamDM(sStorage.split("[+]"))
                .withMap(sFolder -> sFolder.split("[=]"),
                    infos -> alStorages.append(infos[0]).append(LC.busy).append(infos[1])
                        .append(LC.free).append(infos[2]).append(" Mb\n"));
        FDL.info(sInfo + alStorages);
    }),
    /* 49 */ MAIL_CONFIG(49, (Runnable) MailConfigDlg::show),
    /* 48 */ AUTH_CONFIG(48, (Runnable) AuthConfigDlg::show),
    /* 18 */ LOG_DETAIL(18, (admin, tag) -> {
        // The tag must be a Boolean; a null tag fails when unboxed.
        if (!FDL.admin().setDetailedLog((Boolean)tag))
            FDL.error(Locale.OF().changeLogDetailsErr);
    }),
    /* 20 */ MONITOR(20, (Runnable) MonitorUsersDlg::show),
    /* 4 */ MONITOR_BPMN(4, (Runnable) MonitorBpmnDlg::show);

    /**
     * A stable external code that is independent of declaration order; the comment beside each
     * constant repeats it.
     */
    private final int id;
    /**
     * Null only for UNDEFINED, which is why run checks it before calling.
     */
    private final BiConsumer<AdminRoute, Object> doRun;

    AdminCommands(int id) {
        this.id = id;
        this.doRun = null;
    }

    /**
     * Adapts a no-argument action and ignores both route and tag; the (Runnable) casts on the
     * constants select this constructor.
     */
    AdminCommands(int id, Runnable doRun) {
        this.id = id;
        this.doRun = (admin, tag) -> doRun.run();
    }

    /**
     * Adapts an action that needs only the route and ignores the tag.
     */
    AdminCommands(int id, Consumer<AdminRoute> doRun) {
        this.id = id;
        this.doRun = (admin, tag) -> doRun.accept(admin);
    }

    AdminCommands(int id, BiConsumer<AdminRoute, Object> doRun) {
        this.id = id;
        this.doRun = doRun;
    }

    /**
     * Scans all constants linearly and returns the first whose id matches; the shown ids are
     * distinct, so at most one can match.
     */
    private static AdminCommands of(int id) {
        return StreamDM.streamDM(AdminCommands.values())
            .filter(curr -> curr.id == id).findFirst().orElse(UNDEFINED);
    }

    static void run(int id, AdminRoute admin, Object tag) {
        AdminCommands command = of(id);
        if (command.doRun != null)
            command.doRun.accept(admin, tag);
    }

    /**
     * Passes a null tag, so it suits only commands that ignore the tag or, like INTEGRATIONS,
     * treat null as a distinct case.
     */
    static void run(int id, AdminRoute admin) { run(id, admin, null); }

    /* ****************************************************************************************************************
       Локализация
    **************************************************************************************************************** */
    private static class Locale {
        /**
         * Public fields hold the default Russian texts; OF may return an instance whose values
         * differ.
         */
        public String undefined = "не определено";

        public String rename = "Переименовать";
        public String renameLogin = "Изменить название учетной записи?";
        public String nameExists = "Данное имя уже существует";
        public String delUserConfirm = "Вы действительно хотите удалить пользователя ";
        public String renameGroupConfirm = "Изменить название группы?";
        public String delGroupConfirm = "Вы действительно хотите удалить группу ";
        public String connectionName = "Наименование подключения";
        public String cleanStorageConfirm = "Запустить процедуру автоматической очистки файлового хранилища?";
        public String storageCleaningErr = "Ошибка запуска очистки файлового хранилища, проверьте настройки файлового сервиса";
        public String reindexStorageConfirm = "Запустить процедуру переиндексирования файлового хранилища?";
        public String reindexFilesStartInfo = "Процедура переиндексирования файлового хранилища запущена. " +
                "Информация о ходе индексирования доступна в логах файлового сервиса";
        public String storageIndexErr = "Ошибка запуска индексирования файлового хранилища, проверьте настройки файлового сервиса";
        public String indexingCompleted = "Индексирование завершено";
        public String reindexErr = "Индексирование завершено с ошибкой";
        public String indexingConfirm ="Полное индексирование занимает продолжительное время, работа с системой во время индексирования невозможна. Продолжить?";
        public String indexingLazyConfirm="Фоновое индексирование используется для систем с большим объемом данных и не останавливает работу с системой. Информация о ходе индексирования доступна в системных логах. Продолжить?";
        public String indexingLazyStarted = "Фоновое индексирование запущено";
        public String changeLogDetailsErr = "Ошибка изменения детализации";
        public String dbSize = "Размер БД: ";
        public String storages = "Хранилища";
        public String noInfo = "информация не доступна";
        public String busy = ": занято ";
        public String free = " Mb, свободно ";

        private static AdminCommands.Locale OF() {
            // Obtained from DmData.LC under the key "admin.commands"; each command calls this at
            // run time rather than caching it.
            return (AdminCommands.Locale)DmData.LC("admin.commands", AdminCommands.Locale.class);
        }
    }
}
