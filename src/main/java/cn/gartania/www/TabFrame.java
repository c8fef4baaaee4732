/*
 * Hosts the app's five-tab main screen and ties its lifetime to BusinessService. onCreate builds
 * the tabs and registers a permission-guarded receiver for service messages, then starts and binds
 * the service. The binding callback broadcasts a request for an update check. Replies arrive at
 * serviceMessageReceiver, which toggles the title-bar spinner for download status messages and
 * raises the update dialog. Pressing Back asks for confirmation before finishing, and onDestroy
 * undoes the receiver, binding and service set up in onCreate.
 */
package cn.gartania.www;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import cn.gartania.www.service.BusinessService;
import cn.garvaBex.www.R;

public class TabFrame extends TabActivity implements
		TabHost.OnTabChangeListener {
	
	
	/**
	 * Message text for update dialog 1, replaced by each update-check reply from the service.
	 */
	private String updateInfo = "";

	private BusinessService serviceBinder = null;
	
	/**
	 * Binds to BusinessService; once the binder arrives, a NOTIFY_CLIENT_MESSAGE broadcast asks for
	 * the update check, so the service hears from this screen only after the connection exists.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		// The binder is cast to BusinessServiceBinder, so this connection only works with that
		// service's local binder. The update-check request goes out only after a non-null service
		// is obtained.
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceBinder = ((BusinessService.BusinessServiceBinder) service)
					.getService();
			if (serviceBinder != null) {
				Intent intent = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);
				intent.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY,
						BusinessService.NOTIFY_CLIENT_MESSAGE_CHECKUPDATE);
				sendBroadcast(intent);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBinder = null;
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver, the binding and the service are released whether or not a binder is held.
		unregisterReceiver(serviceMessageReceiver);
		unbindService(connection);
		stopService(new Intent(TabFrame.this, BusinessService.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The window feature is requested before getTabHost installs the tab layout, because
		// Android rejects feature requests once content is set. The spinner then starts hidden.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setProgressBarIndeterminateVisibility(false);
		setBackProc();
		TabHost tabHost = getTabHost();

		// Tab ids "1" to "5" are what onTabChanged receives, and each tab runs its own activity
		// through an intent.
		tabHost.addTab(tabHost.newTabSpec("1")
				.setIndicator(getResources().getString(R.string.tab_home), getResources().getDrawable(R.drawable.tab_home))
				.setContent(new Intent(this, RecommendList.class)));
		tabHost.addTab(tabHost.newTabSpec("2")
				.setIndicator(getResources().getString(R.string.tab_channel), getResources().getDrawable(R.drawable.tab_channel))
				.setContent(new Intent(this, ChannelList.class)));
		tabHost.addTab(tabHost.newTabSpec("3")
				.setIndicator(getResources().getString(R.string.tab_download), getResources().getDrawable(R.drawable.tab_download))
				.setContent(new Intent(this, DownloadActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("4")
				.setIndicator(getResources().getString(R.string.tab_library), getResources().getDrawable(R.drawable.tab_library))
				.setContent(new Intent(this, LibraryActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("5")
				.setIndicator(getResources().getString(R.string.tab_setting), getResources().getDrawable(R.drawable.tab_setting))
				.setContent(new Intent(this, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		

		tabHost.setOnTabChangedListener(this);

		// The receiver is registered before the service is started or bound, so replies to the
		// update-check broadcast are not missed. Only senders holding NOTIFY_PERMISSION can reach
		// it.
		registerReceiver(serviceMessageReceiver, new IntentFilter(
				BusinessService.NOTIFY_SERVICE_MESSAGE), BusinessService.NOTIFY_PERMISSION, null);

		// Starting as well as binding keeps the service alive independently of the binding until
		// stopService runs in onDestroy.
		startService(new Intent(TabFrame.this, BusinessService.class));
		bindService(new Intent(TabFrame.this, BusinessService.class),
				connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onTabChanged(String tabId) {
		
	}

	private void setBackProc() {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and opens the exit confirmation (dialog 0) instead of leaving directly,
        // while other keys report unhandled.
        boolean eventProcessed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showDialog(0);
                eventProcessed = true;
                break;
            
            default:
            	break;
        }

        return eventProcessed;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// Confirming calls finish, which leads to onDestroy stopping the service, and
			// cancelling only dismisses the dialog.
			dialog = new AlertDialog.Builder(TabFrame.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert_dialog_two_buttons_title)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User confirmed, close the app */
                                    finish();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case 1:
			// The message is read from updateInfo when the dialog is built.
			dialog = new AlertDialog.Builder(TabFrame.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.update_prompt)
					.setMessage(updateInfo)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dialog;
	}
	
	private final BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			// A message without the identity extra reads as -1 and falls to default, doing
			// nothing.
			switch (intent.getIntExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, -1)) {
				case BusinessService.NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY:
					// Only download type 1 is handled. Status 4 shows the title-bar spinner,
					// statuses 0 to 3 hide it, and other values leave it as it is.
					switch (intent.getIntExtra("PREF_DOWNLOAD_TYPE",-1)) {
						case 1:
						switch (intent.getIntExtra("PREF_DOWNLOAD_STATUS",-1)) {
							// 准备下载
							case 0:
								TabFrame.this.setProgressBarIndeterminateVisibility(false);
								break;
								
							// 已开始
							case 1:
								TabFrame.this.setProgressBarIndeterminateVisibility(false);
								break;
								
							// 已完成
							case 2:
								TabFrame.this.setProgressBarIndeterminateVisibility(false);
								break;
								
							// 已停止
							case 3:
								TabFrame.this.setProgressBarIndeterminateVisibility(false);
								break;
								
							// 已启动
							case 4:
								TabFrame.this.setProgressBarIndeterminateVisibility(true);
								break;
								
							default:
								break;
						}
						break;
						
					default:
						break;
					}
					break;
					
				case BusinessService.NOTIFY_SERVICE_MESSAGE_CHECKUPDATE:
					int serverApp = intent.getIntExtra("serverApp", -1);
					// updateInfo is overwritten on every update-check reply, even when no dialog
					// follows, and can become null when the extra is absent.
					updateInfo = intent.getStringExtra("updateInfo");
					// Only values above 1 raise the dialog. For example, serverApp 2 shows it,
					// while 1, or -1 from a missing extra, leaves updateInfo stored but unshown.
					if (serverApp != -1 && serverApp > 1) {
						// Built anew, so it shows this message's text
						removeDialog(1);
						showDialog(1);
					}
					break;
					
				default:
					break;
			}
		}
	};
}
