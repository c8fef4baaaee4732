/*
 * Launch screen that records the app version and checks storage on the `/sdcard` path, warning by
 * dialog when it is missing or below 200 MB before continuing. `init` then registers for service
 * replies and starts and binds BusinessService. Once the service is connected, `doInit` either
 * asks it for a token by broadcast or uses its stored token. Success opens `TabFrame` and finishes
 * this screen, while a missing or failed token shows a dialog that ends the activity. `mainHolder`
 * marks the instance that ran `init`, so only that instance releases the service.
 */
package cn.gartania.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.ProgressBar;

import cn.gartania.www.service.BusinessService;
import cn.gartania.www.service.ParamSetting;
import cn.garvaBex.www.R;

public class Main extends Activity {

	final String TAG = "MainActivity";
	private Handler timerHandler = new Handler();
	private ProgressBar progressHorizontal = null;
	int progerssPos = 0; 
	private BusinessService serviceBinder = null;
	private final int msg_quit = 0;
	private boolean quit = false;
	/**
	 * Set in `init` and cleared in `onDestroy`; a Main that never reached `init` leaves it
	 * untouched.
	 */
	public static Main mainHolder = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        PackageManager pm = this.getPackageManager();
	    PackageInfo info;
		try {
			// The version string joins name and code, for example "1.2-5". If the package is not
			// found, `appVer` keeps its previous value.
			info = pm.getPackageInfo("cn.garvaBex.www", PackageManager.GET_ACTIVITIES);
	    	ParamSetting.appVer = String.format("%s-%d",info.versionName,info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// sizes in MB
    	StatFs sf = new StatFs("/sdcard");
    	// The block size is turned into KB, so block counts times it divided by 1024 give MB. For
    	// example, 4096-byte blocks give 4 KB, and 100000 free blocks give 390 MB, enough to go
    	// on.
    	int block = sf.getBlockSize();
    	block = block/1024;
    	int left = sf.getAvailableBlocks()*block/1024;
    	int total = sf.getBlockCount()*block/1024;
    	// A total of zero is taken as no card (dialog 2), and under 200 MB free shows dialog 3.
    	// Both dialogs call `init` when dismissed, so startup still continues.
    	if (total == 0){
    		showDialog(2);
    	}
    	else if (left < 200){
    		showDialog(3);
    	}
    	else {
    	    init();
    	}
    }
    /**
     * Registers the receiver before binding, so that a token reply triggered from `doInit` is not
     * missed.
     */
    private void init() {
    	mainHolder = this;
        setProgressBarVisibility(true);
        progressHorizontal = (ProgressBar)findViewById(R.id.progress_loading);
    	registerReceiver(serviceMessageReceiver, new IntentFilter(BusinessService.NOTIFY_SERVICE_MESSAGE), BusinessService.NOTIFY_PERMISSION, null); 
    	startService(new Intent(this,BusinessService.class));
    	bindService(new Intent(this,BusinessService.class), connection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 1 (network or token failure) finishes the activity on OK and on cancel.
            case 1:
                dialog = new AlertDialog.Builder(Main.this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.alert_dialog_two_buttons_title_nonet)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
                	
                })
                .create();
                break;
            // Dialogs 2 and 3 are warnings only: OK or cancel carries on with `init`.
            case 2:
                dialog = new AlertDialog.Builder(Main.this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.alert_dialog_no_sdcard)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	init();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						init();
					}
                	
                })
                .create();
                break;
            case 3:
                dialog = new AlertDialog.Builder(Main.this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.alert_dialog_nomorespace)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	init();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						init();
					}
                	
                })
                .create();
                break;
        }
        return dialog;
    }
	private ServiceConnection connection = new ServiceConnection() { 
	    	 
	        @Override 
	        public void onServiceConnected(ComponentName className, IBinder service) { 
	        	Log.d(TAG, "onServiceConnected"); 
	            // Each connection reruns `doInit`, so a rebind after a disconnect starts the token
	            // step again.
	            serviceBinder = ((BusinessService.BusinessServiceBinder)service).getService();
	            doInit();
	        } 
	     
	        @Override 
	        public void onServiceDisconnected(ComponentName className) {
	        	Log.d(TAG, "onServiceDisconnected");
	        	serviceBinder = null; 
	        } 
	    };
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// init registered, bound and started whether or not the service connected since.
		if (mainHolder == this) {
			mainHolder = null;
			unregisterReceiver(serviceMessageReceiver);
			unbindService(connection); 
			stopService(new Intent(this,BusinessService.class));
		}
	}
	
	/**
	 * Opens the tabbed main screen and finishes this one, so back does not return here.
	 */
	private void loadFinish() {
		Intent intent = new Intent(Main.this, TabFrame.class); 
        startActivity(intent);
        finish();
	}
	private void doInit() {
		if (serviceBinder != null) {
			// With network, the token is requested from the service, and its answer arrives in
			// `serviceMessageReceiver`. Without network, a stored non-empty token lets startup go
			// on offline, and an empty one shows dialog 1.
			if (serviceBinder.isNetActive()) {
            	Intent intent = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);
    			intent.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_TOKEN);
    			sendBroadcast(intent);
			}
			else {
				String token = serviceBinder.token();
				if (token.length() == 0) {
    				showDialog(1);
        		}
				else {
					loadFinish();
				}
			}
		}
	}
    /**
     * Handles only the two token replies; other identities, including the -1 default, are ignored.
     */
    private final BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver() {
		 @Override
		  public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, -1);
			switch (type) {
			case BusinessService.NOTIFY_SERVICE_MESSAGE_TOKEN:
				Log.d(TAG, "serviceMessageReceiver NOTIFY_SERVICE_MESSAGE_TOKEN");
				loadFinish();
			    break;
			case BusinessService.NOTIFY_SERVICE_MESSAGE_TOKEN_FAILED:
				Log.d(TAG, "serviceMessageReceiver NOTIFY_SERVICE_MESSAGE_TOKEN_FAILED");
				showDialog(1);
			    break;
			}
	  }
    };
	/**
	 * Each run advances `progerssPos` by one and reposts itself after 10 ms, so from 0 it reaches
	 * 100 in about one second and then opens `TabFrame`. When `quit` is set, it finishes instead
	 * of stepping.
	 */
	private Runnable mPostTimeTask = new Runnable() {   
		@Override
	    public void run() {
			if (quit == true) {
				finish();
			}
			else {
				if (progerssPos == 100) {
					timerHandler.removeCallbacks(mPostTimeTask);
					loadFinish();
				}
				else {
					progerssPos ++;
					timerHandler.postDelayed(mPostTimeTask, 10);
				}
				progressHorizontal.setProgress(progerssPos);
			}
	    }
	};

	/**
	 * A message whose `what` equals `msg_quit` (0) finishes this activity; any other message is
	 * ignored.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case msg_quit:  
				finish();
				break; 
			default:
				break;
			}	  
		}
	};
	
}
