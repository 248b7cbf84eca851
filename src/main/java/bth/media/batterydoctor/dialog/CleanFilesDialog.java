/*
 * Shows a full-screen dialog that reports the last cache clean's totals. It scans external storage
 * for document, archive and installer files on a background thread and lets the user tick found
 * files and delete them. The scan fills foundFiles, then posts to the main thread to build the
 * list adapter. Row clicks and the check-all box both edit selectedFiles and the adapter's static
 * checked array, which is indexed in the same order as foundFiles. Delete removes each selected
 * file and closes the dialog, and a third button opens the app's store page.
 */
package bth.media.batterydoctor.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bth.media.batterydoctor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.CacheCleanerFragment;
import unnamed.FileListAdapter;
import unnamed.SystemUtils;

public class CleanFilesDialog extends DialogFragment implements OnClickListener {
    LinearLayout delLayout;
    ListView fileList;
    ImageView checkAllView;
    FileListAdapter fileAdapter;
	private TextView fileSizeText;
	private TextView folderSizeText;
	private TextView cleanSizeText;
	private TextView deleteText;
	private Dialog dialog=null;
	/**
	 * Filled by the scan thread and read on the main thread only after the scan has posted back;
	 * list row positions index into it.
	 */
	private ArrayList<File> foundFiles=new ArrayList<File>();
	/**
	 * Holds the files Delete will remove; row clicks and check-all both change it.
	 */
	private ArrayList<File> selectedFiles=new ArrayList<File>();
	
    // Recursively collects document, archive and installer files below rootDir
    public ArrayList<File> findArchiveFiles(File rootDir) {
    	    // listFiles gives null for a folder that cannot be read, so such folders are skipped
    	    // along with empty ones.
    	    File[] files = rootDir.listFiles();               
    	    if(files!=null&&files.length>0){
	        for (int i = 0; i < files.length; i++) {        
	            if (files[i].isDirectory()) {           
	            	// The recursive call's return value is not needed, because every level appends
	            	// to the same foundFiles field.
	            	findArchiveFiles(files[i]); 
	                
	            } else {  
	            	// Matching is by suffix and is case-sensitive, so report.pdf is collected but
	            	// REPORT.PDF is not, and backup.tar.gz is caught by its .tar.gz ending.
	            	if(files[i].getName().endsWith(".zip")
	            		||files[i].getName().endsWith(".apk")
	            		||files[i].getName().endsWith(".exe")
	            		||files[i].getName().endsWith(".doc")
	            		||files[i].getName().endsWith(".docx")
	            		||files[i].getName().endsWith(".xls")
	            		||files[i].getName().endsWith(".xlsx")
	            		||files[i].getName().endsWith(".ppt")
	            		||files[i].getName().endsWith(".pptx")
	            		||files[i].getName().endsWith(".jar")
	            		||files[i].getName().endsWith(".pdf")
	            		||files[i].getName().endsWith(".psd")
	            		||files[i].getName().endsWith(".ai")
	            		||files[i].getName().endsWith(".dwg")
	            		||files[i].getName().endsWith(".dwf")
	            		||files[i].getName().endsWith(".dwfx")
	            		||files[i].getName().endsWith(".sat")
	            		||files[i].getName().endsWith(".rpm")
	            		||files[i].getName().endsWith(".dmg")
	            		||files[i].getName().endsWith(".tar.gz")
	            		||files[i].getName().endsWith(".tar.z"))
	            	{
	            		foundFiles.add(files[i]);
	            	}
	            }      
	         } 
    	    }
	    // The returned list is the field itself and still holds what earlier calls added.
	    return foundFiles;      
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkall:
			// The list is not there until the scan has finished.
			if(fileAdapter==null) break;
			// Deselecting removes every found file and clears every row's mark.
			if(FileListAdapter.selectAll){
				for(int j=0;j<foundFiles.size();j++){
					selectedFiles.remove(foundFiles.get(j));
				}
				Arrays.fill(FileListAdapter.checked, false);
				FileListAdapter.selectAll=false;
				checkAllView.setBackgroundResource(R.drawable.cb);
				fileAdapter.notifyDataSetChanged();
			}else{
				for(int j=0;j<foundFiles.size();j++){
					// Files already checked one by one are not added again.
					if(!selectedFiles.contains(foundFiles.get(j)))
						selectedFiles.add(foundFiles.get(j));
				}
				// Rows not drawn yet are marked too, so every mark shows what Delete deletes.
				Arrays.fill(FileListAdapter.checked, true);
				checkAllView.setBackgroundResource(R.drawable.cb_check);
				FileListAdapter.selectAll=true;
				fileAdapter.notifyDataSetChanged();
			}
			break;
			case R.id.del:
                try {
				// Each selected file is deleted through its path; an exception ends the loop
				// early, and the dialog is dismissed either way.
				for(int i=0;i<selectedFiles.size();i++){
					final File f = new File(selectedFiles.get(i).getPath());
                    f.delete();
					}
			
				}catch(Exception e){
			}
			dialog.dismiss();
			break;
			
		case R.id.review:
			// Opens the market link for this app's own package name, so the store shows its page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ getActivity().getPackageName()));
			startActivity(intent);
			break;

		default:
			break;
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, which Android requires before
		// content is added.
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_clean);
		cleanSizeText=(TextView) dialog.findViewById(R.id.size_clean);
		fileSizeText=(TextView) dialog.findViewById(R.id.size_file);
		folderSizeText=(TextView) dialog.findViewById(R.id.size_folder);
		// The three summary lines read static counters kept by CacheCleanerFragment, so they show
		// whatever the last clean left there.
		cleanSizeText.setText(getString(R.string.clean)+" "+SystemUtils.formatSize(CacheCleanerFragment.freedBytes, 0));
		fileSizeText.setText(getString(R.string.file)+ " "+CacheCleanerFragment.deletedFiles);
		folderSizeText.setText(getString(R.string.folder)+" "+CacheCleanerFragment.deletedDirs);
		fileList=(ListView)dialog.findViewById(R.id.lv_file);
		fileList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// Any row click ends the all-selected state and resets the check-all icon
					// below, even when the row becomes checked.
					FileListAdapter.selectAll=false;
					 ImageView cb=(ImageView)view.findViewById(R.id.cb);
					 TextView txt=(TextView) view.findViewById(R.id.tv_path);
					 // The row's mark is toggled first, and its new value decides whether the file
					 // is added to or removed from selectedFiles.
					 FileListAdapter.checked[position]=!FileListAdapter.checked[position];
					if(FileListAdapter.checked[position]){
						
						cb.setBackgroundResource(R.drawable.cb_check);
						selectedFiles.add(foundFiles.get(position));
					}else{
						cb.setBackgroundResource(R.drawable.cb);
						for(int i=0;i<foundFiles.size();i++){
							// The file is removed only when the row's path text equals the path of
							// the file at this position.
							if(txt.getText().toString().equals(foundFiles.get(position).getPath())){
								selectedFiles.remove(foundFiles.get(position));
							}
						}
						}
						checkAllView.setBackgroundResource(R.drawable.cb);
						
				}
		});
		deleteText=(TextView)dialog.findViewById(R.id.tv_del);
		delLayout=(LinearLayout) dialog.findViewById(R.id.del);
		// Delete, review and check-all all go through onClick, which tells them apart by view id.
		delLayout.setOnClickListener(this);        
        dialog.findViewById(R.id.review).setOnClickListener(this);
        checkAllView=(ImageView)dialog.findViewById(R.id.checkall);
        checkAllView.setOnClickListener(this);
        // The whole external storage tree is scanned on a thread of its own; the list is filled
        // on the main thread once the scan has finished.
        final File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                findArchiveFiles(root);
                // Posting through the list view runs the adapter setup on the main thread, where
                // view changes must happen; until then fileAdapter stays null.
                fileList.post(new Runnable() {
                    @Override
                    public void run() {
                        fileAdapter = new FileListAdapter(getActivity(), foundFiles);
                        // With nothing found, the list area is hidden and the delete button reads
                        // OK. Pressing it then deletes nothing, since selectedFiles is empty, and
                        // just closes the dialog.
                        if(foundFiles.size()==0){
                            dialog.findViewById(R.id.liner_list).setVisibility(View.GONE);
                            deleteText.setText(getString(android.R.string.ok));
                        }else{
                            deleteText.setText(getString(R.string.del));
                        }
                        fileList.setAdapter(fileAdapter);
                    }
                });
            }
        }).start();
		return  dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
