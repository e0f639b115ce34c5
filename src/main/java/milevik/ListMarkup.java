/*
 * Lists saved annotation files for one document as XML. Every .xml file in the markupsPath
 * directory whose name contains the requested fileName becomes an annotation element with a label
 * and a name. Names follow the pattern SaveMarkup writes, fileName_label.xml, and the label is
 * recovered by stripping those parts. POST is handled the same as GET.
 */
package milevik;

import java.io.File;
import java.io.FilenameFilter;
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

public class ListMarkup extends HttpServlet {
	private static final long serialVersionUID = -3207217695784664661L;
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
		
		try {
			// A missing fileName gives null, which yields an empty annotationFiles element.
			fileName = request.getParameter("fileName"); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/* list */
		logger.info("listmarkup Listing annotations for " + fileName + " as found in " + markupsPath);

		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		out.print("<annotationFiles>");
		
		File dir = new File(markupsPath); 
		// The suffix test ignores case, so .XML files are listed too.
		File[] files = dir.listFiles(new FilenameFilter() { 
			public boolean accept(File dir, String filename)
			{ return filename.toLowerCase().endsWith(".xml"); }
		});
		for (File f : files) {
			// contains matches anywhere in the name, so fileName report also matches
			// report2_a.xml.
			if (fileName != null && f.getName().contains(fileName)) {
				// E.g. fileName doc.pdf and file doc.pdf_review.xml give label review; every
				// occurrence of both parts is removed, not only the prefix and suffix.
				String label = f.getName().replace(fileName + "_", "").replace(".xml", ""); /* xxx + "_" + label + ".xml" */
				out.print("<annotation " + "label='"+xml(label)+"' " + "name='"+xml(f.getName())+"' " + "/>");
			} 
		}
		
		out.print("</annotationFiles>");
		out.close();
	}

	/**
	 * Escapes the characters that would end or break a single-quoted attribute; the ampersand goes
	 * first so the entities added later are not escaped twice.
	 */
	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}
}
