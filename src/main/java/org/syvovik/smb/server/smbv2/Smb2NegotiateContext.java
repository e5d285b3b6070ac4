package org.syvovik.smb.server.smbv2;

import java.util.ArrayList;
import java.util.List;

import org.syvovik.smb.DialectSelector;
import org.syvovik.smb.dcerpc.UUID;
import org.syvovik.smb.server.NegotiateContext;

/**
 * SMB2 Negotiate Context Request Class
 *
 * <p>Contains the details from an SMB2 negotiate request/response context block.
 *
 */
public final class Smb2NegotiateContext extends NegotiateContext {

    // Server capabilities and security mode
    private long capabilities;
    private int maxReadSize;
    private int securityMode;

    // Client GUID
    private UUID clientGuid;

    // Preauth integrity hash algorithm, salt and selected encryption cipher types
    private int hashAlgorithm;
    /**
     * Null means no salt was supplied, and hasSalt tests exactly that.
     */
    private byte[] salt;

    /**
     * Created lazily on the first addCipherType, so getCipherTypes returns null until then.
     */
    private List<Integer> cipherTypes;

    // Priority
    private int priority;

    /**
     * Class constructor
     */
    public Smb2NegotiateContext() {

        // Create the dialect selector
        super( new DialectSelector());
    }

    /**
     * Return the capabilities flags
     *
     * @return long
     */
    public final long getCapabilities() { return capabilities; }

    /**
     * Set the capabilities flags
     *
     * @param caps long
     */
    public final void setCapabilities( long caps) { capabilities = caps; }

    /**
     * Return the maximum read size
     *
     * @return int
     */
    public final int getMaxReadSize() { return maxReadSize; }

    /**
     * Set the maximum read size
     *
     * @param maxRead int
     */
    public final void setMaxReadSize( int maxRead) { maxReadSize = maxRead; }

    /**
     * Return the security mode
     *
     * @return int
     */
    public final int getSecurityMode() { return securityMode; }

    /**
     * Set the security mode
     *
     * @param secMode int
     */
    public final void setSecurityMode( int secMode) { securityMode = secMode; }

    /**
     * Set the client guid
     *
     * @param guid UUID
     */
    public final void setClientGuid( UUID guid) { clientGuid = guid; }

    /**
     * Check if there is a hash algorithm in the v3.1.1 request
     *
     * @return boolean
     */
    public final boolean hasHashAlgorithm() { return hashAlgorithm != 0 ? true : false; }

    /**
     * Return the hash algorithm
     *
     * @return int
     */
    public final int getHashAlgorithm() { return hashAlgorithm; }

    /**
     * Set the hash algorithm
     *
     * @param algor int
     */
    public final void setHashAlgorithm( int algor) { hashAlgorithm = algor; }

    /**
     * Check if a v3.1.1 salt is present
     *
     * @return boolean
     */
    public final boolean hasSalt() { return salt != null ? true : false; }

    /**
     * Return the salt bytes, or null if there is no salt
     *
     * @return byte[]
     */
    public final byte[] getSalt() { return salt; }

    /**
     * Set the salt
     *
     * @param saltBytes byte[]
     */
    public final void setSalt( byte[] saltBytes) { salt = saltBytes; }

    /**
     * Return the supported cipher count
     *
     * @return int
     */
    public final int getCipherTypeCount() { return cipherTypes == null ? 0 : cipherTypes.size(); }

    /**
     * Return the supbported cipher type list
     *
     * @return List of Integer values
     */
    public final List<Integer> getCipherTypes() { return cipherTypes; }

    /**
     * Add a supported cipher type
     *
     * @param ciphType int
     */
    public final void addCipherType( int ciphType) {
        if ( cipherTypes == null)
            cipherTypes = new ArrayList<Integer>();
        cipherTypes.add( ciphType);
    }

    /**
     * Clear the supported cipher list
     */
    public final void clearCipherTypes() {
        // Clearing keeps the list object, so the count drops to 0 but the list no longer returns
        // null.
        if ( cipherTypes != null)
            cipherTypes.clear();
    }

    /**
     * Set the priority value
     *
     * @param prio int
     */
    public final void setPriority( int prio) { priority = prio; }

    /**
     * Return the request details as a string
     *
     * @return String
     */
    public final String toString() {
        StringBuffer str = new StringBuffer();

        str.append("[NegCtx dialects=");
        // Dialects may still be null when this is printed.
        if ( getDialects() != null)
            str.append( getDialects().toString());
        else
            str.append( "null");

        str.append(", secMode=0x");
        str.append( Integer.toHexString( securityMode));

        str.append(", clientGUID=");
        if ( clientGuid != null)
            str.append( clientGuid.toString());
        else
            str.append( "null");

        // A hash algorithm value of 0 counts as absent and is not printed.
        if ( hasHashAlgorithm())
        {
            str.append(", v3 hashAlg=");
            str.append( hashAlgorithm);
        }

        // Only the count of cipher types is shown, not the values.
        if ( getCipherTypeCount() > 0)
        {
            str.append(", v3 cipher types=");
            str.append( getCipherTypeCount());
        }

        // The priority is printed only when it is positive.
        if ( priority > 0) {
            str.append(", priority=");
            str.append( priority);
        }

        str.append("]");

        return str.toString();
    }
}
