package org.syvovik.smb.server;

import org.syvovik.server.SrvSession;
import org.syvovik.server.auth.ClientInfo;

/**
 * Virtual Circuit List Interface
 *
 * <p>The virtual circuits (logged on users) of a session.
 */
public interface VirtualCircuitList {

    VirtualCircuit createVirtualCircuit(int vcNum, ClientInfo client);

    int getMaximumVirtualCircuits();

    /**
     * Add a circuit and return its id, or -1 if the list is full
     *
     * @param vcircuit VirtualCircuit
     * @return int
     */
    int addCircuit(VirtualCircuit vcircuit);

    VirtualCircuit findCircuit(int id);

    void removeCircuit(int id, SrvSession sess);

    int getCircuitCount();

    void clearCircuitList(SMBSrvSession sess);
}
