/*
 * Binds a list of PC file entries to checkbox rows and keeps the application's selection list in
 * step with the checkboxes. getView fills each row from files and hands the row's CheckBox to the
 * entry at the same position in the application's file list. Ticking a box calls setItemChecked,
 * which marks that entry and updates the application's selected list. Both paths index files and
 * app.getPCFileDataList() by the same position, so the two lists must line up.
 */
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

import java.util.ArrayList;

import net.jallanor.PCAny.R;

import net.jallanor.PCAny.FileTransferApplication;
import net.jallanor.PCAny.fileTransfer.PCFileData;

public class FileListAdapter2 extends BaseAdapter{
	private Context context;
	private int layoutId;
	private ArrayList<PCFileData> files;
	private LayoutInflater inflater;
	ArrayList<PCFileData> selectedFiles;
	private FileTransferApplication app;
	
	public FileListAdapter2(Context context, int layoutId, ArrayList<PCFileData> files){
		this.context = context;
		this.layoutId = layoutId;
		this.files = files;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		app = (FileTransferApplication)context.getApplicationContext();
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

	/**
	 * Views are inflated only when no recycled view is given. The lookups, listener, size and
	 * check state are redone on every call, because a recycled row may have shown another
	 * position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		Log.v("ConvertView", String.valueOf(position));
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.row_check, null);
			holder = new ViewHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.rowtext);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.rowcheck);
			holder.memoryView = (TextView)convertView.findViewById(R.id.rowMemory);
			
			app.getPCFileDataList().get(position).setCheckBox(holder.checkBox);
			
			convertView.setTag(holder);
		}
		
		holder = (ViewHolder)convertView.getTag();
		holder.nameView = (TextView)convertView.findViewById(R.id.rowtext);
		holder.checkBox = (CheckBox)convertView.findViewById(R.id.rowcheck);
		holder.memoryView = (TextView)convertView.findViewById(R.id.rowMemory);
		
		app.getPCFileDataList().get(position).setCheckBox(holder.checkBox);
		
		// Set before setChecked below, which calls it for this row's position with the row's own
		// state: only a change away from that state is a user's.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked != files.get(position).isChecked())
					setItemChecked(position, isChecked);
			}
		});
	
		// 32: entry is a file, so its size is shown
		if(files.get(position).getType() == 32){
			String memorySize;
			
			long size = files.get(position).getSize();
			
			// Bytes are truncated to whole KB, and anything above 1024 KB is shown in MB or GB
			// with one decimal: 5,242,880 bytes gives 5120 KB and then "5.0MB", while 500,000
			// bytes gives "488KB".
			size = size/1024;
			
			if(size > 1024){
				if(size > (1024*1024)){
					memorySize = String.valueOf(String.format("%.1f", size/(1024.0*1024.0)));
					memorySize += "GB";
				}else{
					memorySize = String.valueOf(String.format("%.1f", size/1024.0));
					memorySize += "MB";
				}
			}else{
				memorySize = String.valueOf(size);
				memorySize += "KB";
			}
			
			holder.memoryView.setText(memorySize);
			holder.memoryView.setVisibility(View.VISIBLE);
		}else{
			holder.memoryView.setVisibility(View.INVISIBLE);
		}
		
		holder.nameView.setText(files.get(position).getName());
		holder.checkBox.setChecked(files.get(position).isChecked());
				
		Log.i("file_T", "check state : "+files.get(position).isChecked());
		
		return convertView;
	}
	
	class ViewHolder{
		TextView nameView;
		CheckBox checkBox;
		TextView memoryView;
		
		private ViewHolder(){
		}
	}
	
	/**
	 * Marks the entry in the application's file list, not in files. It then adds the entry to or
	 * removes it from the application's selected list and stores that list back.
	 */
	private void setItemChecked(int position, boolean check){
		ArrayList<PCFileData> files = app.getPCFileDataList();
		selectedFiles = app.getSelectedPCFileList();
		
		PCFileData item = files.get(position);
		item.setChecked(check);
		
		if(item.isChecked()){
			// Joins the current directory and the name without adding a separator, so any
			// separator has to come from getCurrentPCDir.
			item.setRemotePath(app.getCurrentPCDir()+item.getName());
			selectedFiles.add(item);
		}else{
			// Walks backward so that removing an index does not skip the next element; every entry
			// with that name is removed.
			for(int i = selectedFiles.size() - 1; i >= 0; i--){
				if(selectedFiles.get(i).getName().equals(item.getName())){ // a refreshed row is a new object of the same name
					selectedFiles.remove(i);
				}
			}
		}
		app.setSelectedPCFileList(selectedFiles);
	}
}
