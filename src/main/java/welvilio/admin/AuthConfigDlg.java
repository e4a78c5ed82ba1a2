/*
 * A dialog for editing the two-factor authentication settings, which are kept as one JSON string
 * through FDL.admin(). The constructor parses the stored JSON into starting values, falling back
 * to zero or empty strings when it is missing or invalid. It then builds the mode, sender, SMS
 * provider, SMS credentials, subject and body fields. save rebuilds the whole JSON from those
 * fields and writes it back. All captions come from the nested Locale.
 */
package welvilio.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.flow.component.textfield.PasswordField;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;

import welvilio.DmData;

/**
 * Настройка двухфакторной аутентификации
 */
public class AuthConfigDlg extends Dlg {
  private final ComboCtrl cbMode,cbProvider;
  private final EditCtrl ecSender,ecLoginSms,ecSubject;
  private final PasswordField pfSms;
  private final MemoCtrl mcBody;
  // Json настройки
  private JsonNode json;


  /**
   * Показать диалоговое окно
   */
  public static void show() {
    new AuthConfigDlg().open();
  }

  /**
   * Внутреннее
   */
  private AuthConfigDlg(){
    super(650, 520);
    Locale LC = Locale.OF();
    setTitle(LC.authSet);
    // текущие настройки
    String params = FDL.admin().authParams();
    // These defaults remain whenever params is absent or fails to parse, because the catch below
    // ignores errors.
    int mode = 0, provider = 0;
    String sender = "", smsLogin = "", smsPwd = "", mailSubject = "", mailBody = "";
    try {
      json = JsonWorker.jsonNode(params);
      if (json!=null) {
        // The mode and provider are read as strings and parsed with 0 supplied as the default.
        mode = DMUtils.parseInt(JsonWorker.strValue(json, "mode"),0);
        sender = JsonWorker.strValue(json, "sender");
        provider = DMUtils.parseInt(JsonWorker.strValue(json,"provider"),0);
        smsLogin = JsonWorker.strValue(json, "smsLogin");
        smsPwd = JsonWorker.strValue(json, "smsPwd");
        mailSubject = JsonWorker.strValue(json, "mailSubject");
        mailBody = JsonWorker.strValue(json, "mailBody");
      }
    } catch (Exception ex){} // невалидные данные аутентификации

    // режим
    cbMode=content.comboField(LC.authMode).withStrings(LC.modes).withValue(mode);
    // от кого (отправлять с этого адреса)
    ecSender = content.edit(LC.sender, sender).withPlaceholder(LC.senderPlaceholder);
    // провайдер
    cbProvider=content.comboField(LC.smsProvider).withStrings(new String[]{LC.no,"smsc.ru"}).withValue(provider);
    // пользователь, пароль
    ecLoginSms = content.edit(LC.smsLogin,smsLogin);
    // The SMS password is pre-filled and saved in the same JSON as the other fields.
    pfSms = content.pwdField(LC.smsPwd, smsPwd);
    // тема
    ecSubject = content.edit(LC.subject, mailSubject);
    // шаблон или тело
    mcBody = content.memo(LC.body, mailBody, 60).withPlaceholder(LC.codeTag);
  }

  /**
   * Сохранить
   */
  @Override
  protected boolean save() {
    // Every text value passes through DMUtils.assertNull. Because a fresh object is built, any key
    // in the old JSON that the dialog lacks is not kept.
    json = JsonWorker.object("mode",cbMode.valueKey(),"provider",cbProvider.valueKey(),"sender",DMUtils.assertNull(ecSender.value()),"smsLogin",
            DMUtils.assertNull(ecLoginSms.value()),"smsPwd",DMUtils.assertNull(pfSms.getValue()),
            "mailSubject",DMUtils.assertNull(ecSubject.getValue()),"mailBody",DMUtils.assertNull(mcBody.getValue()));
    FDL.admin().setAuthParams(json.toString());
    // Always reports success; no field is validated before storing.
    return true;
  }

  /**
   * Локали (текущая)
   */
  private static class Locale {
    /**
     * Fetched from DmData.LC under the "admin.auth" key; the field initializers below give the
     * Russian defaults.
     */
    private static Locale OF(){ return (Locale) DmData.LC("admin.auth", Locale.class);}
    // локальная часть
    public String authSet = "Двухфакторная аутентификация";
    public String authMode = "Режим аутентификации";
    public String[] modes = {"нет", "индивидуальный", "общий - Электронная почта", "общий - SMS"};
    public String sender = "Почта, имя отправителя";
    public String senderPlaceholder = "по умолчанию из настроек почтового сервиса";

    public String smsProvider = "Провайдер SMS";
    public String no = "нет";
    public String smsLogin = "Логин для отправки SMS";
    public String smsPwd = "Пароль для отправки SMS";

    public String subject = "Тема сообщения";
    public String body = "Шаблон сообщения";
    public String codeTag = "Тег для сгенерированного кода: #CODE#";
  }

}
