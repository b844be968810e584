/*
 * Tries to route traffic for one or more hosts over the high-priority mobile network, and reports
 * an Integer IPv4 address or a failure message through the base class's success and failure. The
 * constructors reduce each URL to its host name. work hands asyncWork to AQUtility.postAsync.
 * asyncWork checks the HIPRI network, then for each host resolves an address through a static
 * cache and requests a route, stopping at the first failure. routeHostWith3G is a fire-and-forget
 * entry point with a 15 s timeout whose callback only logs.
 */
package com.elvovia.base.callback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HipriEnableRouteCallback extends AbstractTimeoutCallback<Integer> {
	
	private List<String> hosts;
	/**
	 * Host to packed-address cache shared by all instances; failed lookups are never stored and no
	 * entry is ever removed.
	 */
	private static Map<String, Integer> dnsMap = new HashMap<String, Integer>();
	private ConnectivityManager cm;
	private Context context;
	
	public HipriEnableRouteCallback(Context context, String host, Object obj, String cb, int timeout) {	
		this(context, Arrays.asList(host), obj, cb, timeout);
	}
	
	public HipriEnableRouteCallback(Context context, List<String> hosts, Object obj, String cb, int timeout) {		
		super(Integer.class, obj, cb, timeout);
		
		this.context = context;
		// Inputs must be full URLs: Uri.parse("example.com").getHost() is null, because without a
		// scheme the text is a path.
		this.hosts = new ArrayList<String>();
		for(String url: hosts){
			this.hosts.add(extractHost(url));
		}
		
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);		
	}
	
	@Override
	protected String getUrl() {
		return hosts.get(0);
	}

	@Override
	protected void work() {
		AQUtility.postAsync(this, "asyncWork");
	}
	
	public void asyncWork(){
		
		if(!enable3G()){
			failure("3g enable failed");
			return;
		}
		
		// Holds the last resolved address, so with several hosts only the final one reaches
		// success; with an empty list the loop is skipped and -1 is passed on.
		int ip = -1;
		
		for(String host: hosts){	
			ip = lookupIpCache(host);
			if(ip == -1){
				failure("ip lookup failed");
				return;
			}
			if(!requestRoute(ip)){
				failure("failed to request route");
				return;
			}
			AQUtility.debug("route ok", host + "->" + ip);
		}
				
		success(ip);
	}
	
	private boolean enable3G() {
		
		if (cm == null) {
			AQUtility.debug("ConnectivityManager is null, cannot try to force a mobile connection");
			return false;
		}

		// Only a HIPRI network that is already connected or connecting counts; the two remaining
		// branches both return false, differing only in logging.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
			
		if (info == null) {
			return false;
		}

		if (info.isConnectedOrConnecting()) {
			return true;
		}
				
		if (info.isAvailable() == false) {
			return false;
		} else {
			AQUtility.debug("Unable to enable HIPRI");
			return false;
		}
	}
	
	private int lookupIpCache(String host){
		Integer ip = dnsMap.get(host);
		if(ip == null){
			ip = lookupIp(host);
		} else {
			AQUtility.debug("lookup hit!");
		}
			
		// -1 is the lookup-failure sentinel; returning before the put keeps failures out of the
		// cache so they are retried next time.
		if(ip == -1){
			return -1;
		}
		
		dnsMap.put(host, ip);
		
		AQUtility.debug("ip", ip);
		
		return ip;
	}
	
	private int lookupIp(String host){	
		int ip2int = lookupHost(host);
		if(-1 == ip2int){
			AQUtility.debug("Wrong host address transformation, result was -1");
			return -1;
		}
		return ip2int;
	}
	
	private String extractHost(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		return host;
	}

	private static int lookupHost(String hostname) {
        InetAddress inetAddress;
        AQUtility.time("nslookup");
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException exception) {
            return -1;
        }
        
        AQUtility.timeEnd("nslookup", 0);
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8 )
                |  (addrBytes[0] & 0xff);
        return addr; 
    }
	
	/**
	 * Shared callback target for routeHostWith3G; its method is looked up by the name "routeCb".
	 */
	private static EmptyHandler handler = new EmptyHandler();
	
	private static class EmptyHandler {
    	
    	/**
    	 * Parameter order matches the callback shape used here: URL, Integer result, status.
    	 */
    	public void routeCb(String host, Integer ip, AjaxStatus status){
    		AQUtility.debug("ga reroute", ip + ":" + host);
    	}
    }
	
	public static void routeHostWith3G(Context context, String host) {
		String url = "http://" + host;
		HipriEnableRouteCallback cb = new HipriEnableRouteCallback(context, url, handler, "routeCb", 15000);	
		cb.async();
	}
	
	private boolean requestRoute(int ipAddress){
		return false;
	}
	
	private boolean resetRoute(int ipAddress){
		return false;
	}
	
}
