package unnamed;

import java.util.ArrayList;

import net.jallanor.PCAny.fileTransfer.PCFileData;

/**
 * Receives what the PC lists: the files of a folder, or its drive names.
 */
public interface FileSelectionListener {
	void onPCFileList(ArrayList<PCFileData> files);
	void onDriveList(ArrayList<String> drives);
}
