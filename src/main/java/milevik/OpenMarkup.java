/*
 * Sends one saved annotation file from the markupsPath directory back as XML, for POST as well as
 * GET. It also holds isWithin, the directory confinement check that the document, page-count and
 * save servlets call before using a path built from request data.
 */
package milevik;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.grlea.log.SimpleLog;
import org.grlea.log.SimpleLogger;

/**
 * Returns the requested markup 
 */
public class OpenMarkup extends HttpServlet {
	private static final long serialVersionUID = 4991865100180051073L;
	private static final String CONTENT_TYPE = "application/xml; charset=windows-1252";

	public void init(ServletConfig config) throws ServletException {
	    super.init(config);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		URL logProperties = this.getServletContext().getResource("/WEB-INF/simplelog.properties");
		SimpleLog simpleLog = new SimpleLog(logProperties);
		SimpleLogger logger = new SimpleLogger(simpleLog, Object.class);

		/* init parameters */
		String markupsPath = getServletContext().getInitParameter("markupsPath");

		/* request parameters */
		String fileName = "";
		String annotationName = "";
		String annotationId = "";
		String annotationLabel = "";
		
		try {
			fileName = request.getParameter("fileName"); 
			annotationName = request.getParameter("annotationName");
			annotationId = request.getParameter("annotationId");
			annotationLabel = request.getParameter("annotationLabel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		response.setContentType(CONTENT_TYPE);
		response.addHeader("Content-Disposition", "inline; filename=" + annotationName);
		
		/* open */
		OutputStream fos = response.getOutputStream();
		// annotationName is appended as given, so it may name a file in a subdirectory as long as
		// the result stays under markupsPath.
		String annotations_path = markupsPath + annotationName; 
		logger.info("openmarkup Sending annotation file: " + annotations_path);
		// This method does not catch the exception, so it reaches the container; headers are
		// already set but no data has been written.
		if (!isWithin(markupsPath, annotations_path)) {
			throw new FileNotFoundException(annotations_path);
		}
		RandomAccessFile rf = new RandomAccessFile(annotations_path, "r");
		byte[] resBuf = new byte[1024];
		int nBytes = 0;
		try {
			// read returns -1 at end of file, which stops the copy.
			while ((nBytes = rf.read(resBuf)) >= 0) {
				fos.write(resBuf, 0, nBytes);
			}
		} finally {
			rf.close();
		}
		fos.close();
	}

	/**
	 * Resolves both paths to canonical form, which removes .. steps, and requires the path to
	 * start with the base plus a separator. E.g. base /data/m and path /data/m/../x resolve to
	 * /data/m and /data/x, so the result is false; /data/mx is refused too, and so is the base
	 * itself. A null or empty base means the current working directory.
	 */
	static boolean isWithin(String base, String path) throws IOException {
		String basePath = new File(base == null || base.length() == 0 ? "." : base).getCanonicalPath();
		String filePath = new File(path).getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
}
