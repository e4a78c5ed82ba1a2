/*
 * Resolves icon image sources by string code through the session's UIData icon lookup. The sources
 * are wrapped into ImageCtrl components with a size and an optional hint. The ...Src methods
 * return only the source string. The ImageCtrl factories build a new control on each call and take
 * hint text from the localization object returned by UtilConsts.Locale.OF(). ERROR is the one icon
 * taken from Vaadin's built-in set rather than the lookup. typeIcon and attrIconSrc choose an
 * image from a numeric type id or attribute kind.
 */
package datamaster.uiflow;

import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ui.UIData;

/** Класс иконок */
public class Icons {

	private static String icon(String code) {
		// Every lookup here needs UIData.data() to be present for the current session.
		return UIData.data().icon(code);
	}

	private static ImageCtrl imgCtrl(String code) {
		return ImageCtrl.of(icon(code));
	}
	
	public static ImageCtrl imgCtrl(String code, int size) {
		// The size is applied after the source is resolved; the hinted overload below adds its
		// hint on top of this result.
		return imgCtrl(code).withSize(size);
	}

	public static ImageCtrl imgCtrl(String code, int size, String hint) {
		return imgCtrl(code, size).withHint(hint);
	}
	
	/**
	 * A new Icon is created on each call, so every caller gets its own component instance.
	 */
	public static Icon ERROR() 				{ return VaadinIcon.EXCLAMATION.create(); }

	/** Поиск в каталоге */	
	public static String cmdSearchSrc() 	{return icon("cmdSearch");}

	/** Администрирование */
	public static String cmdAdminSrc() 		{return icon("cmdAdmin");}
    
	/** Помощь для окна */
	public static String cmdHelpSrc() 		{return icon("cmdHelp");}

	/** Импорт */
	public static String cmdImportSrc() 	{return icon("cmdImport");}

	/** Экспорт */
	public static String cmdExportSrc() 	{return icon("cmdExport");}
	
	/** Выход */
	public static String cmdExitSrc() 		{return icon("cmdExit");}
	
	/** Плюс добавить */
	public static String cmdAddSrc() 		{return icon("cmdAdd");}

	/** Минус удалить */
	public static String cmdDelSrc() 		{return icon("cmdDel");}
	
	/** Удалить */
	public static String delSrc() 			{return icon("del");}

	/** Настройки */
	public static String cmdPropSrc() 		{return icon("cmdProp");}

	/** Назад */
	public static String cmdBackSrc() 		{return icon("cmdBack");}

	/** Вперед */
	public static String cmdForwardSrc() 	{return icon("cmdForward");}

	/** На первую позицию */
	public static String cmdFirstSrc() 		{return icon("cmdFirst");}

	/** На предыдущую позицию */
	public static String cmdPrevSrc() 	{return icon("cmdPrev");}

	/** На следующую позицию */
	public static String cmdNextSrc() 	{return icon("cmdNext");}
	
	/** На последнюю позицию */
	public static String cmdLastSrc() 		{return icon("cmdLast");}

	/** Вниз */
	public static String cmdDownSrc() 	{return icon("cmdDown");}

	/** Вверх */
	public static String cmdTopSrc() 		{return icon("cmdTop");}

	/** Сохранить */
	public static String cmdSaveSrc() 		{return icon("cmdSave");}

	/** Переименовать */
	public static String cmdRenameSrc() 	{return icon("cmdRename");}

	/** Каталог */
	public static String folderSrc() 		{return icon("folder");}

	/**
	 * The locale object is looked up again on every call; nothing is cached in this class.
	 */
	private static UtilConsts.Locale LC() { return UtilConsts.Locale.OF(); }
	
	/** Редактирование */
	public static ImageCtrl edit(String hint) 	{ return imgCtrl("edit", 20, hint); }

	/** Редактирование */
	public static String editSrc()			{ return icon("edit"); }

	/**
	 * These arrow controls reuse the same codes as cmdTopSrc and cmdDownSrc, at 16 pixels with
	 * localized hints.
	 */
	public static ImageCtrl top()				{return imgCtrl("cmdTop", 16, LC().higher);}
	public static ImageCtrl down()				{return imgCtrl("cmdDown", 16, LC().lower);}
	public static ImageCtrl save()				{return imgCtrl("save", 20, LC().save);}
	/**
	 * The large 40 pixel images have no hint.
	 */
	public static ImageCtrl web()				{return imgCtrl("web", 40);}
	public static ImageCtrl configurator()	{return imgCtrl("conf", 40);}

	/** Экспорт скрипта */
	public static ImageCtrl scriptExport()	{return imgCtrl("scryptExport", 20, LC().export);}

	/** Импорт скрипта */
	public static ImageCtrl scriptImport()	{return scriptImport(LC().importS);}

	/** Импорт скрипта */
	public static ImageCtrl scriptImport(String hint)	{return imgCtrl("scryptImport", 20, hint);}

	/**
	 * Size and hint come from the caller, unlike most factories here, which fix them.
	 */
	public static ImageCtrl add(int size, String hint) { return imgCtrl("add", size, hint); }
	public static String addSrc() { return icon("add"); }
	public static ImageCtrl del(int size, String hint) { return imgCtrl("del", size, hint); }
	public static ImageCtrl ok(int size, String hint) { return imgCtrl("ok", size, hint); }
	
	/** Владелец */
	public static ImageCtrl persons(String hint) { return imgCtrl("persons", 16, hint); }
	
	/** Удалить, красный */
	public static ImageCtrl delRed(String hint) { return imgCtrl("delRed", 12, hint); }

	/** Постгрес-база */
	public static ImageCtrl postgre()			{return imgCtrl("postgresql", 48);}
	/** hbase-база */
	public static ImageCtrl hbase()			{return imgCtrl("hbase", 48);}
	/**
	 * Source-string counterparts of postgre and hbase, for callers that build their own image.
	 */
	public static String postgreSrc()		{return icon("postgresql");}
	public static String hbaseSrc()			{return icon("hbase");}

	public static ImageCtrl cloudExport()		{return imgCtrl("cloudExport", 16, LC().saveTextFile);}
	public static ImageCtrl clear()			{return imgCtrl("clear", 16, LC().eraseLog);}
	public static ImageCtrl filter()			{return imgCtrl("filter", 16, LC().setFilter);}
	public static ImageCtrl filterDel()		{return imgCtrl("filterdel", 16, LC().resetFilter);}
	public static ImageCtrl report()			{return imgCtrl("report", 16, LC().visitReport);}
	public static ImageCtrl info()			{return imgCtrl("info16", 16, LC().info);}
	public static ImageCtrl exit()			{return imgCtrl("exit", 16, LC().close);}
	/**
	 * Gives the same result as imgCtrl("refresh", 16, hint), built one step at a time.
	 */
	public static ImageCtrl refresh()			{return imgCtrl("refresh").withSize(16).withHint(LC().refresh);}
	public static ImageCtrl url()				{return imgCtrl("seturl", 16, LC().editLink);}
	/**
	 * Unlike the other codes, this one includes a file extension; it is passed to the lookup
	 * unchanged.
	 */
	public static ImageCtrl loading()			{return imgCtrl("loading.gif", 48, LC().loadingTxt);}
	/**
	 * Reuses the setFilter hint, so search and filter show the same tooltip text.
	 */
	public static ImageCtrl search()			{return imgCtrl("search", 16, LC().setFilter);}

	public static ImageCtrl typeIcon(int id) {
		// An id of -1 yields an ImageCtrl with no source and skips the configuration query; any
		// other id asks FDL.conf().typeIcon for the source.
		if (id == -1)	return ImageCtrl.of();
		return ImageCtrl.of(FDL.conf().typeIcon(id));
	}

	public static String attrIconSrc(int atp) {
		// Several kinds share one image: 0, 1 and 11 all map to attr_edit. A kind with no case
		// here, such as 6, 10 or 12, falls through to var_box.
		switch (atp) {
			case 0:
			case 1:
			case 11:
				return icon("attr_edit");
			case 2:
				return icon("attr_memo");
			case 3:
				return icon("attr_combo");
			case 4:
				return icon("attr_date");
			case 5:
				return icon("attr_flag");
			case 7:
				return icon("attr_table");
			case 8:
				return icon("attr_link");
			case 9:
				return icon("attr_linkm");
			case 16:
				return icon("attr_img");
			case 17:
				return icon("attr_st");
			case 18:
				return icon("attr_btn");
			default:
				return icon("var_box");
		}
	}

}
