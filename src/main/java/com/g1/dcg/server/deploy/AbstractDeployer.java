/*
 * Gives each deployer a bulk undeploy that calls the subclass's own undeploy once for every URL
 * and carries on past failures, logging each failed URL.
 */
package com.g1.dcg.server.deploy;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the deployers: undeploys many URLs at once.
 */
public abstract class AbstractDeployer implements Deployer {
    private static final Logger logger = LoggerFactory.getLogger(AbstractDeployer.class);

    /**
     * Undeploys each URL. A failure for one is logged and the others still go. The URLs are copied
     * first, since undeploy may remove them from the collection passed in.
     */
    protected void undeployAll(Collection<URL> urls) {
        for (URL url : new ArrayList<>(urls)) {
            try {
                undeploy(url);
            } catch (DeploymentException e) {
                // Only DeploymentException is caught, so an unchecked exception from undeploy ends
                // the loop and reaches the caller.
                logger.error("Exception while undeploying " + url, e);
            }
        }
    }
}
