/*
 * Holds the URL, Jetty context, servlet context and extraction directory of one deployed WAR;
 * WARDeployer stores it in its registry and passes it to WebAppDeployer listeners.
 */
package com.pb.spectrum.platform.server.common.servlet.jetty;

import java.io.File;
import java.net.URL;
import java.util.Objects;

import javax.servlet.ServletContext;

import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A value class that holds important metadata about a deployed web application.
 */
public class WebApplication {

    private URL warUrl;
    private WebAppContext webAppContext;
    private ServletContext servletContext;
    private File tmpDir;

    /**
     * Package-private, so instances are created only within this package; the fields are set once
     * here and no member changes them.
     */
    WebApplication(URL warUrl, WebAppContext context, ServletContext servletContext, File tmpDir) {
        this.warUrl = warUrl;
        this.webAppContext = context;
        this.servletContext = servletContext;
        this.tmpDir = tmpDir;
    }

    public URL getWarUrl() {
        return warUrl;
    }

    public WebAppContext getWebAppContext() {
        return webAppContext;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public File getTmpDir() {
        return tmpDir;
    }

    /**
     * Equality and hashCode both use all four fields, so two records match only when they share
     * the same URL, context, servlet context and directory.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebApplication that = (WebApplication) o;
        return Objects.equals(warUrl, that.warUrl) &&
                Objects.equals(webAppContext, that.webAppContext) &&
                Objects.equals(servletContext, that.servletContext) &&
                Objects.equals(tmpDir, that.tmpDir);
    }

    @Override
    public int hashCode() {
        return Objects.hash(warUrl, webAppContext, servletContext, tmpDir);
    }

    @Override
    public String toString() {
        return "WebApplication{" +
                "warUrl=" + warUrl +
                ", webAppContext=" + webAppContext +
                ", servletContext=" + servletContext +
                ", tmpDir=" + tmpDir +
                '}';
    }
}
