package app.api.model;

/**
 * Reply of /aae/logout/: status and server time.
 */
public class LogoutResponse extends StatusTimeResponse {
	@Override
	protected String rootTag() {
		return "logout";
	}
}
