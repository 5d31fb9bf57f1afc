/*
 * accepts filters URLs; deploy and undeploy then act on one accepted URL and report failure by
 * throwing.
 */
package com.g1.dcg.server.deploy;

import java.net.URL;

/**
 * Deploys and undeploys the files that it accepts, each identified by its URL.
 */
public interface Deployer {

    boolean accepts(URL url);

    void deploy(URL url) throws DeploymentException;

    void undeploy(URL url) throws DeploymentException;
}
