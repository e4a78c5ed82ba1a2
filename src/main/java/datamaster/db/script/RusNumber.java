/*
 * Spells a number in Russian words for the script function, optionally as roubles and kopecks.
 * convert substitutes the argument through vars, parses it into a BigDecimal and splits off the
 * sign. words then breaks the integer part into three-digit groups from trillions down. triad
 * spells each group, and form picks the noun ending from the last two digits. append joins the
 * pieces with single spaces and skips empty words, so zero digits leave no double spaces.
 */
package datamaster.db.script;

import datamaster.utils.DMUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

/**
 * Число прописью для функции скрипта numberstr(число) и numberstr(число,руб):
 * "numberstr(1234)" - "одна тысяча двести тридцать четыре",
 * "numberstr(21.5,руб)" - "двадцать один рубль 50 копеек"
 */
public class RusNumber {
    private static final String[] ONES_M = {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"};
    private static final String[] ONES_F = {"", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"};
    private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
            "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят",
            "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот",
            "семьсот", "восемьсот", "девятьсот"};
    // формы (1, 2-4, 5-20) и род разрядов: тысячи женского рода
    private static final String[][] GROUPS = {
            {"", "", ""},
            {"тысяча", "тысячи", "тысяч"},
            {"миллион", "миллиона", "миллионов"},
            {"миллиард", "миллиарда", "миллиардов"},
            {"триллион", "триллиона", "триллионов"}};
    private static final String[] RUB = {"рубль", "рубля", "рублей"};
    private static final String[] KOP = {"копейка", "копейки", "копеек"};

    /**
     * Аргумент функции: число (после подстановки переменных) и необязательная валюта;
     * нечисловое значение даёт пустую строку
     */
    public static String convert(String args, Function<String, Object> vars) {
        // When the escaped comma "&#044;" is present it is the only separator, so a plain comma
        // inside the number survives the split.
        String[] parts = args.contains("&#044;") ? args.split("&#044;") : args.split(",");
        // Spaces are dropped and a decimal comma becomes a point, so "1 234,5" parses as 1234.5.
        String num = DMUtils.assertNull(vars.apply(parts[0].trim())).trim().replace(" ", "").replace(',', '.');
        BigDecimal value;
        try {
            value = new BigDecimal(num);
        } catch (Exception ex) {
            return "";
        }
        // The sign is spelled once as a prefix and the rest works on the absolute value, so -5
        // gives "минус пять".
        String prefix = value.signum() < 0 ? "минус " : "";
        value = value.abs();
        // The currency argument counts only when it starts with "р" or "rub" after lower-casing,
        // so "руб", "р." and "RUB" all switch to money mode.
        boolean rub = parts.length > 1 && DMUtils.lower(parts[1].trim()).startsWith("р")
                || parts.length > 1 && DMUtils.lower(parts[1].trim()).startsWith("rub");
        if (!rub)
            return prefix + words(value.longValue());
        // Rounding to kopecks happens before the split, so 21.505 becomes 21.51: 21 roubles and 51
        // kopecks.
        value = value.setScale(2, RoundingMode.HALF_UP);
        long rubles = value.longValue();
        // The fractional part is shifted two places: 21.50 minus 21 is 0.50, which becomes 50
        // kopecks and prints as "50"; 21.05 prints as "05".
        int kop = value.subtract(BigDecimal.valueOf(rubles)).movePointRight(2).intValue();
        return prefix + words(rubles) + " " + form(rubles, RUB) + " "
                + String.format("%02d", kop) + " " + form(kop, KOP);
    }

    static String words(long num) {
        if (num == 0)
            return "ноль";
        StringBuilder sb = new StringBuilder();
        for (int g = GROUPS.length - 1; g >= 0; g--) {
            // Groups run from index 4 (divisor 10^12) down to 0. For 1234, group 1 gives triad 1
            // with "тысяча" and group 0 gives triad 234.
            long div = (long) Math.pow(1000, g);
            int triad = (int) (num / div % 1000);
            if (triad == 0)
                continue;
            // Only the thousands group uses feminine ones, giving "одна тысяча" and "две тысячи"
            // but "один миллион".
            append(sb, triad(triad, g == 1));
            // Group 0 has no noun; all of its forms are empty strings anyway.
            if (g > 0)
                append(sb, form(triad, GROUPS[g]));
        }
        return sb.toString();
    }

    private static String triad(int n, boolean female) {
        StringBuilder sb = new StringBuilder(HUNDREDS[n / 100]);
        int rest = n % 100;
        if (rest >= 10 && rest < 20)
            append(sb, TEENS[rest - 10]);
        else {
            append(sb, TENS[rest / 10]);
            append(sb, (female ? ONES_F : ONES_M)[rest % 10]);
        }
        return sb.toString();
    }

    private static String form(long n, String[] forms) {
        // Any number ending in 11–19 takes the third form: 112 gives "тысяч" and 11 gives
        // "копеек". Otherwise the last digit decides: 21 gives "рубль", 23 gives "рубля", 25 gives
        // "рублей".
        long rest = n % 100;
        if (rest >= 11 && rest <= 19)
            return forms[2];
        long last = n % 10;
        return last == 1 ? forms[0] : last >= 2 && last <= 4 ? forms[1] : forms[2];
    }

    private static void append(StringBuilder sb, String word) {
        // Empty table entries, such as a zero hundreds or ones digit, are skipped so that no stray
        // spaces appear.
        if (word.isEmpty())
            return;
        if (sb.length() > 0)
            sb.append(' ');
        sb.append(word);
    }
}
