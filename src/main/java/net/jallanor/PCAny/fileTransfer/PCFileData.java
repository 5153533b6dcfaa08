/*
 * Holds one entry of a PC folder listing: its name, size and a type number, where 16 marks a
 * folder in the file list screen, plus screen state (the checked flag and the row's CheckBox) and
 * local and remote paths. It is Parcelable so it can be put into intents and bundles, but only
 * part of it is carried across.
 */
package net.jallanor.PCAny.fileTransfer;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CheckBox;

public class PCFileData implements Parcelable{
	
	public PCFileData(){}
	/**
	 * Used by CREATOR; reads the fields in the order writeToParcel wrote them.
	 */
	public PCFileData(Parcel in){
		readFromParcel(in);
	}

	private int type;
	private String name;
	private String localDirectory;
	private long size;
	private boolean checked; //selected file option
	/**
	 * A view reference held for the row, never parcelled.
	 */
	private CheckBox checkBox;
	private String remotePath;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public void setCheckBox(CheckBox cb){
		checkBox = cb;
	}
	public CheckBox getCheckBox(){
		return checkBox;
	}
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
	public String getRemotePath() {
		return remotePath;
	}
	
	public void setLocalDirectory(String localDirectory) {
		this.localDirectory = localDirectory;
	}
	public String getLocalDirectory() {
		return localDirectory;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Only name, size and remotePath are written, in that order, and readFromParcel must read them in
	 * the same order. After a round trip, type and localDirectory are lost and checked is false.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeLong(size);
		dest.writeString(remotePath);
		
	}
	
	private void readFromParcel(Parcel in){
		name = in.readString();
		size = in.readLong();
		remotePath = in.readString();
	}
	
	/**
	 * Android finds this through its exact name CREATOR, which must be public static and final;
	 * the raw Creator returns Object, so the typed helpers build the entries.
	 */
	public static final Parcelable.Creator<PCFileData> CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel source) {
			return createFromParcelHelper(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newArrayHelper(size);
		}
		
		public PCFileData createFromParcelHelper(Parcel in){
	        return new PCFileData(in);  
	    }  
	  
	   public PCFileData[] newArrayHelper(int size){
	       return new PCFileData[size];  
	   }  
    }; 
}
