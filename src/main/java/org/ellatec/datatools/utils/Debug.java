package org.ellatec.datatools.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/** Auxiliary class to provide both string and numeric debug output messages
 * (via the static println and print methods), and optionally storage of the
 * output to a file (see the logfilename static String, together with the
 * doAppendLogfile and copyToLogfile booleans, usually these would be provided
 * via a change to a copy of the source code).
 *
 * A numeric level is assigned to each output message so that only the important
 * messages are printed out in non-debug mode (see the <blocktype>Level static
 * ints compared to each output's debug level in the println and print methods).
 *
 * Also note that a consistent prefix string is prepended to each line of
 * output by println.
 *
 * As things currently stand, output messages longer than one line should be
 * constructed by repeated calls with print only, and only at the end with
 * println? Unless, of course, the message is pre-written into a single string
 * using your favorite OS-independent method, such as the StringBuilder or
 * java.io.StringWriter/java.io.PrintWriter pair...
 *
 * STATIC FUNCTIONS:
 * makeOut - creates the console output printer
 *
 * makeOut2 - creates the logfile output printer, handling IO exceptions
 *
 * println - print a string to the debug output
 *
 * print - like the above, but without the line break and without the prefix.
 *
 * printPrefix - prints only the prefix string.
 *
 * getPrefix - returns the static prefix string value
 *
 * newline - returns the "line.separator" system property, i.e. \n or \r\n
 * as needed.
 *
 */
public final class Debug {

    // X Note the use of constants in the booleans (current alternative would
    // be to simply wrap any useages in if statements, creating a mess of if
    // statements, or re-initialize the final booleans in a static method...)
    /** Should we copy the debug output to a text file in a PWD-ish location?*/
    public final static boolean copyToLogfile = true;
    /**
     * Relative name, so the file lands in the process working directory; with appending on, every
     * run adds to the same file.
     */
    public final static String logfileName = "ELLATEC_Analysis_Debug.log";
    /** Only used if copyToLogfile == true, and if the logfile already exists
     * (if it doesn't exist, we always create a new one). */
    public final static boolean doAppendLogfile = true;

    /** This is the prefix that is printed with every line of debug output
     * printed by println (and by printPrefix). Note that mixing up the println
     * and print methods may lead to a prefix being printed at the wrong places
     * in the ouput...*/
    private final static String prefixStr = "ELLATEC Analysis: ";

    // X The output streams (console, and logfile if any):
    public final static PrintStream out = makeOut();
    /**
     * The three booleans and logfileName are compile-time constants, so makeOut2 sees their values
     * here during class initialization; if they become computed values they must be declared above
     * this line.
     */
    public final static PrintStream out2 = makeOut2();

    // X Verbosity levels are laid forth below:

    // X The outLevel is the threshold value for what messages are enabled,
    // change this to enable(& disable to get a better eye) debug messages of
    //  certain level
    /** The tempLevel should be exclusively used while working on some section
     * of the code, and in all commits the lines with this level should have
     * been rewritten to use permanent debug output levels (if they are truly
     * permanent). */
    public final static int tempLevel = 1;
    /** This is the lowest normal permanent debug level. */
    public final static int quietLevel = 10;
    /** Equal to the default output level, intended for such messages that
     * might be useful when trying to debug the actual software. */
    public final static int normalLevel = 500;
    /** The verbose debug should be for such messages that provide information
     * of the behavior of the software for the user/administrator */
    public final static int verboseLevel = 1000;
    /**
     * With outLevel at normalLevel (500), tempLevel, quietLevel and normalLevel messages print,
     * while verboseLevel (1000) and superverboseLevel (5000) are dropped.
     */
    public final static int superverboseLevel = 5000;

    /** Only debug messages with a level lower than or equal to this level will
     * get printed. */
    private final static int outLevel = normalLevel;

    /** Provides the output stream (the console/shell output). */
    public static final PrintStream makeOut() {
        return System.out;
    }

    /** Provides the logfile stream if such is wanted (see the related flags
     * above). If the logfile is not wanted or cannot be created, null is
     * returned. */
    public static final PrintStream makeOut2() {
        // Returns null both when file logging is off and when opening fails; every writer checks
        // out2 for null, so output then goes to the console only.
        if (Debug.copyToLogfile) {
            try {
                PrintStream tempOut = new PrintStream(
                        new FileOutputStream(Debug.logfileName,
                                Debug.doAppendLogfile));
                // X Couldn't find an oldstyle way of providing the file
                // creation date, the NIO Paths stuff does however provide
                // such... note that the printing of the date may not be
                // entirely OS-independent
                Date curDate = new java.util.Date(System.currentTimeMillis());
                // The blank lines separate this run's header from earlier runs' output in an
                // appended file.
                tempOut.println();
                tempOut.println();
                tempOut.println();
                tempOut.println();
                tempOut.println("ELLATEC Analysis run debug output to file, "
                        + "started at: ");
                tempOut.println(curDate.toString());
                return tempOut;
            } catch (IOException e) {
                // Reported on stderr directly because Debug itself is still initializing at this
                // point.
                System.err.println("ERROR: could not create debug output file"
                        + ".");
                return null;
            }
        } else {
            return null;
        }
    }

    /** Prints the String-type message parameter (if the level of the message is
     * low enough such that it gets printed in the current outLevel) with a line
     * break. */
    public final static void println(String str, int level) {
        // Lower numbers are more important: a message prints when its level is at most outLevel,
        // e.g. 10 prints and 1000 does not under 500.
        if (level <= Debug.outLevel) {
            Debug.out.println(Debug.prefixStr + str);
            if (Debug.out2 != null) {
                Debug.out2.println(Debug.prefixStr + str);
            }
        }
    }

    /** Line break only. */
    public final static void println(int level) {
        // Gated like the other printers, so a line break at a suppressed level leaves a line
        // started at a printed level unterminated.
        if (level <= Debug.outLevel) {
            Debug.out.println();
            if (Debug.out2 != null) {
                Debug.out2.println();
            }
        }
    }

    /** Prints the String-type message parameter (if the level of the message is
     * low enough such that it gets printed in the current outLevel) without a
     * line break. */
    public final static void print(String str, int level) {
        if (level <= Debug.outLevel) {
            // No prefix here; to build one prefixed line from pieces, call printPrefix, then
            // print, then println(int).
            Debug.out.print(str);
            if (Debug.out2 != null) {
                Debug.out2.print(str);
            }
        }
    }

    /** Prints the prefix string which is prepended to every line of the debug
     * output (if it gets printed in the current outLevel). */
    public final static void printPrefix(int level) {
        if (level <= Debug.outLevel) {
            Debug.out.print(Debug.prefixStr);
            if (Debug.out2 != null) {
                Debug.out2.print(Debug.prefixStr);
            }
        }
    }

    /** Returns the prefix string used for the debug output. */
    public final static String getPrefix() {
        return Debug.prefixStr;
    }

    /** Returns the OS-dependent end of line marker. */
    public final static String newline() {
        return System.getProperty("line.separator");
    }

    /** There isn't really much to clean up here. Maybe the file should be
     * closed? */
    @Override
    public final void finalize() {
        // Nothing to finalize.
    }
}
