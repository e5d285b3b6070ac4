package org.syvovik.smb.server.smbv2;

import org.syvovik.server.filesys.CreateDisposition;
import org.syvovik.server.filesys.FileOpenParams;
import org.syvovik.smb.ImpersonationLevel;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.SharingMode;

/**
 * Create Context Type Class
 *
 * <p>Extends the file open parameters to include the lease/oplock request
 */
public final class CreateContextType extends FileOpenParams {

    // SMB create context payload
    private CreateContextList lease;

    // Flag for level II oplock requested
    private boolean levelIIRequested;

    /**
     * Class constructor
     *
     * @param name String
     * @param create CreateDisposition
     * @param accessMode int
     * @param attrib int
     * @param share SharingMode
     * @param opts int
     * @param impLev ImpersonationLevel
     * @param ntFlags int
     * @param lease CreateContextList
     */
    public CreateContextType(String name, CreateDisposition create, int accessMode, int attrib, SharingMode share, int opts,
                             ImpersonationLevel impLev, int ntFlags, CreateContextList lease) {
        // The lease list is kept as given and may be null.
        super(name, create, accessMode, attrib, share, opts, impLev, ntFlags);

        this.lease = lease;
    }

    /**
     * Check if a lease request was passed in the open request
     *
     * @return boolean
     */
    public final boolean hasLease() {
        // A non-null but empty list counts as no lease.
        if (lease != null && lease.getCount() > 0)
            return true;
        return false;
    }

    /**
     * Return the lease request payload
     *
     * @return CreateContextList
     */
    public final CreateContextList getLease() {
        // May be null, so check hasLease first.
        return lease;
    }

    /**
     * Check if a level II oplock has been requested
     *
     * @return boolean
     */
    public final boolean requestLevelIIOplock() {
        // Stays false until applyOpLock is called with LEVEL_II.
        return levelIIRequested;
    }

    /**
     * Apply an oplock type
     *
     * @param oplock OpLockType
     */
    public final void applyOpLock(OpLockType oplock) {

        // Determine the requested oplock type
        switch (oplock) {
            // Level II oplock
            case LEVEL_II:
                // Only LEVEL_II, LEVEL_BATCH and LEVEL_EXCLUSIVE are acted on; any other type
                // leaves the parameters unchanged. Level II sets only this flag and leaves the NT
                // create flags as they are.
                levelIIRequested = true;
                break;

            // Batch oplock, clear the oplock request bits and set the batch bit
            case LEVEL_BATCH:
                // ~6 clears the 2 and 4 bits, so an earlier request is replaced rather than
                // combined, e.g. 0x16 becomes 0x10 + 4 = 0x14.
                setNTCreateFlags((getNTCreateFlags() & ~6) + 4);
                break;

            // Exclusive oplock, clear the oplock request bits and set the exclusive bit
            case LEVEL_EXCLUSIVE:
                setNTCreateFlags((getNTCreateFlags() & ~6) + 2);
                break;
        }
    }
}
