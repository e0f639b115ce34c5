/*
 * Runs the conversion server from stubs/ConversionServer.java as a separate Java process on a free
 * port, then serves src/main/webapp from an embedded Jetty server and calls each servlet over HTTP
 * with the JDK HttpClient. The static state that start builds once is shared by every test: both
 * base URLs, the Jetty context whose init parameters the tests rewrite, and three temporary
 * folders for documents, converted SWF files and markups. settings puts the mode parameters back
 * before each test, so a test that flips them does not leak into the next one.
 */
package milevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the web app over HTTP: the servlets as WEB-INF/web.xml registers them, run in Jetty,
 * with the conversion server stand-in from stubs/ as the proxyserver and the folders in a temporary folder.
 */
public class ServletsTest {
	/**
	 * A class rule creates the folder before start runs and deletes it after stop, so all tests
	 * share the same three subfolders.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Handle to the child Java process, destroyed in stop.
	 */
	private static Process stub;
	private static String stubUrl;
	private static Server server;
	private static WebAppContext webApp;
	private static String base;
	private static Path source, target, markups;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeClass
	public static void start() throws Exception {
		// freePort releases the port before the child binds it.
		int stubPort = freePort();
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConversionServer.java", String.valueOf(stubPort)).inheritIO().start();
		stubUrl = "http://localhost:" + stubPort;
		// Polls up to 300 times at 100 ms, about 30 seconds, until the child accepts a connection;
		// if it never does, the loop ends without an error.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", stubPort)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		source = folder.newFolder("documents").toPath();
		target = folder.newFolder("swf").toPath();
		markups = folder.newFolder("markups").toPath();

		// Port 0 lets Jetty choose a port, which is read back from the first connector after
		// start.
		server = new Server(0);
		webApp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the web app use classes from the test classpath.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// Each folder ends in File.separator so that it works as a prefix for a file name; the
		// tests change parameters after start and expect the next request to reflect the change.
		webApp.setInitParameter("sourceLocation", source + File.separator);
		webApp.setInitParameter("targetLocation", target + File.separator);
		webApp.setInitParameter("markupsPath", markups + File.separator);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		stub.destroy();
	}

	@Before
	public void settings() {
		// These are reset before every test because several tests switch caching, enterprise mode
		// or the proxy partway through.
		webApp.setInitParameter("proxyserver", stubUrl);
		webApp.setInitParameter("useCachedResults", "false");
		webApp.setInitParameter("enterpriseMode", "false");
	}

	@Test
	public void viewPageConvertsAndSendsThatPage() throws Exception {
		// \f splits pages, because the conversion server splits a document on form feeds, so page
		// 2 is "second page" and its SWF is FWS followed by that text.
		document("view.txt", "first page\fsecond page");
		HttpResponse<String> page2 = get("/GetDocumentServlet?fileName=view.txt&pageNumber=2");
		assertEquals("application/swf", page2.headers().firstValue("Content-Type").get());
		// The name is the document name with dots turned into underscores, then the page number:
		// view.txt page 2 gives view_txt_2.swf.
		assertEquals("inline; filename=view_txt_2.swf", page2.headers().firstValue("Content-Disposition").get());
		assertEquals("FWSsecond page", page2.body());
		assertEquals("FWSfirst page", get("/GetDocumentServlet?fileName=view.txt").body());
	}

	@Test
	public void viewPageUsesCachedTargetAndEnterpriseModeName() throws Exception {
		document("cached.txt", "fresh");
		// The cached file differs from what a fresh conversion would write (FWScached versus
		// FWSfresh), so the body shows which one was used.
		Files.write(target.resolve("cached_txt_1.swf"), "FWScached".getBytes(StandardCharsets.UTF_8));
		webApp.setInitParameter("useCachedResults", "true");
		assertEquals("FWScached", get("/GetDocumentServlet?fileName=cached.txt").body());

		webApp.setInitParameter("useCachedResults", "false");
		// Enterprise mode bypasses the cache, inserts _force into the name and writes the fresh
		// result under that name.
		webApp.setInitParameter("enterpriseMode", "true");
		HttpResponse<String> forced = get("/GetDocumentServlet?fileName=cached.txt");
		assertEquals("inline; filename=cached_txt_force_1.swf", forced.headers().firstValue("Content-Disposition").get());
		assertEquals("FWSfresh", forced.body());
		assertTrue(Files.exists(target.resolve("cached_txt_force_1.swf")));
	}

	@Test
	public void missingOrEmptySourceGivesNoBody() throws Exception {
		document("empty.txt", "");
		assertEquals("", get("/GetDocumentServlet?fileName=absent.txt").body());
		assertEquals("", get("/GetDocumentServlet?fileName=empty.txt").body());
		assertEquals("", get("/GetTotalPageCountServlet?fileName=absent.txt").body());
	}

	@Test
	public void convertWholeDocumentWritesEveryPage() throws Exception {
		document("whole.txt", "one\ftwo\fthree");
		// enterprise=2 converts the whole document and answers with an empty body; the server
		// appends _N to the target stem, giving whole_txt_1.swf to whole_txt_3.swf.
		assertEquals("", get("/GetDocumentServlet?fileName=whole.txt&enterprise=2").body());
		assertEquals("FWSone", read(target.resolve("whole_txt_1.swf")));
		assertEquals("FWSthree", read(target.resolve("whole_txt_3.swf")));
	}

	@Test
	public void pageCountsComeFromTheServer() throws Exception {
		document("count.txt", "a\fb\fc");
		assertEquals("pages=3", get("/GetFastPageCountServlet?fileName=count.txt").body());
		assertEquals("pages=3", get("/GetTotalPageCountServlet?fileName=count.txt").body());
		// With caching off, no count file is left in the target folder.
		assertFalse(Files.exists(target.resolve("count_txt_totalpages.txt")));
	}

	@Test
	public void pageCountIsCachedAndReadBack() throws Exception {
		document("kept.txt", "a\fb");
		webApp.setInitParameter("useCachedResults", "true");
		// With caching on, the count is stored in kept_txt_fastpgcnt.txt; rewriting that file to 7
		// shows the second answer comes from the file, since the server would still say 2.
		assertEquals("pages=2", get("/GetFastPageCountServlet?fileName=kept.txt").body());
		assertEquals("2", read(target.resolve("kept_txt_fastpgcnt.txt")).trim());
		Files.write(target.resolve("kept_txt_fastpgcnt.txt"), "7\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("pages=7", get("/GetFastPageCountServlet?fileName=kept.txt").body());
	}

	@Test
	public void licenceRefusalIsRelayed() throws Exception {
		// The conversion server's licence endpoint always answers 503, and the servlet passes on
		// both the status and the reason.
		HttpResponse<String> response = get("/License?v=1&iv=2&p=3");
		assertEquals(503, response.statusCode());
		assertTrue(response.body(), response.body().contains("licence refused"));
	}

	@Test
	public void unreachableLicenceServerGives503() throws Exception {
		// A fresh free port has nothing listening, so the connection fails.
		webApp.setInitParameter("proxyserver", "http://localhost:" + freePort());
		HttpResponse<String> response = get("/License?v=1&iv=2&p=3");
		assertEquals(503, response.statusCode());
		assertTrue(response.body(), response.body().contains("Service Unavailable"));
	}

	@Test
	public void saveMarkupWritesTheFile() throws Exception {
		// annotations is the URL-encoded form of <notes/>; the file is named
		// <fileName>_<annotationName>.xml in the markups folder.
		HttpResponse<String> response = post("/SaveMarkup", "fileName=saved.txt&annotationName=mine&annotations=%3Cnotes%2F%3E");
		assertEquals("<root><saveAnnotationResponse saved='1'/></root>", response.body().trim());
		assertEquals("<notes/>", read(markups.resolve("saved.txt_mine.xml")));
		// Without annotations the save fails and the earlier file stays unchanged.
		assertNotEquals(200, post("/SaveMarkup", "fileName=saved.txt&annotationName=mine").statusCode());
		assertEquals("<notes/>", read(markups.resolve("saved.txt_mine.xml")));
	}

	@Test
	public void listMarkupNamesTheDocumentsXmlFiles() throws Exception {
		// Only files named after the document plus an underscore and ending in .xml are listed,
		// and the label is the text between the two.
		Files.write(markups.resolve("listed.txt_first.xml"), new byte[0]);
		Files.write(markups.resolve("listed.txt_notes.txt"), new byte[0]);
		Files.write(markups.resolve("other.txt_first.xml"), new byte[0]);
		assertEquals("<annotationFiles><annotation label='first' name='listed.txt_first.xml' /></annotationFiles>",
				get("/ListMarkup?fileName=listed.txt").body());
		// The ampersand and apostrophe must come back as &amp; and &apos; inside the attributes.
		Files.write(markups.resolve("Q&A.txt_it's.xml"), new byte[0]);
		assertEquals("<annotationFiles><annotation label='it&apos;s' name='Q&amp;A.txt_it&apos;s.xml' /></annotationFiles>",
				get("/ListMarkup?fileName=Q%26A.txt").body());
	}

	@Test
	public void openMarkupSendsTheFile() throws Exception {
		Files.write(markups.resolve("opened.txt_a.xml"), "<notes id='a'/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("<notes id='a'/>", post("/OpenMarkup", "annotationName=opened.txt_a.xml").body());
	}

	@Test
	public void namesLeadingOutOfTheirFolderAreRefused() throws Exception {
		// The file sits in the temporary root, which ../ reaches from any of the three folders.
		Files.write(source.getParent().resolve("outside.txt"), "secret".getBytes(StandardCharsets.UTF_8));
		// With dots turned into underscores, ../outside.txt would give a name under __, so this
		// directory makes that path resolvable.
		Files.createDirectories(target.resolve("__"));
		assertEquals("", get("/GetDocumentServlet?fileName=../outside.txt").body());
		assertEquals("", get("/GetTotalPageCountServlet?fileName=../outside.txt").body());
		document("inside.txt", "page");
		// inside_txt_ plus pageNumber /../../outside plus .swf resolves to the temporary root's
		// outside.swf, which exists and would be served from the cache unless the servlet refuses.
		Files.createDirectories(target.resolve("inside_txt_"));
		Files.write(target.getParent().resolve("outside.swf"), "FWSsecret".getBytes(StandardCharsets.UTF_8));
		webApp.setInitParameter("useCachedResults", "true");
		assertEquals("", get("/GetDocumentServlet?fileName=inside.txt&pageNumber=/../../outside").body());

		Files.write(markups.getParent().resolve("outside.xml"), "<secret/>".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> open = get("/OpenMarkup?annotationName=../outside.xml");
		assertNotEquals(200, open.statusCode());
		assertFalse(open.body().contains("<secret/>"));
		assertNotEquals(200, post("/SaveMarkup", "fileName=../escaped&annotationName=a&annotations=x").statusCode());
		assertFalse(Files.exists(markups.getParent().resolve("escaped_a.xml")));
	}

	private static void document(String name, String text) throws Exception {
		Files.write(source.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static HttpResponse<String> get(String path) throws Exception {
		// The body is decoded as a string, so an empty body comes back as "".
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(String path, String form) throws Exception {
		// The form content type lets the servlet read the body as request parameters.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static int freePort() throws Exception {
		// Port 0 asks the OS for an unused port; the socket closes on return, freeing it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
