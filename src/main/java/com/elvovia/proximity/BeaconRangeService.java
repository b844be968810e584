/*
 * Started service that scans for Bluetooth LE beacons in the background. onCreate builds its own
 * ProximityManager. When the device supports BLE, it registers itself as listener and schedules
 * run on a static single-thread executor. Each run that passes the screen, Bluetooth, call and
 * foreground checks scans for 2 s. During that scan, deviceScanned sets pendingApp when a beacon
 * with the matching proximity UUID has an average RSSI above -80. After the scan, checkOpenApp
 * posts a notification that launches this app if it is still not in the foreground. onDestroy
 * shuts down the executor and the scanner.
 */
package com.elvovia.proximity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BeaconRangeService extends Service implements Runnable,ProximityListener {


	/**
	 * Delay in ms between the end of one run and the start of the next. A run that scans blocks
	 * for 2000 ms, so a full cycle is about 7 s.
	 */
	private static final long PERIOD = 5000;
	/**
	 * Static, so getExecutor creates it lazily and creates it again after stop sets it to null.
	 */
	private static ScheduledExecutorService exe;
	private ProximityManager pm;
	private String appId;
	/**
	 * Preference key used by getRange and setRange.
	 */
	private static String PREF_RANGE="ag.beacon.range";
	/**
	 * Cached by getAppInfo on its first call.
	 */
	private static ApplicationInfo ai;
	/**
	 * Set to null before each scan, set from the scan callback in deviceScanned, and read by
	 * checkOpenApp after the scan ends.
	 */
	private String pendingApp;
	
	
	public static void start(Context c){
		Intent intent = new Intent(c,BeaconRangeService.class);
		c.startService(intent);
	}
	
	public static void stop(Context c){
		Intent intent = new Intent(c,BeaconRangeService.class);
		c.stopService(intent);
	}
	
	@Override
	public void onCreate() {
		AQUtility.setDebug(true);
		AQUtility.debug("BeaconRangeService onCreate");
		super.onCreate();
		appId = getAppId();
		pm = new ProximityManager(getApplicationContext());
		// pm is assigned even without BLE support, so onDestroy's stop still finds it. In that
		// case nothing is scheduled and the service stays idle.
		if (!ProximityManager.isSupported(getApplicationContext())) return;
		pm.setListener(this);
		schedule();
	}
	
	@Override
	public void onDestroy() {
		AQUtility.debug("BeaconRangeService onDestroy");
		super.onDestroy();
		stop();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		AQUtility.debug("BeaconRangeService onBind");
		// Returning null means the service cannot be bound; it runs only through startService.
		return null;
	}

	/**
	 * Return the stored range.
	 */
	public static float getRange(){
		// Returns 0 when nothing has been stored under PREF_RANGE.
		return PrefUtility.getFloat(PREF_RANGE, 0f);
	}
	
	private static void setRange(float r){
		PrefUtility.putFloat(PREF_RANGE, r);
	}
	
	
	
	/**
	 * Runs periodically on the executor: scans for beacons while the screen is on,
	 * bluetooth is enabled, the phone is idle and the app is not in the foreground.
	 */
	@Override
	public void run() {
		try{
			
			Context ctx = getApplicationContext();
			// A skipped run still leaves the schedule in place, so the checks run again after
			// PERIOD.
			if(!pm.isScreenOn(ctx)||!pm.isBTEnabled()||!isPhoneIdle()){
				return;
			}
			
			// appId is this app's own package name, matched against process names in isAppRunning.
			if(isAppRunning(appId)){
				return;
			}
			
			AQUtility.debug("scan stated");
			// Cleared first so that only beacons seen in this scan can trigger a notification.
			pendingApp = null;
			// Blocks this executor thread for up to 2000 ms, while scan results arrive through
			// deviceScanned, and then stops the scan.
			pm.startBluetoothLEScanWait(2000);
			AQUtility.debug("scan stopped");
			checkOpenApp();
		}
		catch(Exception e){
			// Catching everything keeps scheduleWithFixedDelay running, because a task that throws
			// stops all of its later executions.
			e.printStackTrace();
		}
		
	}

	
	private ApplicationInfo getAppInfo(){
		if(ai==null){
			ai = getApplicationInfo();
		}
		return ai;
	}
	
	private String getAppId(){
		return getAppInfo().packageName;
	}
	
	private void schedule(){
		// Initial delay 0, so the first run starts immediately.
		getExecutor().scheduleWithFixedDelay(this, 0, PERIOD, TimeUnit.MILLISECONDS);
	}
	
	private void stop(){
		try{
			if(exe!=null){
				// shutdownNow interrupts a running task. The wait in startBluetoothLEScanWait then
				// ends early and stops the scan.
				exe.shutdownNow();
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		// Set to null so a later schedule gets a fresh executor from getExecutor.
		exe = null;
		
		try{
			if(pm!=null){
				// The listener is detached before stopping, so no further callbacks reach this
				// service.
				pm.setListener(null);
				pm.stop();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		exe = null;
		pm = null;
	}
	
	private static ScheduledExecutorService getExecutor() {
		if (exe == null) {
			exe = Executors.newSingleThreadScheduledExecutor();
		}
		return exe;
	}
	
	 private boolean isAppRunning(String packageNameOrId ){
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		ActivityManager.RunningAppProcessInfo current = null;
		// The loop stops at the first process whose name equals the package. Only
		// IMPORTANCE_FOREGROUND counts as running, so a process in the background yields false.
		for(ActivityManager.RunningAppProcessInfo info:l){
			if(info.processName.equals(packageNameOrId)){
				current = info;
				break;
			}
		}
		return current!=null && current.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	 }

	private boolean isPhoneIdle(){
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		// Both ringing and off-hook count as not idle.
		return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE; 
	}
	
	@Override
	public void deviceScanned(ProximityManager pm, BluetoothObject bo) {
		String puuid = bo.getProxmityUuid();
		int minor = bo.getMinor();
		int major = bo.getMajor();
		
		// Exact match against the uppercase, dash-separated form that getProxmityUuid builds.
		if("F7826DA6-4FA2-4E98-8024-BC5B71E0893E".equals(puuid)){
			
			// The average covers the last four readings at most. For example, -75 passes, while
			// -80 and -85 do not.
			if(bo.getAverageRssi()>(-80)){
				// Always this app's own package, whichever matching beacon triggered it.
				pendingApp = appId;
			}
		}
	}

	private void checkOpenApp(){
		if(pendingApp==null) return;
		// Checked again after the scan, because the app may have come to the foreground during the
		// 2 s.
		if(!isAppRunning(pendingApp)){
			AQUtility.debug("should open app", pendingApp);
			showAppNotification(pendingApp);
		}
		
	}
	
	private void openApp(String packageName){
		PackageManager pm = getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
		startActivity( launchIntent );
	}
	
	private void showAppNotification(String packageName){
		Context ctx = getApplicationContext();
		// Falls back to the fixed title when the label is empty.
		String title = getAppInfo().loadLabel(getPackageManager()).toString();
		if(title==null || title.length()==0){
			title = "Nearby Shop";
		}
		
		String channelId = "nearby";
		// Channels exist only from Android O on. Creating one again with the same id on each
		// notification is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(ctx, channelId)
		        .setSmallIcon(getAppInfo().icon)
		        .setContentTitle(title)
		        .setContentText("Click to see what's available.");
		
		// Deriving the id from the package means repeat notifications for the same package replace
		// one another instead of stacking.
		int notificationId = packageName.hashCode();
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		resultIntent.putExtra("notificationId", notificationId);
		// This ensures that the back button follows the recommended
		// convention for the back key.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and updates its
		// extras.
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		mBuilder.setContentIntent(resultPendingIntent);
		
		
		
		NotificationManager mNotificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationId allows you to update the notification later on.
		mBuilder.setOnlyAlertOnce(true);
		Notification notification = mBuilder.build();
	    notification.defaults=notification.defaults|9;
	    
	    // Notifying again with the same id replaces the posted notification, and setOnlyAlertOnce
	    // keeps the replacement from alerting again.
	    mNotificationManager.notify(notificationId, notification);
	}
	
	
	private boolean isNotificationVisible(Intent intent,int notificationId) {
	    return (PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_NO_CREATE) != null);
	}

	@Override
	public void deviceEntered(ProximityManager pm, BluetoothObject bo) {
		// Entering devices are only logged; the decision to notify is made in deviceScanned.
		AQUtility.debug("device Entered", bo);
		
	}

	

}
