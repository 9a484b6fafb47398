package app.api.model;

/**
 * Reply of /aae/pns_reg/: status and server time.
 */
public class RegisterPnsResponse extends StatusTimeResponse {
	@Override
	protected String rootTag() {
		return "pns_reg";
	}
}
