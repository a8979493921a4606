/*
 * Starts APIServlet once per JVM in embedded Jetty, on a port the OS picks. It uses a
 * configuration directory that merges conf/ with the test-only files, and a database URL unique to
 * the run. Subclasses then call send, which encodes input_data the way a form client does and
 * wraps the status, JSON body, Location and ETag in a Reply. startServer must have run before
 * send, because baseUrl is only set there.
 */
package com.calvodex.sdpod.v3api;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts APIServlet once per test run in an embedded Jetty on a free port, with conf/ (and the
 * test-only entities) and a fresh in-memory H2, and sends requests to it the way a client does: input_data as a form parameter of
 * POST and PUT, and as a query parameter otherwise.
 */
abstract class ServletTestBase
{
	/**
	 * One client is shared by every request of every subclass.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Stays null until the server has started, and doubles as the started flag.
	 */
	private static String baseUrl;

	@BeforeAll
	static synchronized void startServer() throws Exception
	{
		// @BeforeAll runs once for each test class. The synchronized check makes every subclass
		// after the first reuse the same server.
		if (baseUrl != null)
		{
			return;
		}
		// The H2 stand-in's database URL: a new in-memory database for this run.
		System.setProperty("sdpod.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		QueuedThreadPool threadPool = new QueuedThreadPool();
		// Daemon threads let the JVM exit at the end of the run even though the server is never
		// stopped.
		threadPool.setDaemon(true);
		Server server = new Server(threadPool);
		ServerConnector connector = new ServerConnector(server);
		// Port 0 lets the OS choose a free port; the actual port is read back from the connector
		// after start.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(APIServlet.class, "/api/v3/*");
		holder.setInitParameter(APIServlet.CONF_DIR, testConf().toString());
		// A positive init order makes the servlet initialise when the server starts instead of on
		// its first request.
		holder.setInitOrder(1);
		server.setHandler(context);
		server.start();
		baseUrl = "http://localhost:" + connector.getLocalPort() + "/api/v3";
	}

	/**
	 * conf/ with the test-only entities of src/test/resources/conf added, and their tables appended
	 * to the schema.
	 */
	private static Path testConf() throws Exception
	{
		Path conf = Files.createTempDirectory("conf");
		Path extra = Paths.get("src/test/resources/conf");
		// conf/ is copied first and the test files second, so a file present in both ends with the
		// test content after the base content.
		for (Path source : new Path[] {Paths.get("conf"), extra})
		{
			try (Stream<Path> files = Files.walk(source))
			{
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				{
					// Resolving the relative path against the temp directory keeps each file's
					// subdirectory.
					Path target = conf.resolve(source.relativize(file).toString());
					Files.createDirectories(target.getParent());
					// APPEND is what appends the test tables to the schema file. CREATE handles
					// files found in only one source. The temp directory starts empty, so nothing
					// else is appended to.
					Files.write(target, Files.readAllBytes(file), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
			}
		}
		return conf;
	}

	/**
	 * Sends one request; inputData may be null.
	 */
	static Reply send(String method, String path, JSONObject inputData) throws Exception
	{
		// Without input the form is empty, and neither a query string nor a body content is sent.
		String form = inputData == null ? "" : "input_data=" + URLEncoder.encode(inputData.toString(), StandardCharsets.UTF_8);
		boolean inBody = method.equals("POST") || method.equals("PUT");
		// Only non-body methods with input get "?input_data=..."; a path that already has a query,
		// such as "?ids=", stays as given for PUT.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path + (inBody || form.isEmpty() ? "" : "?" + form)));
		if (inBody)
		{
			request.header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form));
		}
		else
		{
			request.method(method, HttpRequest.BodyPublishers.noBody());
		}
		HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// The body is always parsed as JSON, so a reply that is not JSON throws here. Absent
		// Location or ETag headers become null.
		return new Reply(response.statusCode(), new JSONObject(response.body()), response.headers().firstValue("Location").orElse(null), response.headers().firstValue("ETag").orElse(null));
	}

	/**
	 * Creates one task and returns it as the response gives it.
	 */
	static JSONObject createTask(JSONObject task) throws Exception
	{
		return send("POST", "/tasks", new JSONObject().put("task", task)).body.getJSONObject("task");
	}

	static final class Reply
	{
		final int status;
		final JSONObject body;
		final String location;
		final String etag;

		Reply(int status, JSONObject body, String location, String etag)
		{
			this.status = status;
			this.body = body;
			this.location = location;
			this.etag = etag;
		}

		/**
		 * The error code of the first message of a single response_status.
		 */
		int errorCode()
		{
			// Assumes response_status is an object. A bulk reply, where it is an array, would
			// throw here.
			return body.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
		}
	}
}
