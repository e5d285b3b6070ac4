package org.syvovik.smb.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.syvovik.server.SrvSession;
import org.syvovik.server.auth.ClientInfo;
import org.syvovik.server.core.SharedDevice;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TooManyConnectionsException;
import org.syvovik.server.filesys.TreeConnection;

/**
 * Virtual Circuit Class
 *
 * <p>A logged on user of a session, with the tree connections that user has made.
 */
public class VirtualCircuit {

    // Maximum number of tree connections on a circuit
    public static final int MaxConnections = 256;

    private final int m_vcNum;
    private int m_id = -1;
    private ClientInfo m_clientInfo;
    private boolean m_loggedOn = true;

    // Tree connections, by tree id
    private final Map<Integer, TreeConnection> m_connections = new HashMap<>();
    private int m_nextTreeId = 1;

    /**
     * Class constructor
     *
     * @param vcNum int
     * @param cInfo ClientInfo
     */
    public VirtualCircuit(int vcNum, ClientInfo cInfo) {
        m_vcNum = vcNum;
        m_clientInfo = cInfo;
    }

    public final int getVCNumber() {
        return m_vcNum;
    }

    public final int getId() {
        return m_id;
    }

    public final void setId(int id) {
        m_id = id;
    }

    public final ClientInfo getClientInformation() {
        return m_clientInfo;
    }

    public final void setClientInformation(ClientInfo cInfo) {
        m_clientInfo = cInfo;
    }

    public final void setLoggedOn(boolean loggedOn) {
        m_loggedOn = loggedOn;
    }

    /**
     * Connect to a share, and return the tree id
     *
     * @param shrDev SharedDevice
     * @return int
     * @exception TooManyConnectionsException No free tree ids
     */
    public final synchronized int addConnection(SharedDevice shrDev) throws TooManyConnectionsException {
        if (m_connections.size() >= MaxConnections)
            throw new TooManyConnectionsException();

        int treeId = m_nextTreeId;
        while (m_connections.containsKey(treeId) || treeId <= 0)
            treeId = treeId >= 0xFFFF ? 1 : treeId + 1;
        m_nextTreeId = treeId + 1;

        TreeConnection tree = new TreeConnection(shrDev);
        tree.setId(treeId);
        m_connections.put(treeId, tree);
        return treeId;
    }

    public final synchronized TreeConnection findConnection(int treeId) {
        return m_connections.get(treeId);
    }

    /**
     * Remove a tree connection, closing its open files
     *
     * @param treeId int
     * @param sess SrvSession
     */
    public final void removeConnection(int treeId, SrvSession sess) {
        TreeConnection tree;
        synchronized (this) {
            tree = m_connections.remove(treeId);
        }
        if (tree != null)
            tree.closeConnection(sess);
    }

    /**
     * Remove all the tree connections
     *
     * @param sess SrvSession
     */
    public final void removeAllConnections(SrvSession sess) {
        List<Integer> ids;
        synchronized (this) {
            ids = new ArrayList<>(m_connections.keySet());
        }
        for (int treeId : ids)
            removeConnection(treeId, sess);
    }

    public final synchronized int getConnectionCount() {
        return m_connections.size();
    }

    /**
     * Return the number of searches open on the circuit's files
     *
     * @return int
     */
    public final synchronized int getSearchCount() {
        int cnt = 0;
        for (TreeConnection tree : m_connections.values())
            for (NetworkFile file : tree.getOpenFiles())
                cnt += file.getSearchCount();
        return cnt;
    }

    /**
     * Close the circuit, its tree connections and files
     *
     * @param sess SrvSession
     */
    public void closeCircuit(SrvSession sess) {
        removeAllConnections(sess);
        m_loggedOn = false;
    }

    @Override
    public String toString() {
        return "[VC " + m_vcNum + ":" + m_id + "," + m_clientInfo + ",trees=" + getConnectionCount() + "]";
    }
}
