/*
 * Opens an upload dialog and hands the received file to exactly one of three callbacks: raw bytes,
 * bytes with the file name, or a FileData. The upload control's finish handler only stores the
 * result in a field, and save passes that field to whichever callback is non-null. In image mode,
 * pasting an image sends it from the browser to upload as a data URL. upload decodes it and at
 * once calls save and close.
 */
package datamaster.uiflow.dlg;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.upload.receivers.FileData;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.UploadCtrl;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class UploadDlg extends Dlg  {
	/**
	 * The static factories set exactly one of the three consumers; save checks them in this order.
	 */
	private final Consumer<byte[]> consumer;
	private final BiConsumer<byte[], String> biConsumer;
	private final Consumer<FileData> fileConsumer;
	private byte [] data = null;
	private String fileName;
	private FileData fileData = null;

	/** Загрузка файла с возвращением массива байтов */
	public static void bytes(Consumer<byte[]> consumer) {
		// Wraps the caller's consumer so that a null result, such as confirming before any upload
		// finished, shows an error instead of passing null on.
		new UploadDlg(bytes->{
			if(bytes == null) { 
				FDL.error(Locale.OF().loadFileErr); return;
			}
			consumer.accept(bytes);
		}, false).open();
	}
	
	/** Загрузка изображения с возвращением массива байтов */
	public static void image(Consumer<byte[]> consumer) {
		new UploadDlg(consumer, true).open();
	}

	/** Загрузка файла с возвращением массива байтов и имени файла */
	public static void file(Consumer<FileData> consumer) {
		new UploadDlg(consumer).open();
	}

	/** Загрузка файла с возвращением массива байтов и имени файла */
	public static void bytes(BiConsumer<byte[], String> biConsumer) {
		new UploadDlg(biConsumer).open();
	}
	
	private UploadDlg(Consumer<byte[]> consumer, boolean images) {
		this(consumer, null, null, images);
	}

	private UploadDlg(BiConsumer<byte[], String> biConsumer) {
		this(null, biConsumer, null, false);
	}

	private UploadDlg(Consumer<FileData> consumer) {
		this(null, null, consumer, false);
	}

	public UploadDlg(Consumer<byte[]> consumer, BiConsumer<byte[], String> biConsumer, 
			Consumer<FileData> fileConsumer, boolean images) {
		super(500, 180);
		setTitle(Locale.OF().selectFile);
		this.consumer = consumer;
		this.biConsumer = biConsumer;
		this.fileConsumer = fileConsumer;
		UploadCtrl uc;
		// A FileData consumer needs UploadCtrl.file(); otherwise images selects the image-only
		// control.
		if(fileConsumer != null) uc = UploadCtrl.file();
		else uc = images ? UploadCtrl.images() : UploadCtrl.of();
		EditCtrl ec = null;
		if(images) {
			// Вставка изображения из буфера обмена передаётся на сервер в upload() как data URL
			String pasteFunction = "for(const item of event.clipboardData.items) {" + 
				  "if(item.type.startsWith(\"image/\")) {" +
				    "var blob = item.getAsFile();" +
				    "var reader = new FileReader();" +
				    "reader.onload = function(onloadevent) {$1.$server.upload(onloadevent.target.result);};" +
				    "reader.readAsDataURL(blob);" +  
				  "}" +
			 "}";
			// The paste listener is attached to both the upload control and an edit field with a
			// transparent caret. $1 is bound to this dialog, so the script can reach its
			// @ClientCallable upload.
			getElement().executeJs("$0.addEventListener(\"paste\", event => {" + pasteFunction + "})", uc.getElement(), this);
			ec = content.edit(true);
			Styles.set(ec, "caret-color", "transparent");
			ec.iFontXS();
			getElement().executeJs("$0.addEventListener(\"paste\", event => {" + pasteFunction + "})", ec.getElement(), this);
		}
		content.add(uc.withWidthFull(-16).withHeightFull().withMargin(16, 16));
		if(consumer != null) uc.withFinished(bytes -> data = bytes);
		else if(biConsumer != null) 
			uc.withFinished((bytes, name) -> {
				data = bytes;
				fileName = name;
			});
		else uc.withFinishedFile(fileInfo -> fileData = fileInfo);
		// The edit field shows the Ctrl+V hint and takes focus, so a paste can land without a
		// click first.
		if(images) {
			ec.withValue("Ctrl+V - загрузка картинки из буфера обмена");
			ec.focus();
		}
	}
	
	@ClientCallable
	private void upload(String dataUrl) {
        // Logs the whole data URL, then accepts only strings that start with data:. Everything
        // after the first comma is decoded as base64; other input is ignored.
        DMUtils.toLog("UploadDlg.upload", "DataUrl: " + dataUrl);
        if(dataUrl.startsWith("data:")) {
        	data = DMUtils.fromBase64(dataUrl.substring(dataUrl.indexOf(',')+1));
			// Only data is filled here, so save delivers it through the byte consumers.
			save();
			close();
        }
    }

	@Override
	protected boolean save() {
		if(consumer != null) consumer.accept(data);
		else if(biConsumer != null) biConsumer.accept(data, fileName);
		else if(fileConsumer != null) {
			// Without a finished FileData upload, save returns false and the consumer is not
			// called. The byte consumers, in contrast, are called even when data is still null.
			if(fileData == null) return false;
			fileConsumer.accept(fileData);
		}
		return true;
	}
	
	private static class Locale {
		public String selectFile = "Выберите файл для загрузки";
		public String loadFileErr = "Ошибка загрузки файла";

		private static Locale OF() {
			return (Locale) UIData.LC("dlg.upload", Locale.class);
		}
	}
}
