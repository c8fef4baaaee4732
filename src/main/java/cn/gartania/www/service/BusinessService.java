/*
 * Runs in the background to fetch XML feeds and images for the app's screens, cache feed
 * responses, and drive a persistent download queue. Clients send NOTIFY_CLIENT_MESSAGE broadcasts
 * carrying an identity extra and usually the reply codes they want back. The receiver hands each
 * request to getFeeds or getImage, which work on background threads, parse with FeedParser and
 * answer with NOTIFY_SERVICE_MESSAGE broadcasts. Parsed recommend items wait in dataHolder under
 * their success code until a bound client drains them with getList. Image threads pass through a
 * locked list that a Handler task starts one at a time, and download events from DownloadQueue are
 * relayed as broadcasts by the listenetr adapter.
 */
package cn.gartania.www.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.gartania.www.cache.CacheManager;
import cn.gartania.www.dataStruct.BaseClientItem;
import cn.gartania.www.dataStruct.ImageClientItem;
import cn.gartania.www.dataStruct.LibraryClientItem;
import cn.gartania.www.dataStruct.ListClientItem;
import cn.gartania.www.dataStruct.NextPageClientItem;
import cn.gartania.www.dataStruct.TranscodeItem;
import cn.gartania.www.dataStruct.VideoClientItem;
import cn.gartania.www.download.DownloadingListenerAdapter;
import cn.gartania.www.download.DownloadingThread;
import cn.gartania.www.fetcher.FeedFetcher;
import cn.gartania.www.fetcher.FeedFetcherListenerAdapter;
import cn.gartania.www.getimage.ImageFetcher;
import cn.gartania.www.getimage.ImageFetcherListenerAdapter;
import cn.gartania.www.paser.FeedParser;
import cn.gartania.www.paser.FeedParserListenerAdapter;
import cn.gartania.www.provider.BisinessColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BusinessService extends Service 
{	
	/**
	 * Reply identity codes for requests whose codes are fixed here; recommend, image and detail
	 * requests instead use codes the client supplies in the request intent.
	 */
	public static final int NOTIFY_SERVICE_MESSAGE_TOKEN = 1;
    public static final int NOTIFY_SERVICE_MESSAGE_TOKEN_FAILED = 2;
    public static final int NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY = 3;
    public static final int NOTIFY_SERVICE_MESSAGE_CHECKUPDATE = 4;
    public static final int NOTIFY_SERVICE_MESSAGE_CHECKUPDATE_FAILED = 6;
    
    public static final int NOTIFY_SERVICE_MESSAGE_RANK = 4;
    public static final int NOTIFY_SERVICE_MESSAGE_RANK_FAILED = 5;
    

	/**
	 * The app name is appended, so the action string differs for each value of
	 * ParamSetting.getAppName().
	 */
	public static final String NOTIFY_SERVICE_MESSAGE =BusinessService.class.getName()+".NOTIFY_SERVICE_MESSAGE"+ParamSetting.getAppName();
	public static final String NOTIFY_SERVICE_MESSAGE_IDENTITY ="NOTIFY_SERVICE_MESSAGE_IDENTITY"+ParamSetting.getAppName();
	// Signature permission a sender must hold for the app's receivers to take its broadcast
	public static final String NOTIFY_PERMISSION =ParamSetting.getAppName()+".permission.MESSAGE";
	
	final String TAG="BusinessService";
	/**
	 * Created while the service object is constructed, so mPostTimeTask runs on the thread that
	 * built the service.
	 */
	private Handler timerHandler = new Handler();
	/**
	 * Image threads waiting to run, in order; index 0 is the thread currently running or the next
	 * to start, and every access goes through _lock.
	 */
	private ArrayList<Thread> _list = new ArrayList<Thread>();
	private final Lock _lock = new ReentrantLock();
	private DownloadQueue queue=null;
	
	/**
	 * Maps a success reply code to the latest parsed recommend items; updateFeed fills it and
	 * getList drains it, and both are synchronized on the service.
	 */
	private Map<Integer,List<BaseClientItem>> dataHolder =new HashMap<Integer,List<BaseClientItem>>();
	/**
	 * Drops every queued thread; a thread already started keeps running, and its later
	 * removeObject call finds nothing to remove.
	 */
	protected void stopList()
	{
		_lock.lock();
		_list.clear();
		_lock.unlock();
	}	
	/**
	 * Callers must check getListSize first, because get(0) on an empty list throws
	 * IndexOutOfBoundsException.
	 */
	protected Thread getObject()
    {
    	Thread t = null;
    	_lock.lock();
    	t = _list.get(0);
    	_lock.unlock();
    	return t;
    }    
	/**
	 * Called by each image thread when it ends, which is what lets the next queued thread start.
	 */
	protected void removeObject(Thread t)
	{		
		_lock.lock();
		if (!_list.isEmpty()) 
		{
    		_list.remove(t);
    	}
		_lock.unlock();	
		// Posting with no delay restarts mPostTimeTask at once; if the list is now empty, the task
		// falls back to polling every 10 ms.
		timerHandler.postDelayed(mPostTimeTask,0);	
	}
	protected int getListSize()
    {
    	int count = 0;
    	_lock.lock();
    	count = _list.size();
    	_lock.unlock();
    	return count;
    }
	/**
	 * Only queues the thread; mPostTimeTask starts it once every thread ahead of it has removed
	 * itself.
	 */
	protected void addToList(Thread t)
	{
		_lock.lock();
		_list.add(t);	    	
		_lock.unlock();
	}
	// Starts the first queued thread, or polls again until one is queued
	private Runnable mPostTimeTask = new Runnable() 
    {
        // After starting a thread the task does not reschedule itself, so only one queued thread
        // runs at a time. For example, with A and B queued, A starts; when A calls removeObject it
        // is removed, the task is posted again, and B starts.
        public void run() 
        {
           if (getListSize() > 0)
           {
        	   Thread t = getObject();
        	   if (t!=null) t.start();
           }
           else
           {
        	   timerHandler.postDelayed(mPostTimeTask,10);
           }
        }
    };
	/**
	 * Same as removeObject: removes the thread and triggers the next one.
	 */
	protected void threadFinish(Thread t)
	{
		removeObject(t);
	}
	/**
	 * Bound clients call getService on this binder and then use the public methods below directly.
	 */
	private final IBinder binder = new BusinessServiceBinder();
	@Override
	public IBinder onBind(Intent arg0) 
	{		
		Log.d(TAG, "onBind");
	    return binder;
	}
	@Override
	public boolean onUnbind(Intent intent) 
	{	
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}
	@Override
	public void onRebind(Intent intent) 
	{			
		super.onRebind(intent);
		Log.d(TAG, "onRebind");
	}
	@Override
	public void onCreate() 
	{	
		super.onCreate();
		Log.d(TAG, "onCreate");
		// doInit runs before the receiver is registered, so queue already exists when the first
		// DOWNLOAD_CHANGE message calls it.
		doInit();
		// Only broadcasts from senders that hold NOTIFY_PERMISSION reach clientMessageReceiver.
		registerReceiver(clientMessageReceiver,new IntentFilter(NOTIFY_CLIENT_MESSAGE),NOTIFY_PERMISSION,null);
	}
	@Override
	public void onDestroy() 
	{	
		super.onDestroy();
		CacheManager.getInstance().destroy();
		Log.d(TAG, "onDestroy");
		unregisterReceiver(clientMessageReceiver);
		// Keys are copied into an array first, and each held list is emptied before the map itself
		// is cleared.
		Set<Integer> keys = dataHolder.keySet();
		Integer[] key = keys.toArray(new Integer[keys.size()]);
		for (Integer i:key)
		{
			List<BaseClientItem> arr = dataHolder.get(i);
			arr.clear();
		}
		dataHolder.clear();
		// Stops the polling loop; background threads that are already running can still broadcast
		// after this.
		timerHandler.removeCallbacks(mPostTimeTask);
		
		queue.Stop();
	}
	@Override
	public void onStart(Intent intent, int startId) 
	{	
		super.onStart(intent, startId);
		Log.d(TAG, "onStart");
	}
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		// Only pending image threads are dropped; the feed cache and dataHolder stay in memory.
		stopList();
		Log.d(TAG, "ReadingService.onLowMemory()");
	}
	public class BusinessServiceBinder extends Binder
	{
		public BusinessService getService()
	    {
	        return BusinessService.this;
	    }
	}
    /**
     * Request action that clients broadcast; the identity extra holds one of the codes 0 to 8
     * below.
     */
    public final static String NOTIFY_CLIENT_MESSAGE=BusinessService.class.getName()+".NOTIFY_CLIENT_MESSAGE"+ParamSetting.getAppName();
    public final static String NOTIFY_CLIENT_MESSAGE_IDENTITY="NOTIFY_CLIENT_MESSAGE_IDENTITY"+ParamSetting.getAppName();
    public final static int NOTIFY_CLIENT_MESSAGE_RECOMMEND=0;
    public final static int NOTIFY_CLIENT_MESSAGE_TOKEN=1;
    public final static int NOTIFY_CLIENT_MESSAGE_IMAGE=2;
    public final static int NOTIFY_CLIENT_MESSAGE_MORE=3;
    public final static int NOTIFY_CLIENT_MESSAGE_STOPLIST=4;
    public final static int NOTIFY_CLIENT_MESSAGE_DOWNLOAD_CHANGE=5;
    public final static int NOTIFY_CLIENT_MESSAGE_RANK=6;
    public final static int NOTIFY_CLIENT_MESSAGE_VIDEO_DETAIL=7;
    public final static int NOTIFY_CLIENT_MESSAGE_CHECKUPDATE=8;
    
    private final BroadcastReceiver clientMessageReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			// A missing identity extra defaults to -1, which matches no case, so the broadcast is
			// ignored.
			switch (intent.getIntExtra(NOTIFY_CLIENT_MESSAGE_IDENTITY, -1))
            {
                case NOTIFY_CLIENT_MESSAGE_RECOMMEND:
                	Log.d(TAG, "serviceMessageReceiver NOTIFY_CLIENT_MESSAGE_RECOMMEND");
                	String url = intent.getStringExtra("URL");
                	// The client names its own success and failure codes in extras keyed by these
                	// strings; a missing extra yields -1.
                	getFeeds(url,"NOTIFY_SERVICE_MESSAGE_RECOMMEND", intent.getIntExtra("NOTIFY_SERVICE_MESSAGE_RECOMMEND", -1),"NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED", intent.getIntExtra("NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED", -1));
                	break;
                case NOTIFY_CLIENT_MESSAGE_IMAGE:
                	// The cell position and image name are sent back in the reply, so the client
                	// can tell which cell the image belongs to.
                	int i = intent.getIntExtra("PREF_CELL_POSITION",0);
                	url = intent.getStringExtra("PREF_GET_IMAGE");
                	
                	String fileName = intent.getStringExtra("PREF_IMAGE_NAME");
                	getImage(url,fileName,i,"NOTIFY_SERVICE_MESSAGE_IMAGE", intent.getIntExtra("NOTIFY_SERVICE_MESSAGE_IMAGE", -1),"NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED", intent.getIntExtra("NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED", -1));
                	break;
                case NOTIFY_CLIENT_MESSAGE_TOKEN:
                	Log.d(TAG, "serviceMessageReceiver NOTIFY_CLIENT_MESSAGE_TOKEN");
                	// token() returns an empty string when nothing is saved; only then is the
                	// token URL built and a network request made.
                	if (token().length()==0)
                	{
                		url = String.format("http://iapp.videoservice.example/getToken.jsp?HardwareType=%s&HardwareVersion=%s&OSVersion=%s&ClientInfo=%s&SoftwareVersion=%s&type=android_91_casee"
                		, ParamSetting.getHardwareType()
                		, ParamSetting.getHardwareVersion()
                		, ParamSetting.getOSVersion()
                		, ParamSetting.ClientInfo(BusinessService.this)
                		, ParamSetting.ClientSoftwareVersion());
                	}
                	else
                	{
                		// A token is already saved, so it is given to DownloadingThread and
                		// success is broadcast at once, with no request.
                		DownloadingThread.token=token();
                		Intent i_reply2 = new Intent(NOTIFY_SERVICE_MESSAGE);
                		i_reply2.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_TOKEN);
                		sendBroadcast(i_reply2);
                		break;                		
                	}
                	// Reached only from the empty-token branch, because the other branch breaks
                	// early.
                	getFeeds(url,"NOTIFY_SERVICE_MESSAGE_TOKEN",NOTIFY_SERVICE_MESSAGE_TOKEN, "NOTIFY_SERVICE_MESSAGE_TOKEN_FAILED",NOTIFY_SERVICE_MESSAGE_TOKEN_FAILED);
                	break;
                case NOTIFY_CLIENT_MESSAGE_RANK:
                	break;
                case NOTIFY_CLIENT_MESSAGE_DOWNLOAD_CHANGE:
                	i = intent.getIntExtra("PREF_DOWNLOAD_CHANHESTATUS_POS", -1);
                	// Hands the position from the extra, or -1 if it is missing, to the download
                	// queue.
                	queue.changeStatus(i);
                	
                	break;
                case NOTIFY_CLIENT_MESSAGE_STOPLIST:
                	break;
                case NOTIFY_CLIENT_MESSAGE_VIDEO_DETAIL:
                	Log.d(TAG, "serviceMessageReceiver NOTIFY_CLIENT_MESSAGE_VIDEO_DETAIL");
                	url = intent.getStringExtra("URL");
                	// The client's URL is a format pattern whose first %s is replaced by the saved
                	// token.
                	url = String.format(url, token());
                	getFeeds(url, "NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL",intent.getIntExtra("NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL", -1),"NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED",intent.getIntExtra("NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED", -1));
                	break;
                case NOTIFY_CLIENT_MESSAGE_CHECKUPDATE:
                	url=String.format("http://iapp.videoservice.example/appinfo/update_info.xml?token=%s",token());
                	// getFeeds uses its failure-name argument only to decide whether to cache, so
                	// passing the success name here changes nothing else.
                	getFeeds(url,"NOTIFY_SERVICE_MESSAGE_CHECKUPDATE",NOTIFY_SERVICE_MESSAGE_CHECKUPDATE, "NOTIFY_SERVICE_MESSAGE_CHECKUPDATE",NOTIFY_SERVICE_MESSAGE_CHECKUPDATE_FAILED);
                	break;
            }
		}
	};
	/**
	 * Starts its own thread for each call instead of using the image list, so feed requests run in
	 * parallel. A cached response is parsed without touching the network. With no cache, an
	 * offline device gets the failure code; otherwise the URL is fetched, parsed, handed to
	 * updateFeed and then cached.
	 */
	private void getFeeds
	(
		final String url
		,final String succStr
		,final int succFlg
		,final String failedStr
		,final int failedFlg 
	)
	{
		new Thread() 
			{
				@Override
				public void run() 
				{   			
					Log.d(TAG, url);        			
					// The cache key comes from the full URL, so URLs that differ only in the token
					// are cached separately.
					final String cachedFile=CacheManager.getInstance().getFileName(url);
					String cachedContent = CacheManager.getInstance().getFile(cachedFile);
	            	// A cached response is used whether or not the network is up, so a cached feed
	            	// is not refreshed here.
	            	if (!isNetActive()&&cachedContent=="")
	            	{
	            		Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
	            		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, failedFlg);
	            		sendBroadcast(i_reply);	            		
	            	}
	            	else if (cachedContent!="")
	            	{
	            		FeedParserListenerAdapter listener=new FeedParserListenerAdapter();
	            		try 
	        			{
	            			// getBytes() encodes with the platform default charset before the
	            			// parser reads the text back.
	            			FeedParser.getDefault().parse(new ByteArrayInputStream(cachedContent.getBytes()), listener);
	        				// The success code is passed as updateFeed's flg, so dataHolder
	        				// entries are keyed by that code.
	        				updateFeed
	        		    	(
	        		    		succFlg
	        		    		,listener
	        		    		,succStr
	        		    		,succFlg
	        		    	);			        				        				
	        			} catch (Exception e) 
	        			{
	        				Log.d("BusinessService", "Parse XML failed", e);
	        				Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
	        				i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, failedFlg);
	        				sendBroadcast(i_reply);
	        			}
	            	}
	            	else
	            	{
	            		Log.d(TAG, url);            		
	            		FeedFetcher fetcher=new FeedFetcher();
	            		fetcher.fetch(url, new FeedFetcherListenerAdapter() 
		    			{
		    		        public void onFetched(final String url, String charset, final byte[] content) 
		    		        {
		    		        	FeedParserListenerAdapter listener=new FeedParserListenerAdapter();
		    		        	try 
		    		        	{
		    		        		FeedParser.getDefault().parse(new ByteArrayInputStream(content), listener);
		    	    				updateFeed
		    	    		    	(
		    	    		    		succFlg
		    	    		    		,listener
		    	    		    		,succStr
		    	    		    		,succFlg
		    	    		    	);			  
		    	    				// Transcode requests are marked by this failure name and are
		    	    				// not cached, so every detail request asks for a fresh
		    	    				// transcode result.
		    	    				if ("NOTIFY_SERVICE_MESSAGE_VIDEO_TRANSCODE_FAILED" != failedStr)
		    	    				{
		    	    					// Saved only after a parse and update succeed, so a
		    	    					// response that fails to parse is not stored.
		    	    					CacheManager.getInstance().saveFile(cachedFile, content);
		    	    				}
		    	        		
		    		        	} 
		    		        	catch (Exception e) 
		    		        	{
		    		        		Log.d("BusinessService", "Parse XML failed", e);
		    		        		Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
		    		        		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, failedFlg);
		    		        		sendBroadcast(i_reply);
		    		        	}
		    				}
		    		        
		    		        // A failed fetch broadcasts the failure code, and nothing is cached.
		    		        public void onFaild()
			    		    {
		    		        	Log.d("BusinessService", "Parse XML failed");
		    	        		Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
		    	        		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, failedFlg);
		    	        		sendBroadcast(i_reply);
			    		    }		    		        
		    	
		                });	            		
	            	}
					
				}
			}.start();
		
		
	}
	/**
	 * Synchronized with getList, so dataHolder and detailItem change under one lock. Chooses a
	 * branch by succStr, ignoring case. Every path ends by broadcasting succFlg, except the detail
	 * branch that starts a transcode request and returns early.
	 */
	synchronized void updateFeed
    (
    	int flg
    	,FeedParserListenerAdapter listener
    	,String succStr
    	,int succFlg
    )
    
    {
    	Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    	if (succStr.equalsIgnoreCase("NOTIFY_SERVICE_MESSAGE_CHECKUPDATE"))
    	{
    		Log.d(TAG,"NOTIFY_CLIENT_MESSAGE_CHECKUPDATE");
    		// The update-check reply carries the server's version and update text as extras.
    		i_reply.putExtra("serverApp", listener.getVersion());
    		i_reply.putExtra("updateInfo", listener.getUpdateInfo());
    	}
    	else if (succStr.equalsIgnoreCase("NOTIFY_SERVICE_MESSAGE_RECOMMEND"))
    	{
    		// The recommend feed also carries server switches, which are saved for canStreaming
    		// and canDownload.
    		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);    		
            SharedPreferences.Editor editor = pref.edit();    		
			editor.putBoolean("streaming", listener.getStreaming());
			editor.putBoolean("download", listener.getDownload());
			editor.commit();
			
			List<BaseClientItem> data = null;
		    // One list is kept per code and refilled each time, so a second response that arrives
		    // before getList replaces the first.
		    if (!dataHolder.containsKey(flg))
			{
        		data = new ArrayList<BaseClientItem>();
        		dataHolder.put(flg, data );
			}
        	else
        	{	
        		data = dataHolder.get(flg);
        		data.clear();
        	}
        	BaseClientItem[] feedItems = listener.getFeedItems();
        	for (BaseClientItem item:feedItems)
        	{
        		data.add(item);
        	}    		
    	}
    	else if (succStr.equalsIgnoreCase("NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL"))
    	{
    		BaseClientItem[] feedItems = listener.getFeedItems();
    		// An empty detail feed clears detailItem and lowers the reply code by 2; for example,
    		// a client code of 20 is broadcast as 18.
    		if (feedItems.length==0)
    		{
    			detailItem=null;
    			succFlg-=2;
    		}
    		else 
    		{
    			BaseClientItem i = feedItems[0];
	    		if (i instanceof VideoClientItem)
	    		{
	    			// The first item is copied field by field into a new object, which bound
	    			// clients read through getDetailItem.
	    			detailItem = new VideoClientItem();
	    			VideoClientItem item=(VideoClientItem)i;
	        		detailItem.id=item.id;
	    			detailItem.caption=item.caption;
	    			detailItem.desc=item.desc;
	    			detailItem.duration=item.duration;
	    			detailItem.imgUrl=item.imgUrl;
	    			detailItem.videoType=item.videoType;
	    			detailItem.downloadUrl=item.downloadUrl;
	    			detailItem.streamUrl=item.streamUrl;
	    			detailItem.size=item.size;
	    			// 1000 is the videoType the transcode branch below writes when a transcode
	    			// completes. Any other type whose downloadUrl has no comma triggers a
	    			// transcode request; a comma instead clears streamUrl and the detail is
	    			// reported at once.
	    			if (detailItem.videoType!=1000)
	    			{
	    				if (!detailItem.downloadUrl.contains(","))
	        			{
	    					// Request a transcode of the video before reporting the detail
	    					String url = String.format("http://203.0.113.136/wapi3?url=%s&ua=android&sn=cn&u=%s", URLEncoder.encode(item.downloadUrl),token());
	    					// The transcode response comes back through getFeeds under the same
	    					// detail name and code, so it lands in the TranscodeItem branch. Its
	    					// failure code is one below the success code; for example, 20 gives
	    					// 19.
	    					getFeeds
	        	        	(
	        	        		url
	        	        		,"NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL"
	        	        		,succFlg
	        	        		,"NOTIFY_SERVICE_MESSAGE_VIDEO_TRANSCODE_FAILED"
	        	        		,succFlg-1
	        	        	);
	        				// No broadcast yet, so the client gets a single reply when the
	        				// transcode result arrives.
	        				return;
	        			}
	        			else 
	        			{
	        				detailItem.streamUrl="";
	        			}
	    			}
	    		}
	    		else if (i instanceof TranscodeItem)
	    		{
	    			// This branch changes the detailItem set by the earlier detail response, so
	    			// that response must have come first.
	    			TranscodeItem item=(TranscodeItem)i;
	    			// A transcode error only adds the error text to the reply; detailItem is left
	    			// as it was, and succFlg is still broadcast.
	    			if (item.error!=null&&item.error.length()>0)
	    			{
	    				i_reply.putExtra("PREF_TRANSCODE_ERROR", item.error);
	    			}
	    			else if (item.complete)
	    			{
	    				detailItem.videoType=1000;
	        			detailItem.downloadUrl=item.downloadurl;
	        			detailItem.streamUrl=item.highresurl;
	        			detailItem.imgUrl = item.icon2;
	    			}
	    			else
	    			{
	    				// The transcode is not finished, so the type is set to 1 and the stored
	    				// URLs are kept.
	    				detailItem.videoType=1;
	    			}
	    		}
    		}    		
    	}
    	else if (succStr.equalsIgnoreCase("NOTIFY_SERVICE_MESSAGE_TOKEN"))
    	{
    		String newToken = listener.getToken();
    		Log.d(TAG,"token received, length " + newToken.length());
    		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);    		
            SharedPreferences.Editor editor = pref.edit();
    		
			// The token is saved, then read back through token() so DownloadingThread gets the
			// same saved value.
			editor.putString("token", newToken);
			editor.commit();
			DownloadingThread.token=token();
    	}    
    	// succFlg may have been lowered by 2 in the empty-detail case above.
    	i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, succFlg);
        sendBroadcast(i_reply);
    }
	/**
	 * The last detail item parsed; updateFeed writes it and getDetailItem returns it to bound
	 * clients.
	 */
	private VideoClientItem detailItem=null;
	public VideoClientItem getDetailItem()
	{
		return detailItem;
	}
	/**
	 * Gives the provider each item's own insert statement under the key "insert_sql", on the URI
	 * with id 0, one insert per item.
	 */
	void addItems(BaseClientItem[] feedItems)
	{		
		ContentResolver cr=getContentResolver();
		for (BaseClientItem item:feedItems)
		{
			ContentValues cv = new ContentValues();
			String sql=item.insertSql();
			Log.d(TAG, sql);
			cv.put("insert_sql", sql);
			
		    Uri uri=cr.insert(ContentUris.withAppendedId(BisinessColumns.URI, 0), cv);
		    Log.d(TAG, "Inserted new item: " + uri.toString());
		}
	}
	/**
	 * The thread is only queued here; mPostTimeTask starts it in turn. Every path ends by calling
	 * removeObject, so the queue moves on after success, failure or no network, and each reply
	 * echoes pos and fileName.
	 */
	private void getImage
	(
		final String url
		,final String fileName
		,final int pos
		,final String succStr
		,final int succFlg
		,final String failedStr
		,final int failedFlg
	)
	{
		addToList(new Thread() 
		{
			@Override
			public void run() 
			{   			
				if (!isNetActive())
				{
					Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
					i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, failedFlg);
					i_reply.putExtra("PREF_CELL_POSITION", pos);
					i_reply.putExtra("PREF_IMAGE_NAME", fileName);
					sendBroadcast(i_reply);
            		// With no network it fails at once and removes itself, so the next queued
            		// image thread can start.
            		removeObject(Thread.currentThread());
				}
				else
				{
					ImageFetcher fetcher=new ImageFetcher();
					fetcher.fetch(url,fileName,pos, new ImageFetcherListenerAdapter() 
					{
				        public void onFetched(final String feedUrl,final int pos) 
				        {
				        	Log.d(TAG,"getImage onFetched"+url);
							Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
							i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, succFlg);
							i_reply.putExtra("PREF_CELL_POSITION", pos);
							i_reply.putExtra("PREF_IMAGE_NAME", fileName);
							sendBroadcast(i_reply);
							removeObject(Thread.currentThread());
						}
				        public void onFaild()
				        {
				        	Log.d(TAG,"getImage faild"+url);
				        	Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
							i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, failedFlg);
							i_reply.putExtra("PREF_CELL_POSITION", pos);
							i_reply.putExtra("PREF_IMAGE_NAME", fileName);
							sendBroadcast(i_reply);
							removeObject(Thread.currentThread());
						}
	
	                });
				}
			}
		});
	}
	public void changeStatus(int pos)
	{
		queue.changeStatus(pos);
	}
	/**
	 * Column 0 is only logged, column 1 holds the item type and column 2 the parent id, and the
	 * meaning of column 3 onward depends on the type. Numeric columns go through Integer.valueOf,
	 * so a non-numeric value throws back into the caller.
	 */
	BaseClientItem mappingToSubs(Cursor cursor) 
	{
		BaseClientItem item = null;
		Log.d(TAG, ""+cursor.getString(0));
		int type = Integer.valueOf(cursor.getString(1));
		int parentID = Integer.valueOf(cursor.getString(2));
		switch(type)
		{
			case BaseClientItem.ITEM_IMAGE:
				item = new ImageClientItem();
				((ImageClientItem)item).imgUrl=cursor.getString(3);
				break;
			case BaseClientItem.ITEM_VIDEO:
				item = new VideoClientItem();
				((VideoClientItem)item).imgUrl=cursor.getString(3);
				((VideoClientItem)item).caption=cursor.getString(5);
				((VideoClientItem)item).videoType=Integer.valueOf(cursor.getString(6));
				((VideoClientItem)item).duration=Integer.valueOf(cursor.getString(7));
				((VideoClientItem)item).downloadUrl=cursor.getString(8);
				((VideoClientItem)item).streamUrl=cursor.getString(9);
				break;
			case BaseClientItem.ITEM_LIST:
				item = new ListClientItem();
				((ListClientItem)item).imgUrl=cursor.getString(3);
				((ListClientItem)item).id=Integer.valueOf(cursor.getString(4));
				((ListClientItem)item).caption=cursor.getString(5);
				((ListClientItem)item).desc=cursor.getString(6);
				break;
			case BaseClientItem.ITEM_NEXTPAGE:
				item = new NextPageClientItem();
				((NextPageClientItem)item).nextPageUrl=cursor.getString(3);
				
				break;
		}
		// Parent id and type are set on the shared base fields after the type-specific fields.
		item.parentId=parentID;
		item.type=type;
		return item;
	}
	/**
	 * Hands the held recommend items to the caller once. If nothing is waiting, ls is left
	 * untouched. Otherwise a trailing NextPageClientItem in ls is removed before the new items are
	 * appended. For example, ls [a, b, next] and held [c, d] give [a, b, c, d]. The held list is
	 * then cleared.
	 */
	public synchronized void getList(int identity, List<BaseClientItem> ls)
	{
		List<BaseClientItem> data = null;
	    if (!dataHolder.containsKey(identity))
		{
    		data = new ArrayList<BaseClientItem>();
    		dataHolder.put(identity, data );
		}
    	else
    	{	
    		data = dataHolder.get(identity);
    	}
		if (data==null||data.size()<=0) return;
		int n = ls.size();
		if (n>0)
		{
			BaseClientItem item = ls.get(n-1);
			if (item instanceof NextPageClientItem) 
			{
				ls.remove(item);
			}
		}
		for (int j=0;j<data.size();j++)
		{
			ls.add(data.get(j));
		}
		data.clear();
		return;
	}
	/**
	 * Passes straight through to the download queue, which fills the caller's list.
	 */
	public void getQueueList(List<LibraryClientItem> list)
    {
    	queue.getQueueList(list);
    	
    }
	/**
	 * Reads columns 1 to 11 and skips column 0; a non-numeric value in any column parsed by
	 * Integer.valueOf throws NumberFormatException to getLibraryList.
	 */
	LibraryClientItem mappingToLibrary(Cursor cursor) 
	{
		LibraryClientItem item = new LibraryClientItem();
		item.id=cursor.getString(1);
		item.imgUrl=cursor.getString(2);
		item.caption=cursor.getString(3);
		item.videoType=Integer.valueOf(cursor.getString(4));
		item.duration=Integer.valueOf(cursor.getString(5));
		item.downloadUrl=cursor.getString(6);
		item.streamUrl=cursor.getString(7);
		item.downloadFinish=Integer.valueOf(cursor.getString(8));
		item.downloadStatus=Integer.valueOf(cursor.getString(9));
		item.size=Integer.valueOf(cursor.getString(10));
		item.desc=cursor.getString(11);
		     
		return item;
	}
	/**
	 * Queries the provider URI with id 2 for rows whose downloadFinish equals flg; onFinish sets
	 * that field to 1. Rows are appended to the caller's list, and on an exception the rows
	 * already added stay.
	 */
	public void getLibraryList(List<LibraryClientItem> list,int flg)
	{
		Cursor cursor = null;
		try
		{
			cursor = this.getContentResolver().query(ContentUris.withAppendedId(BisinessColumns.URI, 2), null, "downloadFinish=?",new String[]{String.valueOf(flg)}, null);
			if (cursor.moveToFirst()) 
			{									
				while (!cursor.isAfterLast()) 
				{
					list.add(mappingToLibrary(cursor));	
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, e.getLocalizedMessage());
		}
		finally
		{
			close(cursor);
		}		
	}
	/**
	 * The parent id becomes the URI id, and selection and its arguments go straight to the
	 * provider; rows are mapped by mappingToSubs until the end or the first exception.
	 */
	public void getList(List<BaseClientItem> ls,int parentID, String selection,String[] selectionArgs)
	{
		Cursor cursor = null;
		try
		{
			cursor = this.getContentResolver().query(ContentUris.withAppendedId(BisinessColumns.URI, parentID), null, selection,selectionArgs, null);
			if (cursor.moveToFirst()) 
			{									
				while (!cursor.isAfterLast()) 
				{
					ls.add(mappingToSubs(cursor));	
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, e.getLocalizedMessage());
		}
		finally
		{
			close(cursor);
		}
	}	
	private void close(Cursor cursor) 
	{
		// Also called with null when the query threw before a cursor was returned.
		if(cursor != null) cursor.close();
	}
	/**
	 * Deletes through the base URI with no selection; any exception is swallowed.
	 */
	public void clearLibrary()
	{
		try
		{
			ContentResolver cr=this.getContentResolver();
		    cr.delete(BisinessColumns.URI, null, null);		
		}
		catch (Exception e)
		{
			
		}
	}
	/**
	 * Image and library directories are created first, then the image polling loop starts, then
	 * the download queue is built, loaded and started. listenetr is already set, because field
	 * initializers run when the service object is built, before onCreate.
	 */
	private void doInit()
	{
		CacheManager.getInstance();
		File file=new File(ParamSetting.ImagePath());
	    file.mkdirs();
	    file=new File(ParamSetting.LibraryImagePath());
	    file.mkdirs();
	    file=new File(ParamSetting.LibraryVideoPath());
	    file.mkdirs();
	    timerHandler.postDelayed(mPostTimeTask,10);
	    queue = new DownloadQueue(this,listenetr);
	    queue.Load();
	    queue.StartQueue();
	}
	/**
	 * false until a recommend feed has saved the server's "streaming" flag.
	 */
	public boolean canStreaming()
	{		
		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);
        return pref.getBoolean("streaming", false);
	}
	public boolean canDownload()
	{
		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);
        return pref.getBoolean("download", false);
	}
	/**
	 * The empty-string default is what the TOKEN request checks to decide whether to fetch a
	 * token.
	 */
	public String token()
	{
		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);	
        return pref.getString("token", "");
	}
	/**
	 * true until setFirstInit stores a value.
	 */
	public boolean firstInit()
	{
		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);	
        return pref.getBoolean("first", true);
	}
	public void setFirstInit(boolean first)
	{
		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean("first", first);
		editor.commit();
	}
	/**
	 * The provider row is deleted only if the queue accepts the removal; sql is used as the where
	 * clause on the URI with id 1, and errors are swallowed.
	 */
	public void deleteItem(int pos,String sql)
	{
		if (queue.deleteItem(pos))
		{
			try
			{
				ContentResolver cr=this.getContentResolver();
				cr.delete(ContentUris.withAppendedId(BisinessColumns.URI, 1), sql, null);
				
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Deletes provider rows only and leaves the download queue alone.
	 */
	public void deleteItem(String sql)
	{		
		try
		{
			ContentResolver cr=this.getContentResolver();
			cr.delete(ContentUris.withAppendedId(BisinessColumns.URI, 1), sql, null);
			
		}
		catch (Exception e)
		{
			
		}
	}
	/**
	 * Relays download events as DOWNLOAD_NOTIFY broadcasts. PREF_DOWNLOAD_TYPE is 2 for progress,
	 * 1 for a state change, 0 for status text and 3 for errors. For state changes,
	 * PREF_DOWNLOAD_STATUS is 0 finish, 1 failed, 2 paused, 3 cancelled and 4 started.
	 */
	private DownloadingListenerAdapter listenetr=new DownloadingListenerAdapter()
	{
		public void onProgress(int finish,int total)
		{					
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);
    		i_reply.putExtra("PREF_DOWNLOAD_TOTAL_SIZE",total);
    		i_reply.putExtra("PREF_DOWNLOAD_DONE_SIZE",finish);
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",2);
    		sendBroadcast(i_reply);
    					
		}
		
		public void onFinish()
		{
			// The position is read before the item leaves the queue, and the same value is sent in
			// the broadcast even when no item was found.
			int pos = queue.getCurItem();
			LibraryClientItem item = queue.getItem(pos);
			if (item!=null)
			{
				queue.delete(pos);
				try
				{
					ContentResolver cr=getContentResolver();
			    	// Marked finished before updateSql builds the statement, so the saved row has
			    	// downloadFinish 1 and shows up in getLibraryList(list, 1).
			    	item.downloadFinish=1;
					
					String sql=item.updateSql();
					ContentValues cv = new ContentValues();
					Log.d(TAG, sql);
					cv.put("insert_sql", sql);				
				    cr.update(ContentUris.withAppendedId(BisinessColumns.URI, 0), cv,null,null);
				}
				catch (Exception e)
		    	{
		    		
		    	}
				// Moves the queue on to its next item, and only when an item was found.
				queue.startQueue(false);
			}
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);		
    		i_reply.putExtra("PREF_DOWNLOAD_STATUS",0);
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",1);
    		i_reply.putExtra("PREF_DOWNLOAD_POSITION",pos);
    		sendBroadcast(i_reply);
					
		}		
		public void onCancel()
		{
			// Moves the queue on before telling clients about the cancel.
			queue.startQueue(false);
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);		
    		i_reply.putExtra("PREF_DOWNLOAD_STATUS",3);
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",1);
    		sendBroadcast(i_reply);
		}
		public void onPause()
		{
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);		
    		i_reply.putExtra("PREF_DOWNLOAD_STATUS",2);
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",1);
    		sendBroadcast(i_reply);
		}
		public void onFailed()
		{			
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);		
    		i_reply.putExtra("PREF_DOWNLOAD_STATUS",1);
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",1);
    		sendBroadcast(i_reply);
		}
		
		public void onStart()
		{
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);		
    		i_reply.putExtra("PREF_DOWNLOAD_STATUS",4);
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",1);
    		sendBroadcast(i_reply);			
		}
		
		public void onStatus(String text)
		{
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);
    		i_reply.putExtra("PREF_DOWNLOAD_DONE_TEXT",text);
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",0);
    		sendBroadcast(i_reply);
		}
		public void onException(Exception e)
		{
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);		
    		i_reply.putExtra("PREF_DOWNLOAD_EXCEPTION",e.getLocalizedMessage());
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",3);
    		sendBroadcast(i_reply);	
		}
		public void onTranscodeError(TranscodeItem item)
		{
			Intent i_reply = new Intent(NOTIFY_SERVICE_MESSAGE);
    		i_reply.putExtra(NOTIFY_SERVICE_MESSAGE_IDENTITY, NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);		
    		i_reply.putExtra("PREF_DOWNLOAD_EXCEPTION",item.error);
    		i_reply.putExtra("PREF_DOWNLOAD_TYPE",3);
    		sendBroadcast(i_reply);	
		}
		// Writes the transcode result into the current queue item: type 1000, the new download and
		// stream URLs and the icon. The row is saved with updateSql2, and no broadcast is sent.
		public void onTranscodeFinish(TranscodeItem item)
		{
			int pos = queue.getCurItem();
			LibraryClientItem libraryItem = queue.getItem(pos);
			if (libraryItem!=null)
			{
				try
				{
					ContentResolver cr=getContentResolver();
					libraryItem.videoType=1000;
					libraryItem.downloadUrl=item.downloadurl;
					libraryItem.streamUrl=item.highresurl;
					libraryItem.imgUrl = item.icon2;
					String sql=libraryItem.updateSql2();
					ContentValues cv = new ContentValues();
					cv.put("insert_sql", sql);				
				    cr.update(ContentUris.withAppendedId(BisinessColumns.URI, 0), cv,null,null);
				}
				catch (Exception e)
		    	{
		    		
		    	}
			}
		}
		public void onPercent(int percent)
		{
			Log.d(TAG, "onPercent : "+percent);
		}
	};
	/**
	 * Returns false, without inserting, when the library table (URI id 2) already has a row with
	 * this id. Otherwise the row is inserted, the item is queued and the queue is started.
	 */
	public boolean addToQueue(VideoClientItem item)
    {		
		boolean add=true;
		Cursor cursor = null;		
		try
		{
			ContentResolver cr=getContentResolver();
			cursor = cr.query(ContentUris.withAppendedId(BisinessColumns.URI, 2), null, "id=?",new String[]{item.id}, null);
			if (cursor.moveToFirst()) 
			{
				add=false;
			}
			if (add)
			{
				LibraryClientItem libraryItem=new LibraryClientItem(item);
				ContentValues cv = new ContentValues();
				String sql=libraryItem.insertSql();
				Log.d(TAG, sql);
				cv.put("insert_sql", sql);			
			    Uri uri=cr.insert(ContentUris.withAppendedId(BisinessColumns.URI, 0), cv);
			    Log.d(TAG, "Inserted new item: " + uri.toString());
				queue.addToQueue(libraryItem);
				queue.startQueue(true);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, e.getLocalizedMessage());
		}
		finally
		{
			close(cursor);
		}
		return add;
    }
	public void setEdgeEnable(boolean enable)
	{
		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
		
		// Stored inverted: setEdgeEnable(true) saves false, and getEdgeEnable negates it back to
		// true.
		editor.putBoolean("enableEdge", !enable);
		editor.commit();
	}
	public boolean getEdgeEnable()
	{
		SharedPreferences pref = getSharedPreferences("mobileTV",MODE_PRIVATE);
        // The stored default true reads back as false, so mobile data does not count as a
        // connection until setEdgeEnable(true) is called.
        return !pref.getBoolean("enableEdge", true);
	}
	public boolean isNetActive()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
		boolean check = false;
		// No active network, or one that is not available, gives false; a mobile network counts
		// only if edge is enabled, and any other type counts.
		if(activeNetInfo != null && activeNetInfo.isAvailable())
		{		
			if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				check = getEdgeEnable();
			else
				check = true;
		}
		return check;
	}
	public int getCurItem()
	{
		// Returns the queue's current download position, as used by onFinish and
		// onTranscodeFinish.
		return queue.getCurItem();
	}
}
