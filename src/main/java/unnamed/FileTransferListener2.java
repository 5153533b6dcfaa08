/*
 * Callback interface for reporting per-file counts, progress, dialog requests, and when to show or
 * remove a progress view.
 */
package unnamed;

public interface FileTransferListener2 {
	public void onFileCnt(final String filePath, int fileLength, int progressLength);
	public void onProgress(int count);
	public void onShowDialog(int dialogCode, String value);
	public void onLoadProgressView();
	public void onRemoveProgressView();
}
