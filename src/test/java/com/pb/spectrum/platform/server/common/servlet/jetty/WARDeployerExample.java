/*
 * Builds a Jetty server on localhost with a context collection as its handler, and gives a
 * WARDeployer that server, an unstarted deployment manager, a web-app provider, a temp directory
 * and an initializer factory whose initializer only logs. main starts the server, registers
 * undeployAll as a shutdown hook, deploys each accepted file argument while logging failures
 * without stopping, then blocks on join. The tests build the same object with port 0 and read its
 * package-private fields directly.
 */
package com.pb.spectrum.platform.server.common.servlet.jetty;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.security.web.WebApplicationInitializerFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example host: plays the part of the deployment framework that creates WARDeployer, wires it into
 * a Jetty server and calls deploy and undeploy. The tests reuse this wiring.
 * Usage: WARDeployerExample port war-file...
 */
public class WARDeployerExample {
    private static final Logger logger = LoggerFactory.getLogger(WARDeployerExample.class);

    /**
     * Stand-in for the larger server's web sign-in: its initializer adds no sign-in and only logs
     * the context it ran for.
     */
    static final WebApplicationInitializerFactory NO_SIGN_IN_STAND_IN = servletContext -> context ->
            logger.info("Initializer stand-in (no sign-in) ran for context " + context.getContextPath());

    final Server server;
    final DeploymentManager deploymentManager = new DeploymentManager();
    final WARDeployer deployer = new WARDeployer();

    WARDeployerExample(int port, File tempDir) {
        // Port 0 lets the system choose a free port; the tests read the bound one from the
        // connector after start.
        server = new Server(new InetSocketAddress("localhost", port));
        // The tests count the server's ContextHandler children to see which WARs are currently
        // deployed.
        server.setHandler(new ContextHandlerCollection());
        // The deployment manager is left unstarted: started, its WebAppProvider would want a
        // monitored directory. WARDeployer only registers its apps with it.
        deployer.setWebServer(server);
        deployer.setDeploymentManager(deploymentManager);
        deployer.setWebAppProvider(new WebAppProvider());
        deployer.setTempDir(tempDir);
        deployer.setWebAuthenticationInitializerFactory(NO_SIGN_IN_STAND_IN);
    }

    public static void main(String[] args) throws Exception {
        WARDeployerExample example = new WARDeployerExample(Integer.parseInt(args[0]),
                Files.createTempDirectory("war-deployer").toFile());
        example.server.start();
        // The hook undeploys whatever is still deployed when the JVM exits, including after an
        // interrupt.
        Runtime.getRuntime().addShutdownHook(new Thread(example.deployer::undeployAll));
        // Index 0 holds the port, so WAR paths start at index 1.
        for (int i = 1; i < args.length; i++) {
            URL url = new File(args[i]).toURI().toURL();
            if (example.deployer.accepts(url)) {
                try {
                    example.deployer.deploy(url);
                } catch (DeploymentException e) {
                    logger.error("Deploy failed: " + args[i], e);
                }
            } else {
                logger.warn("Not a .war file, skipped: " + args[i]);
            }
        }
        // join blocks main until the server stops, so the deployed apps keep being served.
        example.server.join();
    }
}
