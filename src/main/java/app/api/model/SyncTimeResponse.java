package app.api.model;

/**
 * Reply of /aae/unregister/: status and server time.
 */
public class SyncTimeResponse extends StatusTimeResponse {
	@Override
	protected String rootTag() {
		return "unregister";
	}
}
