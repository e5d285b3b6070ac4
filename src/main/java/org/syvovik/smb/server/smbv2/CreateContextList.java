package org.syvovik.smb.server.smbv2;

import java.util.ArrayList;
import java.util.List;

import org.syvovik.smb.server.smbv2.createctx.CreateContextType;
import org.syvovik.smb.server.smbv2.createctx.CreateContext;

/**
 * <p>Contains a list of create request context objects
 */
public final class CreateContextList {

    // List of contexts
    private List<CreateContext> contexts = new ArrayList<CreateContext>();

    /**
     * Add a create request context to the list
     */
    public final void addContext(final CreateContext ctx)
        {
            contexts.add(ctx);
        }

    /**
     * Return the number of create request contexts in the list
     */
    public final int getCount()
        {
            return contexts.size();
        }

    /**
     * Return a request context by index
     */
    public final CreateContext getContext(final int idx)
        {
            // An out-of-range index, including a negative one, returns null rather than throwing.
            if (idx >= 0 && idx < contexts.size())
                return contexts.get(idx);

            return null;
        }

    /**
     * Find a create context in the list
     */
    public final CreateContext findContext(final CreateContextType typ)
        {
            // Returns the first context of the given type; later duplicates of that type are never
            // returned.
            for (final CreateContext ctx : contexts) {
                if (ctx.getType() == typ)
                    return ctx;
            }

            return null;
        }

    /**
     * Find a create context by type and remove it from the list
     */
    public final CreateContext removeContext(final CreateContextType typ)
        {
            // Removes only the first context of the type; any duplicates stay in the list.
            for (int i = 0; i < contexts.size(); i++)
            {
                if (contexts.get(i).getType() == typ)
                    return contexts.remove(i);
            }

            return null;
        }

    /**
     * Calculate the wire size of the create contexts
     */
    public final int getWireSize()
        {
            // The 8 bytes are counted even for an empty list. Each context then adds 24 header
            // bytes plus its name length and data size, so a 4-character name with 16 data bytes
            // adds 44.
            int len = 8;

            if (contexts.size() > 0) {

                // Calculate each context wire size
                for (final CreateContext ctx : contexts) {
                    len = len + ctx.getTypeName().length() + ctx.getDataSize();

                    // Add the size of the create context list entry
                    len += 24;
                }
            }

            return len;
        }

    /**
     * Debug string
     */
    @Override
    public final String toString()
        {
            final StringBuffer str = new StringBuffer();

            str.append("[CtxList ");

            for (final CreateContext ctx : contexts) {
                str.append(ctx.getType().name());
                str.append(" ");
            }

            str.append("]");

            return str.toString();
        }

}
