/*
 * A dialog for editing the stored SMTP mail settings. The constructor parses the saved XML into
 * six values and builds one input per label, with a password field for the last one. save reads
 * the fields back in the same order and stores them as XML. If every field is blank it stores an
 * empty string instead.
 */
package welvilio.admin;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;

import datamaster.db.structs.DataTable;
import datamaster.uiflow.FDL;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

public class MailConfigDlg extends Dlg
{
 private final Component[] fields;

 public static void show()
 { new MailConfigDlg().open(); }

/**
 * Параметры SMTP-сервера читаются из БД; последнее поле - пароль.
 */
 private MailConfigDlg()
 {
  super(650,480);
  Locale LC = Locale.OF();
  setTitle(LC.smtpSet);

  // Six blanks, one per entry of smtpFields, so missing or unparsable settings leave every field
  // empty. Index i addresses both arrays.
  String[] confParams = new String[] {"","","","","",""};
  String xml = FDL.admin().mailParams();
  if(DMUtils.isNotEmpty(xml)) {
   Object[] row = DataTable.MAILCONFIG().rowFromXml(xml);
   if (DMUtils.isNotEmpty(row))
    StreamDM.intRange(0, confParams.length, i -> confParams[i] = DMUtils.assertNull(row[i]));
  }

  fields = StreamDM.intRange(0,LC.smtpFields.length).map(i -> i == (LC.smtpFields.length - 1)?
  content.pwdField(LC.smtpFields[i],confParams[i]) :
  content.edit(LC.smtpFields[i],confParams[i])).toArray(Component[]::new);
 }

 @Override
 protected boolean save()
 {
  String sXml =  "";
  // Both edit and password fields are cast to HasValue with String values.
  if(StreamDM.streamDM(fields).anyMatch(fld -> DMUtils.isNotEmpty(((HasValue<?,String>)fld).getValue()))) {
   Object[] row = StreamDM.streamDM(fields).map(fld -> ((HasValue<?, String>) fld).getValue()).toArray();
   sXml = DataTable.MAILCONFIG().toXml(row);
  }
  // A failed write only shows a database error; the dialog still returns true.
  if(!FDL.admin().setMailParams(sXml))
   FDL.errorDb();

  return true;
 }

 private static class Locale
 {
  public String smtpSet = "Настройка почтового сервиса";
  public String[] smtpFields = new String[] {"Имя или IP-адрес SMTP сервера","Порт SMTP сервера","Отправитель (email)",
  "Отправитель (Имя)","Пользователь (email) для подключения к SMTP-серверу","Пароль пользователя для подключения к SMTP-серверу"};

  private static Locale OF()
  { return DmData.LC("admin.mail", Locale.class); }
 }// LC

}
