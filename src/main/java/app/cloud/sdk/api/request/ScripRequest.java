/*
 * Runs a query for the given scrip through a BaseResponse bound to the search server, sending a
 * SqlQueryRequest built from the account, scrip and count.
 */
package app.cloud.sdk.api.request;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.BaseResponse;
import app.cloud.xml.SqlQueryRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ScripRequest extends BaseRequest {

    private String scrip;

    /**
     * Passed straight to SqlQueryRequest with no range check.
     */
    private int count;

    public ScripRequest(String scrip, int count) {
	this.scrip = scrip;
	this.count = count;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	SqlQueryRequest request = new SqlQueryRequest(constants.account, scrip, count);
	return new BaseResponse(constants.searchServer).query(request, constants);
    }
}
