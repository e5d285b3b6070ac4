package org.syvovik.server.auth.spnego;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * DER Encoding Class
 *
 * <p>The small part of ASN.1 DER that SPNEGO tokens use: tag-length-value items with a one byte tag and
 * a definite length. Items are built from their encoded contents, and read back with a Reader.
 */
final class DER {

    // Universal tags
    static final int OCTETSTRING = 0x04;
    static final int OID = 0x06;
    static final int ENUMERATED = 0x0A;
    static final int SEQUENCE = 0x30;

    // GSS-API initial context token, [APPLICATION 0] constructed
    static final int APPLICATION0 = 0x60;

    private DER() {
    }

    /**
     * Return the tag of a constructed context specific item, [n]
     *
     * @param n int
     * @return int
     */
    static int context(int n) {
        return 0xA0 + n;
    }

    /**
     * Encode an item from a tag and the encoded parts of its contents
     *
     * @param tag int
     * @param parts byte[]...
     * @return byte[]
     */
    static byte[] encode(int tag, byte[]... parts) {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        for (byte[] part : parts)
            contents.writeBytes(part);
        int len = contents.size();

        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 6);
        out.write(tag);

        // Short form length below 128, else long form with the number of length bytes first
        if (len < 0x80)
            out.write(len);
        else {
            int cnt = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 + cnt);
            for (int i = cnt - 1; i >= 0; i--)
                out.write(len >> (i * 8));
        }
        out.writeBytes(contents.toByteArray());
        return out.toByteArray();
    }

    /**
     * Encode an object identifier item
     *
     * @param oid Oid
     * @return byte[]
     */
    static byte[] encodeOid(Oid oid) {
        try {
            return oid.getDER();
        }
        catch (GSSException ex) {
            throw new IllegalArgumentException("Invalid OID " + oid, ex);
        }
    }

    /**
     * DER Reader Class
     *
     * <p>Reads the items in a range of a buffer, one after another.
     */
    static final class Reader {

        private final byte[] m_buf;
        private int m_pos;
        private final int m_end;

        // Start and end of the item being read
        private int m_itemStart;
        private int m_contentStart;
        private int m_contentEnd;

        /**
         * Class constructor
         *
         * @param buf byte[]
         * @param off int
         * @param len int
         */
        Reader(byte[] buf, int off, int len) {
            m_buf = buf;
            m_pos = off;
            m_end = off + len;
        }

        /**
         * Check if there are more items
         *
         * @return boolean
         */
        boolean hasMore() {
            return m_pos < m_end;
        }

        /**
         * Return the tag of the next item, without reading it
         *
         * @return int
         * @exception IOException No more items
         */
        int peekTag() throws IOException {
            if (m_pos >= m_end)
                throw new IOException("DER item missing");
            return m_buf[m_pos] & 0xFF;
        }

        /**
         * Read the next item, which must have the given tag, and return a reader for its contents
         *
         * @param tag int
         * @return Reader
         * @exception IOException Wrong tag or bad length
         */
        Reader enter(int tag) throws IOException {
            readItem(tag);
            return new Reader(m_buf, m_contentStart, m_contentEnd - m_contentStart);
        }

        /**
         * Read the next item, which must have the given tag, and return a copy of its contents
         *
         * @param tag int
         * @return byte[]
         * @exception IOException Wrong tag or bad length
         */
        byte[] readContents(int tag) throws IOException {
            readItem(tag);
            return Arrays.copyOfRange(m_buf, m_contentStart, m_contentEnd);
        }

        /**
         * Read the next item, which must have the given tag, and return a copy of the whole item, tag and
         * length included
         *
         * @param tag int
         * @return byte[]
         * @exception IOException Wrong tag or bad length
         */
        byte[] readEncoded(int tag) throws IOException {
            readItem(tag);
            return Arrays.copyOfRange(m_buf, m_itemStart, m_contentEnd);
        }

        /**
         * Read an object identifier item
         *
         * @return Oid
         * @exception IOException Not a valid object identifier
         */
        Oid readOid() throws IOException {
            readItem(OID);
            try {
                return new Oid(Arrays.copyOfRange(m_buf, m_itemStart, m_contentEnd));
            }
            catch (GSSException ex) {
                throw new IOException("Invalid OID", ex);
            }
        }

        /**
         * Skip the next item, whatever its tag
         *
         * @exception IOException Bad length
         */
        void skip() throws IOException {
            readItem(-1);
        }

        /**
         * Read the tag and length of the next item, and move past it
         *
         * @param tag int, the expected tag or -1 for any
         * @exception IOException Wrong tag or bad length
         */
        private void readItem(int tag) throws IOException {
            int actual = peekTag();
            if (tag != -1 && actual != tag)
                throw new IOException("DER tag 0x" + Integer.toHexString(actual) + ", expected 0x" + Integer.toHexString(tag));
            m_itemStart = m_pos;
            int pos = m_pos + 1;
            if (pos >= m_end)
                throw new IOException("DER length missing");

            // Short or long form length
            int len = m_buf[pos++] & 0xFF;
            if (len >= 0x80) {
                int cnt = len - 0x80;
                if (cnt == 0 || cnt > 4 || pos + cnt > m_end)
                    throw new IOException("Invalid DER length");
                len = 0;
                for (int i = 0; i < cnt; i++)
                    len = (len << 8) + (m_buf[pos++] & 0xFF);
            }
            if (len < 0 || len > m_end - pos)
                throw new IOException("DER length beyond the data");
            m_contentStart = pos;
            m_contentEnd = pos + len;
            m_pos = m_contentEnd;
        }
    }
}
