package org.syvovik.smb.server.smbv2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Credit Window Class
 *
 * <p>Maintains a window of available multiplex ids for an SMB connection</p>
 */
public final class CreditWindow {

    // Base message id for bitset
    private long baseId;

    // allow multiple credits
    private boolean multiCredit = false;

    // avail is the number of message ids that are available to be granted as credits
    private int avail;

    // Bit mask for allocated message ids, bit set implies id allocated
    // a length value of 32 is a 2048 credit count.
    private long[] msgMask;

    // Set of deferred message ids that may be used again
    private Set deferred;

    // creditHole is a set of ids that were marked as allocated when the window was full
    private Set creditHole;

    private boolean unused = false;

    // count of the credits requested by the client in single credit mode
    private int requestedCredits;

    /**
     * Class constructor, with the base id starting at one
     */
    public CreditWindow(byte ignored) {
        // baseId starts at 1, as in the no-argument constructor.
        this.baseId = 1L;
        msgMask = new long[2];
        // Two longs of 64 bits give an initial window of 128 ids, all counted as available.
        avail = msgMask.length << 6;
    }

    public CreditWindow() {
        this.baseId = 1L;
        msgMask = new long[2];
        avail = msgMask.length << 6;
    }

    /**
     * Return the base id
     *
     * @return long
     */
    public final synchronized long getBaseId() {
        return baseId;
    }

    /**
     * Return the current maximum size, in credits, of window
     */
    public final int getMaxSize() {
        // 64 ids per long: 128 at start, up to 2048 at the 32-long limit, and it never shrinks.
        return msgMask.length << 6;
    }

    /**
     * Enable 2.1 Multi-credit
     */
    public final void enableMultiCredit() {
        // Nothing here turns this off. From then on reserveIds books size ids per request and
        // takeCredits grants from avail.
        multiCredit = true;
    }

    /**
     * Reserve the specified ids, and update the number of credits requested by the client.
     *
     * @return int CreditResult value
     */
    public final synchronized int reserveIds(long msgId, int size) {

        // see how many credits the client is asking for
        requestedCredits -= size;

        // handle multi-credits and 2.1 requests
        int reqs = multiCredit ? size : 1;

        // In single credit mode one id is reserved whatever the size. requestedCredits drops by
        // size in both modes.
        while (reqs-- > 0) {
            // Make sure the message id is within the current bitmap range.
            if (msgId < baseId) {

                // An id below the base is accepted only if it was put in creditHole when the
                // window was full. It is consumed and the loop moves on without touching the mask.
                if (creditHole != null &&
                        creditHole.contains(msgId)) {

                    // The message id was marked when the window was full, skip it
                    creditHole.remove(msgId);
                    msgId++;

                    continue;
                } else {
                    // This request was below the window
                    return CreditResult.INVALID;
                }
            }

            // get the index for the counter and the bit it represents
            int index = (int) ((msgId - baseId) / 64);

            // The bit uses (msgId - 1) % 64, which lines up with index while baseId - 1 is a
            // multiple of 64. With baseId 1, id 1 is index 0 bit 0 and id 65 is index 1 bit 0.
            // Slides move baseId in steps of 64, so this alignment holds.
            long maskbit = 1L << (int) ((msgId - 1) % 64);
            // An id past the end first grows the mask until it fits. At 32 longs, the free ids in the
            // first quarter are marked allocated and kept in creditHole, then the window slides.
            while (index > msgMask.length - 1 && msgMask.length < 32 && growWindow())
                ;
            if (index > msgMask.length - 1) {

                // Make sure the bitset can fit the new id

                if (growWindow() == false) {

                    // Mark the free ids in the first part of the window as allocated
                    List expired = collectFree(msgMask.length / 4, true);
                    // A quarter of 32 longs is 8 longs, so up to 512 ids. creditHole is replaced,
                    // not merged.
                    if (expired.size() > 0) {

                        creditHole = new HashSet(expired.size());
                        for (Long id : (List<Long>) expired) {
                            creditHole.add(id);
                        }

                        // the number of ids you returned are available
                        avail += expired.size();
                    }

                    // attempt to make room
                    slideWindow();

                    // see if this works now
                    index = (int) ((msgId - baseId) / 64);
                    // A slide only happens when the first long is full, so the id can still be out
                    // of range.
                    if (index > msgMask.length - 1) {
                        return CreditResult.INVALID;
                    }
                }
            } else {
                // A set bit means the id is in use. A deferred id passes once, since its entry is
                // removed. The method then returns at once, without reserving later ids of a
                // multi-credit request.
                if ((msgMask[index] & maskbit) != 0L) {

                    // attempt to re-use an id that isn't free, allowed only if the id was deferred
                    if (deferred == null ||
                            deferred.contains(msgId) == false) {
                        return CreditResult.DUPLICATE;
                    } else {
                        deferred.remove(msgId);
                        return CreditResult.OK;
                    }
                }
            }

            // add the credit (and the id, if applicable)
            msgMask[index] |= maskbit;
            // Each reserved id returns one credit to avail, capped at the window size.
            ++avail;

            // limit avail
            if (avail > msgMask.length << 6) {
                avail = msgMask.length << 6;
            }

            // After the loop, the trailing slide drops leading longs that are now full.
            ++msgId;
        }

        // Slide the window if the bottom entry is now set
        slideWindow();

        // Return a result when the message id has been successfully reserved
        return CreditResult.OK;
    }

    /**
     * Attempt to grant size credits.
     *
     * <p>In single credit mode one credit is granted for a zero size request, else the requested size.
     * In multi-credit mode the window is grown if required, and the available number of credits is granted,
     * up to the requested size.
     */
    public final synchronized int takeCredits(int size) {

        // legacy mode
        if (multiCredit == false) {

            // Single credit mode never touches avail. A zero size still grants one credit.
            if (size == 0) {

                // allocate one credit
                ++requestedCredits;

                return 1;
            } else {

                // track requests
                requestedCredits += size;

                // used in legacy mode
                return size;
            }
        }

        // grant multiCredit
        // see if we have an avail size of credits
        if (avail < size) {
            // try to grow the window, up to the maximum size, we never shrink
            if (msgMask.length < 32 && growWindow() == false) {
                return 0;
            }
        }

        // Grant no more than the available credits
        if (avail < size) {
            // Partial grants are allowed: with avail 100 and size 128, 100 are granted and avail
            // drops to 0.
            size = avail;
        }

        avail -= size;

        // multicredit
        return size;
    }

    /**
     * Grow the window to double its current size
     */
    private synchronized boolean growWindow() {
        return growMask(msgMask.length << 1);
    }

    /**
     * Grow the window size
     */
    private synchronized boolean growMask(int capacity) {
        // Check if the allocated mask can be increased
        if (msgMask.length >= 32)
            return false;

        // Check if the new size is bigger than the current size
        if (capacity <= msgMask.length)
            return false;

        // Limit the new mask to the maximum size
        if (capacity > 32)
            capacity = 32;

        // Capacity is clamped to 32 longs. Existing bits keep their indexes, so baseId stays
        // valid, and avail grows by 64 per added long, e.g. 2 to 4 longs adds 128.
        int capacityDelta = (capacity - msgMask.length);
        long[] currMask = msgMask;
        msgMask = new long[capacity];

        // Copy the current bit fields, the new bit fields are zero
        System.arraycopy(currMask, 0, msgMask, 0, currMask.length);

        // Increase the available free values to account for the larger bitfield
        avail += (capacityDelta << 6);

        return true;
    }

    /**
     * Attempt to collapse the front of the window to make space.
     */
    private synchronized boolean slideWindow() {

        // Only fully set leading longs are dropped, and baseId advances by 64 for each. When every
        // long is full the mask is cleared and baseId moves past the whole window, e.g. 2 longs at
        // base 1 gives base 129.
        boolean rc = false;

        // Check if we can collapse the bit field at the start, implies all messages freed up to there
        if (msgMask[0] == 0xFFFFFFFFFFFFFFFFL) {

            // Check if a non-full bitset occurs
            int idx = 1;
            while (idx < msgMask.length && msgMask[idx] == 0xFFFFFFFFFFFFFFFFL) idx++;

            // Check if the whole bitmap was free
            if (idx == msgMask.length) {

                // Clear the current bitmap and update the base id
                int clridx = 0;
                while (clridx < msgMask.length)
                    msgMask[clridx++] = 0L;

                // Update the base id to account for the collapsed bitmap field
                baseId += (64 * msgMask.length);
            } else {

                // Slide the bitmap towards the start
                System.arraycopy(msgMask, idx, msgMask, 0, msgMask.length - idx);

                // Update the base id to account for the collapsed bitmap field
                baseId += (idx << 6);

                // Clear the end fields
                int clrIdx = msgMask.length - idx;
                while (clrIdx < msgMask.length)
                    msgMask[clrIdx++] = 0L;
            }
            rc = true;
        }

        return rc;
    }

    /**
     * Find the free bits in the bitset and add the corresponding message ids if they are free.
     */
    private final List collectFree(int searchLongs, boolean allocate) {

        // Do not search beyond the end of the bitset
        if (searchLongs > msgMask.length)
            searchLongs = msgMask.length;

        // List of free ids to be returned
        List free = new ArrayList();

        // Search for free ids
        int idx = 0;
        // searchLongs counts longs, not bits. Ids are returned in ascending order. With allocate
        // set each id is also marked, but avail is left to the caller.
        while (idx < searchLongs) {

            // Assign the base message id for the current bit field
            long nid = baseId + (idx << 6);

            // Create a bitmask value to check if the current message id is free
            long bitmask = 1L;

            // Check if there are any free ids in the current bit field
            while (nid < baseId + (idx << 6) + 64) {

                // Check if the message id is free
                if ((msgMask[idx] & bitmask) == 0) {

                    // Add the message id to the set of free ids to be returned
                    free.add(nid);

                    // Mark the id if required
                    if (allocate)
                        msgMask[idx] |= bitmask;
                }

                // Update the message id and bit mask for the next entry
                nid++;
                // Bit n of a long is id base + idx * 64 + n, matching reserveIds when baseId is 1
                // more than a multiple of 64.
                bitmask <<= 1;
            }

            // Update the slot index
            idx++;
        }

        // Return the free id list
        return free;
    }

    /**
     * List the available ids
     *
     * @return List of Long objects
     */
    public final synchronized List listAvailable() {
        return collectFree(msgMask.length, false);
    }

    /**
     * Defer a message id, so that a later re-use of the allocated id is allowed
     *
     * @param msgId long
     */
    public final synchronized void defer(long msgId) {

        // add a single id to a deferred list.
        if (deferred == null) {
            // Created on first use. An id stays deferred until a duplicate reserve of it consumes
            // the entry.
            deferred = new HashSet(4);
        }

        deferred.add(msgId);
    }

    /**
     * Return the credit window as a string
     *
     * @return String
     */
    public final String toString() {

        // Get the data needed to build the string
        long baseId;
        long[] bits;
        int idx, avail;

        // baseId, the mask and avail are copied under the lock, and the text is built from those
        // copies.
        synchronized (this) {

            // Make a contiguous copy of the current credit window
            baseId = this.baseId;
            bits = new long[msgMask.length];
            System.arraycopy(msgMask, 0, bits, 0, bits.length);
            avail = this.avail;
        }

        // Build the credit window string
        StringBuilder wbuf = new StringBuilder();
        wbuf.append("[CreditWindow baseId=");
        wbuf.append(baseId);
        wbuf.append(", avail=");
        wbuf.append(avail);
        wbuf.append(", msgMask=[");

        // Show as hex indicators
        for (idx = 0; idx < bits.length; idx++) {
            // X marks a fully allocated long and 0 an empty one. Other longs are shown in hex.
            if (bits[idx] == 0xFFFFFFFFFFFFFFFFL) wbuf.append("X");
            else if (bits[idx] == 0L) wbuf.append("0");
            else {
                wbuf.append("0x");
                wbuf.append(Long.toHexString(bits[idx]));
            }

            wbuf.append(" ");
        }
        wbuf.append("]");

        wbuf.append(", maxSize=");
        wbuf.append(msgMask.length << 6);

        if (deferred != null) {
            wbuf.append(", deferred=");
            wbuf.append(deferred);
        }
        if (creditHole != null) {
            wbuf.append(", creditHole=");
            wbuf.append(creditHole);
        }
        if (multiCredit) {
            wbuf.append(", Multi");
        }
        // The requested credit count is only shown in single credit mode.
        if (multiCredit == false) {
            wbuf.append(", reqCr=");
            wbuf.append(requestedCredits);
        }

        wbuf.append("]");

        // Return the credit window string
        return wbuf.toString();
    }

    /**
     * Message id validation results of validate()
     */
    public static final class ValidationStatus {
        public static final int VALID   = 0;
        public static final int RESET   = 1;
        public static final int INVALID = 2;

        private ValidationStatus() {
        }
    }

    /**
     * Results of reserveIds()
     */
    public static final class CreditResult {
        public static final int OK        = 0;
        public static final int INVALID   = 1;
        public static final int DUPLICATE = 2;

        private CreditResult() {
        }
    }

    /**
     * Message id check results of checkMessageId()
     */
    public enum MessageIdStatus {
        Valid,
        OutOfRange,
        DuplicateMsgId
    }

    // Message id zero, the first negotiate, has been used
    private boolean zeroIdUsed = false;

    /**
     * Validate the message id of a negotiate request, after checkMessageId has reserved it. Id zero
     * is valid once in a window, a repeated zero asks for a new window.
     *
     * @param msgId long
     * @param size int
     * @return int, a ValidationStatus value
     */
    public final synchronized int validate(long msgId, int size) {
        if (msgId == 0L) {
            if (zeroIdUsed)
                return ValidationStatus.RESET;
            zeroIdUsed = true;
            return ValidationStatus.VALID;
        }
        if (isReserved(msgId))
            return ValidationStatus.VALID;
        return reserveIds(msgId, size) == CreditResult.OK ? ValidationStatus.VALID : ValidationStatus.INVALID;
    }

    /**
     * Check if a message id has been reserved
     *
     * @param msgId long
     * @return boolean
     */
    private boolean isReserved(long msgId) {
        if (msgId < baseId)
            return true;
        int index = (int) ((msgId - baseId) / 64L);
        return index < msgMask.length && (msgMask[index] & (1L << (int) ((msgId - 1) % 64L))) != 0L;
    }

    /**
     * Check and reserve the message ids of a request. Id zero, the first negotiate, is valid once.
     * A credit charge of zero (SMB 2.0.2, or a client that leaves it clear) uses one id.
     *
     * @param msgId long
     * @param creditCharge int
     * @return MessageIdStatus
     */
    public final synchronized MessageIdStatus checkMessageId(long msgId, int creditCharge) {
        if (msgId == 0L) {
            if (zeroIdUsed)
                return MessageIdStatus.DuplicateMsgId;
            zeroIdUsed = true;
            return MessageIdStatus.Valid;
        }
        switch (reserveIds(msgId, Math.max(creditCharge, 1))) {
            case CreditResult.OK:
                return MessageIdStatus.Valid;
            case CreditResult.DUPLICATE:
                return MessageIdStatus.DuplicateMsgId;
            default:
                return MessageIdStatus.OutOfRange;
        }
    }

    /**
     * Return the highest message id in the window
     *
     * @return long
     */
    public final synchronized long getHighestMessageId() {
        return baseId + getMaxSize() - 1;
    }

    /**
     * Return the message ids in the window that have not been used yet
     *
     * @return List
     */
    public final synchronized List getPendingIds() {
        return listAvailable();
    }
}
