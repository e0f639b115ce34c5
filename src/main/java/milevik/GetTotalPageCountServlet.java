package milevik;

/**
 * Issues a conversion request for the total page count.
 */
public class GetTotalPageCountServlet extends GetPageCountServlet {
	private static final long serialVersionUID = -5795934142768498454L;

	@Override
	String pageCountParam() {
		return "totalpages";
	}
}
