package unnamed;

import java.util.ArrayList;

import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.PCFileData;

/**
 * Takes the requests of the file lists and the remote screen: drive and folder lists, rename,
 * new folder, remove, send and receive, dialog answers, pause, resume, cancel and disconnect.
 */
public interface FileTransferListener {
	void onDriveListRequest(int kind);
	void onPathRequest(int kind, String path);
	void onRenameRequest(int kind, String oldPath, String newPath);
	void onSendFiles(int kind, ArrayList<FileData> files);
	void onReceiveFiles(int kind, ArrayList<PCFileData> files, int pageIndex);
	void onRemoveRequest(int kind, PCFileData file);
	void onExistingFileChoice(int action, boolean applyToAll);
	void onTransferCancelled();
	void onDialogAnswer(int action);
	void onPauseRequest(int kind);
	void onDisconnected();
	void onResumeRequest(int kind);

}
