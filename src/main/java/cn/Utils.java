package cn;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Static helpers for strings, arrays and collections.
 */
public class Utils {
    public static final String[] EMPTYSTRINGARRAY = new String[0];
    public static final int[] EMPTYINTARRAY = new int[0];

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(String[] texts) {
        return texts == null || texts.length == 0;
    }

    public static boolean isEmpty(int[] numbers) {
        return numbers == null || numbers.length == 0;
    }

    /**
     * True when the text is a plain decimal number: an optional minus sign, digits and an optional
     * fraction.
     */
    public static boolean isNumeric(String text) {
        // No exponent, plus sign or bare fraction: "1e3", "+1" and ".5" are false, while "-2.50"
        // is true.
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * The text as an int, or 0 when it is not a whole number.
     */
    public static int toInteger(String text) {
        try {
            // Surrounding spaces are trimmed: " 12 " gives 12. "1.5", null and values beyond the
            // int range give 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The distinct values in their first order; null entries are kept once.
     */
    public static String[] unique(String[] texts) {
        // The LinkedHashSet drops repeats and keeps the first order.
        return new LinkedHashSet<>(Arrays.asList(texts)).toArray(EMPTYSTRINGARRAY);
    }

    public static <T> ArrayList<T> unique(Collection<T> values) {
        return new ArrayList<>(new LinkedHashSet<>(values));
    }

    /**
     * Removes duplicates in place, keeping the first of each.
     */
    public static <T> void uniquefyArrayList(ArrayList<T> list) {
        ArrayList<T> distinct = unique(list);
        list.clear();
        list.addAll(distinct);
    }

    public static int countUnique(Collection<?> values) {
        return new HashSet<>(values).size();
    }

    /**
     * 'a', 'b' for a SQL IN list; "" when there are no values.
     */
    public static String toQuotedString(String[] texts) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts) {
            // Backslashes and single quotes are doubled: O'Neil gives 'O''Neil'. A null element
            // throws.
            sb.append(sb.length() > 0 ? ", " : "").append('\'').append(text.replace("\\", "\\\\").replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    public static String toQuotedString(int[] numbers) {
        StringBuilder sb = new StringBuilder();
        for (int number : numbers) {
            // Numbers are quoted too: {1, 2} gives '1', '2'.
            sb.append(sb.length() > 0 ? ", " : "").append('\'').append(number).append('\'');
        }
        return sb.toString();
    }

    /**
     * 1,2,3 for a SQL IN list.
     */
    public static String integerListToString(Collection<Integer> numbers) {
        StringBuilder sb = new StringBuilder();
        for (Integer number : numbers) {
            sb.append(sb.length() > 0 ? "," : "").append(number);
        }
        return sb.toString();
    }

    /**
     * The numbers of a comma list such as GROUP_CONCAT gives; null or "" give none.
     */
    public static int[] getIdsFromString(String ids) {
        if (isEmpty(ids)) {
            return EMPTYINTARRAY;
        }
        // Blank items are skipped, so "1,,2 " gives [1, 2]; a non-numeric item throws
        // NumberFormatException.
        return Arrays.stream(ids.split(",")).map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    public static int[] integerListToIntArray(Collection<Integer> numbers) {
        return numbers.stream().mapToInt(Integer::intValue).toArray();
    }

    public static Collection<Integer> intArrayToIntegerList(int[] numbers) {
        ArrayList<Integer> list = new ArrayList<>(numbers.length);
        for (int number : numbers) {
            list.add(number);
        }
        return list;
    }

    public static int ceilDivider(int dividend, int divisor) {
        // Rounds up for a positive divisor: 7 and 3 give 3, 6 and 3 give 2, and 0 gives 0.
        return (dividend + divisor - 1) / divisor;
    }

    public static long ceilDivider(long dividend, int divisor) {
        return (dividend + divisor - 1) / divisor;
    }

    public static boolean inArray(int[] numbers, int number) {
        for (int n : numbers) {
            if (n == number) {
                return true;
            }
        }
        return false;
    }

    public static <T> void addArrayToArrayList(ArrayList<T> list, T[] values) {
        list.addAll(Arrays.asList(values));
    }

    public static <T> Collection<T> mergeCollections(Collection<T> first, Collection<T> second) {
        ArrayList<T> merged = new ArrayList<>(first);
        merged.addAll(second);
        return merged;
    }

    /**
     * Splits the numbers into pieces of at most size numbers.
     */
    public static int[][] chunk(int[] numbers, int size) {
        // 7 numbers in pieces of 3 give [3, 3, 1] numbers; an empty array gives no pieces.
        int[][] chunks = new int[ceilDivider(numbers.length, size)][];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = Arrays.copyOfRange(numbers, i * size, Math.min(numbers.length, (i + 1) * size));
        }
        return chunks;
    }

    /**
     * The distinct texts of both arrays.
     */
    public static String[] arrayMerge(String[] first, String[] second) {
        List<String> merged = new ArrayList<>(Arrays.asList(first));
        merged.addAll(Arrays.asList(second));
        // Keeps the first occurrence order, first array before second.
        return unique(merged).toArray(EMPTYSTRINGARRAY);
    }

    public static String decodeUrlValue(String value) {
        // "+" decodes to a space, and %xx sequences decode as UTF-8.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * "pending approval" gives "Pending Approval".
     */
    public static String titleCase(String text) {
        if (isEmpty(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        // The limit -1 keeps empty words, so repeated and trailing spaces survive. The rest of
        // each word is lowercased: "mcDonald" gives "Mcdonald".
        for (String word : text.toLowerCase().split(" ", -1)) {
            sb.append(sb.length() > 0 ? " " : "").append(word.isEmpty() ? word : word.substring(0, 1).toUpperCase() + word.substring(1));
        }
        return sb.toString();
    }
}
