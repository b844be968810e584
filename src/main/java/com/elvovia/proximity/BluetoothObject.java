/*
 * Tracks one scanned BLE device: its latest scan record and a rolling average of its last four
 * RSSI readings. Proximity UUID, major and minor are parsed from the iBeacon manufacturer data in
 * the latest record. The major.minor key is what ProximityManager stores the object under. A
 * static counter stamps each creation and update with a sequence number, which compareTo uses to
 * order devices of equal strength.
 */
package com.elvovia.proximity;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class BluetoothObject implements Comparable<BluetoothObject>{
	
	private static final int AVEERAGE_PERIOD=4;
	private static final int INACTIVE_TIME=5*1000;
	/**
	 * Shared by all instances; the constructor and addRssi each take the next value.
	 */
	private static int SEQUENCE;
	
	private BluetoothDevice device;
	private List<Integer> rssiHistory;
	private float averageRssi;
	private long lastUpdate;
	private int seq;
	private byte[] record;
	
	/**
	 * Only the device is stored. Until update runs, record is null, so the UUID is empty, major
	 * and minor are 0, and the average is 0.
	 */
	public BluetoothObject(BluetoothDevice device,int rssi,byte[] scanRecord){
		this.device = device;
		rssiHistory = new ArrayList<Integer>();
		seq = SEQUENCE++;
	}
	
	public void update(BluetoothDevice device,int rssi,byte[] scanRecord){
		this.device = device;
		record = scanRecord;
		addRssi(rssi);
	}
	
	public String getProxmityUuid(){
		int b = beaconStart();
		if(b<0) return "";
		StringBuilder sb = new StringBuilder();
		// Uppercase hex in 4-2-2-2-6 byte groups, for a 36-character string.
		for(int i=0;i<16;i++){
			if(i==4||i==6||i==8||i==10) sb.append('-');
			sb.append(String.format("%02X", record[b+i]));
		}
		return sb.toString();
	}
	
	/** Where the proximity UUID starts in the iBeacon manufacturer data (…FF 4C 00 02 15), or -1. */
	private int beaconStart(){
		// Walks the advertising structures. Each starts with a length byte, and the next starts
		// length+1 bytes later. The walk stops at a zero length or when fewer than six bytes
		// remain.
		for(int i=0;record!=null&&i+5<record.length&&record[i]!=0;i+=(record[i]&0xff)+1){
			// The structure must hold at least 26 bytes, fit inside the record and have type 0xFF
			// followed by 02 15 at offsets 4 and 5. The UUID then starts 6 bytes in.
			if((record[i]&0xff)>=0x1A&&i+0x1A<record.length&&(record[i+1]&0xff)==0xFF&&record[i+4]==0x02&&record[i+5]==0x15) return i+6;
		}
		return -1;
	}
	
	private int uint16(int at){
		int b = beaconStart();
		// Reads a big-endian value at an offset from the UUID start: 16 is major and 18 is minor.
		// For example, bytes 01 2C give 300. Returns 0 when the record holds no beacon data.
		return b<0?0:((record[b+at]&0xff)<<8)|(record[b+at+1]&0xff);
	}
	
	public String getUniqueKey(){
		return makeKey(getMajor(),getMinor());
	}
	
	public static String makeKey(int major,int minor){
		// For example, major 300 and minor 7 give "300.7". Records without beacon data all map to
		// "0.0".
		return major + "." + minor;
	}
	
	public int getMajor(){
		return uint16(16);
	}
	
	public int getMinor(){
		return uint16(18);
	}
	
	
	public String getMac(){
		if(device==null){
			return null;
		}
		return device.getAddress();
	}
	
	public String getName(){
		if(device==null){
			return null;
		}
		return device.getName();
	}
	
	public boolean isActive(){
		// Active when updated within the last 5000 ms. An object that was never updated has
		// lastUpdate 0 and is inactive.
		return System.currentTimeMillis() - lastUpdate < INACTIVE_TIME;
	}
	
	public String toString(){
		// Unlike getMac and getName, this dereferences device without a null check.
		return device.getAddress() + ":" + averageRssi;	
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}
	
	private void addRssi(int rssi){
		// Keeps four readings at most, dropping the oldest. For example, -70, -72, -80 and -78
		// average to -75.
		if(rssiHistory.size()>=AVEERAGE_PERIOD){
			rssiHistory.remove(0);
		}
		rssiHistory.add(rssi);
		lastUpdate = System.currentTimeMillis();
		averageRssi = calculateAverageRssi();
		seq = SEQUENCE++;
	}
	
	private float calculateAverageRssi(){
		int sum = 0;
		for(int rssi:rssiHistory){
			sum += rssi;
		}
		// The list is never empty here, because addRssi adds a reading before calling this.
		return (float)sum / rssiHistory.size();
	}

	public float getAverageRssi() {
		return averageRssi;
	}
	
	public int getSeq(){
		return seq;
	}

	//sort by signal strength, strongest on top; on a tie, the one with the higher sequence comes first
	@Override
	public int compareTo(BluetoothObject bo) {
		if(this==bo){
			return 0;
		}
		float r1 = getAverageRssi();
		float r2 = bo.getAverageRssi();
		if(r1==r2){
			// Because seq grows with every update, the more recently updated of two equal-strength
			// devices sorts first.
			return seq<=bo.seq?1:-1;
		}
		else{
			return r1>r2?-1:1;
		}
		
	}
	
	public boolean isSignificantlyCloser(BluetoothObject bo){
		if(bo==null){
			return true;
		}
		float d = getAverageRssi()-bo.getAverageRssi();
		// Compares against a 5 dB margin. For example, -70 against -76 gives 6, so it is closer. A
		// null argument always counts as closer.
		return d >=5;
		
	}

}
