package org.ellatec.datatools.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class provides some useful string-related helper methods.
 *
 * API annotation:
 * The methods of this class are all static, there shouldn't be any need to
 * instantiate this class by user-level/runtime constructor calls, but rather
 * the methods should be accessed directly (public methods) by the class file
 * and method names.
 *
 */
public class StringHelper {

    private StringHelper() {
        // Nothing to initialize.
    }

    /**
     * Replaces all disallowed substrings in the given input string with the
     * given replacement string or character.
     *
     * @param str the input string, ignored if empty
     * @param disallowed disallowed strings that will be replaced, ignored if
     * null or empty
     * @param replacement the replacement for the disallowed characters, this
     * argument can be empty if so desired
     * @return the input string with disallowed characters replaced, or if str
     * is null, null is returned
     */
    public static String replaceDisallowed(String str, List<String> disallowed,
            String replacement) {
        // Null and empty input are returned as given, so the result is null exactly when str is
        // null.
        if (str != null && !str.isEmpty()) {
            // X We do a deep copy:
            String copy = new String(str);
            // X Then we work that copy:
            if (disallowed != null && !disallowed.isEmpty()) {
                // X The 'or'ed regular expression for the disallowed Strings:
                String regex = "";
                boolean firstDisallowed = true;
                // Alternatives are tried in list order at each position, so longer strings should
                // come first: with ["a", "ab"] and "_", "abc" becomes "_bc", not "_c".
                for (String curDis : disallowed) {
                    if (firstDisallowed) {
                        // Quoting makes regex metacharacters in the disallowed strings match
                        // literally.
                        regex = regex + Pattern.quote(curDis);
                        firstDisallowed = false;
                    } else {
                        regex = regex + "|" + Pattern.quote(curDis);
                    }
                }
                // The replacement is quoted before replaceAll, so '$' and '\' in it are taken
                // literally.
                copy = copy.replaceAll(regex, Matcher.quoteReplacement(replacement));
                return copy;
            } else { // disallowed == null || disallowed.isEmpty()
                return copy;
            }
        } else { // (str == null || str.isEmpty())
            return str;
        }
    } // end of replaceDisallowed(String,List,String)

    /**
     * Replaces the given disallowed substring in the given input string with
     * the given replacement string or character.
     *
     * @param str the input string, ignored if empty
     * @param disallowed disallowed string that will be replaced, ignored if
     * null or empty
     * @param replacement the replacement for the disallowed characters, this
     * argument can be empty if so desired
     * @return the input string with disallowed characters replaced, or if str
     * is null, null is returned
     */
    public static String replaceDisallowed(String str, String disallowed,
            String replacement) {
        if (str != null && !str.isEmpty()) {
            // X We do a deep copy:
            String copy = new String(str);
            // X Then we work that copy:
            if (disallowed != null && !disallowed.isEmpty()) {
                String regex = Pattern.quote(disallowed);
                // The same '$' and '\' rule for the replacement applies here.
                copy = copy.replaceAll(regex, Matcher.quoteReplacement(replacement));
            }
            return copy;
        } else { // (str == null || str.isEmpty())
            return str;
        }
    }

}
