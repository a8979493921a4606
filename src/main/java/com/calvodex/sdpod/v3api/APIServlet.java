/*
 * Boots the v3 API at servlet start and serves every HTTP request against it. init picks the conf
 * folder, then sets up configuration, runs the schema script, loads entities and initialises
 * EntityLocator, in that order. Any failure in init becomes a ServletException, so the container
 * does not put the servlet in service. service maps the HTTP verb to an EntityOperation, builds an
 * APIRequest and lets the entity's handler fill its result. It then writes the status, headers and
 * body from that result, turns any exception into a JSON error, and always clears the per-thread
 * APIContext.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The framework's start. init loads the configuration, the schema and the entities of the conf
 * folder; each request under the servlet's mapping is then parsed into an APIRequest and served by
 * the handler of its entity. The conf folder is the init parameter or system property
 * "v3api.conf_dir", by default "conf/".
 */
public class APIServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

	public static final String CONF_DIR = "v3api.conf_dir";

	@Override
	public void init() throws ServletException
	{
		// The init parameter wins over the system property, and the system property wins over the
		// "conf/" default.
		String confDir = getInitParameter(CONF_DIR);
		if (confDir == null)
		{
			confDir = System.getProperty(CONF_DIR, "conf/");
		}
		try
		{
			// These four steps run in a fixed order, and any exception from them aborts init. A
			// missing schema file does not abort it, because runSchema only logs that case.
			APIFrameworkUtil.initConfiguration(confDir);
			runSchema(new File(confDir, "schema.sql"));
			Entity.loadEntities(confDir);
			EntityLocator.init();
		}
		catch (Exception e)
		{
			throw new ServletException("Could not start the API from " + confDir, e);
		}
	}

	/**
	 * Runs schema.sql, read as UTF-8, through RelationalAPI. A missing file is logged as a warning
	 * and skipped, but an existing script that fails propagates and fails init.
	 */
	private static void runSchema(File schemaFile) throws Exception
	{
		if (!schemaFile.exists())
		{
			LOGGER.log(Level.WARNING, "No schema at {0}", schemaFile);
			return;
		}
		try (Reader reader = Files.newBufferedReader(schemaFile.toPath(), StandardCharsets.UTF_8))
		{
			RelationalAPI.runScript(reader);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// getOperationForMethod knows only the four lower-case verbs.
		EntityOperation operation = EntityOperation.getOperationForMethod(request.getMethod().toLowerCase(Locale.ROOT));
		// Any other verb, such as HEAD or OPTIONS, gets 405 before any API object is built.
		if (operation == null)
		{
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		try
		{
			APIRequest apiRequest = APIRequest.getInstance(SecurityRequestWrapper.getInstance(request), response, operation);
			apiRequest.getAPIHandler().handleAPICall(apiRequest);
			APIResult result = apiRequest.result;
			// The final status is worked out before any header is set, and writeResponse sends it
			// together with the body.
			int statusCode = result.getFinalHttpStatusCode(operation);
			String location = result.getLocationHeader();
			// The handler's path is prefixed with context and servlet path, e.g. "/app" +
			// "/api/v3" + "/requests/5" gives "/app/api/v3/requests/5".
			if (location != null)
			{
				// The handler gives the path below this servlet's mapping.
				response.setHeader("Location", request.getContextPath() + request.getServletPath() + location);
			}
			String etag = result.er.getETag();
			if (etag != null)
			{
				response.setHeader("ETag", etag);
			}
			result.writeResponse(apiRequest.isJson, response, statusCode, operation);
		}
		catch (Exception e)
		{
			// Failures anywhere in the block, including while building the APIRequest, are always
			// answered as JSON. The status comes from the error code of the single failure
			// message.
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(null);
			er.addMessages(messages);
			APIFrameworkUtil.writeResponse(response, er.getResultJSON(operation).toString(), "application/json", APIFrameworkUtil.getHttpStatusCode(er.getErrorCode()));
		}
		finally
		{
			// Runs on success and on failure, so a pooled thread carries no request state into its
			// next request.
			APIContext.clearThreadLocal();
		}
	}
}
