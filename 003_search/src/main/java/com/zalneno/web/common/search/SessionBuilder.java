/*
 * Turns a parsed Configuration into a Session; SessionFactory calls it from afterPropertiesSet.
 */
package com.zalneno.web.common.search;

public abstract class SessionBuilder {

    public abstract Session build(final Configuration config);
}
