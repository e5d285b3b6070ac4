package org.syvovik.smb.server;

import org.syvovik.server.auth.AuthenticatorException;
import org.syvovik.smb.Dialect;
import org.syvovik.smb.DialectSelector;
import org.syvovik.util.DataPacker;

/**
 * SMB v1 Parser Class
 *
 * <p>Reads the SMB1 negotiate request that clients send to find out whether the server speaks
 * SMB2: the dialect strings it offers are mapped to dialect ids. No other SMB1 request is served.
 */
public class SMBV1Parser extends SMBParser {

    // SMB1 header fields
    private static final int COMMAND  = 4;
    private static final int STATUS   = 5;
    private static final int FLAGS    = 9;
    private static final int WORDCNT  = 32;

    // Negotiate command code
    public static final int Negotiate = 0x72;

    /**
     * Class constructor
     *
     * @param buf byte[]
     * @param offset int
     */
    public SMBV1Parser(byte[] buf, int offset) {
        super(buf, offset);
        m_reqOffset = 4;
    }

    @Override
    public SMBSrvPacket.Version isType() {
        return SMBSrvPacket.Version.V1;
    }

    @Override
    public String getName() {
        return "SMBv1";
    }

    /**
     * Return the command code
     *
     * @return int
     */
    public final int getCommand() {
        return m_smbbuf[m_reqOffset + COMMAND] & 0xFF;
    }

    /**
     * Parse the negotiate request, the dialect strings that the client offers
     *
     * @param sess SMBSrvSession
     * @return NegotiateContext
     * @exception SMBSrvException Not a valid negotiate request
     */
    @Override
    public NegotiateContext parseNegotiateRequest(SMBSrvSession sess) throws SMBSrvException {
        if (getCommand() != Negotiate || getReceivedLength() < m_reqOffset + WORDCNT + 3)
            throw new SMBSrvException(0xC000000D);

        int wordCnt = m_smbbuf[m_reqOffset + WORDCNT] & 0xFF;
        int pos = m_reqOffset + WORDCNT + 1 + wordCnt * 2;
        int byteCnt = DataPacker.getIntelShort(m_smbbuf, pos);
        pos += 2;
        int end = Math.min(pos + byteCnt, getReceivedLength());

        DialectSelector dialects = new DialectSelector();
        while (pos < end) {

            // Each dialect is a buffer format byte of 2 and a null terminated string
            if (m_smbbuf[pos++] != 2)
                throw new SMBSrvException(0xC000000D);
            int strEnd = pos;
            while (strEnd < end && m_smbbuf[strEnd] != 0)
                strEnd++;
            int id = Dialect.DialectStringToId(new String(m_smbbuf, pos, strEnd - pos, java.nio.charset.StandardCharsets.US_ASCII));
            if (id != -1)
                dialects.AddDialect(id);
            pos = strEnd + 1;
        }

        if (sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
            sess.debugPrintln("SMB v1 Negotiate dialects=" + dialects);
        return new NegotiateContext(dialects);
    }

    /**
     * Pack an SMB1 negotiate response. No SMB1 dialect is served, so the response selects none.
     *
     * @param server SMBServer
     * @param sess SMBSrvSession
     * @param pkt SMBSrvPacket
     * @param dialect int
     * @param negCtx NegotiateContext
     * @exception AuthenticatorException Authenticator error
     * @exception SMBSrvException SMB error
     */
    @Override
    public void packNegotiateResponse(SMBServer server, SMBSrvSession sess, SMBSrvPacket pkt, int dialect, NegotiateContext negCtx)
            throws AuthenticatorException, SMBSrvException {
        DataPacker.putZeros(m_smbbuf, m_reqOffset + STATUS, 4);
        m_smbbuf[m_reqOffset + FLAGS] |= (byte) 0x80;
        m_smbbuf[m_reqOffset + WORDCNT] = 1;
        m_pos = WORDCNT + 1;
        packWord(0xFFFF);
        packWord(0);
    }

    @Override
    public SessionState nextStateForDialect(int dialect) {
        return SessionState.SMB_SESSSETUP;
    }

    @Override
    public int getLength() {
        return m_pos + m_reqOffset - 4;
    }

    @Override
    public void buildErrorResponse(int errClass, int errCode, ProtocolHandler proto) {
        DataPacker.putIntelInt(errCode, m_smbbuf, m_reqOffset + STATUS);
        m_smbbuf[m_reqOffset + FLAGS] |= (byte) 0x80;
        m_smbbuf[m_reqOffset + WORDCNT] = 0;
        m_pos = WORDCNT + 1;
        packWord(0);
    }
}
