/*
 * Search connection contract: init prepares it from a Configuration, and it is closeable with a
 * closed-state check.
 */
package com.zalneno.web.common.search;

import java.io.Closeable;

public interface Client extends Closeable {

    boolean isClosed();

    void init(final Configuration config) throws Exception;
}
