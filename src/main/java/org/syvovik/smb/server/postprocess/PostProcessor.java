package org.syvovik.smb.server.postprocess;

/**
 * Post Processor Interface
 *
 * <p>Work that runs after a response has been sent to the client.
 */
public interface PostProcessor {

    /**
     * Run the post processing
     */
    void runProcessor();
}
