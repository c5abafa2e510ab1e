/*
 * A DialogPreference for choosing a directory and storing its path as a string. The dialog lists
 * an "up" entry for the parent and each non-hidden subdirectory. Tapping an entry rebuilds the
 * list for that directory in selected_path. Only a positive close copies selected_path into path,
 * persists it and shows it as the summary. The first directory comes from the initialPath
 * attribute or the persisted value, with external storage as the fallback when that path is not an
 * existing directory.
 */
package jp.ellavik.pgmxplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class FileSelectPreference extends DialogPreference {
	private static final String TAG = FileSelectPreference.class.toString();
	/**
	 * path is the committed value shown as the summary; selected_path is the directory being
	 * browsed in the open dialog.
	 */
	private String path = null;
	private String selected_path = null;
	private ListView listView = null;
	private TextView textView = null;

	/**
	 * toString returns the label; path is the directory a tap on the item opens.
	 */
	public static class PathItem{
		public String path = null;
		public String filename = null;

		public PathItem(String in_path, String in_filename) {
			path = in_path;
			filename = in_filename;
		}
		public String toString() {
			return filename;
		}
	}
	private PathItem selected_item = null;
	private Handler handler = new Handler();

	public FileSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public FileSelectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(AttributeSet attrs){
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FileSelectPreference);
		// Both start from the initialPath attribute; onSetInitialValue may later replace path.
		path = selected_path = typedArray.getString(R.styleable.FileSelectPreference_initialPath);
		typedArray.recycle();

		setDialogLayoutResource(R.layout.fileselectpreference_dialog_layout);
		setNegativeButtonText(android.R.string.cancel);
		setPersistent(true);
	}

	@Override
	protected void onBindView(View view) {
		setSummary(path);
		super.onBindView(view);
	}

	@Override
	protected View onCreateDialogView() {
		return super.onCreateDialogView();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		listView = (ListView) view.findViewById(R.id.fileselect_list);
		textView = (TextView) view.findViewById(R.id.fileselect_path);

		// Each opening starts browsing from the committed path, so unconfirmed browsing from an
		// earlier opening is dropped.
		selected_path = this.path;
		initFileListCtrls(view.getContext());

		//全体を使うようにWindowLayoutParamsに変更する
		handler.post(new Runnable() {
			@Override
			public void run() {
				Dialog dlg = getDialog();
				if (dlg != null) {
					WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
					params.height = WindowManager.LayoutParams.MATCH_PARENT;
					dlg.getWindow().setAttributes(params);
				}
			}
		});
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}


	private void initFileListCtrls(Context context) {
		textView.setText(selected_path);

		// The old listener and adapter are detached before the list is rebuilt for the new
		// directory.
		listView.setOnItemClickListener(null);
		listView.setAdapter(null);

		final PathAdapter adapter = new PathAdapter(context, R.layout.folderitem_row);

		File path = (selected_path!=null)? new File(selected_path): null;
		// A file, missing path or null selection falls back to external storage, and selected_path
		// is updated, so confirming commits the fallback.
		if(path == null || !path.exists() || !path.isDirectory()) {
			path = Common.getExternalStorageDirectory();
			selected_path = path.getPath();
		}
		// At the filesystem root there is no parent, so no "up" entry is added.
		if(path.getParent()!=null) {
			adapter.add(new PathItem(path.getParent(), context.getResources().getString(R.string.subtitles_font_folder_up)));
		}
		File[] files = path.listFiles();
		if(files != null) {
			try {
				for(File file:files) {
					if(file.isHidden() == false){
						if (file.isDirectory()) {
							adapter.add(new PathItem(file.getPath(), file.getName()));
						}
					}
				}
			}catch (Exception e){

			}
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks after the dialog is gone are ignored. Otherwise the list is rebuilt
				// through initFileListCtrls, which installs a fresh listener for the new adapter.
				if(getDialog() != null) {
					PathItem p = adapter.getItem(position);
					selected_path = p.path;
					initFileListCtrls(view.getContext());
				}
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling leaves path as it was; the next opening resets selected_path from path.
		if(positiveResult) {
			this.path = selected_path;
			this.persistString(path);
			notifyChanged();
			setSummary(path);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With restoreValue, path is the stored string, or null if none was stored. Otherwise
		// defaultValue is what onGetDefaultValue produced, which here is always null.
		if(restoreValue) {
			this.path = getPersistedString(null);
		} else {
			this.path = (String)defaultValue;
			this.persistString(path);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return null;
	}

	/**
	 * Rows reuse the folder row layout and fill only the folder name.
	 */
	private class PathAdapter extends ArrayAdapter<PathItem> {
		public PathAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if(view == null) {
				// Inflates only when no recycled row is passed in.
				LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.folderitem_row, null);
			}
			/*
			 * Item を Row にセットする
			 */
			// Item
			PathItem item = this.getItem(position);
			TextView filename = (TextView)view.findViewById(R.id.foldername);
			filename.setText((item.filename));

			return view;
		}
	}
}
