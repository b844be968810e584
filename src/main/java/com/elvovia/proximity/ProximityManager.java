/*
 * Runs Bluetooth LE scans through BluetoothAdapter.startLeScan and keeps the devices seen in a
 * TimedBOMap keyed by major.minor. Each scan clears the map. The callback then creates or updates
 * a BluetoothObject per result and replaces its map entry. It also notifies the single
 * ProximityListener: deviceEntered for a key not yet in the map, and deviceScanned for every
 * result. A BluetoothCrashResolver is started with each scan, told of each scanned device, and
 * stopped along with the scan. Scans end on stop, when a callback finds stopDuration exceeded, or
 * after the fixed wait in startBluetoothLEScanWait.
 */
package com.elvovia.proximity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import androidx.fragment.app.Fragment;

import com.elvovia.base.AGQuery;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProximityManager {
	
	/**
	 * Shared instance for getDefault. The public constructor still allows separate instances, as
	 * BeaconRangeService creates.
	 */
	private static ProximityManager singleton;
	/**
	 * Request code for the enable-Bluetooth prompt; activity results should be compared against
	 * it.
	 */
	public static final int REQUEST_ENABLE_BT = AGQuery.makeRequestCode();
	
	private TimedBOMap deviceMap;
	private BluetoothManager bm;
	private BluetoothAdapter ba;
	private BluetoothCrashResolver cr;
	private BluetoothAdapter.LeScanCallback scanCb;
	private long startTime;
	private long stopDuration;
	
	private ProximityListener listener;
	
	public static ProximityManager getDefault(Context c){
		if(singleton==null){
			singleton = new ProximityManager(c);
		}
		return singleton;
	}
	
	public ProximityManager(Context ctx){
		cr = new BluetoothCrashResolver(ctx);
		bm = (BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		if(bm!=null){
			// ba stays null when no BluetoothManager is available.
			ba = bm.getAdapter();
		}
		deviceMap = new TimedBOMap();
	}
	
	public static boolean isSupported(Context c){
		if (!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}
	
	public List<BluetoothObject> getDevicesByProximity(){
		// Sorts a copy, so the map is untouched. compareTo puts the strongest average RSSI first.
		ArrayList l = new ArrayList(deviceMap.values());
		Collections.sort(l);
		return l;
	}
	

	public boolean startBluetoothLEScanWait(long duration) {
		boolean b = startBluetoothLEScan();
		if(b){
			// Blocks the caller for duration ms. An interrupt, such as one from executor
			// shutdownNow, ends the wait early and falls through to stop.
			synchronized(this){
				try{
					wait(duration);
				}
				catch(InterruptedException e){
					
				}
			}
			
			stop();
		}
		// False means the scan did not start, and the method returned without waiting.
		return b;
		
	}

	public boolean startBluetoothLEScan() {
		return startBluetoothLEScanStop(0);
	}
	
	public boolean startBluetoothLEScanStop(long stopDur){
		// Stopping first unregisters any previous callback before a new one replaces scanCb.
		stop();
		
		deviceMap.clear();
		
		scanCb = new BluetoothAdapter.LeScanCallback() {
		    @Override
		    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		    	try{
		    		/*
		    		 * Needed by crash resolver to notify bt manager.
		    		 */
		    		cr.notifyScannedDevice(device, this);
		    		
		    		BluetoothObject bo = deviceMap.get(device.getAddress());
		    		if(bo==null){
		    			AQUtility.debug("making new bo", deviceMap.size());
		    			// The new object gets its RSSI and record from the update call that
		    			// follows.
		    			bo = new BluetoothObject(device,rssi,scanRecord);
		    		}
		    		AQUtility.debug("scaned",bo);
		    		bo.update(device, rssi, scanRecord);
		    		
		    		String key = bo.getUniqueKey();
		    		// Read before the entry is replaced. Because the map is cleared at scan start,
		    		// an absent key means the first sighting of that key in this scan.
		    		boolean entered = deviceMap.get(key)==null;
		    		deviceMap.remove(key);
		    		deviceMap.put(key,bo);
		    		
		    		if(entered){
		    			deviceEntered(bo);
		    		}
		    		deviceScanned(bo);
		    		
		    		// The limit is checked only inside the callback, so a scan that receives no
		    		// results runs past it. A stopDuration of 0, as set by startBluetoothLEScan,
		    		// means no limit.
		    		if(stopDuration > 0){
		    			long elapsed = System.currentTimeMillis() - startTime;
		    			if(elapsed>stopDuration){
		    				AQUtility.debug("scan stopped after ms "+elapsed);
		    				stop();
		    			}
		    		}
		    	}
		    	catch(Exception e){
		    		AQUtility.debug(e);
		    	}
		    	
		    }
		};
		
		cr.start();
		// startTime and stopDuration are updated only when the scan actually starts.
		boolean b = ba.startLeScan(scanCb);
		if(b){
			startTime = System.currentTimeMillis();
			stopDuration = stopDur;
		}
		return b;
		
	}
	
	private void deviceScanned(BluetoothObject bo){
		// Listener exceptions are logged, so they cannot abort the scan callback.
		try{
			if(listener!=null){
				listener.deviceScanned(this,bo);
			}
		}
		catch(Exception e){
			AQUtility.debug(e);
		}
	}
	
	private void deviceEntered(BluetoothObject bo){
		try{
			if(listener!=null){
				listener.deviceEntered(this,bo);
			}
		}
		catch(Exception e){
			AQUtility.debug(e);
		}
	}
	
	public void stop(){
		try{
			// stopLeScan needs the same callback instance that started the scan. The finally block
			// sets scanCb to null, so a repeated stop does nothing.
			if(ba!=null&&scanCb!=null){
				ba.stopLeScan(scanCb);
				cr.stop();
			}
			AQUtility.debug("scan stopped");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			scanCb=null;
		}
		
	}

	public void setListener(ProximityListener listener) {
		// Only one listener is held, and setting a new one replaces the old.
		this.listener = listener;
	}
	
	public void removeListener(ProximityListener listener){
		// Clears only when the same listener is passed, so removing a stale one leaves a newer one
		// in place.
		if(this.listener == listener){
			this.listener = null;
		}
	}
	
	public boolean isBTEnabled(){
		// Queries the default adapter instead of ba.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean enabled = adapter.isEnabled();
		AQUtility.debug("bt enabled", enabled);
		return enabled;
	}
	
	/**
	 * @return true means we asked the request and must call onActivityResult
	 */
	public boolean askBluetoothPermission(Activity activity){
		// True only when the enable prompt was launched. The answer arrives in onActivityResult
		// with REQUEST_ENABLE_BT.
		if(!isBTEnabled()){
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return true;
		}
		return false;
	}
	
	public boolean askBluetoothPermission(Fragment fragment){
		if(!isBTEnabled()){
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			fragment.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return true;
		}
		return false;
	}
	
	public boolean isScreenOn(Context c){
		PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	

}
