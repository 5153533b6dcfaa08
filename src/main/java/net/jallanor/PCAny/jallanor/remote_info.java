/*
 * A mutable record for one remote host entry: a short command code, a name, a number, a state and
 * three address strings, set by the constructor and changed through plain getters and setters. The
 * constructor and getServer_num both log the host number at warn level each time they run.
 */
package net.jallanor.PCAny.jallanor;

import android.util.Log;

public class remote_info {
	
	/**
	 * Held as a short, the same type as the message codes in Jallanor_Protocol.
	 */
	private short command;
	private String server_name;
	private String server_ip;
	private int server_num;
	private String server_pubip;
	private String server_priip;
	private String server_state;
	
	/**
	 * Stores every argument as given, with no null or range check, so null or empty strings pass
	 * straight through to the getters.
	 */
	public remote_info(short command, String server_name, String server_ip,
			int server_num, String server_pubip, String server_priip,
			String server_state) {
		super();
		Log.w("remote_info", "remote_info serverNum "+server_num);
		this.command = command;
		this.server_name = server_name;
		this.server_ip = server_ip;
		this.server_num = server_num;
		this.server_pubip = server_pubip;
		this.server_priip = server_priip;
		this.server_state = server_state;
	}
	
	public short getCommand() {
		return command;
	}
	public void setCommand(short command) {
		this.command = command;
	}
	public String getServer_name() {
		return server_name;
	}
	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}
	public String getServer_ip() {
		return server_ip;
	}
	public void setServer_ip(String server_ip) {
		this.server_ip = server_ip;
	}
	public int getServer_num() {
		Log.w("remote_info", "getServer_num "+server_num);
		return server_num;
	}
	public void setServer_num(int server_num) {
		this.server_num = server_num;
	}
	public String getServer_pubip() {
		return server_pubip;
	}
	public void setServer_pubip(String server_pubip) {
		this.server_pubip = server_pubip;
	}
	public String getServer_priip() {
		return server_priip;
	}
	public void setServer_priip(String server_priip) {
		this.server_priip = server_priip;
	}
	public String getServer_state() {
		return server_state;
	}
	public void setServer_state(String server_state) {
		this.server_state = server_state;
	}
	
	
}
