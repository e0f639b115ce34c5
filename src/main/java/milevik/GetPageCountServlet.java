/*
 * Answers a page-count query for a document under the configured source directory with a body of
 * the form pages=N. Subclasses pick the query flag through pageCountParam, which also names the
 * cache file, so each flag keeps its own cached count. With caching on, the first line of a
 * non-empty cache file is returned. Otherwise the conversion service at the proxyserver address is
 * asked, its reply becomes the count, and the count is written to the cache. Failures are caught
 * and logged, leaving the response empty.
 */
package milevik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.grlea.log.SimpleLog;
import org.grlea.log.SimpleLogger;

public abstract class GetPageCountServlet extends HttpServlet {
	private static final long serialVersionUID = -4720409791007953745L;

	/**
	 * Returns the flag sent to the converter; it also forms part of the cache file name, e.g.
	 * report_pdf_totalpages.txt.
	 */
	abstract String pageCountParam();
	
	public void init(ServletConfig config) throws ServletException {
	    super.init(config);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		URL logProperties = this.getServletContext().getResource("/WEB-INF/simplelog.properties");
		SimpleLog simpleLog = new SimpleLog(logProperties);
		SimpleLogger logger = new SimpleLogger(simpleLog, Object.class);

		/* init parameters */
		String proxyServer = getServletContext().getInitParameter("proxyserver");
		String sourceLocation = getServletContext().getInitParameter("sourceLocation");
		String targetLocation = getServletContext().getInitParameter("targetLocation");
		boolean useCachedResults = "true".equalsIgnoreCase(getServletContext().getInitParameter("useCachedResults"));

		String addParameters = getServletContext().getInitParameter("addParameters");
		addParameters = addParameters != null ? addParameters.replace(' ', '&') : "";

		logger.entry("getpagecount " + pageCountParam());

		/* request parameters */
		String fileName = request.getParameter("fileName");
		String source = sourceLocation + fileName;
		logger.info("fileName=" + fileName + " sourceLocation=" + sourceLocation + " source=" + source);

		// Stays 0 when the converter sends no lines or only zeros, and then pages=0 is returned.
		String pageCount = "0";

		try {
			/* source to convert */
			File sourceFile = new File(source);
			// The source must be a non-empty regular file inside sourceLocation, as in
			// GetDocumentServlet.
			if (fileName != null && OpenMarkup.isWithin(sourceLocation, source) && sourceFile.exists() && sourceFile.isFile() && sourceFile.length() > 0) {
				/* page count request */
				String fileNameBinary = fileName.replace('.', '_');
				// For report.pdf with the totalpages flag this gives targetLocation +
				// report_pdf_totalpages.txt.
				String pageCountFileName = targetLocation + fileNameBinary + "_" + pageCountParam() + ".txt";
				File pageCountFile = new File(pageCountFileName);
				if (useCachedResults && pageCountFile.exists() && pageCountFile.isFile() && pageCountFile.length() > 0) {
					logger.info("reading cached value from the file: " + pageCountFileName);
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pageCountFile), "UTF-8"));
					try {
						String line = null;
						// Only the first line is used, matching what the cache step below writes;
						// a read error is logged and the count stays 0.
						if ((line = reader.readLine()) != null) {
							pageCount = line;
						}
					} catch (Exception ex) {
						logger.errorException(ex);
					} finally {
						reader.close();
					}
				} else {
					/* get page count from the server */
					source = URLEncoder.encode(source, "UTF-8");
					// The flag is appended as a bare parameter name, e.g.
					// ...convert2swf?singlefile=1&source=...&fastpgcnt.
					String urlSource = proxyServer + "/convert2swf?singlefile=1" + "&source=" + source + "&" + pageCountParam();
					logger.info("page count urlSource=" + urlSource);
					URLConnection urlConnection = new URL(urlSource).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					try {
						String line = "";
						while ((line = reader.readLine()) != null) {
							// A line becomes the count only while pageCount is still 0, so
							// normally the first line wins; if that line is literally 0, the next
							// line is taken instead, and every line is logged.
							if ("0".equals(pageCount)) {
								pageCount = line;
							}
							logger.debug(line);
						}
					} finally {
						reader.close();
					}
					// The count is cached even when it is 0, and later requests then read that 0
					// back.
					if (useCachedResults) {
						logger.debug("writing the page count value into the cache file: " + pageCountFile);
						OutputStream pageCountFileStream = new FileOutputStream(pageCountFile);
						try {
							pageCountFileStream.write((pageCount + "\n").getBytes());
						} finally {
							pageCountFileStream.close();
						}
					}
				}
				/* output */
				logger.info("pageCount: " + pageCount);
				// No content type is set; the body is the bytes of pages=N in the platform default
				// charset.
				OutputStream fos = response.getOutputStream();
				String data = "pages=" + pageCount;
				byte[] resBuf = data.getBytes();
				fos.write(resBuf);
				fos.close();
			} else {
				logger.error("source file not found or it has 0 length: " + source);
			}
		} catch (Exception e) {
			// An unreadable cache, a failed request or a path error ends here, and nothing is
			// written to the response.
			logger.errorException(e);
		} finally {
			logger.debug("in finally");
		} /* try/catch/finally */
		logger.exit("getpagecount " + pageCountParam());
	} /* doGet */
}
