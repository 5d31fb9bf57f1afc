/*
 * Callback contract that WARDeployer invokes with the WebApplication record after a web
 * application is started and after it is undeployed.
 */
package com.pb.spectrum.platform.server.common.servlet;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.servlet.jetty.WebApplication;

public interface WebAppDeployer {

    void deploy(WebApplication webApplication) throws DeploymentException;

    void undeploy(WebApplication webApplication) throws DeploymentException;
}
