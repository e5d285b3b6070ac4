package org.syvovik.smb.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Protocol Factory Class
 *
 * <p>Maps dialect ids to the protocol handler classes that serve them.
 */
public final class ProtocolFactory {

    private static final Map<Integer, Class<?>> m_handlers = new ConcurrentHashMap<>();

    private ProtocolFactory() {
    }

    /**
     * Register the protocol handler class for a dialect
     *
     * @param dialect int
     * @param handlerClass Class
     */
    public static void addHandlerClass(int dialect, Class<?> handlerClass) {
        m_handlers.put(dialect, handlerClass);
    }

    public static boolean hasHandler(int dialect) {
        return m_handlers.containsKey(dialect);
    }

    /**
     * Create a protocol handler for a dialect
     *
     * @param dialect int
     * @return ProtocolHandler, or null if no handler is registered for the dialect
     */
    public static ProtocolHandler getHandler(int dialect) {
        Class<?> handlerClass = m_handlers.get(dialect);
        if (handlerClass == null)
            return null;
        try {
            return (ProtocolHandler) handlerClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException ex) {
            return null;
        }
    }
}
