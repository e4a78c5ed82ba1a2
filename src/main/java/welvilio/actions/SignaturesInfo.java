/*
 * Builds a dialog listing a file's signatures, with one tinted panel per entry of data. Each entry
 * is a list of byte arrays read by fixed position: a subject map, a header text, an algorithm, a
 * certificate map, two dates, a flag and a serial number. The constructor decodes and lays out all
 * entries, and show only builds and opens the dialog. When deletion is allowed, confirming it
 * passes the entry's index to remSign and closes the dialog.
 */
package welvilio.actions;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

/**
 * Просмотр подписей файла
 */
public class SignaturesInfo extends Dlg {

    /**
     * Each call builds a fresh dialog and keeps nothing between calls, so after a deletion the
     * caller must call show again with the updated list.
     */
    public static void show(List<List<byte[]>> data, boolean canDel, Consumer<Integer> remSign) {
        new SignaturesInfo(data, canDel, remSign).open();
    }

    //region INTERNAL

    private SignaturesInfo(
            List<List<byte[]>> data,
            boolean canDel,
            Consumer<Integer> remSign) {

        // The title is left empty because super must run before the locale texts can be fetched;
        // setTitle fills it in right after.
        super("", 700, 420, true);

        Locale LC = Locale.OF();

        setTitle(LC.signature);

        // The delete callback captures i, so each panel removes its own entry. Every item must
        // hold at least eight arrays, or get throws.
        StreamDM.intRange(0, data.size(), i -> {
            List<byte[]> item = data.get(i);
            final LayoutVG panel = content.layoutV(130).withMargin(null, 4);
            // Подпись
            final LayoutVG horTop = panel.layoutH(true);
            // If the map is null, the name and the description line are skipped, but the header
            // row still gets the text from position 1.
            Map<String, String> mpData = DMUtils.toMap(String.class, String.class, item.get(0));
            if (mpData != null) {
                horTop.spanBoldM(mpData.getOrDefault("2.5.4.3", "")).withMargin(8).withSizeFull();
                // Описание
                StringJoiner sj = new StringJoiner(", ");
                // The order of these checks sets the order of the joined text, and absent keys are
                // skipped. For example, if only two keys are present the result is "A, B".
                if (mpData.containsKey("2.5.4.4")) sj.add(mpData.get("2.5.4.4"));
                if (mpData.containsKey("2.5.4.42")) sj.add(mpData.get("2.5.4.42"));
                if (mpData.containsKey("2.5.4.10")) sj.add(mpData.get("2.5.4.10"));
                if (mpData.containsKey("2.5.4.7")) sj.add(mpData.get("2.5.4.7"));
                if (mpData.containsKey("2.5.4.6")) sj.add(mpData.get("2.5.4.6"));
                if (mpData.containsKey("2.5.4.11")) sj.add(mpData.get("2.5.4.11"));
                if (mpData.containsKey("2.5.4.12")) sj.add(mpData.get("2.5.4.12"));
                if (mpData.containsKey("1.2.840.113549.1.9.1")) sj.add(mpData.get("1.2.840.113549.1.9.1"));
                // This line is added only when at least one key was found. It lands under the
                // header row because hor is created later.
                if (sj.length() > 0) panel.spanXS(sj.toString()).withMargin(8);
            }
            horTop.spanBold(DMUtils.toStr(item.get(1))).withMinWidth(200).withMargin(null, 2, 8, null);

            final LayoutVG hor = panel.layoutH(true);
            hor.spanBold(LC.cert).withMargin(8);
            // Дата от до
            hor.span(LC.from + " " + DMUtils.toStr(item.get(4))).withMargin(16).withMinWidth(140);
            hor.span(LC.to + " " + DMUtils.toStr(item.get(5))).withMargin(16).withWidthFull();
            //region Описание
            Map<String, String> mpCert = DMUtils.toMap(String.class, String.class, item.get(3));
            if (mpCert != null) {
                StringJoiner sj = new StringJoiner(", ");
                if (mpCert.containsKey("2.5.4.3")) sj.add(mpCert.get("2.5.4.3"));
                if (mpCert.containsKey("2.5.4.10")) sj.add(mpCert.get("2.5.4.10"));
                if (mpCert.containsKey("2.5.4.7")) sj.add(mpCert.get("2.5.4.7"));
                if (mpCert.containsKey("2.5.4.6")) sj.add(mpCert.get("2.5.4.6"));
                if (mpCert.containsKey("1.2.840.113549.1.9.1")) sj.add(mpCert.get("1.2.840.113549.1.9.1"));
                if (sj.length() > 0) panel.spanXS(sj.toString()).withMargin(8);
            }
            //endregion
            // Algo
            panel.spanXS(LC.algo + DMUtils.toStr(item.get(2))).withMargin(8);
            // SerialNum
            panel.spanXS(LC.serialNum + DMUtils.toStr(item.get(7))).withMargin(8);
            // Only the exact string "1" at position 6 picks the first colour; any other value gets
            // the second.
            Styles.setBackgroundColor(panel.ctrl(), "1".equals(DMUtils.toStr(item.get(6))) ? "#D9F7E0" : "#F4E0E6");

            if (canDel) {
                // The prompt shows a one-based number while remSign receives the zero-based index,
                // so the third panel shows 3 and passes 2.
                hor.imageDel(()-> FDL.confirm(String.format(LC.delConfirm, DMUtils.assertNull(i + 1)), () -> {
                    remSign.accept(i);
                    close();
                })).withMargin(null, null, 8, null);
            }
        });
    }

    /**
     * The dialog's display texts, fetched from DmData.LC under "dlg.sign". The algo and serialNum
     * texts end with a space because values are appended to them directly.
     */
    private static class Locale {
        public String signature = "Цифровая подпись";
        public String from = "от";
        public String to = "до";
        public String cert = "Сертификат";
        public String algo = "Алгоритм: ";
        public String serialNum = "Серийный номер: ";
        public String delConfirm = "Будет удалена цифровая подпись файла %s. Продолжить?";

        private static Locale OF() {
            return DmData.LC("dlg.sign", Locale.class);
        }
    }

    //endregion
}
