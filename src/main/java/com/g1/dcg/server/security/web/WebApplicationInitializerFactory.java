/*
 * create receives the ServletContext, so each web application can be given its own
 * WebApplicationInitializer.
 */
package com.g1.dcg.server.security.web;

import javax.servlet.ServletContext;

import org.springframework.web.WebApplicationInitializer;

/**
 * Creates the initializer that runs when a deployed web application's context starts.
 */
public interface WebApplicationInitializerFactory {

    WebApplicationInitializer create(ServletContext servletContext);
}
