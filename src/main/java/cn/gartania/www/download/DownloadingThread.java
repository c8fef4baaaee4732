package cn.gartania.www.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.gartania.www.dataStruct.BaseClientItem;
import cn.gartania.www.dataStruct.TranscodeItem;
import cn.gartania.www.fetcher.FeedFetcher;
import cn.gartania.www.fetcher.FeedFetcherListenerAdapter;
import cn.gartania.www.paser.FeedParser;
import cn.gartania.www.paser.FeedParserListenerAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class DownloadingThread {
	

	private static final String LOG_TAG = "MovieDownloader";
	
 	public static String token;
	
	public static final String DOWNLOAD_MESSAGE_CLEANFILE = "deleteFile";	// 清空文件
	public static final String DOWNLOAD_MESSAGE_STOP = "stop";	// 停止
	public static final String DOWNLOAD_MESSAGE_RETRY = "retry";	// 重试
	public static final String DOWNLOAD_MESSAGE_CANCEL = "cancel";	// 取消下载
	
	//下载状态
	public static final int MSG_DOWNLOAD_STATUE_RUNNING = 0;
	public static final int MSG_DOWNLOAD_STATUE_PAUSE = 1;
	public static final int MSG_DOWNLOAD_STATUE_CANCEL = 2;
	
	//下载信息
	public static final int MSG_DOWNLOAD_RETRY = 0;
	public static final int MSG_DOWNLOAD_FINISH = 1;
	public static final int MSG_DOWNLOAD_STATUS = 2;
	public static final int MSG_DOWNLOAD_PROGRESS = 3;
	public static final int MSG_DOWNLOAD_START = 4;
	
	/**
	 * 下载异常
	 * 
	 */
	@SuppressWarnings("serial")
	private class DownloaderException extends Exception {
		public DownloaderException(String retry) {
			super(retry);
		}
	}
	
	private class progressClass
	{
		int mDownloadedSize;
		int mTotalSize;
	}
	
	private boolean exception = false;
	private boolean deleteFile = false;
	
	private boolean needTranscode;
	
	private boolean transcoding = true;
	
	private Thread mDownloadThread = null;
	private int mDownloadStatus = MSG_DOWNLOAD_STATUE_RUNNING;
	
	//input
	private String url = null;
	private String path = null;
	
	//progress
	private long mDownloadedSize = 0;
	private long mTotalSize = 0;
	private int mReportedProgress = 0;
	
	//检查状态
	private DownloadingListener listener = null;
	
	private int transcodingPercent = 0;
	
	private int transcodingType = 0;
	
	private String error = "";
	
	private DefaultHttpClient mHttpClient = null;
	private HttpGet mHttpGet = null;
	
	public DownloadingThread(DownloadingListener _listener)
	{
	    listener = _listener;
	}
	
	public void startDownloadThread(boolean _needTranscode, String _url, String _path){
		// Dropping the reference does not stop an earlier thread; it keeps running until it exits
		// on its own.
		if(mDownloadThread != null){
			mDownloadThread = null;
		}
		transcodingType = 0;
		needTranscode = _needTranscode;
		exception = false;
		deleteFile = false;
		url = _url;
		path = _path;
		mDownloadedSize = 0;
		mTotalSize = 0;
		mDownloadStatus = MSG_DOWNLOAD_STATUE_RUNNING;
		
		mDownloadThread = new Thread(new Downloader(), LOG_TAG);
		// Lowest priority, so the transfer yields to the thread that owns the handler.
		mDownloadThread.setPriority(Thread.MIN_PRIORITY);
		mDownloadThread.start();
	}
	
	public void onPause(){
		mDownloadStatus = MSG_DOWNLOAD_STATUE_PAUSE;
		if (transcoding == false){
			OnStop();	
		}
	}
	
	public void onCancel(){
		mDownloadStatus = MSG_DOWNLOAD_STATUE_CANCEL;
		if (transcoding == false){
			OnStop();
		}
	}
	
	protected void OnStop()
	{
		if (mHttpGet != null){
			mHttpGet.abort();
		}
		// Interrupting wakes the transcode poll from sleep and is seen by the checks in
		// downloadStream; join then waits until the worker has posted its FINISH message.
		mDownloadThread.interrupt();
		try {
            mDownloadThread.join();
        } catch (InterruptedException ex) {
            // The thread was interrupted. That's okay; it just means we
            // take over from here.
        }
	}
	
	// Event handlers
    // Messages posted by the download thread to be handled on the handler's thread.
	private final Handler mHandler = new Handler()
    {
        @Override public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_DOWNLOAD_START:
                {
                	listener.onStart();
                    break;
                }
                case MSG_DOWNLOAD_STATUS:
                {
                    // Send the new status
                    listener.onStatus((String)msg.obj);
                    
                    break;
                }
                case MSG_DOWNLOAD_PROGRESS:
                {
                    // Send the new download progress
                	progressClass progress = (progressClass) msg.obj;
                    listener.onProgress(progress.mDownloadedSize, progress.mTotalSize);
                    
                    break;
                }
                case MSG_DOWNLOAD_RETRY:
                {
                	// Restarts with transcoding off and the current url, which onTranscodeFinish
                	// may already have replaced with the transcoded download url.
                	startDownloadThread(false, url, path);
                	break;
                }
                case MSG_DOWNLOAD_FINISH:
                {
                	onDownloadFinish();
                	
                	break;
                }
                default:
                {
                    throw new IllegalArgumentException("Unknown message id " +
                            msg.what);
                }
            }
        }
    };
    
    private void onTranscodeFinish(TranscodeItem transcodingItem){
    	// An error is shown as status, and type 0 lets the poll loop request again after its wait.
    	if (transcodingItem.error != null && transcodingItem.error.length() > 0){
    		error = transcodingItem.error;
    		transcodingType = 0;
		} else if (transcodingItem.complete == true){
			listener.onTranscodeFinish(transcodingItem);
			// Switching off transcoding and storing the new url makes the poll loop break and
			// download that url.
			needTranscode = false;
			url = transcodingItem.downloadurl;
			transcodingType = 2;
		} else {
			transcodingPercent = transcodingItem.percent;
			transcodingType = 0;
			listener.onPercent(transcodingPercent);
			TranscodingPercent();
		}
    }
	
	private void TranscodingPercent(){
		// An error message takes precedence over the percent; otherwise it shows, e.g.,
		// "transcoding 42%".
		if (error.length() > 0){
     		mHandler.sendMessage(Message.obtain(mHandler,
    	                    MSG_DOWNLOAD_STATUS, error));
		} else if (transcodingPercent == 0) {
			mHandler.sendMessage(Message.obtain(mHandler,
	                    MSG_DOWNLOAD_STATUS, "transcoding..."));
		} else {
			String s = String.format("transcoding %s%c", transcodingPercent, '%');
			mHandler.sendMessage(Message.obtain(mHandler,
	                    MSG_DOWNLOAD_STATUS, s));
		}
	}
	
	/**
	 * Closes the file stream, ignoring any failure to close it.
	 */
	private void quietClose(FileOutputStream ostream) {
		try {
			ostream.close();
		} catch (IOException ex) {
		}
	}
	
	/**
	 * Decides on the handler thread what to do once the worker exits. While still running, any
	 * outcome other than a full file of the known size, or the exception flag, leads to a retry
	 * that resumes from the bytes on disk.
	 */
	private void onDownloadFinish(){
		switch(mDownloadStatus){
	    	case MSG_DOWNLOAD_STATUE_RUNNING:
	    		if (exception == true)
	    		{
	    			listener.onFailed();
	    		}
	    		else
	    		{
	    			File file = new File(path);
	    			if (file.exists() && file.isFile()){
	    				if (exception)
	    				{
	    					file.delete();
	    					listener.onFailed();
	    				}
	    				else if (deleteFile){
	    					file.delete();
	    					mHandler.sendMessage(Message.obtain(mHandler,
	    		                    MSG_DOWNLOAD_RETRY, null));
	    				} else {
	    					// A zero total means neither Content-Length nor any body arrived, so
	    					// an empty file is not taken as finished.
	    					if (file.length() == mTotalSize){
	    						if (mTotalSize == 0){
	    							mHandler.sendMessage(Message.obtain(mHandler,
	    		                    MSG_DOWNLOAD_RETRY, null));
	    							
	    						} else {
	    							listener.onFinish();
	    						}
	    					} else if (file.length() > mTotalSize) {
	    						file.delete();
	    						mHandler.sendMessage(Message.obtain(mHandler,
	    		                    MSG_DOWNLOAD_RETRY, null));
	    					} else {
	    						mHandler.sendMessage(Message.obtain(mHandler,
	    			                    MSG_DOWNLOAD_RETRY, null));
	    					}
	    				}
	    			} else {
	    				mHandler.sendMessage(Message.obtain(mHandler,
	    	                    MSG_DOWNLOAD_RETRY, null));
	    			}
	    		}
	    		
	    		break;
	    	case MSG_DOWNLOAD_STATUE_PAUSE:
	    		listener.onPause();
	    		break;
	    	case MSG_DOWNLOAD_STATUE_CANCEL:
	    		listener.onCancel();
	    		break;
    	}	
	}
	
	private class Downloader implements Runnable {
		private static final int CHUNK_SIZE = 32768;
		
		// Input/output buffer for downloads.
		byte[] mFileIOBuffer = new byte[CHUNK_SIZE];
		
		public void run(){
			try{
				error = "";
				transcodingPercent = 0;
				progressClass progress = new progressClass();
				progress.mDownloadedSize = 0;
				progress.mTotalSize = 0;
                mHandler.sendMessage(Message.obtain(mHandler,
                        MSG_DOWNLOAD_PROGRESS, progress));
                
				transcoding = true;
				//需要转码
				if(needTranscode){
					// Starts above 100 so the first transcode request goes out at once. After
					// that, at 100 ms per pass, a new request is allowed only after about 101
					// passes, roughly 10 s, and only once the previous one has reset
					// transcodingType to 0.
					int count = 101;
					while(mDownloadStatus == MSG_DOWNLOAD_STATUE_RUNNING)
					{
						// transcodingType: 0 means a request may be sent, 1 means one is in
						// flight, 2 means onTranscodeFinish has stored the final url.
						if (transcodingType == 2)
						{
							transcodingPercent = 100;
							TranscodingPercent();
							break;
						}
						TranscodingPercent();
						
						if (Thread.interrupted())
						{
							throw new DownloaderException(DOWNLOAD_MESSAGE_STOP);
						}
						if (count > 100 && transcodingType == 0)
						{
							transcodingType = 1;
							TranscodingPercent();
							
							Log.d("Downloader", "call transcode");
							count = 0;
							
							FeedFetcher fetcher = new FeedFetcher();
							String vsturl = String.format("http://203.0.113.10/wapi3?url=%s&ua=android&sn=cn&u=%s",
									URLEncoder.encode(url), token);
							Log.d("DownloadingThread", vsturl);
							fetcher.fetch(vsturl,
									new FeedFetcherListenerAdapter() {

							            public void onFetched(String url, String charset, byte[] content) {
							            	
							            	FeedParserListenerAdapter feedlistener = new FeedParserListenerAdapter();
							    			try {
												FeedParser.getDefault().parse(new ByteArrayInputStream(content), feedlistener);
												final BaseClientItem[] items = feedlistener.getFeedItems();
													// An empty result throws here, and the catch below
													// resets transcodingType so the poll loop asks
													// again.
													BaseClientItem item = items[0];
												if (item instanceof TranscodeItem){
													TranscodeItem transcodeItem = (TranscodeItem)item;
									    			onTranscodeFinish(transcodeItem);
												}
											} catch (Exception e) {
												transcodingType = 0;
											}
							                
							            }

							            public void onFaild() {

							            	transcodingType = 0;
							                
							            }
								});

						}
						count = count + 1;
						Thread.sleep(100);
					}
				}

				// From here on, pause and cancel abort the request and interrupt the thread;
				// during transcoding they only change the status the loop polls.
				transcoding = false;
				if (mDownloadStatus == MSG_DOWNLOAD_STATUE_RUNNING){
					mHttpClient = new DefaultHttpClient();
					download(url);
				}
			} catch (IOException ex) {
				// A pause or cancel aborts the request, which is no error to report
				if (mDownloadStatus == MSG_DOWNLOAD_STATUE_RUNNING)
				    listener.onException(ex);
			} catch (Exception ex) {
            	// The message carries the code thrown by get or downloadStream. STOP and RETRY set
            	// no flag, so onDownloadFinish judges by file length alone.
            	String err = ex.getMessage();
        		if (err.equals(DOWNLOAD_MESSAGE_CLEANFILE))
        		{
        			deleteFile = true;
        		}
        		else if (err.equals(DOWNLOAD_MESSAGE_CANCEL))
        		{
        			// A 404 is final: the exception flag makes onDownloadFinish report failure
        			// instead of retrying.
        			exception = true;
        		}
        		else if (err.equals(DOWNLOAD_MESSAGE_STOP))
        		{
        			
        		}
        		else if (err.equals(DOWNLOAD_MESSAGE_RETRY))
        		{
        			
        		}
        		else if (err.equals("Bad socket"))
        		{
        			exception = true;
        		}
                Log.e(LOG_TAG, "MSG_DOWNLOAD_EXCEPTION " + ex.toString() + "\n" +
                        Log.getStackTraceString(ex));
				
			} finally {
				mHttpClient = null;
				mHttpGet = null;
			}
			// Posted on every exit path, so the handler always gets exactly one FINISH per run and
			// decides from the flags and status.
			mHandler.sendMessage(Message.obtain(mHandler,
                    MSG_DOWNLOAD_FINISH, null));
		}
		
		/**
		 * Connect to the URL and download it into the destination file,
		 * resuming after the bytes already in the file, using the HTTP
		 * client and HTTP GET objects.
		 * 
		 * @throws DownloaderException
		 * @throws ClientProtocolException If the server doesn't return a
		 *             valid chunk or can't open the connection for some reason.
		 * @throws IOException When the download fails mid-transfer.
		 */
		private void download(String url) throws DownloaderException, ClientProtocolException, IOException{
			mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_START, null));
			mHandler.sendMessage(Message.obtain(mHandler,
                    MSG_DOWNLOAD_STATUS, "connecting..."));

			boolean resume = false;

	        File dstFile = new File(path);
	        long downloaded = 0;
	        if(dstFile.exists() && dstFile.isFile()){
	          resume = true;
	          // Resuming starts at the length already on disk, and the progress count includes
	          // those bytes, so progress reflects the whole file.
	          downloaded = dstFile.length();
	          mDownloadedSize += downloaded;
	        } 

	        // Append mode only when resuming, so new bytes follow the existing ones.
	        FileOutputStream ostream = openOutput(resume);
	        try {
	            downloadPart(url, ostream, downloaded, -1, null);
	        } finally {
	            quietClose(ostream);
	        }
		}
		
		
		/**
		 * Open the file for output, creating any parent directories if
		 * needed.
		 * 
		 * @param bAppend Whether to append to an existing file.
		 * @return A FileOutputStream open for writing.
		 * @throws FileNotFoundException
		 * @throws DownloaderException If the parent directory could not be created.
		 */
		private FileOutputStream openOutput(boolean bAppend) throws FileNotFoundException, DownloaderException {
				File dstFile = new File(path);
				File dir = dstFile.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (!dir.exists()) {
					exception = true;
					throw new DownloaderException("Could not create directory "
							+ dir.toString());
				}
				return new FileOutputStream(dstFile, bAppend);
		}
		
		/**
		 * Parse the url and return its string form.
		 * 
		 * @param String url Original url.
		 * @return String Normalized url.
		 * @throws MalformedURLException
		 */
		private String normalizeUrl(String url) throws MalformedURLException {
			return new URL(url).toString();
		}
		
		/**
		 * Download part of a url into a stream. This routine does not
		 * handle network failure.
		 * 
		 * @param url The URL to download.
		 * @param ostream A stream to write to.
		 * @param startOffset The byte range to request from the server. If
		 *            this is 0, no range header will be added to the request.
		 * @param expectedLen The expected end of this segment, or
		 *            -1 if unknown. This is used to check if the transfer was
		 *            truncated.
		 * @param digest Passed on to the stream reader.
		 * @throws ClientProtocolException
		 * @throws IOException
		 * @throws DownloaderException
		 */
		private void downloadPart(final String url, FileOutputStream ostream,
				long startOffset, long expectedLen, MessageDigest digest)
				throws ClientProtocolException, IOException, DownloaderException {
			// get returns null only when the status is no longer running; downloadStream then
			// exits its loop before reading.
			InputStream istream = get(url, startOffset, expectedLen);
			try {
				long bytesRead = downloadStream(istream, ostream, digest);
				if (expectedLen >= 0) {
					long expectedBytes = expectedLen - startOffset;
					if (expectedBytes != bytesRead) {
						Log.e(LOG_TAG,
								"Bad file transfer from server: " + url + " Expected "
										+ expectedBytes + " Received " + bytesRead);
						throw new DownloaderException("Incorrect number of bytes received from server");
					}
				}
			} finally {
			    if (istream != null && istream.available() != 0)
			        istream.close();
				// Cleared so a later OnStop does not abort a request that has already completed.
				mHttpGet = null;
			}
		}
		
		/**
		 * Connect to the URL and start downloading from the specified offset.
		 * 
		 * @param url The URL to request.
		 * @param startOffset The first byte to request. If this is <= 0, no
		 *            range header will sent.
		 * @param expectedLen The end of the requested byte range, if
		 *            known, otherwise -1.
		 * @return Stream to read content from, or null if the download
		 *            is no longer running.
		 * @throws ClientProtocolException
		 * @throws IOException
		 * @throws DownloaderException
		 */
		private InputStream get(String url, long startOffset, long expectedLen)
				throws ClientProtocolException, IOException, DownloaderException {
			HttpResponse response = null;
			InputStream istream = null;
			long skipBytes = 0;

			int responseCode = 0;
			int expectedCode = HttpStatus.SC_OK;

			String normUrl = normalizeUrl(url);
			Log.i(LOG_TAG, "Get " + normUrl);
			while(mDownloadStatus == MSG_DOWNLOAD_STATUE_RUNNING){
			    try{
        			mHttpGet = new HttpGet(normUrl);
        			
        			// Set range header unless we are starting at zero in which
        			// case we don't want an issue with servers not understanding
        			// the range header.
        			if (startOffset > 0) {
        				// Open-ended range "bytes=N-" when expectedLen is -1, e.g. "bytes=1000-"
        				// for a file holding 1,000 bytes.
        				String byteRange = "bytes=" + startOffset + "-";
        
        				if (expectedLen >= 0) {
        					byteRange += expectedLen;
        				}
        				Log.d(LOG_TAG, "requesting byte range " + byteRange);
        				mHttpGet.addHeader("Range", byteRange);
        				expectedCode = HttpStatus.SC_PARTIAL_CONTENT;
        			}
        
        
        			// Execute the GET
        			response = mHttpClient.execute(mHttpGet);
        			
        			
        
        			// Get the response code
        			responseCode = response.getStatusLine().getStatusCode();
        
        			// Filter the response to catch non range responses
        			if (responseCode != expectedCode) {
        				if (responseCode == HttpStatus.SC_OK
        						&& expectedCode == HttpStatus.SC_PARTIAL_CONTENT) {
        					// For an unintended server response to a range request,
        					// set the skip bytes instead of re-opening the connection.
        					Log.i(LOG_TAG, "Byte range request ignored");
        					// A 200 answer to a range request carries the whole file. Skipping the
        					// bytes already on disk keeps the appended data aligned.
        					skipBytes = startOffset;
        				} else if(responseCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
        				    // 416 means the offset is past the end of the file; the partial file
        				    // is discarded.
        				    throw new DownloaderException(DOWNLOAD_MESSAGE_CLEANFILE);
        				}
        				else if(responseCode == HttpStatus.SC_NOT_FOUND){
        				    throw new DownloaderException(DOWNLOAD_MESSAGE_CANCEL);
        				}
        				else {
        				    throw new DownloaderException(DOWNLOAD_MESSAGE_RETRY);
        				}
        			}
        			Header[] header = response.getHeaders(HTTP.CONTENT_LEN);
        
        			if (header.length > 0) {
        				// Content-Length counts only the bytes sent. A 206 at offset 1,000 with
        				// length 4,000 gives 5,000. A 200 with length 5,000 and skipBytes 1,000
        				// also gives 5,000.
        				mTotalSize = Long.parseLong(header[0].getValue());
        				// A server that ignored the range sends the whole file
        				mTotalSize += startOffset - skipBytes;
        				Log.d(LOG_TAG, "mTotalSize "+mTotalSize);
        			}
        
        			mHandler.sendMessage(Message.obtain(mHandler,
                            MSG_DOWNLOAD_STATUS, "receiving..."));
        			HttpEntity entity = response.getEntity();
        			istream = entity.getContent();
        			// skip may return fewer bytes than asked, so it loops; a result of zero or
        			// less is treated as a failed transfer and retried.
        			while (skipBytes > 0){
        				long skipped = istream.skip(skipBytes);
        				if (skipped <= 0){
        				    throw new DownloaderException(DOWNLOAD_MESSAGE_RETRY);
        				}
        				skipBytes -= skipped;
        			}	
        			return istream;
        		}
        		catch(SocketTimeoutException e){
        			Log.d(LOG_TAG, "MSG_DOWNLOAD_EXCEPTION " + e.toString() + "\n" +
                        Log.getStackTraceString(e));

                    mHandler.sendMessage(Message.obtain(mHandler,
                            MSG_DOWNLOAD_STATUS, "timeout, retrying..."));
	    		    Log.d(LOG_TAG, "Socket timeout, retrying...");

	    		    mHandler.sendMessage(Message.obtain(mHandler,
	                        MSG_DOWNLOAD_STATUS, "waiting..."));
	    		    mHttpGet = null;
        			continue;
	    		}
			}
			return null;
		}
		
		private long downloadStream(InputStream istream,
				FileOutputStream ostream, MessageDigest digest)
				throws DownloaderException, IOException {

			// All of the data may not yet have arrived, so we will loop until
			// the segment is complete or an error occurs.
			long totalBytesRead = 0;
			while (mDownloadStatus == MSG_DOWNLOAD_STATUE_RUNNING) {
				// Stop when the thread is interrupted
				if (Thread.interrupted()) {
				    Log.i(LOG_TAG, "downloader thread interrupted.");
					throw new DownloaderException(DOWNLOAD_MESSAGE_STOP);
				}

				int bytesRead = istream.read(mFileIOBuffer);

				if (bytesRead < 0) {
					// All done; without a Content-Length the size is what arrived
					if (mTotalSize == 0) {
						mTotalSize = mDownloadedSize;
					}
					break;
				}

				if (Thread.interrupted()) {
				    Log.i(LOG_TAG, "downloader thread interrupted.");
					throw new DownloaderException(DOWNLOAD_MESSAGE_STOP);
				}
				totalBytesRead += bytesRead;

				// Write to the file
				ostream.write(mFileIOBuffer, 0, bytesRead);

				mDownloadedSize += bytesRead;
				
				reportProgress();
			}

			return totalBytesRead;
		}
	}
	
	private void reportProgress() {
		progressClass progress = new progressClass();
		// Narrowed to int for the message; sizes above Integer.MAX_VALUE (2,147,483,647 bytes) do
		// not fit.
		progress.mDownloadedSize = (int) mDownloadedSize;
		progress.mTotalSize = (int) mTotalSize;
	    mHandler.sendMessage(Message.obtain(mHandler,
                MSG_DOWNLOAD_PROGRESS, progress));
		
	}
}
