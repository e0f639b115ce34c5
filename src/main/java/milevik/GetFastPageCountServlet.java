/*
 * Page-count servlet that sends the fastpgcnt flag to the conversion service.
 */
package milevik;

@SuppressWarnings("serial")
public class GetFastPageCountServlet extends GetPageCountServlet {

	@Override
	String pageCountParam() {
		return "fastpgcnt";
	}
}
