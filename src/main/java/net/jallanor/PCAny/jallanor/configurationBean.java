/*
 * Process-wide holder for display settings and client facts, reached through getInstance, which
 * creates the single instance lazily with double-checked locking on a volatile field. Setters only
 * store values and never set the changed flag, so a caller that edits settings must also call
 * setChanged.
 */
package net.jallanor.PCAny.jallanor;

import android.util.Log;

import net.jallanor.PCAny.RfbProto;

public class configurationBean {
	/**
	 * Values until a setter runs: colorMode "256", qualityMode "1", both flags false and selected
	 * monitor 0.
	 */
	private String colorMode		= "256";
	private String qualityMode		= "1";
	private boolean shareBackground	= false;
	private boolean lockRemotePC	= false;
	private boolean changed = false;// 변경 여부 
	/**
	 * A zero-based index. setSelectMonotor stores any int, so keeping it below totalMonitor is up
	 * to the caller.
	 */
	private int  selectMonitor  =0	; // start with Zero
	 // client 정보 설정
	private boolean optimize;
	/**
	 * These stay false or 0 until their setters are called.
	 */
	private boolean driverMode;
	private short osVersion;
	private int totalMonitor;
	private static volatile configurationBean instance = null; 
	public static configurationBean getInstance(){
		if (instance == null) {
			synchronized (RfbProto.class) {
				if (instance == null)
					instance = new configurationBean();
			}
		}
		return instance;
	}
	
	public void setValues( String colorMode, String qualityMode,  boolean shareBackground, boolean lockRemotePC){
		this.colorMode	= colorMode;
		this.qualityMode	= qualityMode;
		this.shareBackground	= shareBackground;
		this.lockRemotePC = lockRemotePC;
		
	}
	/**
	 * Works like the four-argument form but leaves qualityMode unchanged.
	 */
	public void setValues( String colorMode,   boolean shareBackground, boolean lockRemotePC){
		this.colorMode	= colorMode;
		this.shareBackground	= shareBackground;
		this.lockRemotePC = lockRemotePC;
		
	}
	
	public boolean IsChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public String getColorMode() {
		return colorMode;
	}

	public void setColorMode(String colorMode) {
		this.colorMode = colorMode;
	}

	public String getQualityMode() {
		return qualityMode;
	}

	public void setQualityMode(String qualityMode) {
		this.qualityMode = qualityMode;
	}

	public void setShareBackground(boolean shareBackground) {
		this.shareBackground = shareBackground;
	}
	 
	public boolean IsShareBackground()
	{
		return shareBackground;
	}

	public boolean IsLockRemotePC() {
		return lockRemotePC;
	}

	public void setLockRemotePC(boolean lockRemotePC) {
		this.lockRemotePC = lockRemotePC;
	}

	public boolean IsOptimize() {
		return optimize;
	}

	public void setOptimize(boolean optimize) {
		this.optimize = optimize;
	}

	public boolean IsDriverMode() {
		return driverMode;
	}

	public void setDriverMode(boolean driverMode) {
		this.driverMode = driverMode;
	}

	public short getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(short osVersion) {
		this.osVersion = osVersion;
	}

	public int getTotalMonotor() {
		return totalMonitor;
	}

	public void setTotalMonotor(int totalMonitor) {
		this.totalMonitor = totalMonitor;
	}
	
	// 선택된 모니터 
	
	public int getSelectMonotor() {
		// Logs the value at info level on every read.
		Log.i("configurationBean", "getSelectMonotor "
				+ selectMonitor);
		return selectMonitor;
	}

	public void setSelectMonotor(int selectMonitor) {
		this.selectMonitor = selectMonitor;
	}

}
