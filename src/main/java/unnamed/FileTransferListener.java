package unnamed;

import java.util.ArrayList;

import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.PCFileData;

/**
 * Receives file transfer events: file lists and pages, single files, results, progress, errors,
 * requests and connection changes.
 */
public interface FileTransferListener {
	void onStatus(int status);
	void onMessage(int resId, String additionalMsg);
	void onMessageWithDetail(int resId, String additionalMsg, String detail);
	void onFileListReceived(int option, ArrayList<FileData> files);
	void onFileListPage(int more, ArrayList<PCFileData> files, int isDirectory);
	void onFileReceived(int more, PCFileData files);
	void onResult(int option, boolean result);
	void onConnected();
	void onProgress(int percent);
	void onError(int errorCode);
	void onDisconnected();
	void onRequest(int what);

}
