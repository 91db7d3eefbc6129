/*
 * Static entry point holding one shared global config; each sync() or async() call builds a new
 * request seeded from whichever config is current.
 */
package com.zalneno.web.common.util.http;

public final class Request {

    private static RequestGlobalConfig globalConfig = RequestGlobalConfig.defaultConfig();

    public static void globalConfig(RequestGlobalConfig globalConfig) {
        Request.globalConfig = globalConfig;
    }

    public static RequestSync sync() {
        return new RequestSync(globalConfig);
    }

    public static RequestAsync async() {
        return new RequestAsync(globalConfig);
    }

}
