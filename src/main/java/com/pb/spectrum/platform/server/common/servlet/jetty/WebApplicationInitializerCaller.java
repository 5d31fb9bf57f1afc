/*
 * Jetty lifecycle bean that, when started with its context, turns off filter-chain caching on the
 * context's servlet handler and then runs the Spring WebApplicationInitializer against the
 * context's servlet context.
 */
package com.pb.spectrum.platform.server.common.servlet.jetty;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.WebApplicationInitializer;

public class WebApplicationInitializerCaller extends AbstractLifeCycle {


    private WebAppContext webAppContext;
    private WebApplicationInitializer initializer;

    WebApplicationInitializerCaller(WebAppContext webAppContext, WebApplicationInitializer initializer) {
        this.webAppContext = webAppContext;
        this.initializer = initializer;
    }

    @Override
    protected void doStart() throws Exception {
        this.webAppContext.getServletHandler().setFilterChainsCached(false);
        this.initializer.onStartup(this.webAppContext.getServletContext());
    }
}
