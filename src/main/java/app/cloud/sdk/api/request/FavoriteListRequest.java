package app.cloud.sdk.api.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Browses one folder (or a shared folder by id): its sub-folders and files, one page at a time.
 */
public class FavoriteListRequest extends BaseRequest {

    private String folderId;

    private int pageNo;

    private int sortDirection;

    private int pageSize;

    private int sortBy;

    /**
     * pageSize 0 asks for every entry (pageNo is then ignored); sortBy 0 sorts by name, 1 by
     * creation time; sortDirection 1 sorts descending, 0 ascending.
     */
    public FavoriteListRequest(String folderId, int pageNo, int sortDirection, int pageSize, int sortBy) {
	this.folderId = folderId;
	this.pageNo = pageNo;
	this.sortDirection = sortDirection;
	this.pageSize = pageSize;
	this.sortBy = sortBy;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	String xml = ApiClient.toXml("browse", "token", constants.token, "userid", constants.account, "folderid", folderId,
		"pageno", String.valueOf(pageNo), "pagesize", String.valueOf(pageSize), "sortby", String.valueOf(sortBy),
		"sortdirection", String.valueOf(sortDirection));
	return new ApiClient(constants.infoRelay).browse(xml);
    }
}
