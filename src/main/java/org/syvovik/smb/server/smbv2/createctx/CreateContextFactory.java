/*
 * Maps a create context type to a new, empty context object, which the caller then fills with
 * readFrom or packs with writeTo. Only five of the eleven types have a class here; any other type
 * gives null.
 */
package org.syvovik.smb.server.smbv2.createctx;

/**
 * Create Context Factory
 *
 *
 */
public final class CreateContextFactory {

    /**
     * Create a create context
     *
     * @param typ CreateContextType
     * @return CreateContext
     */
    public static final CreateContext create(CreateContextType typ) {

        // This stays null for any type without a case, so callers must check the result before
        // calling readFrom or writeTo.
        CreateContext createContext = null;

        switch ( typ) {

            case AlSi:
                createContext = new AllocationSizeContext();
                break;

            case DHnQ:
                createContext = new DurableHandleRequestContext();
                break;

            case MxAc:
                createContext = new MaximalAccessContext();
                break;

            case QFid:
                createContext = new QueryFileIdContext();
                break;

            case TWrp:
                createContext = new TimeWarpContext();
                break;

            // ExtA, SecD, DHnC, RqLs, DH2Q and DH2C all end up here.
            default:
                // Unsupported create context
                break;
        }

        // Return the create context
        return createContext;
    }
}
