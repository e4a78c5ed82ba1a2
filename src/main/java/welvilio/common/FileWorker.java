/*
 * Routes file work for document nodes between the UI and the storage, node and admin services
 * reached through FDL. It checks file rights, uploads and versions files, opens them in the
 * browser and runs web signing and exports. Most opening paths share one sequence: checkFile
 * classifies the file, viewerPrepareFile stages it under a fresh token, putFileToken binds that
 * token to the session's guid and starter database, and viewMasterUrl builds the viewer address.
 * Files the viewer does not handle are copied into an upload file and served as a session
 * StreamResource. Temporary upload files are always deleted in finally blocks, whether or not the
 * storage call succeeds.
 */
package welvilio.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.upload.receivers.FileData;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamRegistration;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.VaadinSession;

import datamaster.db.ClientsManager;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileCheck;
import datamaster.db.files.FileNode;
import datamaster.db.structs.Mail;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.AudioCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.VideoCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.RES;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.actions.search.Searcher;
import welvilio.card.ICard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;

/**
 * Stateless holder of static helpers; the only shared state is the token written into the passed
 * FileNode before viewerPrepareFile reads it.
 */
public class FileWorker {

  /**
   * Проверка права на работу с файлом
   * 
   * @param ni : карточка документа/NULL, если работаем не в рамках карточки или у модераторов
   * @param right : право-константа чтение/запись.
   * @param fn : файл, по которому проверяем права
   * 
   * @return: есть или нет право
   */
  public static boolean checkFileNodeRight(ICard ni, long right, FileNode fn) {
    // Administrators skip every other check.
    if (FDL.isAdmin()) return true;
    // A right equal to 262144L becomes kind 0 for the file-level check; every other right becomes
    // kind 1.
    int rightKind = right == 262144L ? 0 : 1;
    // A non-null answer from checkFileRight is an explicit file-level rule and wins over card and
    // node rights, including a false.
    Boolean fileRight = FDL.admin().checkFileRight(fn, rightKind);
    if (fileRight != null) return fileRight;
    // With a card the card's own rights decide; without one the node rights of fn.node are used.
    boolean by = ni != null ? ni.checkRight(right) : FDL.admin().hasNodeRight(right, fn.node);

    // Если права не нашли, проверяем дополнительное право, но только для основной ячейки
    if (right == 262144L && !by && fn.pos == 0) {
      by = ni != null ? ni.checkRight(67108864L) : FDL.admin().hasNodeRight(
          67108864L, fn.node);
    }
    // Example: right 262144L, no card right, fn.pos 0, card has 67108864L gives true; the same
    // request for fn.pos 1000 gives false.
    return by;
  }

  /**
   * Информация о файле
   * 
   * @param fn - файл
   * 
   * @return Список со сведениями о файле
   */
  public static List<String> fileInfo(FileNode fn) {
    return FDL.storage().fileInfo(fn);
  }

  /**
   * Получение метаданных файла
   * 
   * @param fn : искомый файл
   * 
   * @return Отображение с метаданными
   */
  public static Map<String, String> fileMeta(FileNode fn) {
    return FDL.storage().fileMeta(fn);
  }

  /**
   * Добавление файловой ячейки
   * 
   * @param node
   * @param name : Название ячейки
   * @param mode : режим ячейки
   */
  public static void addFileCell(long node, String name, int mode) {
    FDL.node().addFileCell(name, mode, node);
  }

  /**
   * Удаление файловой ячейки
   * 
   * @param fn
   */
  public static void delFileCell(FileNode fn) {

    // Удаление ячейки и сдвиг файлов следующих ячеек
    List<Type> nFilesOrigin = FDL.node().fileNodeCells(fn.node);
    // The cell list is copied so that the entry can be removed without touching the list the node
    // service returned.
    List<Type> nFiles = new ArrayList<>(nFilesOrigin);
    // Cell positions start at 1000, so position 1001 removes index 1; a position outside the list
    // range throws here, before anything is deleted.
    nFiles.remove(fn.pos - 1000);
    // The node service deletes the cell and returns the positions whose files must shift down;
    // null means nothing to move.
    List<Integer> nList = FDL.node().delFileCell(fn);
    // Each returned position nList[i] is moved into fn.pos + i, so the files close the gap left by
    // the deleted cell in the order returned.
    if (nList != null)
      StreamDM.intRange(0, nList.size(), i -> FDL.storage().moveFileCells(fn.node,
          nList.get(i), fn.pos + i));
    // The shortened cell list is saved only after the files have moved; a failed save is reported
    // to the user.
    if (!FDL.node().setFileNodeCells(fn.node, nFiles)) FDL.error(Locale.OF().delFileCellErr);
  }

  /**
   * Добавление версии файла
   * 
   * @param fn : файл
   * @param pversion : родительская версия
   * 
   * @return возвращает номер новой версии файла или пустую строку при ошибке
   */
  public static String addVersion(FileNode fn, String pversion) {
    // Keep control
    setFirstVersion(fn);

    // Version storage is initialised first, then the next number is computed by autoNumber and
    // registered under the parent version.
    String sversion = FDL.node().addNextVersion(
        FileNode.of(fn.node, fn.pos, autoNumber(fn.node, fn.pos)), pversion);
    // An empty number means registration failed, and no work version is started.
    if (DMUtils.isEmpty(sversion)) return "";
    // The work copy is started from the parent version with an empty origin and comment and the
    // actual flag false; the new number is returned only if this succeeds.
    if (FDL.storage().startWorkVersion(
        FileNode.ofVersion(FileNode.of(fn.node, fn.pos, sversion), pversion, "", false))) return sversion;
    return "";
  }

  /**
   * Computes the next version number by raising the middle part of the newest version and keeping
   * the other two parts, e.g. newest "1.2.3" gives "1.3.3".
   */
  private static String autoNumber(long node, int pos) {
    List<List<String>> versions = FDL.node().versions(FileNode.of(node, pos));
    // A file with no versions yet starts at "0.1.0".
    if (DMUtils.isEmpty(versions)) return "0.1.0";
    String[] lastVersion = splitVersion(versions);
    String resauto;
    // Any newest version that does not split into exactly three parts also restarts at "0.1.0";
    // unparsable parts count as 0.
    if (lastVersion.length == 3) {
      int a = DMUtils.parseInt(lastVersion[0], 0);
      int b = DMUtils.parseInt(lastVersion[1], 0) + 1;
      int c = DMUtils.parseInt(lastVersion[2], 0);
      resauto = a + "." + b + "." + c;
    } else resauto = "0.1.0";
    return resauto;
  }

  /**
   * Разбиение самой новой версии на части
   */
  public static String[] splitVersion(List<List<String>> versions) {
    // The comparator sorts larger versions first, so first() is the newest; versions that compare
    // equal keep only one entry in the set.
    SortedSet<String> allVers = new TreeSet<>(new CustomVersionComparator());
    // Only the first column of each version row, the version number, is compared.
    versions.forEach(x -> allVers.add(x.get(0)));
    // first() throws on an empty list, so callers must pass at least one version, as autoNumber
    // does.
    return allVers.first().split("\\."); // получить самый новый
  }

  /**
   * Инициализация версий файла
   */
  public static void setFirstVersion(FileNode fn) {
    FDL.storage().initVersions(fn);
  }

  /**
   * Обновление файлового хранилища (синхронизация)
   * 
   * @param fn : файл узла документа
   * @param originName : имя файла источника
   * @param file : обрабатывемый файл
   * 
   * @return результат операции
   */
  public static boolean uploadFile(FileNode fn, String originName, File file) {
    return uploadFile(fn, originName, file, false);
  }

  /**
   * Обновление файлового хранилища (синхронизация)
   * 
   * @param fn : файл узла документа
   * @param originName : имя файла источника
   * @param file : обрабатывемый файл
   * @param silent : без сообщения пользователю об ошибке
   * 
   * @return результат операции
   */
  public static boolean uploadFile(FileNode fn, String originName, File file, boolean silent) {
    try {
      // The origin name is attached to a FileNode copy made by withOrigin, and only the status
      // "OK" from setFile counts as success.
      return checkResult(FDL.storage().setFile(fn.withOrigin(originName), file), silent);
    } finally {
      // The source file is removed even when setFile throws or fails, so callers must not reuse it
      // after this call.
      delFile(file);
    }
  }

  private static boolean checkResult(String code, boolean silent) {
    if (!"OK".equals(code)) {
      if (!silent) FDL.error(Locale.OF().fileAttachErr);
      return false;
    }
    return true;
  }

  private static void delFile(File file) {
    try {
      // A failed delete is only logged; the method never throws to its caller.
      if (file != null) if (!file.delete()) DMUtils
          .toLog("FileWork.delFile", "error", file.toString());
    } catch (Exception ex) {
      DMUtils.toLog("FileWork.delFile", ex, file.toString());
    }
  }

  /**
   * @param ni : карточка с данным
   * @param fn : Искомый файл
   * @param newTab : В новой вкладке
   */
  public static void openFile(ICard ni, FileNode fn, boolean newTab) {
    String rs = openFileResource(ni, fn);
    if (DMUtils.isEmpty(rs)) return;
    // newTab opens the address in another tab; otherwise the current page navigates to it, leaving
    // the application view.
    if (newTab) UI.getCurrent().getPage().open(rs);
    else UI.getCurrent().getPage().setLocation(rs);
  }

  /**
   * Вызов подписи файла
   * 
   * @param fn : искомый файл
   * @param foi : Информация о файле
   * @param caption : Название окна
   * @param onClose : Обработка события закрытия окна
   */
  public static void openSignPdf(FileNode fn, FileCheck foi, String caption, Runnable onClose) {
    Locale LC = Locale.OF();
    if (foi.isNotFound()) {
      FDL.error(LC.fileNotFound);
      return;
    }
    // Кладем файл в память для выгрузки
    String token = DMUtils.randomUUID();
    // The token is stored on fn so that viewerPrepareFile can stage the file under it.
    fn.token = token;
    if (FDL.storage().viewerPrepareFile(fn)) {
      // Простановка токена файла
      String starterDb = UIData.data().getStarter().getDb();
      // The viewer accepts the token only after it is tied to this session's guid and starter
      // database.
      ClientsManager.MAIN.putFileToken(token, FDL.guid(), starterDb);
      // The viewer configuration key combines file size and stored code name with unsuitable
      // symbols removed.
      String config = UIData.data().viewerParams(
          RES.checkWrongSymbols(FDL.node().fileSize(fn) + "_" + foi.codeName()));
      // Формирование адреса; the frame dialog runs onClose when closed (a waiting script resumes)
      frameWin(caption, viewMasterUrl() + "pdfSign?token=" + token + "&config=" + config + "&stamp=", onClose);
    }
  }

  /**
   * Корректировка файла pdf штампами
   * 
   * @param fn : искомый файл
   * @param stamp : штамп
   */
  public static void openStamp(FileNode fn, String stamp) {
    Locale LC = Locale.OF();
    FileCheck foi = FDL.storage().checkFile(fn);
    if (foi == null || foi.isEmpty()) {
      FDL.error(LC.fileNotAttached);
      return;
    }
    if (foi.isNotFound()) {
      FDL.error(LC.fileNotFound);
      return;
    }
    // Only PDF files can be stamped; other extensions get the fileStampExt message.
    String ext = FileNode.ext(foi.codeName());
    if (ext.equalsIgnoreCase("pdf")) {
      String token = DMUtils.randomUUID();
      fn.token = token;
      if (FDL.storage().viewerPrepareFile(fn)) {
        // Простановка токена файла
        String starterDb = UIData.data().getStarter().getDb();
        ClientsManager.MAIN.putFileToken(token, FDL.guid(), starterDb);
        String config = UIData.data().viewerParams(
            RES.checkWrongSymbols(FDL.node().fileSize(fn) + "_" + foi.codeName()));
        // Формирование адреса
        UI.getCurrent().getPage().open(
            viewMasterUrl() + "pdfStamp?token=" + token + "&config=" + config + "&stamp=" + DMUtils.urlEncode(stamp));
      }
    } else FDL.error(LC.fileStampExt);
  }

  /**
   * Получение url файла для загрузки в новой ли текущей вкладке
   * 
   * @return Путь для ссылок / в случае ошибок null
   */
  public static String openFileResource(ICard ni, FileNode fn, boolean save) {
    // Defaults to showing error messages and to non-panel mode.
    return openFileResource(ni, fn, save, true, false);
  }

  /**
   * Resource для файла по умолчанию
   */
  private static String openFileResource(ICard ni, FileNode fn) {
    return openFileResource(ni, fn, false);
  }

  /**
   * Предподгтовка на загрузку файла
   * 
   * @param fn - файл
   * @return Anchor-ссылка на файл
   */
  public static AnchorCtrl prepareFileResource(FileNode fn) {
    Locale LC = Locale.OF();
    FileCheck foi = FDL.storage().checkFile(fn);
    if (foi == null || foi.isEmpty()) {
      warn(true, LC.fileNotAttached);
      return null;
    }
    if (foi.isNoRights()) {
      warn(true, LC.noRightsViewFile);
      return null;
    }
    // External URL files are refused here as well, because only stored bytes can be attached to
    // the download link.
    if (!foi.isURL().isEmpty() || foi.isNotFound()) {
      warn(true, LC.fileNotFound);
      return null;
    }
    // The stored code name may carry a prefix; only the part after the last underscore names the
    // upload file, e.g. "x_123.pdf" becomes "123.pdf".
    int idx = foi.codeName().lastIndexOf("_");
    String dbFile = idx == -1 ? foi.codeName() : foi.codeName().substring(idx + 1);
    File file = RES.prepareUploadFile(dbFile);
    // The file is first copied out of storage into the prepared upload file; a null file or a
    // failed copy is reported as not found.
    if (file != null && FDL.storage().file(fn, file)) {
      // Читаем файл по имени
      File uploadFile = RES.uploadFile(dbFile);
      // The download name prefers the origin set on fn and otherwise asks the node service for the
      // file name.
      String fileName = DMUtils.isEmpty(fn.origin) ? FDL.node().file(fn) : fn.origin;

      byte[] bytes;
      try {
        // The whole file is read into memory; any read failure leaves bytes null and the method
        // returns null without a message.
        bytes = RES.readAllBytes(new FileInputStream(uploadFile));
      } catch (Exception ex) {
        bytes = null;
      }
      if (bytes != null) {
        byte[] finalBytes = bytes;
        // The same byte array is handed out on every download request from the anchor.
        return AnchorCtrl.download(LC.download, fileName, () -> finalBytes);
      }
    } else {
      // Файл не удалось выгрузить из хранилища
      FDL.error(LC.fileNotFound);
    }
    return null;
  }

  /**
   * Получение url файла
   * 
   * @param ni : карточка для контроля
   * @param fn : искомый файл
   * @param save : не встраиваемый/внешний режим, должны скачать
   * @param hasMessages : нужно ли выводить сообщения об ошибке
   * @param panel : окно на полное содержимое/для закладки
   * @return Путь для ссылок / в случае ошибок null
   */
  public static String openFileResource(ICard ni, FileNode fn, boolean save, boolean hasMessages,
      boolean panel) {
    Locale LC = Locale.OF();
    FileCheck foi = FDL.storage().checkFile(fn);
    if (foi == null || foi.isEmpty()) {
      // In panel mode all messages are suppressed, whatever hasMessages says, because the frame is
      // simply left empty.
      if (!panel) warn(hasMessages, LC.fileNotAttached);
      return null;
    }
    if (foi.isNoRights()) {
      if (!panel) warn(hasMessages, LC.noRightsViewFile);
      return null;
    }
    String url = foi.isURL();
    // Linked files return their URL before the not-found check, so an external link is never
    // tested for presence in storage.
    if (!url.isEmpty()) return url;

    if (foi.isNotFound()) {
      if (!panel) warn(hasMessages, LC.fileNotFound);
      return null;
    }
    // With save set, the type script and the viewer are skipped and the file always goes down the
    // plain download path below.
    if (!save) {
      // Запуск скрипта типа документа
      if (ni != null) ni.runTypeScript(fn.node, -1, 8, null);
      // Media outside a panel opens in its own dialog, and null is returned so that the caller
      // does not navigate as well.
      if (!panel && foi.isMedia()) {
        String token = DMUtils.randomUUID();
        fn.token = token;
        if (FDL.storage().viewerPrepareFile(fn)) {
          // Простановка настроек и токена файла
          String starterDb = UIData.data().getStarter().getDb();
          ClientsManager.MAIN.putFileToken(token, FDL.guid(), starterDb);
          openMedia(fn, token, foi.isVideo());
        }
        // null is returned even when staging fails, so media never falls through to the download
        // path.
        return null;
      }
      // The extension is taken from the stored code name, not from the origin name.
      String ext = FileNode.ext(foi.codeName());
      // Картинки и pdf открываются через просмотрщик
      if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png")
          || ext.equalsIgnoreCase("pdf")) {
        // JPEG, PNG and PDF files go to the viewer; if staging fails they fall through to the
        // plain download below.
        String token = DMUtils.randomUUID();
        fn.token = token;
        if (FDL.storage().viewerPrepareFile(fn)) {
          // Простановка настроек и токена файла
          String starterDb = UIData.data().getStarter().getDb();
          ClientsManager.MAIN.putFileToken(token, FDL.guid(), starterDb);
          // The viewer route is "pdf" for PDF files and "img" for the three image types.
          String imgType = ext.equalsIgnoreCase("pdf") ? "pdf" : "img";
          String config = UIData.data().viewerParams(
              RES.checkWrongSymbols(FDL.node().fileSize(fn) + "_" + foi.codeName()));
          // Формирование адреса
          return viewMasterUrl() + imgType + "?token=" + token + "&config=" + config;
        }
      }
    }
    // Plain path: copy the stored file into an upload file and serve it as a session resource
    // named after the code name.
    File f;
    try {
      // Here the full code name is used for the upload file, unlike prepareFileResource, which
      // strips the prefix.
      f = RES.prepareUploadFile(foi.codeName());
      if (f == null || !FDL.storage().file(fn, f)) {
        if (!panel) FDL.error(LC.fileNotFound);
        return null;
      }
      File fInput = RES.uploadFile(foi.codeName());
      return fileUrl(fInput, foi.codeName());
    } catch (Exception ex) {
      DMUtils.toLog("FileWork.openFileResource", ex);
      if (!panel) FDL.error(LC.fileLoadErr);
    }
    return null;
  }

  /**
   * Сообщалка
   */
  private static void warn(boolean hasMessages, String txt) {
    if (hasMessages) FDL.error(txt);
  }

  public static String viewMasterUrl() {
    try {
      // Адрес просмотрщика на том же сервере
      URI uri = new URI(DmData.data().urlPath());
      String url = uri.getScheme() + "://" + uri.getHost()
          + (uri.getPort() != 80 && uri.getPort() > 0 ? ":" + uri.getPort() : "");
      if (url.endsWith(":-1")) url = url.substring(1, url.length() - 3);
      // The viewer is expected under /dmViewer/ on the same host; any parse failure yields an
      // empty string.
      return url + "/dmViewer/";
    } catch (Exception ex) {
      DMUtils.toLog("FileWork.viewMasterUrl", ex);
    }
    return "";
  }

  /**
   * Открытие отчета
   * 
   * @param file : путь к файлу
   * @param content : содержимое файла
   */
  public static void openReport(String file, Object content) {
    try {
      File fn = RES.prepareUploadFile(file);
      // Переводим содержимое в byte[]
      byte buf[] = DMUtils.toBytes(content);
      // The report is written in full before the resource is registered, so the served file is
      // complete.
      if (fn != null && buf != null) {
        // Загоняем данные в файл
        try (FileOutputStream fos = new FileOutputStream(fn)) {
          fos.write(buf);
        }
        // Отдадим наш файл
        UI.getCurrent().getPage().open(fileUrl(fn, file));
      }
    } catch (Exception ex) {
      DMUtils.toLog("FileWork.OpenReport", ex, file);
      FDL.error(Locale.OF().reportLoadingErr);
    }
  }

  /**
   * Регистрация файла как ресурса сессии
   * 
   * @param fn : файл для отдачи
   * @param name : имя после скачивания
   * 
   * @return url ресурса файла
   */
  public static String fileUrl(File fn, String name) {
    // Each call registers a new resource in the current Vaadin session; the returned URI is valid
    // only within that session.
    StreamResource sr = fileStreamResource(fn, name);
    StreamRegistration reg = VaadinSession.getCurrent().getResourceRegistry()
        .registerResource(sr);
    return reg.getResourceUri().toString();
  }

  /**
   * Resource файла
   * 
   * @param fn : файл для отдачи
   * @param name : имя после скачивания
   * 
   * @return ресурс стрима
   */
  private static StreamResource fileStreamResource(File fn, String name) {
    // The factory is cast to Serializable so the resource can be kept with a serialized session;
    // it reopens the file on every request.
    StreamResource sr = new StreamResource(name,
        (InputStreamFactory & Serializable) () -> {
          // If the file cannot be opened the user is told and the factory returns null.
          try {
            return new FileInputStream(fn);
          } catch (Exception ex) {
            DMUtils.toLog("FileWork.fileUrl", ex);
            FDL.error(Locale.OF().fileLoadErr);
          }
          return null;
        });
    // Отключение кеширования ресурса
    sr.setCacheTime(0);
    return sr;
  }

  /**
   * Скачать файл
   * 
   * @param fn : файл для отдачи
   * @param name : имя на выходе
   */
  public static void downloadFile(File fn, String name) {
    UI.getCurrent().getPage().open(fileUrl(fn, name));
  }

  /**
   * Скачивание массива байтов как файла
   * 
   * @param bytes : содержимое
   * @param name : имя после скачивания
   */
  public static void downloadBytes(byte[] bytes, String name) {
    StreamResource sr = new StreamResource(name,
        (InputStreamFactory & Serializable) () -> {
          try {
            return new ByteArrayInputStream(bytes);
          } catch (Exception ex) {
            DMUtils.toLog("FileWork.bytesUrl", ex);
          }
          return null;
        });
    // As with files, caching is disabled; the bytes are captured by the lambda and served from
    // memory on every request.
    sr.setCacheTime(0);
    StreamRegistration reg = VaadinSession.getCurrent().getResourceRegistry()
        .registerResource(sr);
    UI.getCurrent().getPage().open(reg.getResourceUri().toString());
  }

  /**
   * Скачивание пакета экспорта в виде zip файла
   * 
   * @param path : папка пакета
   * @param xmlDoc : Содержимое экспортируемого файла
   */
  public static void downloadPackage(String path, Document xmlDoc) {
    // The XML is written as UTF-8 into the package folder before the folder is zipped, so the
    // archive contains export.xml.
    try {
      // DOM to String
      IOWorker.writeFileBinary(new File(path + "/export.xml"), Ctrls.writeXml(xmlDoc).getBytes(
          StandardCharsets.UTF_8));
      // The archive is created next to the folder as path + ".zip" and offered to the user as
      // "export.zip"; failures are only logged.
      IOWorker.zipFolder(path, path + ".zip");
      // И открываем скачиваемый файл
      UI.getCurrent().getPage().open(fileUrl(new File(path + ".zip"), "export.zip"));
    } catch (Exception ex) {
      DMUtils.toLog("FileWork.downloadPackage", ex);
    }
  }

  /**
   * Загрузка файла с созданием ячейки при необходимости
   * 
   * @param fn : файл для загрузки
   * @param file : информация о файле
   */
  public static void uploadFileWithCell(FileNode fn, FileData file) {
    String name = file.getFileName();
    // Это новый файл?
    if (fn.pos == -1) {
      // A position of -1 means a new file: the cell list size fixes its position, e.g. two cells
      // at 1000 and 1001 give the new file 1002.
      List<Type> cell = FDL.node().fileNodeCells(fn.node);
      fn.pos = cell == null ? 1000 : 1000 + cell.size();
      // The new cell takes the uploaded file's name and mode 0; it is added before the upload so
      // that the position exists.
      addFileCell(fn.node, name, 0);
    }
    // Загрузка файла
    uploadFile(fn, name, file.getFile());
  }

  /**
   * Поиск по указанному термину
   * 
   * @param term : искомый термин
   * 
   * @return Список найденных вхождений
   */
  public static List<String[]> search(String term) {
    return FDL.storage().search(term);
  }

  /**
   * Открытие файла в панели
   * 
   * @param ni : карточка для права доступа
   * @param fn : файл
   * @param layout : Слой, куда помещается прорисованный документ
   */
  public static void openPanelFile(ICard ni, FileNode fn, DivCtrl layout) {
    // The work runs through VaadinSession.access, so the session is locked while the layout is
    // changed.
    VaadinSession.getCurrent().access((Command & Serializable) () -> {
      // Panel mode with messages off: failures leave the existing layout content untouched.
      String rsOriginal = openFileResource(ni, fn, false, false, true);
      if (rsOriginal == null) return;
      layout.removeAll();
      layout.add(Ctrls.frame(rsOriginal));
    });
  }

  private static void openMedia(FileNode fn, String token, boolean video) {
    // Пока что без настроек
    String config = UIData.data().viewerParams("");
    class LWin extends Dlg {
      protected LWin() {
        super("", 0, 0, true);
        Locale LC = Locale.OF();
        content.anchor(LC.goBack, this::close);
        if (video) {
          VideoCtrl videoCtrl = new VideoCtrl(viewMasterUrl() + "media?token=" + token + "&config=" + config);
          videoCtrl.setWidth("400px");
          videoCtrl.setHeight("350px");
          content.add(videoCtrl);
        } else {
          AudioCtrl audio = new AudioCtrl(viewMasterUrl() + "media?token=" + token + "&config=" + config);
          audio.setWidth("100%");
          audio.setHeight("100px");
          content.add(audio);
        }
        content.spanBold(LC.node);
        content.span(FDL.node().path(fn.node));
        Type ti = FDL.node().fileCell(fn);
        if (ti != null) {
          content.spanBold(LC.file);
          content.span(ti.name);
        }
      }
    }
    new LWin().open();
  }

  /**
   * Открытие файла во фрейме карточки
   * 
   * @param ni : карточка для права доступа
   * @param pos : позиция файла
   * @param noMess : не выводить сообщения пользователю
   */
  public static void openPanelFile(ICard ni, int pos, boolean noMess) {
    // A card without a frame at this position is ignored.
    if (ni.frame(pos) == null) return;
    Component al = ni.frame(pos);
    ((HasComponents) al).removeAll();
    // The frame is cleared first and refilled later in the session access task, so a failed lookup
    // leaves it empty.
    VaadinSession.getCurrent().access((Command & Serializable) () -> {
      // The FileNode is built from the card id and position and carries the card's node type.
      String rsOriginal = FileWorker.openFileResource(ni,
          FileNode.of(ni.id(), pos).withNodeType(ni.type()), false, !noMess, true);
      if (rsOriginal != null) {
        // Создаем серый описывающий фрейм
        IFrame frame = Ctrls.frame(rsOriginal);
        Styles.setBackgroundColor(al, "#404040");
        Styles.setBackgroundColor(frame, "#404040");
        ((HasComponents) al).add(frame);
      }
    });
  }

  // ***** Веб-подписание

  /**
   * Веб-подписание файла 
   * 
   * @param caption : Название окна
   * @param fn : файл для подписи
   * @param onClose : Обработка события закрытия окна
   */
  public static void signFile(String caption, FileNode fn, Runnable onClose) {
    // Unattached files stop here; for any other file the extension decides the signing route.
    FileCheck foi = FDL.storage().checkFile(fn);
    if (foi == null || foi.isEmpty()) {
      FDL.error(Locale.OF().fileNotAttached);
      return;
    }
    String ext = FileNode.ext(foi.codeName());
    // PDF files are signed in the viewer's pdfSign page, other files in its sign page; both open in
    // a framed dialog that runs onClose.
    if (ext.equalsIgnoreCase("pdf")) openSignPdf(fn, foi, caption, onClose);
    else frameWin(caption, signFileResource(fn), onClose);
  }

  /**
   * Веб-подписание группы файлов (В рамках узла)
   * 
   * @param caption : Название окна
   * @param node : узел с подписываемыми файлами
   * @param onClose : Обработка события закрытия окна
   */
  public static void signFiles(String caption, long node, Runnable onClose) {
    // Position -1 makes signFileResource collect all files of the node.
    frameWin(caption, signFileResource(FileNode.of(node, -1)), onClose);
  }

  /**
   * Веб-подписание указанной группы файлов
   * 
   * @param caption : Название окна
   * @param fnl : Массив подписываемых файлоа
   * @param onClose : Обработка события закрытия окна
   */
  public static void signFiles(String caption, List<FileNode> fnl, Runnable onClose) {
    frameWin(caption, signFileResource(fnl), onClose);
  }

  /**
   * Фреймовое окно для вывода файла по ссылке/результата веб-подписи
   * 
   * @param caption : Название окна
   * @param ni : Карточка
   * @param fn : файл для отображения
   */
  public static void openFileFrame(String caption, ICard ni, FileNode fn) {
    frameWin(caption, openFileResource(ni, fn), null);
  }

  /**
   * Фреймовое окно для вывода страницы по ссылке
   * 
   * @param caption : Название окна
   * @param rs : url окна
   * @param onClose : Обработка события закрытия окна
   */
  private static void frameWin(String caption, String rs, Runnable onClose) {
    // A null address, meaning an earlier error was already reported, opens no dialog.
    if (rs != null) {
      IFrame bf = Ctrls.frame(rs);
      Styles.setMargin(bf, null, 20);
      class MWin extends Dlg {
        protected MWin() {
          super(caption, 900, 650, true);
          content.add(bf);
        }
      }
      MWin win = new MWin();
      // The listener is cast to Serializable for the same session reasons as the stream resources.
      win.addOpenedChangeListener((ComponentEventListener & Serializable) e -> {
        // onClose runs only when the dialog changes to closed, not when it opens.
        if (!((Dialog.OpenedChangeEvent) (Object) e).isOpened() && onClose != null) onClose.run();
      });
      win.open();
    }
  }

  /**
   * Stages each readable file under its own token and builds one signing address for all of them.
   */
  private static String signFileResource(List<FileNode> fnl) {
    List<String> tokens = new ArrayList<>();
    // Files that are unattached, without view rights or not staged are skipped silently, and the
    // others are still signed.
    StreamDM.streamDM(fnl).forEach(fp -> {
      FileCheck foi = FDL.storage().checkFile(fp);
      if (foi != null && !foi.isEmpty() && !foi.isNoRights()) {
        // Кладем файл в память для выгрузки
        String ftoken = DMUtils.randomUUID();
        fp.token = ftoken;
        if (FDL.storage().viewerPrepareFile(fp)) tokens.add(ftoken);
      }
    });
    // An error is shown only when none of the files could be staged.
    if (DMUtils.isEmpty(tokens)) {
      FDL.error(Locale.OF().noFilesToSign);
      return null;
    }
    String starterDb = UIData.data().getStarter().getDb();
    // Only the first token is bound to the session; the remaining tokens travel in the URL.
    ClientsManager.MAIN.putFileToken(tokens.get(0), FDL.guid(), starterDb);
    // Tokens are joined with "=" inside the token parameter, e.g. "sign?token=a=b=c".
    return viewMasterUrl() + "sign?token=" + StreamDM.streamDM(tokens).join("=") + "&config="
        + UIData.data().viewerParams("sign");
  }

  /**
   * Общий метод получения url веб-подписания
   * 
   * @param fn : файл для получения ресурса, если =-1, то по всем файлам узла
   * 
   * @return путь
   */
  private static String signFileResource(FileNode fn) {
    // Position -1 means every file of the node; column 0 of each row from files() is parsed as the
    // position.
    if (fn.pos == -1) {
      List<List<String>> nodeFiles = FDL.node().files(fn.node);
      List<FileNode> fnl = StreamDM.streamDM(nodeFiles).mapList(
          cell -> FileNode.of(fn.node, DMUtils.parseInt(cell.get(0)), ""));
      return signFileResource(fnl);
    }
    // A single file needs to be attached and readable before it is staged for signing.
    FileCheck foi = FDL.storage().checkFile(fn);
    if (foi == null || foi.isEmpty()) {
      FDL.error(Locale.OF().fileNotAttached);
      return null;
    }
    if (foi.isNoRights()) {
      FDL.error(Locale.OF().noRightsViewFile);
      return null;
    }
    // Кладем файл в память для выгрузки
    String token = DMUtils.randomUUID();
    fn.token = token;
    // A staging failure returns null silently, so frameWin opens nothing and no message is shown.
    if (FDL.storage().viewerPrepareFile(fn)) {
      // Простановка токена файла
      String starterDb = UIData.data().getStarter().getDb();
      ClientsManager.MAIN.putFileToken(token, FDL.guid(), starterDb);
      // Формирование адреса
      return viewMasterUrl() + "sign?token=" + token + "&config=" + UIData.data().viewerParams(
          "sign");
    } else return null;
  }

  /**
   * Перенос выбраных файлов на клиент в zip архиве
   * 
   * @param packName : наименование архива
   * @param packFiles : сериализованные указатели на файлы
   */
  public static void exportFiles(String packName, List<byte[]> packFiles) {
    try {
      // Files are gathered in a fresh export folder and zipped next to it as path + ".zip".
      String path = RES.exportPath(packName);
      String zipFile = path + ".zip";
      // mkdirs returning false, including when the folder already exists, aborts the export with a
      // message.
      if (!new File(path).mkdirs()) {
        DMUtils.toLog("FileWorker.exportFiles", new Exception("mkdirs error"), path);
        FDL.info(Locale.OF().exportFileErr);
        return;
      }
      for (byte[] bytes : packFiles) {
        // Each entry is a serialized FileNode; entries that deserialize to null are skipped.
        FileNode fp = (FileNode) RES.deserialize(bytes);
        if (fp != null) {
          String file = FDL.node().file(fp);
          if (DMUtils.isNotEmpty(file)) {
            // Each exported file is named by its cleaned version label plus the extension of the
            // stored name, e.g. version "1.2.0" and "a.docx" give "1.2.0.docx".
            String fileLabel = RES.checkWrongSymbols(fp.version);
            String shortFile = fileLabel + "." + FileNode.ext(file);
            File fDoc = new File(path + "/" + shortFile);
            // The storage copy is requested for node and position only, without the version
            // carried by fp.
            FDL.storage().file(FileNode.of(fp.node, fp.pos), fDoc);
          }
        }
      }
      // The whole folder is zipped after all copies, and the archive is offered as "export.zip".
      IOWorker.zipFolder(path, zipFile);
      // И открываем скачиваемый файл
      UI.getCurrent().getPage().open(fileUrl(new File(zipFile), "export.zip"));
    } catch (Exception ex) {
      DMUtils.toLog("FileWorker.exportFiles", ex);
      FDL.info(Locale.OF().exportFileErr);
    }
  }

  /**
   * Добавление новой версии файла
   * @param fn : указатель на файл
   * @param file : файл для загрузки
   * @param actual : актуальность файла
   * @param comment : Комментарий, описывающий файл
   */
  public static void addNewVersion(FileNode fn, FileData file, boolean actual, String comment) {
    // The upload name, comment and actual flag travel with the FileNode built by ofVersion;
    // subscribers are mailed only if storing succeeds.
    try {
      // Кладем файл в хранилище
      if (FDL.storage().addVersion(FileNode.ofVersion(fn, file.getFileName(), comment, actual),
          file.getFile()))
            sendVersionMail(fn);
    } finally {
      // The uploaded temporary file is removed in every case.
      delFile(file.getFile());
    }
  }

  /**
   * Завершить версию
   * 
   * @param basic : номер версии
   * @param fn : файл
   * @param actual : актуальный
   * @param comment : комментарий
   * @param file : существующий файл
   * 
   * @return результат завершения версии
   */
  public static boolean endWorkVersion(String basic, FileNode fn, boolean actual, String comment, File file) {
    // The method returns false when renumbering or the storage call fails; the mail is sent only
    // after a successful storage call.
    try {
      // Смена номера версии при необходимости
      if (!fn.version.equals(basic)) if (!FDL.node().setVersionNumber(fn, basic)) return false;
      // From here on the version is addressed by basic, the number after any renumbering.
      FileNode fnNew = FileNode.of(fn.node, fn.pos, basic);
      // A null file closes the version with an empty file name and no new content.
      if (FDL.storage().endWorkVersion(
          FileNode.ofVersion(fnNew, file == null ? "" : file.getName(), comment, actual), file))
            sendVersionMail(fnNew);
      else return false;
    } finally {
      delFile(file);
    }
    return true;
  }

  /**
   * Функция рассылки сообщений при загрузке новой версии файла
   * 
   * @param fn : указатель на версию файла
   */
  private static void sendVersionMail(FileNode fn) {
    // Notifications go out only for files with enough user data and at least one subscriber.
    String file = FDL.node().file(fn);
    List<String> rights = FDL.admin().fileUsers(file);
    // The list of file users must have at least three entries with a non-empty third one;
    // otherwise no mail is sent.
    if (DMUtils.isEmpty(rights) || rights.size() <= 2 || DMUtils.isEmpty(rights.get(2))) return;
    List<String> mails = FDL.admin().fileSubscribes(file);
    if (DMUtils.isNotEmpty(mails)) {
      // All subscribers receive one mail with a comma-separated recipient list.
      String adresses = String.join(", ", mails);
      String subject = FDL.db() + ". " + Locale.OF().fileVersionAdded;
      String body = versionHtmlLink(fn, file);
      Mail.of(adresses, subject, body).send(FDL.client());
    }
  }

  /**
   * HTML-ссылка на версию файла для письма
   */
  private static String versionHtmlLink(FileNode fn, String file) {
    // Builds an HTML body with a link to the node, file position and, if set, version.
    String filePath = FDL.node().path(fn.node);
    // Ampersands are written as &amp; because the query string sits inside an HTML attribute.
    String versPart = DMUtils.isEmpty(fn.version) ? "" : "&amp;sversion=" + fn.version;
    String requestUrl = UIData.data().urlPath();
    String address = requestUrl.substring(0, requestUrl.lastIndexOf("/"));
    final String HTML_START = "<html><body lang=RU link=blue vlink=purple style='tab-interval:35.4pt'>";
    final String HTML_END = "</body></html>";
    return HTML_START + "<span><a href=\"" + address + "/?conf=" + FDL.db() + "&amp;node="
        + fn.node + "&amp;forder=" + fn.pos + versPart + "\"><span>" + Searcher.escapeHtml(file) + "</span></a> "
        + Searcher.escapeHtml(DMUtils.wrapRnd(filePath)) + "</span>" + HTML_END;
  }

  /**
   * Splits a version into at least three parts, filling missing parts with empty strings.
   */
  private static String[] versionParts(String v) {
    String[] p = v.split("\\.");
    if (p.length >= 3) return p;
    String[] r = {"", "", ""};
    System.arraycopy(p, 0, r, 0, p.length);
    return r;
  }

  /**
   * Orders versions by joining their three parts into one integer, padding the shorter middle and
   * last parts with zeros, and returns them newest first.
   */
  private static int compareVersion(String x, String y) {
    int a = 0;
    int b = 0;
    // Обе версии с точками
    if (x.contains(".") && y.contains(".")) {
      String[] xsplit = versionParts(x);
      String[] ysplit = versionParts(y);
      // если части версий разной длины
      int d = xsplit[1].length() - ysplit[1].length();
      // The differences in length of the middle and last parts decide how many zeros to insert
      // before the shorter part.
      int d2 = xsplit[2].length() - ysplit[2].length();
      d = Math.abs(d);
      d2 = Math.abs(d2);
      StringBuilder ds = new StringBuilder();
      StringBuilder ds2 = new StringBuilder();
      if (d != 0) ds.append("0".repeat(d));
      if (d2 != 0) ds2.append("0".repeat(d2));
      // если части х длиннее
      if (xsplit[1].length() > ysplit[1].length() || xsplit[2].length() > ysplit[2].length()) {
        // Example: x "1.10.0" and y "1.9.0" give a = 1100 and b = 1090, so x counts as newer.
        a = DMUtils.parseInt(xsplit[0] + xsplit[1] + xsplit[2], 0);
        b = DMUtils.parseInt(ysplit[0] + ds + ysplit[1] + ds2 + ysplit[2], 0);
      }
      // если части у длиннее
      if (xsplit[1].length() < ysplit[1].length() || xsplit[2].length() < ysplit[2].length()) {
        a = DMUtils.parseInt(xsplit[0] + ds + xsplit[1] + ds2 + xsplit[2], 0);
        b = DMUtils.parseInt(ysplit[0] + ysplit[1] + ysplit[2], 0);
      }
      // если с одинаковым размером
      if (xsplit[1].length() == ysplit[1].length() && xsplit[2].length() == ysplit[2].length()) {
        // Parts of equal length are joined directly, e.g. "1.2.3" becomes 123.
        a = DMUtils.parseInt(xsplit[0] + xsplit[1] + xsplit[2], 0);
        b = DMUtils.parseInt(ysplit[0] + ysplit[1] + ysplit[2], 0);
      }
    } else {
      // точки только в y
      if (!x.contains(".") && y.contains(".")) {
        // A version without dots is parsed as a whole number and compared with the joined parts of
        // the other version.
        String[] ysplit = versionParts(y);
        a = DMUtils.parseInt(x, 0);
        b = DMUtils.parseInt(ysplit[0] + ysplit[1] + ysplit[2], 0);
      }
      // точки только в x
      if (x.contains(".") && !y.contains(".")) {
        String[] xsplit = versionParts(x);
        a = DMUtils.parseInt(xsplit[0] + xsplit[1] + xsplit[2], 0);
        b = DMUtils.parseInt(y, 0);
      }
      // обе версии без точек
      if (!x.contains(".") && !y.contains(".")) {
        a = DMUtils.parseInt(x, 0);
        b = DMUtils.parseInt(y, 0);
      }
    }
    // b is compared with a, so larger versions sort first; unparsable strings count as 0.
    return Integer.compare(b, a);
  }

  //***** Вспомогательные сравнители

  static class CustomVersionComparator implements Comparator<String> {
    /**
     * Used by splitVersion's TreeSet, so versions that compare equal collapse into one entry.
     */
    public int compare(String x, String y) {
      return compareVersion(x, y);
    }
  }

  /**
   * Compares version rows by their first column, which holds the version number, with the newest
   * first.
   */
  public static class CustomVersionListComparator implements Comparator<List<String>> {
    public int compare(List<String> xObj, List<String> yObj) {
      return compareVersion(xObj.get(0), yObj.get(0));
    }
  }

  /**
   * Holds the user messages of this class; the values set here are the defaults.
   */
  private static class Locale {

    public String delFileCellErr = "Ошибка при удалении файловой ячейки";
    public String fileAttachErr = "Ошибка подключения файла";
    public String fileNotAttached = "Файл не подключен";
    public String noRightsViewFile = "Нет прав на просмотр файла";
    public String fileNotFound = "Файл не доступен";
    public String download = "Скачать";
    public String fileLoadErr = "Ошибка при загрузке файла";
    public String reportLoadingErr = "Ошибка при загрузке отчета";
    public String goBack = "Вернуться";
    public String node = "Раздел:";
    public String file = "Файл:";
    public String noFilesToSign = "Нет доступных для подписи файлов";
    public String exportFileErr = "Ошибка создания файла экспорта. Обратитесь в службу поддержки";
    public String fileVersionAdded = "Добавлена новая версия файла";
    public String fileStampExt = "Функционал поддерживается только для PDF файлов";

    /**
     * Применение локализации
     * 
     * @return класс локализации
     */
    public static Locale OF() {
      // DmData.LC supplies the instance for the key "file.worker" and this class, and the result
      // is cast back to Locale.
      return (Locale) DmData.LC("file.worker", Locale.class);
    }
  }
}
