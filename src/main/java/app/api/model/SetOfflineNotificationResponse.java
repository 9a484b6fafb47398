package app.api.model;

/**
 * Reply of /aae/set_offlinenotification/: status and server time.
 */
public class SetOfflineNotificationResponse extends StatusTimeResponse {
	@Override
	protected String rootTag() {
		return "set_offlinenotification";
	}
}
