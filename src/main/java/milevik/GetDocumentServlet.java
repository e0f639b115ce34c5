/*
 * Serves one page of a converted document as SWF. It resolves the requested file under the
 * configured source directory and derives the SWF output name under the target directory. It then
 * reuses an existing non-empty output, or asks the conversion service at the proxyserver address
 * to produce it, and streams the result back. Enterprise requests (enterprise=1, 2 or 3) only
 * trigger conversion of the whole document and check that page one appeared, sending no body.
 * Paths built from request data are checked with OpenMarkup.isWithin first, and every failure is
 * caught and logged, which leaves the response empty.
 */
package milevik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

public class GetDocumentServlet extends HttpServlet {
	private static final long serialVersionUID = 3822630716065547513L;
	private static final String CONTENT_TYPE = "text/html; charset=windows-1252";

	public void init(ServletConfig config) throws ServletException {
	    super.init(config);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A fresh log configuration is loaded from the web application on every request, and the
		// logger is tied to Object.class rather than to this servlet.
		URL logProperties = this.getServletContext().getResource("/WEB-INF/simplelog.properties");
		SimpleLog simpleLog = new SimpleLog(logProperties);
		SimpleLogger logger = new SimpleLogger(simpleLog, Object.class);

		/* init parameters */
		String proxyServer = getServletContext().getInitParameter("proxyserver");
		String sourceLocation = getServletContext().getInitParameter("sourceLocation");
		String targetLocation = getServletContext().getInitParameter("targetLocation");
		// Only the exact text true, in any case, turns caching or enterprise mode on; a missing
		// init parameter leaves both false.
		boolean useCachedResults = "true".equalsIgnoreCase(getServletContext().getInitParameter("useCachedResults"));
		boolean enterpriseMode = "true".equalsIgnoreCase(getServletContext().getInitParameter("enterpriseMode"));

		String addParameters = getServletContext().getInitParameter("addParameters");
		// Each space becomes an ampersand so a space-separated init value can be appended to a
		// query string, e.g. a=1 b=2 becomes a=1&b=2; a missing value becomes empty.
		addParameters = addParameters != null ? addParameters.replace(' ', '&') : "";

		logger.entry("getdocument");

		/* request parameters */
		String fileName = request.getParameter("fileName");
		String source = sourceLocation + fileName;
		logger.info("fileName=" + fileName + " sourceLocation=" + sourceLocation + " source=" + source);
		/* enterprise conversion is requested with enterprise=1, 2 or 3 */
		String enterpriseParam = request.getParameter("enterprise");
		boolean enterprise = "1".equals(enterpriseParam) || "2".equals(enterpriseParam) || "3".equals(enterpriseParam);

		try {
			/* source to convert */
			File sourceFile = new File(source);
			// The source must be a non-empty regular file whose canonical path lies inside
			// sourceLocation, so a fileName such as ../x that climbs out is refused and only
			// logged.
			if (fileName != null && OpenMarkup.isWithin(sourceLocation, source) && sourceFile.exists() && sourceFile.isFile() && sourceFile.length() > 0) {
				/* convert to SWF */
				String fileNameBinary = fileName.replace('.', '_');
				String typeParams;
				String swfFileName, cachedSwfFileName;
				// The converter gets the whole document, and its page-one output report_pdf_1.swf
				// serves as the marker that the conversion already ran.
				if (enterprise) {
					swfFileName = fileNameBinary + ".swf";
					cachedSwfFileName = fileNameBinary + "_1.swf"; /* plus page one */
					typeParams = "enterprise=" + enterpriseParam;
				} else {
					String pageNumber = request.getParameter("pageNumber");
					if (pageNumber == null || pageNumber.length() == 0) {
						pageNumber = "1";
					}
					
					/* single file mode marker */
					String singlePageMark = "";
					// With the enterpriseMode init flag set, single-page requests target a force_
					// file, e.g. page 3 gives report_pdf_force_3.swf, while the cache lookup still
					// uses report_pdf_3.swf.
					if (enterpriseMode) {
						singlePageMark = "force_";
					}

					swfFileName = fileNameBinary + "_" + singlePageMark + pageNumber + ".swf";
					cachedSwfFileName = fileNameBinary + "_" + pageNumber + ".swf"; /* plus page one */
					// The page number is URL-encoded here because it is copied into the query
					// string as it arrived.
					typeParams = "pages=" + URLEncoder.encode(pageNumber, "UTF-8");
				}
				
				logger.info("conversion type: " + typeParams);

				/* target to return */
				String targetFileName = targetLocation + swfFileName;
				File targetFile = new File(targetFileName);
				String targetCachedFileName = targetLocation + cachedSwfFileName;
				File targetCachedFile = new File(targetCachedFileName);
				// The page number comes from the request, so both names are checked against
				// targetLocation; a name resolving outside it throws, and the outer catch only
				// logs it.
				if (!OpenMarkup.isWithin(targetLocation, targetFileName) || !OpenMarkup.isWithin(targetLocation, targetCachedFileName)) {
					throw new FileNotFoundException(targetFileName);
				}
				// The plain page (or page one) file is tried before the forced name; when it is
				// used, swfFileName is switched so Content-Disposition names the file actually
				// sent.
				if (useCachedResults && targetCachedFile.exists() && targetCachedFile.isFile() && targetCachedFile.length() > 0) {
					logger.info("cached target file exists: " + targetCachedFileName + ", cached copy will be used, file size: " + targetCachedFile.length());
					targetFile = targetCachedFile;
					swfFileName = cachedSwfFileName;
				} else if (useCachedResults && targetFile.exists() && targetFile.isFile() && targetFile.length() > 0) {
					logger.info("target file exists: " + targetFileName + ", cached copy will be used, file size: " + targetFile.length());
				} else {
					logger.info("converting source: " + source + " to target: " + targetFileName);
					// Source and target are sent as full file paths, URL-encoded so separators and
					// spaces survive in the query string.
					source = URLEncoder.encode(source, "UTF-8");
					String target = URLEncoder.encode(targetFileName, "UTF-8");
					// E.g. for page 2 this yields
					// proxyserver/convert2swf?pages=2&source=...&target=...& followed by the extra
					// parameters.
					String urlSource = proxyServer + "/convert2swf?" + typeParams + "&source=" + source + "&target=" + target + "&" + addParameters;
					logger.info("conversion url: " + urlSource);

					URLConnection urlConnection = new URL(urlSource).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					try {
						String line = "";
						// The reply text is only logged; reading it to the end makes this request
						// wait until the converter closes its response before the target file is
						// checked.
						while ((line = reader.readLine()) != null) {
							logger.debug(line);
						}
					} finally {
						reader.close();
					}
					/* conversion have finished to some state, refresh target file status */
					targetFile = new File(targetFileName);
				}

				// Single-page requests stream the file only when it is non-empty; otherwise the
				// request ends with no body.
				if (!enterprise && targetFile.exists() && targetFile.isFile() && targetFile.length() > 0) {
					logger.info("conversion finished, sending target binary data back to viewer, swfFileName=" + swfFileName);
					response.setContentType("application/swf");
					response.setHeader("Content-Disposition", "inline; filename=" + swfFileName);
					OutputStream os = response.getOutputStream();
					// The file is copied in 8 KB chunks, and read returns -1 at end of file, which
					// ends the loop.
					byte[] resBuf = new byte[8192];
					FileInputStream fis = new FileInputStream(targetFile);
					int nBytes = 0;
					try {
						while ((nBytes = fis.read(resBuf, 0, resBuf.length)) > 0) {
							os.write(resBuf, 0, nBytes);
						}
					} finally {
						fis.close();
					}
				} else if (enterprise) {
					// Enterprise requests send no data back; the page-one file only decides which
					// outcome is logged.
					File page1File = new File(targetCachedFileName);
					if (page1File.exists() && page1File.isFile() && page1File.length() > 0) {
						logger.info("enterprise conversion finished successfully, page one found: " + targetCachedFileName);
					} else {
						logger.error("enterprise conversion failed, page one not found or it has 0 length: " + targetCachedFileName);
					}
				} else {
					logger.error("conversion failed, target file not found or it has 0 length: " + targetCachedFileName);
				}
			} else {
				logger.error("source file not found or it has 0 length: " + source);
			}
		} catch (Exception e) {
			// Any failure, including the path checks above, is logged here, and the servlet
			// returns normally with whatever was written so far.
			logger.errorException(e);
		} finally {
			logger.debug("in finally");
		} /* try/catch/finally */
		logger.exit("getdocument");
	} /* doGet */
} /* GetDocumentServlet */
