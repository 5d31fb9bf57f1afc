/*
 * Deploys WAR files into an embedded Jetty server and keeps a registry of live deployments keyed
 * by WAR URL. deploy builds a WebAppContext from the WAR: its context path comes from the file
 * name or a mapping, and the WAR's deployment properties set the class loading order. It also adds
 * the extraction directory, the JSP and Spring initializers, the server class patterns and an
 * optional CORS filter. It then places the context under the server's first
 * ContextHandlerCollection, registers an App with the DeploymentManager, records the deployment,
 * starts it and notifies each registered WebAppDeployer listener. undeploy reverses this for one
 * URL, and a listener registered later is first replayed against every existing deployment. The
 * server, deployment manager, provider, initializer factory and temp directory must be set before
 * deploy, which dereferences them without checks.
 */
package com.pb.spectrum.platform.server.common.servlet.jetty;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.security.web.WebApplicationInitializerFactory;
import com.pb.spectrum.platform.server.common.servlet.WebAppDeployer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.webapp.ClasspathPattern;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WARDeployer extends AbstractDeployer {
    /**
     * Deploy and undeploy messages go to the logger named after the Deployer interface, so they
     * share its category; other messages use this class's own logger.
     */
    private static final Logger deployerLogger = LoggerFactory.getLogger(Deployer.class);
    private static final Logger logger = LoggerFactory.getLogger(WARDeployer.class);

    private static final String WAR_EXTENSION = ".war";

    //Name of the default descriptor file for Jetty
    private static final String WEBDEFAULT_XML = "com/pb/spectrum/platform/jetty/webdefault.xml";
    /**
     * Entry path inside the WAR that findProperties reads; when the entry is absent, parent-first
     * class loading is used.
     */
    private static final String DEPLOYMENT_PROPERTIES = "WEB-INF/deployment.properties";
    /**
     * Key in that properties file; when the file exists, only the value "true", in any case, keeps
     * parent-first loading.
     */
    private static final String PARENT_CLASSLOADING = "war.parent.classloader.priority";

    private boolean useFileMappedBuffer;
    private boolean allowDirectoryListing;
    private Server webServer;
    private File tempDir;
    private DeploymentManager deploymentManager;
    private WebAppProvider webAppProvider;
    private WebApplicationInitializerFactory webAppInitializerFactory;
    /**
     * Registry of live deployments keyed by WAR URL. An entry is added just before the context
     * starts and is removed on a failed deploy or on undeploy. It blocks a second deploy of the
     * same URL and is replayed to new listeners.
     */
    private Map<URL, WebApplication> deployedWars = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps a WAR base name to a context path given without its leading slash; empty unless set.
     */
    private Map<String, String> deploymentMappings = new HashMap<>();
    /**
     * Listeners notified after each successful start and after each undeploy.
     */
    private List<WebAppDeployer> webAppDeployers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Whitespace-separated patterns added to the context's server classpath pattern by
     * setIncludeExcludedServerClasses; null leaves the pattern unchanged.
     */
    private String includedServerClassNames;
    private String excludedServerClassNames;

    // CORS support configuration.
    private boolean corsEnabled;
    private String corsAllowedOrigins;
    private String corsAllowedMethods;
    private String corsAllowedHeaders;
    private int corsPreflightMaxAge;
    private boolean corsAllowCredentials;


    public void setUseFileMappedBuffer(boolean useFileMappedBuffer) {
        this.useFileMappedBuffer = useFileMappedBuffer;
    }

    public void setAllowDirectoryListing(boolean value) {
        this.allowDirectoryListing = value;
    }

    public void setWebServer(Server webServer) {
        this.webServer = webServer;
    }

    public void setTempDir(File dir) {
        this.tempDir = dir;
    }

    public void setDeploymentManager(DeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }

    public void setWebAppProvider(WebAppProvider webAppProvider) {
        this.webAppProvider = webAppProvider;
    }

    public void setWebAuthenticationInitializerFactory(WebApplicationInitializerFactory factory) {
        this.webAppInitializerFactory = factory;
    }

    public void setExcludedServerClassNames(String excludedServerClassNames) {
        this.excludedServerClassNames = excludedServerClassNames;
    }

    public void setIncludedServerClassNames(String includedServerClassNames) {
        this.includedServerClassNames = includedServerClassNames;
    }

    // CORS support setters.
    public void setCorsEnabled(boolean corsEnabled) {
        this.corsEnabled = corsEnabled;
    }

    public void setCorsAllowedOrigins(String corsAllowedOrigins) {
        this.corsAllowedOrigins = corsAllowedOrigins;
    }

    public void setCorsAllowedMethods(String corsAllowedMethods) {
        this.corsAllowedMethods = corsAllowedMethods;
    }

    public void setCorsAllowedHeaders(String corsAllowedHeaders) {
        this.corsAllowedHeaders = corsAllowedHeaders;
    }

    public void setCorsPreflightMaxAge(int corsPreflightMaxAge) {
        this.corsPreflightMaxAge = corsPreflightMaxAge;
    }

    public void setCorsAllowCredentials(boolean corsAllowCredentials) {
        this.corsAllowCredentials = corsAllowCredentials;
    }

    @Override
    public boolean accepts(URL url) {
        // Case-sensitive suffix test on the URL path, so ".../reports.war" is accepted and
        // ".../reports.WAR" is not.
        return url.getFile().endsWith(WAR_EXTENSION);
    }

    @Override
    public void deploy(URL url) throws DeploymentException {
        // if deployment fails while this is set, it is stopped and destroyed
        WebAppContext webApp = null;
        try {
            // A duplicate URL fails here while webApp is still null, so the catch block leaves the
            // existing deployment and its registry entry untouched.
            if (deployedWars.get(url) != null) {
                throw new DeploymentException("Web application already deployed for this file: " + url);
            }

            webApp = new WebAppContext();
            // Both flags reach Jetty's default servlet as string init parameters, "true" or
            // "false".
            webApp.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", Boolean.toString(useFileMappedBuffer));
            webApp.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", Boolean.toString(allowDirectoryListing));
            // A WAR named reports.war yields "/reports" unless deploymentMappings renames it.
            webApp.setContextPath(getContext(url));
            webApp.setWar(url.getFile());
            webApp.setExtractWAR(true);
            // A context that fails to start throws, so the deploy fails below.
            webApp.setThrowUnavailableOnStartupException(true);
            // Directory the war file is extracted to
            File tmpDir = getDeploymentTempDir(url);
            webApp.setTempDirectory(tmpDir);


            // Get deployment properties
            Properties containerProperties = findProperties(url);
            // No deployment.properties gives true, and a file holding
            // war.parent.classloader.priority=TRUE gives true. A file without that key, or with
            // any other value, gives false.
            boolean parentClassloaderPriority = (containerProperties == null)
                    || "true".equalsIgnoreCase(containerProperties.getProperty(PARENT_CLASSLOADING));
            webApp.setParentLoaderPriority(parentClassloaderPriority);
            webApp.setDefaultsDescriptor(WEBDEFAULT_XML);

            // Fetched before start so the same servlet context can go both to the initializer
            // factory and into the WebApplication record.
            ContextHandler.Context servletContext = webApp.getServletContext();

            // Register the JSP initializer and the web application initializer
            webApp.setAttribute("org.eclipse.jetty.containerInitializers", jspInitializers());
            // This starter bean runs the Jasper initializer listed in the attribute above when the
            // context starts; the true flag adds it as a managed bean of the context.
            webApp.addBean(new ServletContainerInitializersStarter(webApp), true);
            // The Spring initializer built by the factory is wrapped in a lifecycle bean so that
            // it runs as part of webApp.start().
            webApp.addBean(new WebApplicationInitializerCaller(webApp, webAppInitializerFactory.create(servletContext)));

            //Include server jsp + taglib jars in jetty classpath
            webApp.setAttribute(
                    "org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                    ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/[^/]*taglibs.*\\.jar$");

            setIncludeExcludedServerClasses(webApp);

            // Add CORS support.
            addCORSSupport(webApp);

            // Adding handler to server.
            addHandler(webApp);

            // The App's origin id is the WAR file path, and removeHandlerAndApp looks it up by
            // that same string, so both places must use url.getFile().
            App app = new App(deploymentManager, webAppProvider, url.getFile());
            deploymentManager.addApp(app);

            // The entry is put before start, so the catch block's remove also covers a start that
            // fails.
            WebApplication webApplication = new WebApplication(url, webApp, servletContext, tmpDir);
            // Recording deployment
            deployedWars.put(url, webApplication);

            // Starting the deployment
            webApp.start();

            // Invoking callbacks to signal deployment
            webAppDeployers.forEach((deployer) -> {
                // A listener's DeploymentException is logged, the next listener still runs and the
                // deploy stays successful. Any other exception reaches the catch block below,
                // which tears down the started context.
                try {
                    deployer.deploy(webApplication);
                } catch (DeploymentException e) {
                    logger.error("Exception while deploying web application", e);
                }
            });

            // Log message to deployment logger
            deployerLogger.info("Deployed: " + new File(url.getFile()).getName());


        } catch (Exception e) {
            // Any failure after the context exists stops, destroys and removes it. A failed stop is
            // only logged at debug level, and destroy still runs.
            if (webApp != null) {
                try {
                    webApp.stop();
                } catch (Exception stopException) {
                    logger.debug("Exception while stopping web context", stopException);
                }
                webApp.destroy();
                removeHandlerAndApp(webApp, url);
                deployedWars.remove(url);
            }

            // Every failure, including the duplicate check, reaches the caller as a
            // DeploymentException that wraps the cause.
            throw new DeploymentException(e);
        }

    }

    /**
     * Adds the configured include and exclude patterns to the context's server classpath pattern
     * before the context starts.
     */
    private void setIncludeExcludedServerClasses(WebAppContext webApp) {
        ClasspathPattern pattern = webApp.getServerClasspathPattern();

        // StringUtils.split breaks on whitespace and returns null for a null string, so an unset
        // property skips the call, while "a.b.C d.e." gives two patterns.
        String[] includedClassNames = StringUtils.split(this.includedServerClassNames);

        if (includedClassNames != null) {
            pattern.include(includedClassNames);
        }

        String[] excludedClassNames = StringUtils.split(this.excludedServerClassNames);

        if (excludedClassNames != null) {
            pattern.exclude(excludedClassNames);
        }
    }

    /**
     * Replays every existing deployment to the new listener before adding it, so the listener sees
     * each WAR deployed so far; a DeploymentException during the replay is printed and the replay
     * continues.
     */
    public void registerListener(WebAppDeployer webAppDeployer) {
        assert webAppDeployer != null : "webAppDeployer cannot be null";

        deployedWars.values().forEach((webApplication) -> {
            try {
                webAppDeployer.deploy(webApplication);
            } catch (DeploymentException e) {
                // TODO: handle exception.
                e.printStackTrace();
            }
        });

        this.webAppDeployers.add(webAppDeployer);
    }

    /**
     * Mirror of registerListener: the listener undeploys every current WebApplication and is then
     * removed from the list.
     */
    public void unregisterListener(WebAppDeployer webAppDeployer) {
        assert webAppDeployer != null : "webAppDeployer cannot be null";

        deployedWars.values().forEach((webApplication) -> {
            try {
                webAppDeployer.undeploy(webApplication);
            } catch (DeploymentException e) {
                // TODO: handle exception.
                e.printStackTrace();
            }
        });

        this.webAppDeployers.remove(webAppDeployer);
    }


    /**
     * Searches the server's top-level handlers in order and attaches the context under the first
     * ContextHandlerCollection found. If none is found it only logs an error, and deploy carries
     * on to start the context.
     */
    private void addHandler(ContextHandler contextHandler) {
        for (Handler handler : webServer.getHandlers()) {
            ContextHandlerCollection contextHandlerCollection = getContextHandlerCollection(handler);

            if (contextHandlerCollection != null) {
                contextHandlerCollection.addHandler(contextHandler);
                return;
            }
        }

        logger.error("Unable to deploy web application due to missing ContextHandlerCollection");
    }

    /**
     * Takes the context out of the server's handlers, and its app out of the deployment manager.
     */
    private void removeHandlerAndApp(ContextHandler contextHandler, URL url) {
        // Unlike addHandler, this removes the context from every collection found, one per
        // top-level handler.
        for (Handler handler : webServer.getHandlers()) {
            ContextHandlerCollection contextHandlerCollection = getContextHandlerCollection(handler);

            if (contextHandlerCollection != null) {
                contextHandlerCollection.removeHandler(contextHandler);
            }
        }

        // Finds the App by the WAR path that deploy used as its origin id.
        deploymentManager.removeApp(deploymentManager.getAppByOriginId(url.getFile()));
    }

    // Returns null if the hierarchy of handlers does not have a
    // ContextHandlerCollection.
    private ContextHandlerCollection getContextHandlerCollection(Handler handler) {
        ContextHandlerCollection contextHandlerCollection = null;

        if (handler != null) {
            // There are 4 cases:
            //
            // 1. handler is an instance of ContextHandlerCollection --> return it.
            // 2. handler is an instance of HandlerWrapper --> get wrapped handler and call method recursively.
            // 3. handler is an instance of HandlerCollection --> get array of handlers and call method recursively.
            // 4. None of the above --> return null;

            if (handler instanceof ContextHandlerCollection) {
                // ContextHandlerCollection is tested first because in Jetty it is itself a
                // HandlerCollection, and it would otherwise be searched as one.
                contextHandlerCollection = (ContextHandlerCollection) handler;
            } else if (handler instanceof HandlerWrapper) {
                // A wrapper with no inner handler yields null through the null check above.
                contextHandlerCollection = this.getContextHandlerCollection(((HandlerWrapper) handler).getHandler());
            } else if (handler instanceof HandlerCollection) {
                HandlerCollection handlerCollection = (HandlerCollection) handler;

                // The search is depth-first: the first nested match in handler order wins, and
                // later siblings are not searched.
                for (Handler currentHandler : handlerCollection.getHandlers()) {
                    contextHandlerCollection = this.getContextHandlerCollection(currentHandler);

                    if (contextHandlerCollection != null) {
                        break;
                    }
                }
            }
        }

        return contextHandlerCollection;
    }

    @Override
    public void undeploy(URL url) throws DeploymentException {
        try {
            // Removing first makes an unknown or already undeployed URL a no-op, so a second call
            // for the same URL does nothing.
            WebApplication webApplication = deployedWars.remove(url);
            if (webApplication != null) {
                WebAppContext webApp = webApplication.getWebAppContext();
                // Any exception from stop, destroy or removal is wrapped in a DeploymentException
                // below, and the listeners are not notified.
                webApp.stop();
                webApp.destroy();
                removeHandlerAndApp(webApp, url);

                // Listeners are told only after the context has been stopped, destroyed and removed.
                webAppDeployers.forEach((listener) -> {
                    try {
                        listener.undeploy(webApplication);
                    } catch (DeploymentException e) {
                        // TODO: handle exception.
                        e.printStackTrace();
                    }
                });

                // Log message to deployment logger
                deployerLogger.info("Undeployed: " + new File(url.getFile()).getName());
            }

        } catch (Exception e) {
            throw new DeploymentException(e);
        }
    }

    /**
     * Passes the registry's URL key set to the inherited undeployAll overload.
     */
    protected void undeployAll() {
        undeployAll(deployedWars.keySet());
    }

    public void setDeploymentMappings(Map<String, String> deploymentMappings) {
        // A null map becomes an empty one, so getContext can look names up without a null check.
        this.deploymentMappings = deploymentMappings != null ? deploymentMappings : Collections.emptyMap();
    }

    /**
     * Strips the directory and the ".war" suffix, then applies an optional mapping. For example,
     * file:/deploy/reports.war gives the base name "reports", which becomes "/analytics" with a
     * mapping reports→analytics and "/reports" without one.
     */
    private String getContext(URL url) {
        String filename = new File(url.getFile()).getName();
        // Assumes the name ends in .war, as accepts requires: "reports.war" minus 4 characters is
        // "reports".
        String context = filename.substring(0, filename.length() - WAR_EXTENSION.length());

        String mappedContext = this.deploymentMappings.get(context);

        if (mappedContext != null) {
            // A slash is always prepended, so mapping values are stored without one: a value of
            // "api" gives "/api".
            context = "/" + mappedContext;
        } else {
            context = "/" + context;
        }

        return context;
    }

    /**
     * Builds the one-item list stored in the context's container-initializer attribute; the null
     * argument passes no classes of interest to the Jasper initializer.
     */
    private List<ContainerInitializer> jspInitializers() {
        JettyJasperInitializer sci = new JettyJasperInitializer();
        ContainerInitializer initializer = new ContainerInitializer(sci, null);

        List<ContainerInitializer> initializers = new ArrayList<>();
        initializers.add(initializer);
        return initializers;
    }


    /**
     * Creates the directory under tempDir that the WAR is extracted into.
     */
    private File getDeploymentTempDir(URL url) throws IOException {
        File tmpDeployDir;
        String filename = new File(url.getFile()).getName();
        // Creates tempDir and any missing parents on first use.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // With file-mapped buffers, each deploy gets a fresh directory with a unique name such as
        // reports.war-<random>-contents. Otherwise the path is fixed at tempDir/reports.war and
        // reused across deploys of the same file name.
        tmpDeployDir = useFileMappedBuffer
                ? File.createTempFile(filename + "-", "-contents", this.tempDir)
                : new File(tempDir, filename);
        if (useFileMappedBuffer) {
            // createTempFile leaves a regular file; replace it with a directory
            tmpDeployDir.delete();
        }
        // Create the deployment directory
        tmpDeployDir.mkdir();
        return tmpDeployDir;
    }

    /**
     * Opens the WAR as a zip at its local file path and loads WEB-INF/deployment.properties. It
     * returns null when that entry is absent and throws IOException if the file is not a readable
     * zip, which deploy turns into a DeploymentException.
     */
    private Properties findProperties(URL url) throws IOException {
        ZipFile zipFile = new ZipFile(url.getFile());
        InputStream inputStream = null;
        try {
            ZipEntry entry = zipFile.getEntry(DEPLOYMENT_PROPERTIES);
            if (entry == null) {
                return null;
            }

            Properties properties = new Properties();
            inputStream = zipFile.getInputStream(entry);
            properties.load(inputStream);
            return properties;

        } finally {
            // The entry stream is closed before the zip file on every path, including the early
            // null return.
            if (inputStream != null) {
                inputStream.close();
            }
            zipFile.close();
        }
    }

    /**
     * Only when corsEnabled is set, adds Jetty's CrossOriginFilter for every path, with init
     * parameters taken from the CORS setters.
     */
    private void addCORSSupport(WebAppContext webApp) {
        if (this.corsEnabled) {
            FilterHolder filterHolder = new FilterHolder();
            filterHolder.setInitParameter("allowedOrigins", this.corsAllowedOrigins);
            filterHolder.setInitParameter("allowedMethods", this.corsAllowedMethods);
            filterHolder.setInitParameter("allowedHeaders", this.corsAllowedHeaders);
            // Numeric and boolean settings are passed as strings: a max age of 1800 becomes
            // "1800", and credentials become "true" or "false".
            filterHolder.setInitParameter("preflightMaxAge", String.valueOf(this.corsPreflightMaxAge));
            filterHolder.setInitParameter("allowCredentials", String.valueOf(this.corsAllowCredentials));

            filterHolder.setFilter(new CrossOriginFilter());
            webApp.addFilter(filterHolder, "/*", null);
        }
    }
}
