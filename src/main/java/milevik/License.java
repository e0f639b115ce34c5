/*
 * Relays a viewer license check to the License/ClientViewer endpoint of the service at the
 * proxyserver address. It passes the v, iv and p request parameters through and returns the first
 * line of the reply as uncached plain text. A 503 from that service, or any exception, becomes a
 * 503 error on this response.
 */
package milevik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.grlea.log.SimpleLog;
import org.grlea.log.SimpleLogger;

public class License extends HttpServlet {
	private static final long serialVersionUID = -8634020818848272287L;
	private static final String CONTENT_TYPE = "text/plain; charset=windows-1252";

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		URL logProperties = this.getServletContext().getResource(
				"/WEB-INF/simplelog.properties");
		SimpleLog simpleLog = new SimpleLog(logProperties);
		SimpleLogger logger = new SimpleLogger(simpleLog, Object.class);

		/* init parameters */
		String proxyServer = getServletContext().getInitParameter(
				"proxyserver");

		/* request parameters */
		String v = "";
		String p = "";
		String iv = "";

		try {
			v = request.getParameter("v");
			iv = request.getParameter("iv");
			p = request.getParameter("p");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both headers stop browsers and proxies from caching the reply, so every check reaches
		// the service.
		response.setHeader("Cache-Control",
				"no-store, no-cache, must-revalidate, max-age=0, post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");

		response.setContentType(CONTENT_TYPE);

		OutputStream fos = response.getOutputStream();

		try {
			// E.g. v=2, iv=7 and p=x give proxyserver/License/ClientViewer?v=2&iv=7&p=x.
			String urlSource = proxyServer + "/License/ClientViewer?v=" + v
					+ "&iv=" + iv + "&p=" + p;
			logger.info("license urlSource=" + urlSource);
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(
					urlSource).openConnection();
			// getResponseCode sends the request; for a 503 the body is on the error stream, and
			// its first line, or Service Unavailable when that is empty, becomes the error
			// message.
			if (urlConnection.getResponseCode() == 503) {
				String line = "";
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(urlConnection.getErrorStream()));
				line = reader.readLine();
				if (line == null || line.length() == 0) {
					line = "Service Unavailable";
				}
				response.sendError(503, line);
				logger.warn("license error=503 " + line);
			} else {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				// Only the first line of a successful reply is forwarded.
				String data = reader.readLine();
				byte[] resBuf = data.getBytes();
				fos.write(resBuf);
				fos.close();
			}
		} catch (Exception e) {
			// Any other failure, including an error status for which getInputStream throws, is
			// reported as 503.
			response.sendError(503, "Service Unavailable");
			logger.error("license exception");
			logger.errorException(e);
		}
	}
}
