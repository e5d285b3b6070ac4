package org.syvovik.smb;

/**
 * PC Share Class
 *
 * <p>Splits a UNC path of the form \\node\share into the node and share names.
 */
public class PCShare {

    private final String m_nodeName;
    private final String m_shareName;

    /**
     * Class constructor
     *
     * @param uncPath String
     * @exception InvalidUNCPathException Not a \\node\share path
     */
    public PCShare(String uncPath) throws InvalidUNCPathException {
        if (uncPath == null || uncPath.startsWith("\\\\") == false)
            throw new InvalidUNCPathException(uncPath);
        String path = uncPath.substring(2);
        int pos = path.indexOf('\\');
        if (pos <= 0 || pos == path.length() - 1)
            throw new InvalidUNCPathException(uncPath);
        m_nodeName = path.substring(0, pos);
        String share = path.substring(pos + 1);
        int end = share.indexOf('\\');
        m_shareName = end == -1 ? share : share.substring(0, end);
        if (m_shareName.length() == 0)
            throw new InvalidUNCPathException(uncPath);
    }

    public final String getNodeName() {
        return m_nodeName;
    }

    public final String getShareName() {
        return m_shareName;
    }

    @Override
    public String toString() {
        return "\\\\" + m_nodeName + "\\" + m_shareName;
    }
}
