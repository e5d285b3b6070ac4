package org.syvovik.smb.server.smbv2;

import javax.crypto.Mac;

import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.util.DataBuffer;
import org.syvovik.util.HexDump;

/**
 * FsctlPipeWait Class
 * 
 * <p>Contains the details of a request to wait for a data pipe to become available using
 * an FSCTL_PIPE_WAIT request. Also contains the SMBv2 packet signing helpers.
 */
public final class FsctlPipeWait {

  // Pipe timeout and name
  private long timeout;
  private String name;
  /**
    * Check the signature on a wire SMB.
    */
  public final static boolean verifySignature(SMBSrvSession sess, byte[] buf, int offset,
                                              int len, SMBv2Parser smbPkt,
                                              SMBVirtualCircuit vc)
  {
            //  Get the session signing key/MAC
            Mac macEnc = (Mac) vc.getAttribute("SMBV2SigningContext");
            
            // With no signing context on the virtual circuit, the packet is treated as failing
            // verification.
            if ( macEnc == null) {
                if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                    sess.debugPrintln("No signing context (verify)");
                return false;
            }
            
            //  Extract the signature from the received SMB
            byte[] sig = smbPkt.getSignature();
            
            //  Zero the signature in the received packet
            smbPkt.setSignature(null);
            
            //  Verify the signature
            try {
                
                //  Generate a signature for the received packet
                byte[] sigGen = null;
                
                // The received signature was cleared before hashing, so the MAC covers the packet
                // with a zeroed signature field. The Mac is shared per circuit, so update and
                // doFinal are done under its lock to keep concurrent packets from mixing data into
                // one computation.
                synchronized ( macEnc) {
                    macEnc.update(buf, offset, len);
                    sigGen = macEnc.doFinal();
                }
                
                //  Check if the received signature matches the generated signature
                int i = 0;
                
                // Only the first 16 bytes are compared, even if the generated MAC is longer.
                while ( i < 16 && sig[i] == sigGen[i])
                    i++;
                
                if ( i < 16) {
                    
                    //  Signature mismatch
                    if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING)) {
                        sess.debugPrintln("Verify signature mismatch:");
                        sess.debugPrintln("Received length=" + len + ", offset=" + offset);
                        sess.debugPrintln("Virtual circuit=" + vc);
                        sess.debugPrintln("  Received sig: " + HexDump.hexString(sig));
                        sess.debugPrintln("Calculated sig: " + HexDump.hexString(sigGen, 16, ""));
                    }
                    
                    return false;
                }
            }
            catch (Exception ex) {
                
                //  Error verifying signature
                if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                    sess.debugPrintln("Verify signing error: " + ex);
                
                // Any exception, including a received signature shorter than 16 bytes, counts as a
                // failed verification.
                return false;
            }
            
            //  Signature is valid
            if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                sess.debugPrintln("Verified signature");
            
            return true;
        }

      /**
    * Generate the signature for the response SMB
    * 
    * @param sess Server session
    * @param buf  Buffer to generate the signature for
    * @param offset Buffer offset to start of SMB
    * @param len    Length of SMB
    * @param smbPkt Response packet to be signed
    * @param vc SMBVirtualCircuit
    */
  public final static void generateSignature(SMBSrvSession sess, byte[] buf, int offset,
                                             int len, SMBv2Parser smbPkt,
                                             SMBVirtualCircuit vc)
  {
            //  Get the session signing key/MAC
            Mac macEnc = (Mac) vc.getAttribute("SMBV2SigningContext");
            
            // With no signing context, the response is left unsigned and the signed flag is not
            // set.
            if ( macEnc == null) {
                if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                    sess.debugPrintln("No signing context (generate)");
                return;
            }
            
            //  Generate the signature for the SMB
        
            try {
                
                //  Clear the signature and set the signed flag in the response
                smbPkt.setSignature(null);
                // The signature field is cleared and flag bit 0x08 is set before the MAC is
                // computed over the buffer.
                smbPkt.setFlags(smbPkt.getFlags() | 8);

                byte[] sig = null;
                
                if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                    sess.debugPrintln("Response length=" + len);
                    
                //  Update the MAC with the buffer contents and calculate the signature
                synchronized ( macEnc) {
                    macEnc.update(buf, offset, len);
                    sig = macEnc.doFinal();
                }
                    
                if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                    sess.debugPrintln("Generated signature: " + HexDump.hexString(sig, 16, "") + ", len=" + len);
                    
                //  Copy the signature to the response SMB packet
                smbPkt.setSignature(sig);
            }
            catch (Exception ex) {
                
                //  Error generating signature
                if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                    sess.debugPrintln("Generate signature error: " + ex);
            }
        }

    /**
     * Read the contents of a data buffer and populate the request fields
     */
    public final boolean load(final DataBuffer buf)
        {
            // Read the pipe timeout
            timeout = buf.getLong();

            // Get the pipe name length and the timeout specified flag
            int nameLen = buf.getInt();
            // A negative name length rejects the request, but the timeout has already been read by
            // this point.
            if ( nameLen < 0)
                return false;

            final int timFlags = buf.getByte();

            // A zero timeout-specified flag discards the timeout read earlier, so 0 means no
            // timeout was given.
            if ( timFlags == 0)
                timeout = 0L;

            // One padding byte follows the flag. The name length is in bytes and is halved to a
            // count of 16-bit characters, so 12 bytes gives 6 characters.
            buf.skipBytes(1);

            // Read the pipe name
            name = buf.getString(nameLen / 2, true);

            return true;
        }

    /**
     * Return the request details as a string
     *
     * @return String
     */
    @Override
    public final String toString() {

        final StringBuffer str = new StringBuffer();

        str.append("[FsctlPipeWait");
        str.append(" name=");   str.append(name);
        str.append(", timeout=");   str.append(timeout);

        str.append("]");

        return str.toString();
    }
}
