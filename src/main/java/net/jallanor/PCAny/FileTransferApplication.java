/*
 * Application subclass used as a process-wide store for file transfer screens. It holds local
 * (FileData) and PC (PCFileData) file lists and selections, the current directory on each side,
 * the server IP, port and number, three listener references, and the checkExistFile flag. All
 * members are plain getters and setters with no synchronization. The mobile directory starts at
 * the external storage path. The selected lists start empty. The data lists, PC directory, server
 * IP and listeners stay null until set.
 */
package net.jallanor.PCAny;

import android.app.Application;
import android.os.Environment;

import java.util.ArrayList;

import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.PCFileData;

import unnamed.FileSelectionListener;
import unnamed.FileTransferListener;
import unnamed.FileTransferListener2;

public class FileTransferApplication extends Application {
	//mobile file array list
	private ArrayList<FileData> fileDataList;
	//selected file array list
	private ArrayList<FileData> selectedFileList = new ArrayList<FileData>();
	//directories for going back
	public ArrayList<String> backDir;
	//file transfer observer
	private FileTransferListener fileTransferObserver;
	//server IP
	private String serverIP;
	//server port
	private int serverPort;
	//server number
	private int serverNum;
	//mobile current directory
	private String currentMobileDir = Environment.getExternalStorageDirectory().getPath();
	//pc current directory
	private String currentPCDir;
	//selected pc file list
	private ArrayList<PCFileData> selectedPCFileList = new ArrayList<PCFileData>();
	//pc file array list
	private ArrayList<PCFileData> pcFileDataList;
	//file transfer observer for receiving
	private FileSelectionListener fileTransferReceiveObserver;
	//vnc activity observer
	private FileTransferListener2 vncActivityObserver;
	//file exist flag
	public boolean checkExistFile = false;
	
	/**
	 * Stores the caller's list reference, so later changes to that list show here.
	 */
	public void setFileDataList(ArrayList<FileData> fileDataList) {
		this.fileDataList = fileDataList;
	}

	public ArrayList<FileData> getFileDataList() {
		return fileDataList;
	}
	
	public void setSelectedFileList(ArrayList<FileData> selectedFileList) {
		this.selectedFileList = selectedFileList;
	}
	
	/**
	 * Returns the live list, so callers share one instance with this store.
	 */
	public ArrayList<FileData> getSelectedFileList() {
		return selectedFileList;
	}
	
	/**
	 * The null check is needed because setSelectedFileList can replace the initial list with null.
	 */
	public void clearSelectedFileList() {
		if (selectedFileList != null) {
			this.selectedFileList.clear();
		}
	}
	
	public void setFileTansferObserver(FileTransferListener fileTransferObserver) {
		this.fileTransferObserver = fileTransferObserver;
	}
	
	public FileTransferListener getFileTransferObserver() {
		return this.fileTransferObserver;
	}
	
	/**
	 * No format check; whatever string is set is returned by getServerIP.
	 */
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getServerIP() {
		return this.serverIP;
	}
	
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Returns 0 until setServerPort is called.
	 */
	public int getServerPort() {
		return this.serverPort;
	}
	
	public void setServerNum(int serverNum) {
		this.serverNum = serverNum;
	}
	
	/**
	 * Returns 0 until set.
	 */
	public int getServerNum() {
		return this.serverNum;
	}
	
	public void setCurrentMobileDir(String currentMobileDir) {
		this.currentMobileDir = currentMobileDir;
	}

	/**
	 * Defaults to the external storage path read when this Application instance was created.
	 */
	public String getCurrentMobileDir() {
		return this.currentMobileDir;
	}
	
	public void setCurrentPCDir(String currentPCDir) {
		this.currentPCDir = currentPCDir;
	}

	/**
	 * Returns null until setCurrentPCDir is called.
	 */
	public String getCurrentPCDir() {
		return this.currentPCDir;
	}

	public void setSelectedPCFileList(ArrayList<PCFileData> selectedPCFileList) {
		this.selectedPCFileList = selectedPCFileList;
	}
	
	public ArrayList<PCFileData> getSelectedPCFileList() {
		return this.selectedPCFileList;
	}
	
	/**
	 * Same null guard as clearSelectedFileList; it empties the shared list object in place.
	 */
	public void clearSelectedPCFileList() {
		if (selectedPCFileList != null) {
			this.selectedPCFileList.clear();
		}
	}
	
	public void setPCFileDataList(ArrayList<PCFileData> pcFileDataList) {
		this.pcFileDataList = pcFileDataList;
	}

	/**
	 * Returns null until setPCFileDataList is called.
	 */
	public ArrayList<PCFileData> getPCFileDataList() {
		return pcFileDataList;
	}
	
	public void setFileTansferReceiveObserver(FileSelectionListener fileTransferReceiveObserver) {
		this.fileTransferReceiveObserver = fileTransferReceiveObserver;
	}
	
	/**
	 * Returns null until a receive listener is registered.
	 */
	public FileSelectionListener getFileTransferReceiveObserver() {
		return this.fileTransferReceiveObserver;
	}
	
	public void setVncActivityObserver(FileTransferListener2 vncActivityObserver) {
		this.vncActivityObserver = vncActivityObserver;
	}

	/**
	 * Returns null until the activity listener is registered.
	 */
	public FileTransferListener2 getVncActivityObserver() {
		return this.vncActivityObserver;
	}
}
