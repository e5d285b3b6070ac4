package org.syvovik.smb.server;

import java.io.IOException;

import org.syvovik.server.filesys.DeferredPacketException;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.FileOpenParams;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.locking.LocalOpLockDetails;
import org.syvovik.server.locking.OpLockDetails;
import org.syvovik.server.locking.OpLockInterface;
import org.syvovik.server.locking.OpLockManager;
import org.syvovik.server.locking.OplockOwner;
import org.syvovik.smb.OpLockType;

/**
 * Oplock Helper Class
 *
 * <p>Oplock steps of the file open and close requests: break an oplock that another owner holds
 * before a file is opened, grant an oplock on the opened file, and release it when the file is
 * closed. Only a disk driver that implements the oplock interface has oplocks.
 */
public final class OpLockHelper {

    /**
     * Class constructor, static methods only
     */
    private OpLockHelper() {
    }

    /**
     * Grant the batch or exclusive oplock an open asks for, if no other open holds an oplock on
     * the file. When another open holds a Level II oplock the file shares it.
     *
     * @param sess SMBSrvSession
     * @param pkt SMBSrvPacket
     * @param disk DiskInterface
     * @param tree TreeConnection
     * @param params FileOpenParams
     * @param netFile NetworkFile, the opened file
     * @return OpLockDetails, the oplock granted, or null if none
     */
    public static OpLockDetails grantOpLock(SMBSrvSession sess, SMBSrvPacket pkt, DiskInterface disk, TreeConnection tree,
                                            FileOpenParams params, NetworkFile netFile) {

        // Folders never get an oplock
        if (netFile == null || netFile.isDirectory() || params.isDirectory())
            return null;

        boolean batch = params.requestBatchOpLock();
        if (batch == false && params.requestExclusiveOpLock() == false)
            return null;

        // The owner identifies the open the break is sent for
        OplockOwner owner = params.getOplockOwner();
        OpLockManager oplockMgr = getOpLockManager(sess, disk, tree);
        if (owner == null || oplockMgr == null)
            return null;

        String path = params.getFullPath();
        LocalOpLockDetails newOplock = new LocalOpLockDetails(batch ? OpLockType.LEVEL_BATCH : OpLockType.LEVEL_EXCLUSIVE,
                                                              path, sess, tree, owner, netFile);

        OpLockDetails oplock = null;
        if (oplockMgr.addOpLock(path, newOplock))
            oplock = newOplock;
        else
            oplock = oplockMgr.addOpLockHolder(path, netFile);

        if (oplock != null)
            netFile.setOpLock(oplock);

        // DEBUG
        if (sess.hasDebug(SMBSrvSession.Dbg.OPLOCK))
            sess.debugPrintln("Grant oplock path=" + path + ", requested=" + (batch ? "Batch" : "Exclusive") + ", granted=" + oplock);

        return oplock;
    }

    /**
     * Check if an oplock has to be broken before a file is opened. When another owner holds a
     * batch or exclusive oplock on the file, the owner is sent an oplock break and the open
     * request waits: it is queued on the session again once the break has completed.
     *
     * @param sess SMBSrvSession
     * @param pkt SMBSrvPacket, the open request
     * @param disk DiskInterface
     * @param params FileOpenParams
     * @param tree TreeConnection
     * @exception DeferredPacketException The request waits for an oplock break
     * @exception IOException Error
     */
    public static void checkOpLock(SMBSrvSession sess, SMBSrvPacket pkt, DiskInterface disk, FileOpenParams params,
                                   TreeConnection tree)
        throws DeferredPacketException, IOException {

        // Folders never have an oplock
        if (params.isDirectory())
            return;

        OpLockManager oplockMgr = getOpLockManager(sess, disk, tree);
        if (oplockMgr == null)
            return;

        String path = params.getFullPath();
        OpLockDetails oplock = oplockMgr.getOpLockDetails(path);
        if (oplock == null)
            return;

        // Only batch and exclusive oplocks are broken by an open
        OpLockType oplockType = oplock.getLockType();
        if (oplockType != OpLockType.LEVEL_BATCH && oplockType != OpLockType.LEVEL_EXCLUSIVE)
            return;

        // An open by the owner does not break its own oplock
        OplockOwner reqOwner = params.getOplockOwner();
        OplockOwner oplockOwner = oplock.getOplockOwner();
        if (reqOwner != null && oplockOwner != null && oplockOwner.isOwner(oplockType, reqOwner))
            return;

        // Send the break to the owner, the request waits unless the oplock has gone
        if (oplockMgr.requestOpLockBreak(path, oplock, sess, pkt)) {

            // DEBUG
            if (sess.hasDebug(SMBSrvSession.Dbg.OPLOCK))
                sess.debugPrintln("Open of " + path + " waits for oplock break, oplock=" + oplock);

            throw new DeferredPacketException("Waiting for oplock break on " + path);
        }
    }

    /**
     * Release the oplock of a file that is being closed
     *
     * @param sess SMBSrvSession
     * @param pkt SMBSrvPacket
     * @param disk DiskInterface
     * @param tree TreeConnection
     * @param netFile NetworkFile
     */
    public static void releaseOpLock(SMBSrvSession sess, SMBSrvPacket pkt, DiskInterface disk, TreeConnection tree,
                                     NetworkFile netFile) {

        OpLockDetails oplock = netFile.getOpLock();
        if (oplock == null)
            return;

        OpLockManager oplockMgr = getOpLockManager(sess, disk, tree);
        if (oplockMgr != null)
            oplockMgr.removeOpLockHolder(oplock, netFile);

        netFile.setOpLock(null);

        // DEBUG
        if (sess.hasDebug(SMBSrvSession.Dbg.OPLOCK))
            sess.debugPrintln("Release oplock on close, file=" + netFile.getFullName() + ", oplock=" + oplock);
    }

    /**
     * Return the oplock manager of a share, or null if the driver has no oplocks
     *
     * @param sess SMBSrvSession
     * @param disk DiskInterface
     * @param tree TreeConnection
     * @return OpLockManager
     */
    private static OpLockManager getOpLockManager(SMBSrvSession sess, DiskInterface disk, TreeConnection tree) {
        if (disk instanceof OpLockInterface)
            return ((OpLockInterface) disk).getOpLockManager(sess, tree);
        return null;
    }
}
