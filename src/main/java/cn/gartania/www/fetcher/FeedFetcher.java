/*
 * Downloads a feed over HTTP into memory and passes its bytes and declared charset to a
 * FeedFetcherListener. fetch clears the cancel flag, runs get on the calling thread, then calls
 * onFetched or onFaild. Along the way get may call onException, and it calls onProgress once after
 * connecting and again before each read. onProgress returning false aborts get at once, while
 * cancel() only turns the final report into onFaild after get returns.
 */
package cn.gartania.www.fetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class FeedFetcher {
	/**
	 * Limit on the decoded body, 4194304 bytes; a body of exactly that many bytes still passes.
	 */
	private int maxSize = 1024*1024*4;
	private boolean canceled = false;

	public void fetch(String url, FeedFetcherListener listener) {
		fetch(url,0,listener);
	}

	public void fetch(String url,long ims, FeedFetcherListener listener) {
		setCanceled(false);
		Response response = get(url,ims, listener);
		if(!this.isCanceled()){
			// A null response covers a 304, any other non-200 code, a bad URL, an exception and an
			// abort from onProgress.
			if(response == null){
				listener.onFaild();
			}else{
				listener.onFetched(url,response.charset,response.content);
			}
		}else{
			listener.onFaild();
		}
	}

	Response get(String urlStr,long ims, FeedFetcherListener listener) {

		InputStream in = null;
		HttpURLConnection conn = null;
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return null;
		}

		try {
			// This is a static setting, so it affects every HttpURLConnection in the process.
			HttpURLConnection.setFollowRedirects(true);
			conn = (HttpURLConnection) url.openConnection();
			//如果时间大于零，则设置If-Modified-Since头部
			if(ims > 0){
				conn.setIfModifiedSince(ims);
			}
			conn.setRequestMethod("GET");// 设置请求方式
			conn.setUseCaches(false);
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; Windows XP 5.1; MSIE 6.0.2900.2180)");// 模拟ie浏览器*
			conn.addRequestProperty("Accept-Encoding", "gzip");
			conn.connect();
			setProgress(-1, listener);
			int code = conn.getResponseCode();
			//已经更新，就不用下载了。
			if(code == HttpURLConnection.HTTP_NOT_MODIFIED){
				return null;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				String ct = conn.getContentType();// text/html;charset=utf-8
				String charset = null;
				if(ct!=null){
					int idx = ct.indexOf("charset=");
					if (idx != -1) {
						// For "text/html;charset=utf-8", idx is 10, charset becomes "utf-8" and ct
						// ends as "text/html" once the trailing semicolon is dropped.
						charset = ct.substring(idx+8).trim();
						ct = ct.substring(0, idx).trim();
						if(ct.endsWith(";")){
							ct = ct.substring(0, ct.length()-1).trim();
						}
					}
				}
				// Only the exact lowercase value "gzip" gets the body decompressed.
				if("gzip".equals(conn.getContentEncoding())) {
					in = new GZIPInputStream(conn.getInputStream()) ;
				}else{
					in = conn.getInputStream();
				}
				// 读取到ByteArrayOutputStream中
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] tmp = new byte[1024*4];
				int  l = 0;
				int total = 0;
				do{
					setProgress(-1, listener);
					l = in.read(tmp);
					if(l==-1){
						break;
					}
					total+=l;
					// The check runs before writing, so the over-limit chunk is never buffered;
					// onException receives this IOException.
					if(total>maxSize){
						throw new IOException("Feed size is too large. More than " + maxSize + " bytes.");
					}
					output.write(tmp,0,l);
				}while(true);
				output.close();
				return new Response(ct,charset,output.toByteArray());
			}
		} catch (InterruptedException e) {
			// Only setProgress throws this, so a listener abort returns null without calling
			// onException.
			return null;
		} catch (Exception e) {
			listener.onException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
	
	/**
	 * Both calls pass -1; a false from onProgress becomes an InterruptedException, which ends get
	 * with null.
	 */
	void setProgress(int p,FeedFetcherListener listener) throws InterruptedException{
		if(listener != null){
			if(!listener.onProgress(p)){
				throw new InterruptedException();
			}
		}
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}
	public synchronized void cancel() {
		setCanceled(true);
	}
	synchronized void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}


}
