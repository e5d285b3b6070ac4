package org.syvovik.smb.server.smbv2.createctx;

/**
 * Create Context Types
 *
 *
 */
public enum CreateContextType {

    /**
     * getTypeName returns these constant names exactly as written, so renaming a constant changes
     * that text.
     */
    ExtA,   // Extended attributes
    SecD,   // Security descriptor
    DHnQ,   // Durable handle request
    DHnC,   // Durable handle reconnect
    AlSi,   // Allocation size
    MxAc,   // Maximal access
    TWrp,   // Time warp
    QFid,   // Query file id
    RqLs,   // Request lease
    DH2Q,   // Durable handle request v2
    DH2C;   // Durable handle reconnect v2
}
