package org.syvovik.smb.server.smbv2;

import org.syvovik.server.filesys.CreateDisposition;
import org.syvovik.server.filesys.FileOpenParams;
import org.syvovik.smb.ImpersonationLevel;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.SharingMode;
import org.syvovik.smb.server.smbv2.createctx.CreateContextType;
import org.syvovik.smb.server.smbv2.createctx.AllocationSizeContext;

/**
 * <p>Contains the parameters for an SMBv2 file open request.
 *
 */
public final class SmbFileOpenParams extends FileOpenParams {

	//	List of request create contexts
	private CreateContextList createContexts;

    //	Level II oplock has been requested
    private boolean levelIIOplock;

	/**
	 * Class constructor
	 *
	 * @param path String
	 * @param disp CreateDisposition
	 * @param attr int
	 * @param opts int
	 * @param sharMode SharingMode
	 * @param access int
	 * @param impers ImpersonationLevel
	 * @param secFlags int
	 * @param crContexts CreateContextList
	 */
	public SmbFileOpenParams(String path, CreateDisposition disp, int attr, int opts, SharingMode sharMode, int access, ImpersonationLevel impers, int secFlags, CreateContextList crContexts) {

		super( path, disp, attr, opts, sharMode, access, impers, secFlags);

        // Save the create request contexts from the request
		createContexts = crContexts;

		// Check if the allocation size has been set
        AllocationSizeContext allocSizeCtx;

        // A null context list is allowed and leaves the allocation size unset. A context found
        // under the AlSi type is cast to AllocationSizeContext.
        if ( createContexts != null && (allocSizeCtx = (AllocationSizeContext) createContexts.findContext(CreateContextType.AlSi)) != null) {
            setAllocationSize( allocSizeCtx.getAllocationSize());
        }
	}

	/**
	 * Check if there are create request contexts
	 *
	 * @return boolean
	 */
    public final boolean hasCreateContexts() {
        // Returns false both for a null list and for an empty one.
        return createContexts != null && createContexts.getCount() > 0 ? true : false;
    }

	/**
	 * Return the create request contexts
	 *
	 * @return CreateContextList
	 */
    public final CreateContextList getCreateContexts() {
        return createContexts;
    }

    /**
     * Return the level II oplock request flag
     *
     * @return boolean
     */
    public final boolean requestLevelIIOplock() {
        return levelIIOplock;
    }

    /**
     * Apply an oplock request to the open parameters
     *
     * @param opLockType OpLockType
     */
    public final void applyOpLockType(OpLockType opLockType) {

        // LEVEL_II only sets the local flag and leaves the NT create flags unchanged. Oplock types
        // not listed here change nothing.
        switch( opLockType) {
            case LEVEL_II:
                levelIIOplock = true;
                break;
            case LEVEL_EXCLUSIVE:
                int ntCreateFlags = getNTCreateFlags();
                // Both request bits (0x02 and 0x04, mask 6) are cleared first so the addition
                // cannot carry into another bit. For example, flags 0x16 become 0x10, then 0x12.
                ntCreateFlags &= ~6;      // clear any existing oplock request

                ntCreateFlags += NTCreateExclusiveOpLock;    // set exclusive oplock request
                
                setNTCreateFlags( ntCreateFlags);
                break;
            case LEVEL_BATCH:
                ntCreateFlags = getNTCreateFlags();
                ntCreateFlags &= ~6;      // clear any existing oplock request

                // Batch uses the same clear-then-add step, so a later call replaces any earlier
                // oplock request.
                ntCreateFlags += NTCreateBatchOpLock;    // set batch oplock request
                
                setNTCreateFlags( ntCreateFlags);
                break;
        }
    }
}
