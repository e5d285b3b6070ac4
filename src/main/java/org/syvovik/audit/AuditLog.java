package org.syvovik.audit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Audit Log Class
 *
 * <p>Writes audit records to a file, one a line, or to the console when no file is given.
 */
public class AuditLog implements AuditInterface {

    private final PrintWriter m_out;

    /**
     * Class constructor
     *
     * @param fileName String, null for the console
     * @exception IOException Failed to open the file
     */
    public AuditLog(String fileName) throws IOException {
        if (fileName == null || fileName.length() == 0)
            m_out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
        else
            m_out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8), true);
    }

    @Override
    public synchronized void println(String record) {
        m_out.println(record);
    }
}
