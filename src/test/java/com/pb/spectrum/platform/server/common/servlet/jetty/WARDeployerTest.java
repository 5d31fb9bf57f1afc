/*
 * Tests WARDeployer end to end. Each test builds small WARs as zip files in a temporary folder,
 * deploys them through the example's wiring on a server bound to a free port, and checks the
 * outcome over HTTP, in the deployment manager's app list, in the server's context handlers and
 * through a listener that records every deploy and undeploy. Setup builds a new example, and so a
 * new deployer, for each test; teardown undeploys everything before stopping the server, so
 * settings changed on one deployer never reach another test.
 */
package com.pb.spectrum.platform.server.common.servlet.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.servlet.WebAppDeployer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.FilterRegistration;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlets.HeaderFilter;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.ClasspathPattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys small WARs that the tests build through WARDeployer, wired as the example wires it, on
 * a Jetty server on a free loopback port.
 */
public class WARDeployerTest {
    static {
        // Lets HttpURLConnection send the Origin and Access-Control-Request-* headers.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File tempDir;
    private WARDeployerExample example;
    private WARDeployer deployer;
    /** What the listener was told, as "deploy /path" or "undeploy /path". */
    private final List<String> events = new ArrayList<>();
    /** The last web application the listener was told of, by context path. */
    private final Map<String, WebApplication> told = new HashMap<>();
    /**
     * Registered only by the tests that check notifications; events keeps every call in order,
     * while told keeps just the latest application for each path.
     */
    private final WebAppDeployer listener = new WebAppDeployer() {
        @Override
        public void deploy(WebApplication webApplication) {
            record("deploy", webApplication);
        }

        @Override
        public void undeploy(WebApplication webApplication) {
            record("undeploy", webApplication);
        }
    };

    private void record(String event, WebApplication webApplication) {
        // The context path comes from the WAR name without its extension, so hello.war is heard as
        // /hello.
        String contextPath = webApplication.getWebAppContext().getContextPath();
        events.add(event + " " + contextPath);
        told.put(contextPath, webApplication);
    }

    @Before
    public void startServer() throws Exception {
        tempDir = folder.newFolder("tmp");
        // Port 0 binds a free port; request reads the actual one back from the first connector.
        example = new WARDeployerExample(0, tempDir);
        deployer = example.deployer;
        example.server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Runs even when a test fails, so no app is left deployed when the server stops.
        deployer.undeployAll();
        example.server.stop();
    }

    /** Builds a WAR with an index.html that names it, and the given pairs of entry names and contents. */
    private URL war(String name, String... entries) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            // The page names its own file, so body can tell which WAR answered, for example Hello
            // hello.war.
            zip.write(("Hello " + name).getBytes(StandardCharsets.UTF_8));
            // Entries come as name and content pairs, so the array must have even length:
            // entries[i + 1] is read for each name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The file URL's getFile is the absolute path, which the first test compares with the
        // app's origin id.
        return file.toURI().toURL();
    }

    private URL deploy(String name, String... entries) throws Exception {
        URL url = war(name, entries);
        deployer.deploy(url);
        return url;
    }

    private HttpURLConnection request(String method, String path, String... headers) throws IOException {
        // The server has a single connector, and getLocalPort gives the port actually bound when 0
        // was requested.
        int port = ((ServerConnector) example.server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        return connection;
    }

    private int status(String path) throws IOException {
        // getResponseCode sends the request; the tests expect 404 for paths no context serves and
        // 403 for directories without listing.
        return request("GET", path).getResponseCode();
    }

    private String body(String path) throws IOException {
        HttpURLConnection connection = request("GET", path);
        // Asserting 200 first makes a missing page fail here, rather than as an IOException from
        // getInputStream.
        assertEquals(200, connection.getResponseCode());
        return IO.toString(connection.getInputStream());
    }

    @Test
    public void deployServesStaticFileAndJspAtWarName() throws Exception {
        // The JSP sums 1 to 10, so the page prints 55; the output is trimmed in case whitespace
        // surrounds it.
        URL url = deploy("hello.war", "sum.jsp",
                "<%@ page session=\"false\" %><% int sum = 0; for (int i = 1; i <= 10; i++) sum += i; %><%= sum %>");

        assertEquals("Hello hello.war", body("/hello/"));
        assertEquals("55", body("/hello/sum.jsp").trim());
        assertEquals(1, example.deploymentManager.getApps().size());
        // The app registered with the manager keeps the WAR's file path as its origin id.
        assertEquals(url.getFile(), example.deploymentManager.getApps().iterator().next().getOriginId());
    }

    @Test
    public void deploymentMappingsChangeTheContextPath() throws Exception {
        // Mapping keys are WAR names without the extension: reports is served at /rpt, and
        // /reports answers 404.
        deployer.setDeploymentMappings(Collections.singletonMap("reports", "rpt"));
        URL url = deploy("reports.war");
        assertEquals(200, status("/rpt/"));
        assertEquals(404, status("/reports/"));

        deployer.undeploy(url);
        // Clearing the mappings and redeploying the same URL puts the app back at its own name.
        deployer.setDeploymentMappings(null);
        deployer.deploy(url);
        assertEquals(200, status("/reports/"));
    }

    @Test
    public void deploymentPropertiesDecideParentLoaderPriority() throws Exception {
        deployer.registerListener(listener);
        deploy("none.war");
        // The value TRUE in upper case still turns priority on; a properties file without the key
        // turns it off, while no file at all leaves it on.
        deploy("on.war", "WEB-INF/deployment.properties", "war.parent.classloader.priority=TRUE");
        deploy("off.war", "WEB-INF/deployment.properties", "other=value");

        assertTrue(told.get("/none").getWebAppContext().isParentLoaderPriority());
        assertTrue(told.get("/on").getWebAppContext().isParentLoaderPriority());
        assertFalse(told.get("/off").getWebAppContext().isParentLoaderPriority());
    }

    @Test
    public void initializerFromTheFactoryRunsAtStartAndItsFilterApplies() throws Exception {
        // The outer lambda is the factory and the inner one the initializer; it adds a
        // HeaderFilter on every path, so a header in the response shows the initializer ran when
        // the context started.
        deployer.setWebAuthenticationInitializerFactory(servletContext -> context -> {
            FilterRegistration.Dynamic filter = context.addFilter("stamp", HeaderFilter.class);
            filter.setInitParameter("headerConfig", "set X-Initialized: yes");
            filter.addMappingForUrlPatterns(null, false, "/*");
        });
        deploy("app.war");

        assertEquals("yes", request("GET", "/app/").getHeaderField("X-Initialized"));
    }

    private HttpURLConnection preflight(String path) throws IOException {
        // An OPTIONS request carrying Origin and Access-Control-Request-Method is a CORS
        // preflight.
        return request("OPTIONS", path, "Origin", "http://client.test", "Access-Control-Request-Method", "POST");
    }

    @Test
    public void corsAnswersPreflightOnlyWhenEnabled() throws Exception {
        // plain.war is deployed before CORS is switched on, so settings take effect per deploy and
        // only cors.war answers the preflight.
        deploy("plain.war");
        deployer.setCorsEnabled(true);
        deployer.setCorsAllowedOrigins("http://client.test");
        deployer.setCorsAllowedMethods("GET,POST");
        deployer.setCorsAllowedHeaders("Content-Type");
        // 600 seconds, which comes back as the Access-Control-Max-Age header.
        deployer.setCorsPreflightMaxAge(600);
        deploy("cors.war");

        HttpURLConnection cors = preflight("/cors/");
        assertEquals("http://client.test", cors.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("600", cors.getHeaderField("Access-Control-Max-Age"));
        assertNull(preflight("/plain/").getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test
    public void directoryListingFollowsItsSetting() throws Exception {
        deploy("closed.war", "docs/readme.txt", "text");
        // Set between the two deploys: closed.war refuses its directory with 403, while open.war
        // lists readme.txt.
        deployer.setAllowDirectoryListing(true);
        deploy("open.war", "docs/readme.txt", "text");

        assertEquals(403, status("/closed/docs/"));
        assertTrue(body("/open/docs/").contains("readme.txt"));
    }

    @Test
    public void fileMappedBufferChoosesTheExtractionDirectory() throws Exception {
        deployer.registerListener(listener);
        deploy("fixed.war");
        // By default the WAR is extracted to tempDir/<war name>, with its contents under webapp.
        assertEquals(new File(tempDir, "fixed.war"), told.get("/fixed").getTmpDir());
        assertTrue(new File(tempDir, "fixed.war/webapp/index.html").isFile());

        // With file-mapped buffers on, each deploy extracts into a new directory in tempDir named
        // like mapped.war-...-contents, so undeploying and redeploying the same URL gives a
        // different directory.
        deployer.setUseFileMappedBuffer(true);
        URL url = deploy("mapped.war");
        File first = told.get("/mapped").getTmpDir();
        deployer.undeploy(url);
        deployer.deploy(url);
        File second = told.get("/mapped").getTmpDir();

        assertEquals(tempDir, second.getParentFile());
        assertTrue(second.getName().matches("mapped\\.war-.+-contents"));
        assertNotEquals(first, second);
        assertEquals("Hello mapped.war", body("/mapped/"));
    }

    @Test
    public void serverClassNamesChangeTheServerClasspathPattern() throws Exception {
        deployer.registerListener(listener);
        // Names are separated by whitespace, including newlines, and surrounding blanks are
        // dropped; a name ending in a dot matches its whole package, while a full class name
        // matches that class.
        deployer.setIncludedServerClassNames(" com.example.hidden.\n org.example.secret.Key ");
        // Excluding org.eclipse.jetty.util. makes that package visible to the app, while other
        // Jetty packages stay server classes.
        deployer.setExcludedServerClassNames("org.eclipse.jetty.util.");
        deploy("app.war");

        ClasspathPattern pattern = told.get("/app").getWebAppContext().getServerClasspathPattern();
        assertTrue(pattern.match("com.example.hidden.Thing"));
        assertTrue(pattern.match("org.example.secret.Key"));
        assertFalse(pattern.match("org.eclipse.jetty.util.IO"));
        assertTrue(pattern.match("org.eclipse.jetty.server.Server"));
    }

    @Test
    public void failedDeploysLeaveWhatIsDeployed() throws Exception {
        deployer.registerListener(listener);
        URL url = deploy("app.war");

        // Deploying a URL that is already deployed throws, and the running app keeps answering.
        assertThrows(DeploymentException.class, () -> deployer.deploy(url));
        assertEquals(200, status("/app/"));
        URL missing = new File(folder.getRoot(), "missing.war").toURI().toURL();
        assertThrows(DeploymentException.class, () -> deployer.deploy(missing));
        assertEquals(404, status("/missing/"));
        // A context that fails to start fails the deploy, and the mended file deploys afterwards.
        URL broken = war("broken.war", "WEB-INF/web.xml", "<web-app");
        // The truncated web.xml stops the context from starting.
        assertThrows(DeploymentException.class, () -> deployer.deploy(broken));
        // These counts show that the failed deploys left no app or context behind, and the
        // listener heard only the first deploy.
        assertEquals(1, example.deploymentManager.getApps().size());
        assertEquals(1, example.server.getChildHandlersByClass(ContextHandler.class).length);
        assertEquals(Collections.singletonList("deploy /app"), events);
        // war rewrites broken.war without a web.xml, so the same path now deploys and serves.
        deployer.deploy(war("broken.war"));
        assertEquals(200, status("/broken/"));
    }

    @Test
    public void undeployRemovesTheContextAndIgnoresUnknownUrls() throws Exception {
        URL url = deploy("app.war");
        // The listener is registered after the deploy, yet events still starts with deploy /app,
        // so registering reports apps that are already deployed.
        deployer.registerListener(listener);

        deployer.undeploy(url);
        assertEquals(404, status("/app/"));
        assertEquals(0, example.server.getChildHandlersByClass(ContextHandler.class).length);
        assertEquals(0, example.deploymentManager.getApps().size());
        // A second undeploy of the same URL, and an undeploy of a URL never deployed, throw
        // nothing and notify no one.
        deployer.undeploy(url);
        deployer.undeploy(war("unknown.war"));
        assertEquals(Arrays.asList("deploy /app", "undeploy /app"), events);
    }

    @Test
    public void undeployAllRemovesEveryWarEvenWhenOneFails() throws Exception {
        deploy("a.war");
        deploy("b.war");
        // A listener failure makes each undeploy fail after its context has stopped.
        deployer.registerListener(new WebAppDeployer() {
            @Override
            public void deploy(WebApplication webApplication) {
            }

            @Override
            public void undeploy(WebApplication webApplication) {
                throw new IllegalStateException("listener failed");
            }
        });

        // Every undeploy fails in the listener, yet the test expects both paths to be gone
        // afterwards.
        deployer.undeployAll();
        assertEquals(404, status("/a/"));
        assertEquals(404, status("/b/"));
    }

    @Test
    public void acceptsOnlyNamesEndingInLowerCaseWar() throws Exception {
        assertTrue(deployer.accepts(new URL("file:/apps/app.war")));
        // The check is case-sensitive, so a name ending in .WAR is refused.
        assertFalse(deployer.accepts(new URL("file:/apps/app.WAR")));
    }

    @Test
    public void listenersHearFromRegistrationUntilUnregistration() throws Exception {
        deploy("a.war");
        deployer.registerListener(listener);
        URL b = deploy("b.war");
        deployer.undeploy(b);
        // Unregistering reports undeploy /a for the app still deployed, and c.war, deployed
        // afterwards, appears nowhere.
        deployer.unregisterListener(listener);
        deploy("c.war");

        assertEquals(Arrays.asList("deploy /a", "deploy /b", "undeploy /b", "undeploy /a"), events);
    }
}
