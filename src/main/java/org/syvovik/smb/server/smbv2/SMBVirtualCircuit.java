package org.syvovik.smb.server.smbv2;

import java.util.HashMap;

import org.syvovik.server.auth.ClientInfo;
import org.syvovik.smb.server.VirtualCircuit;

/**
 * SMB Virtual Circuit Class
 */
public final class SMBVirtualCircuit extends VirtualCircuit {

    // Session/tree connection attributes
    private HashMap<String,Object> attributes;

    /**
     * Class constructor
     *
     * @param clInfo ClientInfo
     */
    public SMBVirtualCircuit(ClientInfo clInfo) {
        // addCircuit sets the real id later, when the circuit joins a SMBVirtualCircuitList.
        super(0, clInfo);
    }

    /**
     * Return an object from the attributes map
     *
     * @param key String
     * @return Object
     */
    public final synchronized Object getAttribute(String key) {
        // The map is created on the first setAttribute, so any lookup before that returns null.
        if ( attributes == null)
            return null;
        return attributes.get( key);
    }

    /**
     * Set an object in the attributes map
     *
     * @param key String
     * @param attr Object
     */
    public final synchronized void setAttribute(String key, Object attr) {

        // Create the attributes map, if required
        if ( attributes == null) {
            // The method already holds this monitor, so this block re-enters the same lock.
            synchronized ( this) {
                if ( attributes == null)
                    attributes = new HashMap<String, Object>();
            }
        }

        // Set the attribute
        attributes.put( key, attr);
    }

    /**
     * Return the virtual circuit as a string
     *
     * @return String
     */
    @Override
    public final String toString() {
        StringBuilder str = new StringBuilder();

        str.append("[");
        str.append(getVCNumber());
        str.append(":");
        str.append( getId());

        str.append(",");
        str.append(getClientInformation());
        str.append(",Tree=");
        str.append(getConnectionCount());

        str.append(",Searches=");
        str.append(getSearchCount());

        str.append( ",keys=");
        // Shows zero keys when no attribute has ever been set.
        str.append( attributes != null ? attributes.size() : 0);

        str.append("]");

        return str.toString();
    }
}
