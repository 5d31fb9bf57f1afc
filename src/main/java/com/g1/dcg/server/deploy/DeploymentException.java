/*
 * A checked exception, so every caller of deploy or undeploy must catch or declare it; it carries
 * a message or a cause.
 */
package com.g1.dcg.server.deploy;

/**
 * Thrown when a deploy or an undeploy fails.
 */
public class DeploymentException extends Exception {

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }
}
