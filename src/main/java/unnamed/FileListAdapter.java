package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.jallanor.PCAny.R;

import net.jallanor.PCAny.FileTransferApplication;
import net.jallanor.PCAny.fileTransfer.FileData;

/**
 * Rows come from files, but check state is written to app.getFileDataList() at the same position.
 * That list must be at least as long as files.
 */
public class FileListAdapter extends BaseAdapter {
	ArrayList<FileData> selectedFiles;
	String currentDir;
	private ArrayList<FileData> files;
	private Context context;
	private LayoutInflater inflater;
	private FileTransferApplication app;
	private int layoutId;

	class ViewHolder {
		TextView nameView;
		CheckBox checkBox;
		TextView sizeView;
	}


	public FileListAdapter(Context context, int layoutId, ArrayList<FileData> files) {
		this.context = context;
		this.layoutId = layoutId;
		this.files = files;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		app = (FileTransferApplication) this.context.getApplicationContext();

	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Log.v("ConvertView", String.valueOf(position));

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_check, null);
			ViewHolder holder = new ViewHolder();

			holder.nameView = (TextView) convertView.findViewById(R.id.rowtext);        // 파일명
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.rowcheck);        // 체크박스
			holder.sizeView = (TextView) convertView.findViewById(R.id.rowMemory);        // 사이즈

			app.getFileDataList().get(position).setCheckBox(holder.checkBox);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.nameView = (TextView) convertView.findViewById(R.id.rowtext);        // 파일명
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.rowcheck);        // 체크박스
		holder.sizeView = (TextView) convertView.findViewById(R.id.rowMemory);        // 사이즈

		app.getFileDataList().get(position).setCheckBox(holder.checkBox);

		// 체크박스에 체크리스너 달기
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				currentDir = app.getCurrentPCDir();
				if (isChecked != files.get(position).isSelected()) // not the state that binding below sets
					updateSelection(position, isChecked);        // 선택된 파일 리스트 수정해주기
			}
		});


		// 1. 파일 크기 표시하기
		File file = new File(files.get(position).getPath());
		// For hidden entries the size view is not touched, so a recycled row keeps its earlier
		// size text and visibility.
		if(!file.isHidden()) {
			if (!file.isDirectory()) {
				long fileSize = files.get(position).getSize();
				// From here the size is in whole KB, truncated. For example, 1,572,864 bytes gives
				// 1536 KB, shown as "1.5MB", while exactly 1024 KB stays "1024KB". String.format
				// uses the default locale, so the decimal separator can differ.
				fileSize = fileSize / 1024;
				String fileSizeString;
				if (fileSize > 1024) {
					if (fileSize > 1024 * 1024) {
						fileSizeString = String.valueOf(String.format("%.1f", ((double)fileSize / (1024.0 * 1024.0))));
						fileSizeString += "GB";
					} else {
						fileSizeString = String.valueOf(String.format("%.1f", ((double)fileSize / 1024.0)));
						fileSizeString += "MB";
					}
				} else {
					fileSizeString = String.valueOf(fileSize);
					fileSizeString += "KB";
				}
				holder.sizeView.setText(fileSizeString);
				holder.sizeView.setVisibility(View.VISIBLE);
			} else {
				holder.sizeView.setVisibility(View.INVISIBLE);
			}
		}
		// 2. 파일명 설정하고
		holder.nameView.setText(files.get(position).getName());

		// 3. 체크상태 맞춰주기
		holder.checkBox.setChecked(files.get(position).isSelected());
		Log.i("file_T", "check state : " + files.get(position).isSelected());


		return convertView;
	}

	/**
	 * 해당 파일/폴더 선택한것
	 */
	private void updateSelection(int position, boolean isChecked) {
		// 패스 추가 혹은 삭제
		ArrayList<FileData> files = app.getFileDataList();
		// The application's lists are changed in place, then selectedFiles is stored back.
		selectedFiles = app.getSelectedFileList();

		// set selected
		files.get(position).setSelected(isChecked);

		if (files.get(position).isSelected()) {
			addSelectedPath(files.get(position).getPath());
		} else {
			removeSelectedPath(files.get(position).getPath());
		}

		// set list
		app.setSelectedFileList(selectedFiles);
	}

	/**
	 * Remote paths are built by appending to currentDir, which is reset from app.getCurrentPCDir()
	 * on each check change. For example, if currentDir is "x/", checking directory b that holds
	 * file c gives the remote paths "x/b/" and "x/b/c".
	 */
	private void addSelectedPath(String absolutePath) {
		File file = new File(absolutePath);

		if(!file.isHidden()) {
			if (file.isDirectory()) {
				// Add Directory Name and check

				// Make and Set Data
				FileData selectedFile = new FileData();
				selectedFile.setName(file.getName());
				selectedFile.setDirectory(true);

				currentDir += file.getName() + "/";
				Log.i("file_T", "absolute folder name : " + currentDir);
				selectedFile.setRemotePath(currentDir);
				selectedFile.setPath(file.getAbsolutePath());
				selectedFile.setSelected(true);

				// Add
				selectedFiles.add(selectedFile);

				// get all files, and add them
				File[] children = file.listFiles();
				if (children == null) children = new File[0]; // an unreadable folder lists nothing
				for (File f : children) {
					// currentDir is restored after each child, so siblings share the same prefix.
					String saveDir = currentDir;
					addSelectedPath(f.getAbsolutePath());
					currentDir = saveDir;
				} // for each
			} else {
				// Add File Name and check

				// Make and Set Data
				FileData selectedFile = new FileData();
				selectedFile.setName(file.getName());
				selectedFile.setDirectory(false);

				currentDir += file.getName();
				Log.i("file_T", "absolute file name : " + currentDir);

				selectedFile.setRemotePath(currentDir);
				selectedFile.setPath(file.getAbsolutePath());
				selectedFile.setSelected(true);
				selectedFile.setSize(file.length());

				// Add
				selectedFiles.add(selectedFile);

			} // if
		}
	}

	/**
	 * 삭제
	 */
	private void removeSelectedPath(String absolutePath) {
		// Entries are matched by absolute path. A directory's own entry is removed first, then its
		// children are removed recursively.
		File file = new File(absolutePath);

		if(!file.isHidden()) {
			if (file.isDirectory()) {
				// Remove Directory
				for (int i = 0; i < selectedFiles.size(); i++) {
					if (selectedFiles
							.get(i)
							.getPath()
							.equals(file.getAbsolutePath())) {
						selectedFiles.remove(i--);
					} // if
				} // for

				// get all files, and remove them
				File[] children = file.listFiles();
				if (children == null) children = new File[0]; // an unreadable folder lists nothing
				for (File f : children) {
					removeSelectedPath(f.getAbsolutePath());
				} // for each
			} else {
				// Remove File
				for (int i = 0; i < selectedFiles.size(); i++) {
					if (selectedFiles
							.get(i)
							.getPath()
							.equals(file.getAbsolutePath())) {
						selectedFiles.remove(i--);
					} // if
				} // for

			} // if
		}
	}




}
