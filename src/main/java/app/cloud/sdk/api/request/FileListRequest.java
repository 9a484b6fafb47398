/*
 * Builds a sliding-browse file listing call and sends it through an ApiClient on the info relay.
 * buildRequest chooses one of four SlidingBrowseRequest forms from the fields the constructor set.
 * A non-null scrip is checked first, then a non-zero lifetime, then a non-null keyword, and
 * otherwise a plain paged query is sent. Fields are set only in the constructors, so the form
 * chosen is fixed for each instance.
 */
package app.cloud.sdk.api.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.xml.SlidingBrowseRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * 该类用于提供获取文件列表的api
 * */

public class FileListRequest extends BaseRequest {

    private String sessionKey;

    private long userId;

    private String scrip;

    /**
     * Zero means no lifetime was given; buildRequest compares it with zero to decide whether to
     * use the lifetime form.
     */
    private int lifetime = 0;

    private int pageNumber = 0;

    private String keyword;

    /**
     * Stays 1 for the lifetime constructor, which never sets it.
     */
    private int pageSize = 1;

    public FileListRequest(String sessionKey, long userId, int lifetime) {
	this.sessionKey = sessionKey;
	this.userId = userId;
	this.lifetime = lifetime;
    }

    public FileListRequest(String sessionKey, long userId, int pageNumber, int pageSize) {
	this.sessionKey = sessionKey;
	this.userId = userId;
	this.pageNumber = pageNumber;
	this.pageSize = pageSize;
    }

    public FileListRequest(String sessionKey, long userId, int pageNumber, int pageSize, String keyword) {
	this.sessionKey = sessionKey;
	this.userId = userId;
	this.pageNumber = pageNumber;
	this.pageSize = pageSize;
	this.keyword = keyword;
    }

    /**
     * Leaves userId at 0, which is harmless because the non-null scrip branch never reads userId.
     */
    public FileListRequest(String sessionKey, String scrip, int pageNumber, int pageSize, String keyword) {
	this.sessionKey = sessionKey;
	this.scrip = scrip;
	this.pageNumber = pageNumber;
	this.pageSize = pageSize;
	this.keyword = keyword;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	SlidingBrowseRequest request = null;
	if (scrip != null)
	    request = new SlidingBrowseRequest(constants.token, constants.account, sessionKey, scrip, pageNumber,
		    pageSize, keyword);
	else {
	    // Reached only when scrip is null; for example, new FileListRequest(key, 42L, 7) sends
	    // user 42 with lifetime 7, while a lifetime of 0 falls through to the paged form with page
	    // 0 and size 1.
	    if (lifetime != 0) {
		request = new SlidingBrowseRequest(constants.token, constants.account, sessionKey, userId,
			lifetime);
	    } else {
		if (keyword != null) {
		    request = new SlidingBrowseRequest(constants.token, constants.account, sessionKey, userId,
			    pageNumber, pageSize, keyword);
		} else {
		    request = new SlidingBrowseRequest(constants.token, constants.account, sessionKey, userId,
			    pageNumber, pageSize);
		}
	    }
	}

	return new ApiClient(constants.infoRelay).slidingBrowse(request);
    }
}
