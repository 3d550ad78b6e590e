package co.uk.dralavan.compliance.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class StringUtils {
    private StringUtils() {}

    /**
     * Will return a formatted string list as per the SQL standards.
     */
    public static String generateCommaSepListWrappedInBrackets(List<String> values){
        // Values are wrapped in single quotes as given. Example: [a, b] gives ('a','b'), and an
        // empty list gives ().
        return values.stream().map(s -> "'" + s + "'").collect(Collectors.joining(",", "(", ")"));
    }

    /**
     * Uses a 'loose' check to match regex, it will clean up the string and then find list items.
     *
     * Works with square brackets, 'speech-marks' and plain text.
     * Work with spaces between items (will trim)
     *
     * <p><code>[A,B] -> ["A", "B"]</code></p>
     * <p><code>["A","B"] -> ["A", "B"]</code></p>
     * <p><code>'A','B' -> ["A", "B"]</code></p>
     * <p><code>A, B -> ["A", "B"]</code></p>
     *
     * @param str
     * @return
     */
    public static List<String> parseStringToStringList(String str) {
        // The greedy patterns drop everything up to the last '[' and from the first ']'. All
        // double and single quotes are removed, including any inside items. Example: x[A, B]y
        // becomes "A, B".
        str = str.replaceAll(".*\\[","").replaceAll("\\].*", "").replace("\"", "").replace("'","");

        // String.split drops trailing empty items but keeps inner ones. Example: "A,,B" gives A,
        // "", B.
        return (str.isEmpty()) ? Collections.emptyList() : Arrays.stream(str.split(",")).map(String::trim).collect(Collectors.toList());
    }


}
