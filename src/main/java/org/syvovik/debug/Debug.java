package org.syvovik.debug;

import java.io.PrintStream;

/**
 * Debug Output Class
 *
 * <p>Server wide debug output, written to the console.
 */
public final class Debug {

    // Output stream for debug messages
    private static PrintStream m_out = System.out;

    private Debug() {
    }

    /**
     * Set the stream that debug output goes to
     *
     * @param out PrintStream
     */
    public static void setOutput(PrintStream out) {
        m_out = out;
    }

    public static void print(String str) {
        m_out.print(str);
        m_out.flush();
    }

    public static void println(String str) {
        m_out.println(str);
        m_out.flush();
    }

    /**
     * Output an exception and its stack trace
     *
     * @param ex Throwable
     */
    public static void println(Throwable ex) {
        ex.printStackTrace(m_out);
        m_out.flush();
    }
}
