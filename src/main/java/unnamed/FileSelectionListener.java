package unnamed;

import java.util.ArrayList;

import net.jallanor.PCAny.fileTransfer.PCFileData;

/**
 * Receives either chosen PCFileData items or chosen name strings.
 */
public interface FileSelectionListener {
	void onFilesChosen(ArrayList<PCFileData> files);
	void onNamesChosen(ArrayList<String> localDirs);
}
