package org.syvovik.smb.server.smbv2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.syvovik.server.SrvSession;
import org.syvovik.server.auth.ClientInfo;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.VirtualCircuit;
import org.syvovik.smb.server.VirtualCircuitList;

/**
 * Virtual Circuit List Class
 *
 */
public final class SMBVirtualCircuitList implements VirtualCircuitList {

    /**
     * Circuits are keyed by the id that addCircuit assigns, and only ids handed out there are ever
     * stored.
     */
    private Map<Integer, VirtualCircuit> circuits;

    // Counter used to allocate the next circuit id
    private int nextId = 1;
    /**
     * addCircuit refuses to add once the map holds this many circuits.
     */
    private int maxCircuits = 50;

    /**
     * Class constructor
     */
    public SMBVirtualCircuitList() {
        // Default to a maximum of 50 virtual circuits
        maxCircuits = 50;
        circuits = new HashMap<Integer, VirtualCircuit>(2);
    }

    /**
     * Create a new virtual circuit
     *
     * @param vcNum int
     * @param client ClientInfo
     * @return VirtualCircuit
     */
    public final VirtualCircuit createVirtualCircuit(int vcNum, ClientInfo client) {
        // The new circuit is not added to the list here; addCircuit sets its id and stores it.
        return new SMBVirtualCircuit(client);
    }

    /**
     * Return the current maximum virtual circuits
     *
     * @return int
     */
    public final int getMaximumVirtualCircuits() {
        return maxCircuits;
    }

    /**
     * Add a virtual circuit to the list
     *
     * @param vcircuit VirtualCircuit
     * @return Assigned id of the circuit
     */
    public final synchronized int addCircuit(VirtualCircuit vcircuit) {

        // Recreate the map if it is missing so that adding a circuit never fails on a null map.
        if ( circuits == null)
            circuits = new HashMap<Integer, VirtualCircuit>(2);

        // Check if the maximum circuit limit has been reached
        if (circuits.size() == getMaximumVirtualCircuits())
            return -1;

        // Generate a new circuit id, and make sure it is not already in use
        int id = nextId++ & 0xFFFF;
        // Ids are masked to 16 bits to fit the circuit field of CircuitKeys. The counter wraps
        // after 65536 ids, so 0 can occur, and ids still in use are skipped. The loop always ends
        // because at most maxCircuits ids can be in use.
        while ( circuits.containsKey( id))
            id = nextId++ & 0xFFFF;

        // Set the circuit id
        vcircuit.setId( id);

        // Add the circuit to the list
        circuits.put( id, vcircuit);
        // Callers get -1 instead when the list is full.
        return id;
    }

    /**
     * Find the required virtual circuit
     *
     * @param id int
     * @return VirtualCircuit
     */
    public final synchronized VirtualCircuit findCircuit(int id) {

        // Find the required virtual circuit in the list
        if ( circuits == null)
            return null;
        // Returns null for an unknown id.
        return circuits.get( id);
    }

    /**
     * Remove a virtual circuit
     *
     * @param id int
     * @param curSess SrvSession
     */
    public final synchronized void removeCircuit(int id, SrvSession curSess) {

        VirtualCircuit vc;

        if ( circuits == null)
            return;

        // Close and remove the circuit, if found
        if ((vc = circuits.get( id)) != null) {
            // The circuit is closed before it is removed, so close runs while it can still be
            // found. Removing an unknown id does nothing.
            vc.closeCircuit( curSess);
            circuits.remove( id);
        }
    }

    /**
     * Return the count of active virtual circuits
     *
     * @return int
     */
    public final synchronized int getCircuitCount() {
        // Reports zero when the map has not been created.
        if ( circuits != null)
            return circuits.size();
        return 0;
    }

    /**
     * Clean up the list by closing all active circuits.
     *
     * @param sess SMBSrvSession
     */
    public final synchronized void clearCircuitList( SMBSrvSession sess) {

        if ( circuits != null) {

            // If we are not shutting down then set the client details and current user so that the authenticator
            // can handle the cleanup
            Iterator<VirtualCircuit> vcIter = circuits.values().iterator();

            // Every circuit is closed first, and the map is cleared once at the end rather than by
            // removing entries during iteration.
            while (vcIter.hasNext()) {

                // Get the current virtual circuit
                VirtualCircuit vc = vcIter.next();

                // Set the client information for the circuit
                if ( sess.isShutdown() == false) {
                    // Outside shutdown, the session and authenticator take on this circuit's
                    // client before closeCircuit, so the cleanup runs as that client.
                    sess.setClientInformation(vc.getClientInformation());
                    sess.getSMBServer().getSMBAuthenticator().setCurrentUser(vc.getClientInformation());
                }

                // Debug
                if ( sess.hasDebug(SMBSrvSession.Dbg.STATE))
                    sess.debugPrintln("  Cleanup vc=" + vc);

                // Close the virtual circuit
                vc.closeCircuit( sess);
            }

            // Clear the list
            circuits.clear();
        }
    }

    /**
     * Use a custom toString() method to output the virtual circuit list details
     *
     * @return String
     */
    @Override
    public final String toString() {

        // The output looks like [VCs=2/50], the active count over the maximum.
        StringBuilder str = new StringBuilder();

        str.append("[VCs=");
        str.append(getCircuitCount());
        str.append("/");
        str.append(getMaximumVirtualCircuits());

        str.append("]");

        return str.toString();
    }
}
