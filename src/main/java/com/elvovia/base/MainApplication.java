/*
 * Sets up AQuery networking, bitmap caching and error reporting when the app starts, then turns on
 * Firebase messaging. Errors from AQuery and from any thread go through report, which sends them
 * to BugSense and can also post a stack trace to the backend status endpoint. Push registration
 * fetches an FCM token and posts it to a push-register URL. Channel registration posts to the
 * secure host, and the token it gets back opens a ChannelAPI whose update events reach
 * handlePushMessage, the same path FCM messages take. Subclasses supply keys, URLs and switches by
 * overriding the protected getters, many of which return null or false here.
 */
package com.elvovia.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.elvovia.base.callback.FcmRegisterCallback;
import com.elvovia.channel.ChannelAPI;
import com.elvovia.gcm.PushListener;
import com.elvovia.util.PrefUtility;
import com.androidquery.AQuery;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.bugsense.trace.BugSenseHandler;
import com.dorvarel.android.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Application entry point: configures AQuery networking and image caching, installs a process-wide
 * uncaught exception handler that reports and then defers to the previous one, and dispatches push
 * and channel messages to a subclass or to registered listeners.
 */
public class MainApplication extends MultiDexApplication implements Thread.UncaughtExceptionHandler, ChannelAPI.ChannelAPIEventListener {

	public static final String MOBILE_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533";

	/**
	 * Holds the class name of the last registered activity; null means none is registered. It is a
	 * single field, not a count, so unregisterActive from any activity clears it.
	 */
	private static String activeName;

	/**
	 * Used as a set: each listener is a key with a null value, so adding one twice keeps one
	 * entry. A listener nothing else references can drop out without unlistenPush being called.
	 */
	private static WeakHashMap<PushListener, PushListener> pushListeners = new WeakHashMap<PushListener, PushListener>();

	private ChannelAPI channel;

	/**
	 * Static so that the static reportBugSense can read it; while it is null, exceptions are only
	 * logged locally.
	 */
	private static String BUGSENSE_API_KEY;
	
	/**
	 * Created lazily by getDefaultTracker under the class lock, so one instance is shared.
	 */
	private static Tracker mTracker;

    /**
     * References the preallocated block only while preallocate runs; its finally block clears it.
     */
    private static byte[] temp;
	

	@Override
	public void onCreate() {
		
		// Must come first, because getContext and every static helper below read this context.
		AQUtility.setContext(this);
		
		if(PrefUtility.isTestDevice()){
			AQUtility.setDebug(true);
		}
		
		// Read before the reporter is installed, so a crash that happens right after installation
		// can already use the key.
		BUGSENSE_API_KEY = getBugSenseId();

		installReporter(this.getApplicationContext());
		
		// AQuery passes its own caught exceptions to uncaughtException below, which reports them
		// without rethrowing.
		AQUtility.setExceptionHandler(this);
		
		AQUtility.setCacheDir(null);
		
		// Caps simultaneous AQuery network fetches at 8.
		AjaxCallback.setNetworkLimit(8);
		
		// AQuery bitmap memory-cache limits. The last three are pixel counts: 250,000 is a 500x500
		// image, 10,000 is 100x100 and 2,000,000 is about 1600x1250.
		BitmapAjaxCallback.setIconCacheLimit(100);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(250000);
		BitmapAjaxCallback.setSmallPixel(10000);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);
		
		if(isStrict())  {			
			strict();
		}		
		
		super.onCreate();
		
		// Off by default; a subclass turns it on by returning true from isPrelocateMemory.
		if(isPrelocateMemory()){
			preallocate(getApplicationContext());
		}			
		
		// the merged manifest's FirebaseInitProvider does this on a device; a host without it needs it here
		com.google.firebase.FirebaseApp.initializeApp(this);
		// Lets FCM generate a registration token automatically, without waiting for an explicit
		// request.
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		
	}

	/**
	 * Builds a TLS context with the default key and trust managers (init with nulls), wraps it in
	 * CustomSSLSocketFactory with the browser-compatible hostname verifier, and installs it on
	 * AjaxCallback. Later AQuery HTTPS requests then use this factory.
	 */
	protected void trustAllSSL() throws Exception {
		
		
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		
	    sslcontext.init(null, null, new java.security.SecureRandom());
	    
	    SSLSocketFactory sf = new CustomSSLSocketFactory(sslcontext);
	    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    
	    
	    AjaxCallback.setSSF(sf);
	    
	}

	/**
	 * Shared by the AQuery hook and the thread-wide handler. BugSense applies its own checks; the
	 * backend post runs only while shouldReportElvovia returns true, which is the default.
	 */
	public void report(Throwable throwable) {						
		
		AQUtility.debug("check report exception");
		
		reportBugSense(throwable);
		
		if(shouldReportElvovia()){
			reportElvoviaException(throwable);
		}
		
        
		
	}
	
	/**
	 * Posts the device id, status "EXCEPTION" and the full stack trace to the secure host's
	 * /api/status. AQuery finds statusUpdateCb by name on the application context, so that method
	 * must stay public with its current signature.
	 */
	public static void reportElvoviaException(Throwable throwable){
        String url = PrefUtility.getSecure() + "/api/status";

        Map<String, String> params = new HashMap<String, String>();

        params.put("deviceId", PrefUtility.getDeviceId());

        String trace = Log.getStackTraceString(throwable);

        params.put("status", "EXCEPTION");
        params.put("exception", trace);


        new AQuery(MainApplication.getContext()).ajax(url, params, JSONObject.class, MainApplication.getContext(), "statusUpdateCb");
    }
	
	public void statusUpdateCb(String url, JSONObject json, AjaxStatus status){
        AQUtility.debug("statusUpdateCb", json);
    }
	
	/**
	 * Without a key it only logs locally, and it sends only on live builds or test devices. Each
	 * report opens and closes its own BugSense session, and any failure is swallowed so reporting
	 * cannot throw out of a crash handler.
	 */
	public static void reportBugSense(Throwable throwable){
		AQUtility.debug("check report exception");
		
		if(BUGSENSE_API_KEY == null){
			AQUtility.debug(throwable);
			return;
		}
		
		if(!PrefUtility.isLive() && !PrefUtility.isTestDevice()){
			return;
		}
		
		try{
			
			Exception e;
			
			// sendException takes an Exception, so an Error such as OutOfMemoryError is wrapped in
			// an IllegalStateException that carries its message and original stack trace.
			if(throwable instanceof Exception){
				e = (Exception) throwable;
			}else{
			
				e = new IllegalStateException(throwable.getMessage());
				
				e.setStackTrace(throwable.getStackTrace());
			}
			
			BugSenseHandler.initAndStartSession(getContext(), BUGSENSE_API_KEY);
			
			BugSenseHandler.sendException(e);
			
			BugSenseHandler.closeSession(getContext());
			
			
			AQUtility.debug("bug sense sending exception");
			AQUtility.debug(e);
		}catch(Exception ee){
			AQUtility.debug(ee);
		}
		
	}

	/**
	 * Subclasses override this to return their BugSense key; a null return turns BugSense sending
	 * off.
	 */
	protected String getBugSenseId() {
		return "YOUR_BUGSENSE_API_KEY";
	}

	private void strict() {
	}

	protected boolean isStrict() {
		return false;
	}
	
	protected boolean isPrelocateMemory() {
		return false;
	}

	public static Context getContext() {
		return AQUtility.getContext();
	}
	
	/**
	 * The cast holds because onCreate gives AQUtility the application itself as its context.
	 */
	public static MainApplication getApp() {
		return (MainApplication) getContext().getApplicationContext();
	}
	
	public static String getAppId() {
		return getContext().getApplicationInfo().packageName;
	}
	
	public static String get(int id) {
		return getContext().getString(id);
	}
	
	@Override
	public void onLowMemory() {		
		super.onLowMemory();
		
		BitmapAjaxCallback.clearCache();
		
	}
	
	
	
	public static void registerActiveActivity(Activity activity) {		
		activeName = activity.getClass().getName();
	}
	
	public static boolean isActive(){
	    AQUtility.debug("check active", activeName);
		return activeName != null;		
	}

	/**
	 * The "message" extra goes first to the subclass's handlePush. The registered listeners each
	 * receive it only when that call returns false. If the message extra is missing, null is
	 * passed along.
	 */
	public void handlePushMessage(Context context, Bundle extras) {
		
		if(extras == null){
			return;
		}
		
		AQUtility.debug("handle push message");
		
		String msg = extras.getString("message", null);
		
		AQUtility.debug("message", msg);
		
		boolean handled = handlePush(msg);
		
		Log.wtf("pushMessage", handled + "" + pushListeners.size());
		
		if(!handled && pushListeners.size() > 0){
			for(PushListener l : pushListeners.keySet()){
				l.handlePush(msg);
				Log.wtf("pushMessage", "fcasfasfvsavsav");
			}
		}
		
		
		
	}
	
	public static void listenPush(PushListener listener){
		pushListeners.put(listener, null);
	}
	
	public static void unlistenPush(PushListener listener){
		pushListeners.remove(listener);
	}
	
	/**
	 * Returns false by default, so every message falls through to the listeners.
	 */
	protected boolean handlePush(String msg) {
		return false;
	}

	public void handleHttpMessage(HttpRequest request, Map<String, String> params,
			HttpResponse response, HttpContext context) {
		AQUtility.debug("handle http message");
	}
	
	
	
	/**
	 * Looked up by name at run time; returns null and logs when that class is not in the app.
	 */
	private Class getServiceClass() {
		Class cls = null;
		try {
			cls = Class.forName("com.elvovia.server.HTTPService");
		} catch (ClassNotFoundException e) {
			AQUtility.debug(e);
		}
		return cls;
	}
	
	protected void startHttpService() {
		
		Class cls = getServiceClass();
		
		Intent intent = new Intent(MainApplication.this, cls);
		startService(intent);
				
	}
	
	protected void stopHttpService() {
		
		Class cls = getServiceClass();
		
		Intent intent = new Intent(MainApplication.this, cls);
		stopService(intent);
		
	}
	
	

	public static void unregisterActive() {
		activeName = null;
	}
	
	 @Override
     public void uncaughtException(Thread t, Throwable e) {
        report(e);
     }

     private void installReporter(Context context) {
         try {
             // The handler present at install time is captured so that, after reporting, the
             // platform's usual crash handling still runs.
             final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
             Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                 @Override
                 public void uncaughtException(Thread t, Throwable e) {
                     report(e);
                     if (previous != null) {
                         previous.uncaughtException(t, e);
                     }
                 }
             });
         } catch (Exception e) {
             e.printStackTrace();
         }
     }

     /**
      * Returns the heap bytes in use (total minus free), or -1 if reading the Runtime fails.
      */
     private static long getUsedMemorySize() {

         long freeSize = 0L;
         long totalSize = 0L;
         long usedSize = -1L;
         try {
             Runtime info = Runtime.getRuntime();
             freeSize = info.freeMemory();
             totalSize = info.totalMemory();
             usedSize = totalSize - freeSize;
         } catch (Exception e) {
             e.printStackTrace();
         }
         return usedSize;
     }
	

	 /**
	  * Example: with memoryClass 64, max is 67,108,864 bytes. If 20,000,000 are in use, 47,108,864
	  * are available, which is above the 10,000,000 threshold, so 11,777,216 bytes are allocated.
	  * Catching Throwable also covers an OutOfMemoryError thrown by the allocation.
	  */
	 private static void preallocate(Context context) {
	    	
    	try{
	    	
	    	long usage = getUsedMemorySize();
	    	
	    	ActivityManager a = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
	    	
	    	int memoryClass = a.getMemoryClass();
	    	
	    	long max = memoryClass * 1024 * 1024;
	    	
	    	AQUtility.debug("used", usage);
	    	AQUtility.debug("max", max);
	    	
	    	long available = max - usage;
	    	
	    	AQUtility.debug("avail", available);
	    	
	    	if(available < 10 * 1000 * 1000){
	    		return;
	    	}
	    		    	
	    	int amount = (int) available / 4;
	    	
	    	temp = new byte[amount];
	    	
	    	AQUtility.debug("prealloced", amount);
	    	
    	}catch(Throwable e){
    		
    		e.printStackTrace();
    		
    	}finally{    		
    		// Drops the reference, so the block can be collected once the heap has grown.
    		temp = null;
    	}
    }
    	    
    public void registerPush() {
    	registerPush(false);
    }
    
    /**
     * Does nothing unless a subclass supplies a sender id. FcmRegisterCallback calls regGcmCb on
     * this object by name, and that method forwards the token to ajaxDeviceRegister.
     */
    public void registerPush(boolean refresh) {
    	
    	String senderId = getGcmSenderId();

		if(senderId == null){
			return;
		}
		
		AQUtility.debug("register google push");
		
        new FcmRegisterCallback(this, senderId, this, "regGcmCb").refresh(refresh).async();
		 
		
    }
    
    public void registerChannel() {
    	
    	String channelUrl = getChannelUrl();
    	
    	if(channelUrl == null){
    		return;
    	}
    	
    	
    	   	    	
    	String channelGroupId = getChannelGroupId();
    	
    	ajaxDeviceChannelRegister(channelGroupId);
    	
    }
    
    /**
     * Registers again when there is no channel, or when the last connect was more than 3,600,000
     * ms ago; otherwise it reconnects the existing channel. The close and error callbacks null the
     * field, so the next check after either one registers again.
     */
    public void checkChannelConnection() {
		
    	if(channel == null){
    		registerChannel();
    	}else{
    		long time = System.currentTimeMillis() - channel.getLastConnect();
    		
    		//more than 1 hour
    		if(time > 1 * 60 * 60 * 1000){
    			registerChannel();
    		}else{
    			channel.connect();
    		}
    		
    	}    	
	}
    
    protected String getGcmSenderId() {
		return null;
	}
    
    protected String getChannelGroupId() {
		return null;
	}
    
	protected String getChannelUrl() {
		return null;
	}
	
	protected String getProxy() {
		return null;
	}
	
	protected int getProxyPort() {
		return 0;
	}

		
    public void regGcmCb(String url, String regId, AjaxStatus status){

        AQUtility.debug("regCb", regId);
        
        ajaxDeviceRegister("", regId);

    }
    
    /**
     * Merged last in ajaxDeviceRegister, so entries here override base keys such as "user" or
     * "group".
     */
    protected Map<String, Object> getDeviceRegisterParams(){
    	return new HashMap<String, Object>();
    }
    
    protected AccountHandle getPushRegisterAuth() {
		return null;
	}
    
    protected String getPushRegisterUrl() {
		return null;
	}
    
    /**
     * Posts to the subclass's push-register URL plus /api/push/register, with both user and group
     * set to the device id. The token is stored under GCM_TOKEN only when the server answers with
     * JSON, so a failed post leaves the stored token unchanged.
     */
    private void ajaxDeviceRegister(String regHost, String regId){

        PrefUtility.get("GCM_TOKEN", null);

        String url = getPushRegisterUrl();

        url += "/api/push/register";

        String deviceId = PrefUtility.getDeviceId();

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("deviceId", deviceId);

        params.put("app", getAppId());
        params.put("method", "gcm");
        params.put("token", regId);
        params.put("user", deviceId);
        params.put("group", deviceId);
        
        params.putAll(getDeviceRegisterParams());

        AQuery aq = new AQuery(getApplicationContext());
        
        // Uses the subclass's account handle, if any, to authenticate this request.
        aq = aq.auth(getPushRegisterAuth());

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                AQUtility.debug("gcmRegisterCb", json);

                if(json != null) {
                    PrefUtility.put("GCM_TOKEN", regId);
                }
                
                
            };
            
        });

    }
    
    public synchronized static FirebaseAnalytics getFATracker() {
    	FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
    	return analytics;
	}

	/**
	 * Synchronized so that concurrent first calls create only one tracker.
	 */
	public synchronized static Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
    
    /**
     * Unlike the FCM path, this posts to the secure host with method "channel" and no token. The
     * group falls back to the device id when the subclass gives none, and the reply goes to
     * channelRegisterCb by name.
     */
    private void ajaxDeviceChannelRegister(String channelGroupId){

         String url = PrefUtility.getSecure();

         url += "/api/push/register";

         String deviceId = PrefUtility.getDeviceId();

         if(channelGroupId == null){
             channelGroupId = deviceId;
         }

         Map<String, String> params = new HashMap<String, String>();

         params.put("deviceId", deviceId);

         params.put("app", getAppId());
         params.put("method", "channel");
         params.put("user", deviceId);
         params.put("group", channelGroupId);


         AQUtility.debug("channel reg params", params);

         AQuery aq = new AQuery(getApplicationContext());

         aq.ajax(url, params, JSONObject.class, this, "channelRegisterCb");

    }
    
    public void channelRegisterCb(String url, JSONObject jo, AjaxStatus status) {
    	
    	AQUtility.debug("channelRegisterCb", jo);
    	
    	// A ChannelAPI is built only when the reply has a "token". The channel URL fills both URL
    	// slots, and the port is passed as text, so the default becomes "0".
    	if(jo != null && jo.has("token")){
    		String token = jo.optString("token");
    		
    		String proxy = getProxy();
    		int port = getProxyPort();
    		
    		String channelUrl = getChannelUrl();
    		
    		channel = new ChannelAPI(this, channelUrl, channelUrl, token, this, proxy, port + "");    		
    		
    		channel.connect();
    		
    	}
    	
    	
    	
    }

	@Override
	public void onChannelAPIOpen() {
		AQUtility.debug("onChannelAPIOpen");
	}

	@Override
	public void onChannelAPIClosed() {
		AQUtility.debug("onChannelAPIClosed");
		
		// Clearing the field makes the next checkChannelConnection register afresh.
		channel = null;
		
	}

	@Override
	public void onChannelAPIUpdateEvent(String data) {
		
		AQUtility.debug("onChannelAPIUpdateEvent", data);
		
		// Channel data is wrapped the way FCM extras are, so both kinds of message share the same
		// handling path.
		Bundle extras = new Bundle();
		
		extras.putString("message", data);
		
		handlePushMessage(getApplicationContext(), extras);
		
	}

	@Override
	public void onChannelAPIError(String code, String desc) {
		AQUtility.debug("onChannelAPIError", code + ":" + desc);
		
		channel = null;
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here resets a non-default font scale before the configuration
        // reaches super.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }



    /**
     * Keeps the app at the default font scale whatever the system setting. The Configuration
     * applied is fully default, not a copy with only fontScale changed.
     */
    @Override
    public Resources getResources() {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
    
    /**
     * Returns true by default; override it to stop stack traces being posted to the backend.
     */
    public boolean shouldReportElvovia(){
		return true;
	}
    
    
	

}
