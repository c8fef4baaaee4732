package cn.gartania.www.fetcher;

/**
 * A fetched body with the content type and charset of its reply; charset is null when the reply
 * names none.
 */
class Response {
	String contentType;
	String charset;
	byte[] content;

	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	Response(String contentType, String charset, byte[] content) {
		this.contentType = contentType;
		this.charset = charset;
		this.content = content;
	}
}
