/*
 * Stores the annotations text posted by the viewer as fileName_annotationName.xml in the
 * markupsPath directory, replacing any earlier file of that name, and answers with a small XML
 * confirmation. Only POST is implemented.
 */
package milevik;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.grlea.log.SimpleLog;
import org.grlea.log.SimpleLogger;

public class SaveMarkup extends HttpServlet {
	private static final long serialVersionUID = 7896647138132372686L;
	private static final String CONTENT_TYPE = "application/xml; charset=windows-1252";

	public void init(ServletConfig config) throws ServletException {
	    super.init(config);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		URL logProperties = this.getServletContext().getResource("/WEB-INF/simplelog.properties");
		SimpleLog simpleLog = new SimpleLog(logProperties);
		SimpleLogger logger = new SimpleLogger(simpleLog, Object.class);

		/* init parameters */
		String markupsPath = getServletContext().getInitParameter("markupsPath");

		/* request parameters */
		String fileName = "";
		String annotationName = "";
		String annotations = "";	
		
		try {
			fileName = request.getParameter("fileName"); 
			annotationName = request.getParameter("annotationName");
			annotations = request.getParameter("annotations");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/* save */
		String path = markupsPath + fileName + "_" + annotationName + ".xml";
		logger.info("savemarkup Writing annotations to " + path);
		// The combined path must stay inside markupsPath; otherwise the exception goes to the
		// container and nothing is written.
		if (!OpenMarkup.isWithin(markupsPath, path)) {
			throw new FileNotFoundException(path);
		}
		// A request without an annotations parameter fails before the file is opened, so an
		// existing file is left as it was.
		if (annotations == null) {
			throw new ServletException("savemarkup no annotations to write to " + path);
		}
		// FileWriter truncates an existing file and writes in the platform default charset.
		BufferedWriter out = new BufferedWriter(new FileWriter(path));
		try {
			out.write(annotations);
		} finally {
			out.close();
		}

		response.setContentType(CONTENT_TYPE);
		PrintWriter pw = response.getWriter();
		// The confirmation is sent only after the file has been closed without an error.
		pw.println("<root><saveAnnotationResponse saved='1'/></root>");
		pw.close();
	}
}
