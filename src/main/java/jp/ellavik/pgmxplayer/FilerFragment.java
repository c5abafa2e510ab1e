/*
 * Shows a file browser for one folder, listing its visible subfolders and its .pgmx and .mkv
 * files, or a list of keyword search results, and hands a chosen file on to the host activity.
 * init rebuilds the list, the breadcrumb bar and the button handlers from the path that
 * ResumeManager has stored. Folder taps, crumb clicks and the toolbar buttons store any new path
 * or keyword there, clear the cached search result and call init again. A search runs searchWork
 * on a background task, which sends each view change back through the shared Handler. The bDestroy
 * flag shuts out further taps once a file has been handed on or the back key has been used.
 * onDestroy stops the icon worker and any search before it recycles the cached bitmaps.
 */
package jp.ellavik.pgmxplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.MediaRouteButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.ellavik.pgmxplayer.cast.MediaRouterManager;
import jp.ellavik.pgmxplayer.cast.PresentationService;
import jp.ellavik.pgmxplayer.media.AsyncTask;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class FilerFragment extends Fragment implements IPgmxFragment {

	private static final String TAG = FilerFragment.class.toString();
	private static final int REQUEST_PERMISSION_FILER = 0;
	private static final int REQUEST_PERMISSION_SETTING = 1;
	/**
	 * Puts nulls first, then directories before files, and sorts each group by name ignoring case;
	 * for example a folder "b", a file "A.mkv" and a folder "a" sort as "a", "b", "A.mkv".
	 */
	private static Comparator<File> compareFile =
		new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if(lhs == null && rhs == null) {
					return 0;
				}
				else if(lhs == null) {
					return -1;
				}
				else if(rhs == null) {
					return 1;
				}
				else {
					if(lhs.isDirectory()) {
						if(rhs.isDirectory()) {
							return lhs.getName().compareToIgnoreCase(rhs.getName());
						}
						else {
							return -1;
						}
					}
					else {
						if(rhs.isDirectory()) {
							return 1;
						}
						else {
							return lhs.getName().compareToIgnoreCase(rhs.getName());
						}
					}
				}
			}
		};

	/**
	 * Backing list of the current adapter; click handlers index it by row position, so it must
	 * stay the same list the adapter shows; init clears and refills it, and a finished search
	 * replaces it with a copy.
	 */
	private ArrayList<File> items = new ArrayList<File>();
	/**
	 * Set in onAttach only when the activity implements IPlayPgmxFuncs, so every use checks it for
	 * null.
	 */
	private IPlayPgmxFuncs pgmxFuncs = null;
	private Handler handler = new Handler();
	/**
	 * Icon worker passed to every FileListAdapter built here; started in onCreate and stopped by
	 * waitTaskFinish in onDestroy.
	 */
	private QueueWorkerThread setIconThread = null;
	/**
	 * Bitmap cache shared with the adapters; clearIconCache recycles and empties it after the
	 * settings screen returns OK and on destroy.
	 */
	private HashMap<String, Bitmap> bmpMap = new HashMap<String, Bitmap>();
	/**
	 * Focused view id and selected row saved in onConfigurationChanged and restored after the
	 * rebuild; -1 means none.
	 */
	private int focused_id = -1;
	private int list_selected = -1;
	/**
	 * True once a file has been handed to the host or the back key has been taken; while set,
	 * taps, the cast button click and window focus changes do nothing, and only opening a folder
	 * resets it.
	 */
	private boolean bDestroy = false;
	/**
	 * Non-null while a search task runs; the task nulls it itself when done, which is what
	 * waitSearchTaskFinish polls for.
	 */
	private AsyncTask<Void, Void, Void> searchTask = null;
	/**
	 * Keeps the last search result so a later init can reuse it without searching again; each
	 * navigation clears it first.
	 */
	private FileSearch _fileSearcher = new FileSearch();
	/**
	 * Built on first use in setListViewVisibility and reused for every later search.
	 */
	private AnimationSet _animationSearchProgress = null;
	/**
	 * Last dialog shown here, dismissed in onDestroyView if it is still showing.
	 */
	AlertDialog dialog = null;
	private PopupWindow popup = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "FilerFragment.onCreate called");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Started here, before any view exists, because every adapter built by init takes this
		// worker.
		setIconThread = new QueueWorkerThread();
		setIconThread.thread_start();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		Log.d(TAG, "FilerFragment.onCreateView called");
		final View rootView = inflater.inflate(R.layout.filer, null);

		// Passing 0 clears any system UI visibility flags on this view.
		rootView.setSystemUiVisibility(0);
		// init is posted rather than called, so it runs after onCreateView has returned the view;
		// the getView() check skips it when the view is gone by then.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(getView() != null) {
					_fileSearcher.clearResult();
					init(rootView);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Posted again so the MediaRouteButton has been measured; it is then
						// scaled to a height of 128 px, so a measured 64 gives scale 2.0, and a
						// height of 0 leaves it unscaled instead of dividing by zero.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(getView() != null) {
									MediaRouteButton mediaRouteButton = (MediaRouteButton) rootView.findViewById(R.id.mediaRouteButton);
									int display_size = mediaRouteButton.getMeasuredHeight();
									Log.d(TAG, "mediaRouteButton display_size = " + display_size);
									if(display_size > 0) {
										float scale = 128f / display_size;
										mediaRouteButton.setScaleX(scale);
										mediaRouteButton.setScaleY(scale);
										Log.d(TAG, "mediaRouteButton scale = " + scale);
									}
									// A click on the cast button disables the list layout;
									// onWindowFocusChanged turns it back on when focus returns and
									// no cast connection is in progress.
									mediaRouteButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if(!bDestroy) {
												if(getView() != null) {
													setListLayoutEnabled(rootView, false);
												}
											} //if(!bDestroy) {
										}
									});
									if(pgmxFuncs != null) {
										pgmxFuncs.setMediaRouteButtonSelector(mediaRouteButton);
									}
								}
							}
						});
					} //if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				} //if(getView() != null) {
			}
		});
        return rootView;
    }

	/**
	 * Matches by suffix, case-sensitive, so "a.MKV" fails a filter made with ".mkv".
	 */
	private static FilenameFilter getFileExtensionFilter(final String filename_extension) {
		return new FilenameFilter() {
		    @Override
		    public boolean accept(File file, String name) {
		        return name.endsWith(filename_extension);
		    }
		};
	}
	private static FilenameFilter getDirFilter() {
		return new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return file.isDirectory();
			}
		};
	}
	/**
	 * Runs on the search task's background thread and touches views only through handler posts; it
	 * returns at once if a search is already running. It hides the list, reuses a cached result or
	 * runs a new search, sorts the result and posts a new adapter for it.
	 */
	private void searchWork(final String keyword) {
		Log.d(TAG, "FilerFragment.searchWork start keyword = " + keyword);
		if(_fileSearcher.isRunning()) {
			Log.d(TAG, "file searcher is running");
			return;
		}
		else {
			try {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setListViewVisibility(false);
					}
				});
				// Keeps only the first path segment as a wider search root, so "/a/b/c" becomes
				// "/a"; a path of length 1 such as "/" is kept as it is.
				String root_search_path = Common.ROOT_PATH;
				if(root_search_path.length() > 1) {
					int pos = root_search_path.indexOf('/', 1);
					if(pos >= 0) {
						root_search_path = root_search_path.substring(0, pos);
					}
				}
				// The three search roots: that first segment, Common.ROOT_PATH and the SD card
				// mount, which may be null.
				final List<String> root = Arrays.asList(
					root_search_path
					, Common.ROOT_PATH
					, SDCard.getMount_sd()
				);
				ArrayList<File> result;
				if(_fileSearcher.getResult() != null) {
					//既に検索済
					result = _fileSearcher.getResult();
				}
				else {
					//検索実行
					result = _fileSearcher.execute(root, keyword, null);
				}

				if(result != null) {
					// Sorts by name, case-sensitive, with no folders-first grouping, unlike
					// compareFile.
					Collections.sort(result, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							return lhs.getName().compareTo(rhs.getName());
						}
					});
					final ArrayList<File> mediafiles = result;
					handler.post(new Runnable() {
						@Override
						public void run() {
							final View view = getView();
							if(view != null) {
								// The copy keeps items a separate list from the searcher's cached
								// result, which a later init may reuse.
								items = (ArrayList<File>) mediafiles.clone();

								ListView listView = (ListView) view.findViewById(R.id.listView);
								FileListAdapter fileListAdapter = new FileListAdapter(view.getContext(), R.layout.filelist_row,
									items, setIconThread, bmpMap);
								listView.setAdapter(fileListAdapter);
							}
						}
					});
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			} finally {
				// Runs after both success and an exception, so the spinner stops and the list
				// comes back even when the search fails or finds nothing.
				handler.post(new Runnable() {
					@Override
					public void run() {
						setListViewVisibility(true);
					}
				});
			}
		}
		Log.d(TAG, "FilerFragment.searchWork end");
	}
	/**
	 * Rebuilds the whole screen from the stored filer path and must run on the UI thread, since it
	 * changes views directly. It first stops any earlier search, then either starts a search or
	 * lists the folder. It then sets up the list handlers, the breadcrumb bar and the toolbar
	 * buttons.
	 */
	private void init(final View rootView) {
		final Context appContext = rootView.getContext().getApplicationContext();
		boolean bRootDir;

		// Asked on every rebuild; when the grant arrives, onRequestPermissionsResult clears the
		// search cache and runs init again.
		requestPermissionWriteExternalStorage(REQUEST_PERMISSION_FILER);

		String filer_path = ResumeManager.getFilerPath(rootView.getContext().getApplicationContext());
		Log.d(TAG, "filer_path = " + filer_path);
		// With no stored path, the root becomes both the filer path and the root path.
		if(filer_path == null) {
			filer_path = Common.ROOT_PATH;
			ResumeManager.putRootPath(appContext, Common.ROOT_PATH);
		}

		View processingView = rootView.findViewById(R.id.processingView);
		ImageView imageView = (ImageView) processingView;
		imageView.setImageResource(R.drawable.loading_indocator);

		// Blocks this thread with 10 ms sleeps until any earlier search task has ended, so two
		// searches never run at once.
		waitSearchTaskFinish();

		items.clear();
		final String mount_sd = SDCard.getMount_sd();

		// Search mode is chosen when the stored path equals Common.SEARCH_MEDIA rather than a real
		// folder.
		final boolean isSearch = filer_path.compareTo(Common.SEARCH_MEDIA) == 0;
		final String keyword = ResumeManager.getSearchKeyword(appContext);
		if(isSearch) {
			//ファイル検索
			searchTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						searchWork(keyword);
					} catch(Exception e) {
						e.printStackTrace();
					}
					searchTask = null;
					return null;
				}
			};
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			bRootDir = false;
		}
		else {
			setListViewVisibility(rootView, true);
			String root_path = filer_path;

			bRootDir = root_path.equals(Common.ROOT_PATH);

			// java.io.Fileクラス
			File f = new File(root_path);

			// listFiles returns null when the path is not a readable directory; the code then
			// falls back to the root, and to an empty list if the root also fails.
			File[] files = f.listFiles();
			if(files == null) {
				//一覧を取得できないときはルートに戻す
				filer_path = Common.ROOT_PATH;
				root_path = filer_path;
				bRootDir = true;
				ResumeManager.putRootPath(appContext, Common.ROOT_PATH);
				files = new File(root_path).listFiles();
				if(files == null) {
					files = new File[0];
				}
			}
			// Sorted before filtering, so folders come first and the order carries over into
			// items.
			Arrays.sort(files, compareFile);
			// At the root the SD card mount is put at the top as an extra folder entry.
			if(bRootDir && mount_sd != null) {
				items.add(new File(mount_sd));
			}

			// Hidden entries are skipped; folders are always kept, and files only when their
			// extension is pgmx or mkv ignoring case, so "a.MKV" stays while "a.mp4" and "README"
			// are dropped.
			for (File file : files) {
				if(file.isHidden() == false) {
					if(file.isDirectory())	items.add(file);
					else {
						//対応する動画ファイルのみ追加
						String extension = getExtension(file.getName());
						if (extension != null
							&& (extension.compareToIgnoreCase("pgmx") == 0 || extension.compareToIgnoreCase("mkv") == 0)) {
							items.add(file);
						}
					}
				}
			}
		} //if(isSearch) {

		// Stores the path actually listed, which may be the root fallback chosen above.
		ResumeManager.putFilerPath(appContext, filer_path);

		ListView listView = (ListView) rootView.findViewById(R.id.listView);
		FileListAdapter fileListAdapter = new FileListAdapter(rootView.getContext(), R.layout.filelist_row,
				items, setIconThread, bmpMap);
		listView.setAdapter(fileListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				File file = items.get(position);
				// A plain tap passes bResume true, so saved resume state is kept when the resume
				// setting is on.
				play_file(rootView, view, file, true);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
                    final View view, int position, long id) {
				final File file = items.get(position);

				// The long-press menu is offered only for files; a folder shows an error toast
				// instead.
				if (!file.isDirectory()) {
					ArrayList<Common.SelectDialogItem> arrSelectMenuItem = new ArrayList<Common.SelectDialogItem>();
					arrSelectMenuItem.add(
						new Common.SelectDialogItem(getString(R.string.filer_select_play),
							new Common.OnSimpleStringItemClickListener() {
								@Override
								public void OnClick() {
									play_file(rootView, view, file, false);
								}
							}
					));
					// The resume entry appears only when the resume setting is on and saved resume
					// state exists; the plain play entry passes false, which makes play_file clear
					// that state.
					boolean bUseResume = SettingManager.isUseResume(appContext);
					if(bUseResume) {
						ResumeManager resumeManager = new ResumeManager(appContext, file.getAbsolutePath());
						if(resumeManager.isResume() || resumeManager.isMovieResume()) {
							arrSelectMenuItem.add(
								new Common.SelectDialogItem(getString(R.string.filer_select_resume_play),
									new Common.OnSimpleStringItemClickListener() {
										@Override
										public void OnClick() {
											play_file(rootView, view, file, true);
										}
									}
							));
						}
					}
					arrSelectMenuItem.add(
						new Common.SelectDialogItem(getString(R.string.filer_select_info),
							new Common.OnSimpleStringItemClickListener() {
								@Override
								public void OnClick() {
									disp_info_file(rootView, view, file);
								}
							}
					));
					arrSelectMenuItem.add(
						new Common.SelectDialogItem(getString(R.string.filer_select_delete),
							new Common.OnSimpleStringItemClickListener() {
								@Override
								public void OnClick() {
									delete_file(rootView, view, file);
								}
							}
					));
					// The row stays selected while the menu is open; cancelling the menu clears
					// it.
					view.setSelected(true);

					Common.OnSimpleStringClickListenerImpl impl =
						new Common.OnSimpleStringClickListenerImpl();
					dialog = Common.SimpleStringSelectDialog(
							rootView.getContext(),
							file.getName(),
							arrSelectMenuItem,
							-1,
							impl,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									view.setSelected(false);
								}
							});
				} else {
					Common.DispMsg(getActivity(), R.string.filer_select_error, Toast.LENGTH_SHORT);
				}
				return true;
			}
		});

		// Under the SD card mount the crumbs start at the mount's parent, so mount "/m/sd" and
		// path "/m/sd/v" give crumbs "sd" and "v"; with no parent they start below the mount
		// itself.
		String newPathName = filer_path;
		String pathName = null;
		boolean isMountpath = false;
		if (mount_sd != null && newPathName.startsWith(mount_sd)) {
			String mountdir = new File(mount_sd).getParent();
			if(mountdir != null && mountdir.length() >= 1) {
				pathName = mountdir;
			}
			else {
				pathName = mount_sd;
			}
			isMountpath = true;
		}

		// Search mode shows a single label, the search title plus any keyword, instead of crumbs.
		if(isSearch) {
			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.pathLayout);
			layout.removeAllViews();
			FolderNameLayout folderNameLayout = new FolderNameLayout(rootView.getContext().getApplicationContext());
			String s = getResources().getString(R.string.filer_search_result);
			if(keyword != null && keyword.length() > 0) {
				s += " : " + keyword;
			}
			folderNameLayout.SetFolderName(s);
			layout.addView(folderNameLayout);
		}
		else if(isMountpath) {
			// Passes false as bRootDir, so the bar scrolls to its right end even at the mount
			// itself.
			initializePathLayout(rootView, false, newPathName, pathName);
		}
		else {
			initializePathLayout(rootView, bRootDir, newPathName, Common.ROOT_PATH);
		}
		ImageButton btnUpdate = (ImageButton) rootView.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refresh clears the cached search so that search mode runs a new search rather
				// than reusing the old result.
				_fileSearcher.clearResult();
				init(rootView);
			}
		});
		// The storage and update buttons focus each other only at the root; an id of 0 removes the
		// link elsewhere.
		btnUpdate.setNextFocusLeftId(bRootDir ? R.id.btnStrage : 0);

		ImageButton btnSearch = (ImageButton) rootView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				String filer_path = ResumeManager.getFilerPath(rootView.getContext().getApplicationContext());
				if(filer_path.compareTo(Common.SEARCH_MEDIA) != 0) {
					ResumeManager.putFilerPath(appContext, Common.SEARCH_MEDIA);
					ResumeManager.putRootPath(appContext, Common.SEARCH_MEDIA);
					ResumeManager.putSearchKeyword(appContext, null);
					_fileSearcher.clearResult();
					init(rootView);
				}
				else {
					DispKeywordSearchDialog();
				}
			}
		});
		ImageButton btnStrage = (ImageButton) rootView.findViewById(R.id.btnStrage);
		btnStrage.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				ResumeManager.putFilerPath(appContext, Common.ROOT_PATH);
				ResumeManager.putRootPath(appContext, Common.ROOT_PATH);
				_fileSearcher.clearResult();
				init(rootView);
			}
		});
		btnStrage.setNextFocusRightId(bRootDir ? R.id.btnUpdate : 0);

		ImageButton btnSetting = (ImageButton) rootView.findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When the helper returns true, settings are opened later from
				// onRequestPermissionsResult, whether or not the permission was granted.
				if(!requestPermissionWriteExternalStorage(REQUEST_PERMISSION_SETTING)) {
					startActivitySetting();
				}
			}
		});
	}
	private boolean requestPermissionWriteExternalStorage(int requestCode) {
		return Common.requestPermissionWriteExternalStorage(this, requestCode);
	}
	private void startActivitySetting() {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		// Request code 1001 is the one onActivityResult checks to rebuild after the settings
		// screen.
		startActivityForResult(intent, 1001);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Both cases post their work to the handler; the filer code rebuilds only when the
		// permission was granted, while the settings code opens settings regardless.
		switch (requestCode) {
			case REQUEST_PERMISSION_FILER:
				if(Common.checkRequestPermissionsWriteExternalStorageResult(permissions, grantResults)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_fileSearcher.clearResult();

							init(getView());
						}
					});
				}
				break;
			case REQUEST_PERMISSION_SETTING:
				handler.post(new Runnable() {
					@Override
					public void run() {
						startActivitySetting();
					}
				});
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	/**
	 * The OK button stores the keyword, clears the cached result and reruns init, which starts a
	 * new search with it. OK is enabled only while the text is non-empty, and the text watcher is
	 * removed when the dialog is dismissed.
	 */
	private void DispKeywordSearchDialog() {
		final Context context = getActivity();
		final View rootView = getView();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.filer_search);

		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogView = inflater.inflate(R.layout.input_dialog, null);
		TextView textView = (TextView) dialogView.findViewById(R.id.dialog_textview);
		textView.setText(R.string.filer_search_keyword);
		final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_edittext);
		String default_text = ResumeManager.getSearchKeyword(context.getApplicationContext());

		if(default_text != null && default_text.length() > 0) {
			editText.setText(default_text);
			editText.setSelection(default_text.length());
		}
		builder.setIcon(R.drawable.search_normal);
		builder.setView(dialogView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String keyword = ((EditText) dialogView.findViewById(R.id.dialog_edittext)).getText().toString();
				ResumeManager.putSearchKeyword(context.getApplicationContext(), keyword);
				_fileSearcher.clearResult();

				init(rootView);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		dialog = builder.show();
		// Keeps the soft keyboard shown for the keyword field.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Must come after show(), since the dialog's buttons exist only once it is shown; button1
		// is its OK button.
		dialog.findViewById(android.R.id.button1).setEnabled(default_text != null && default_text.length() > 0);

		final TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				dialog.findViewById(android.R.id.button1)
					.setEnabled(s != null && s.length() > 0);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		};
		editText.addTextChangedListener(textWatcher);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				editText.removeTextChangedListener(textWatcher);
			}
		});
	}
	/**
	 * Builds one FolderNameLayout per path segment below root_path; clicking one moves to that
	 * crumb's stored path.
	 */
	private void initializePathLayout(final View rootView , final boolean bRootDir, String filer_path, String root_path) {
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.pathLayout);
		layout.removeAllViews();
		FolderNameLayout folderNameLayout;
		String path = filer_path;

		// Crumbs start below root_path, so no folder above the root is shown. Empty pieces from
		// leading or doubled separators are skipped. Each crumb holds its own cumulative path, so
		// "/r/a/b" under the root "/r" gives crumbs for "/r/a" and "/r/a/b".
		String dirPath = "";
		if (root_path != null && path.startsWith(root_path)) {
			dirPath = root_path;
			path = path.substring(root_path.length());
		}
		String[] pathNames = path.split(File.separator, 0);
		boolean first = false;

		for (String pathName : pathNames) {
			if(pathName.length() == 0) continue;
			dirPath += File.separator + pathName;
			folderNameLayout = new FolderNameLayout(rootView.getContext().getApplicationContext());
			folderNameLayout.SetFolderName(pathName);
			folderNameLayout.SetFolderPath(dirPath);
			if(!first) {
				first = true;
			}
			folderNameLayout.setFolderNameLayoutListener(new FolderNameLayoutListener() {
				@Override
				public void onClickFolder(String folderName) {
					moveFolder(rootView, folderName);
				}
			});
			layout.addView(folderNameLayout);
		}
		final HorizontalScrollView scrollView =
			(HorizontalScrollView) rootView.findViewById(R.id.pathScrollView);

		if(!bRootDir) {
			// The 100 ms delay lets the new crumbs lay out before scrolling to the end; the focus
			// and list selection saved by onConfigurationChanged are restored there too.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					View view = getView();
					if (view != null) {
						scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						if(focused_id > 0) {
							View view_focus = view.findViewById(focused_id);
							view_focus.requestFocus();
							if(focused_id == R.id.listView &&
									list_selected != -1) {
								ListView listView = (ListView) view_focus;
								listView.setSelection(list_selected);
							}
						}
					}
				}
			}, 100);
		} //if(!bRootDir) {
	}
	/**
	 * Ignores paths that no longer exist; otherwise stores the path and rebuilds on the next
	 * handler turn.
	 */
	private void moveFolder(final View rootView, final String filer_path) {
		File f = new File(filer_path);
        if(!f.exists()) {
			//存在しないパスのとき
	        return;
        }

		final Context appContext = rootView.getContext().getApplicationContext();
		handler.post(new Runnable() {
			@Override
			public void run() {
				ResumeManager.putFilerPath(appContext, filer_path);
				_fileSearcher.clearResult();

				init(rootView);
			}
		});
	}
	/**
	 * bDestroy is set before the post, so a second tap made before the post runs is ignored. A
	 * folder is opened in place and bDestroy is reset; a file is handed to pgmxFuncs.nextAction,
	 * and bDestroy stays set.
	 */
	private void play_file(final View rootView, final View view, final File file, final boolean bResume) {
		Log.d(TAG, "FilerFragment.play_file called");
		final Context appContext = rootView.getContext().getApplicationContext();

		if(!bDestroy) {
			view.setSelected(true);
			bDestroy = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "FilerFragment.play_file post start");
					String filer_path = ResumeManager.getFilerPath(appContext);
					String mount_sd;
					if (file.isDirectory()) {
						mount_sd = SDCard.getMount_sd();
						_fileSearcher.clearResult();
						// Tapping the SD card entry makes the mount both the filer path and the
						// root path, so back at the mount then returns to Common.ROOT_PATH.
						if (mount_sd != null && file.getPath().equals(mount_sd)) {
							ResumeManager.putFilerPath(appContext, mount_sd);
							ResumeManager.putRootPath(appContext, mount_sd);
							init(rootView);
						} else {
							// The child path is built from the stored path plus the name, so
							// "/r/a" and folder "b" give "/r/a/b".
							filer_path += File.separator + file.getName();
							ResumeManager.putFilerPath(appContext, filer_path);
							init(rootView);
						}
						bDestroy = false;
					} else {
						if (pgmxFuncs != null) {
							String pgmx_filename = file.getAbsolutePath();
							boolean bUseResume = SettingManager.isUseResume(appContext);
							ResumeManager resumeManager = new ResumeManager(appContext, pgmx_filename);
							// Saved resume state survives only when the resume setting is on and
							// bResume is true; either one false clears it before playback.
							if(resumeManager.isResume() == true || resumeManager.isMovieResume() == true) {
								if(bUseResume == false || bResume == false) {
									//レジュームクリア
									resumeManager.clear();
								}
							}
							pgmxFuncs.nextAction(pgmx_filename);
						}
					}
					Log.d(TAG, "FilerFragment.play_file post end");
				}
			});
		} //if(!bDestroy) {
		Log.d(TAG, "FilerFragment.play_file end");
	}

	/**
	 * Asks for confirmation for files only. After OK, the media scan broadcast and the rebuild run
	 * whether or not the delete worked; a failure message is shown first.
	 */
	private void delete_file(final View rootView, final View view, final File file) {
		final Activity activity = getActivity();
		final String sd_path = SDCard.getMount_sd();

		if(!file.isDirectory()) {
			dialog = new AlertDialog.Builder(rootView.getContext())
				.setMessage(getString(R.string.is_delete_file, file.getName()))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							if (!file.delete()) {
								String delete_error_msg;
								String drivename = file.getAbsolutePath();
								boolean bIsExternalDrive = false;
								// A prefix test against the mount: "/m/sd/x.mkv" with mount
								// "/m/sd" counts as the external drive, which picks the second
								// error text on KitKat and later.
								if (sd_path != null && drivename.length() >= sd_path.length()) {
									drivename = drivename.substring(0, sd_path.length());
									bIsExternalDrive = drivename.compareTo(sd_path) == 0;
								}
								if (bIsExternalDrive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									delete_error_msg = getString(R.string.filer_delete_error2);
								}
								else {
									delete_error_msg = getString(R.string.filer_delete_error);
								}
								Common.DispMsg(activity, delete_error_msg);
							}

							//媒体情報更新
							// Asks the media scanner to rescan the deleted file, a broadcast that
							// any app may send, so the media store drops it.
							activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.fromFile(file)));
						} catch (Exception e) {
							e.printStackTrace();
						}

						_fileSearcher.clearResult();

						init(rootView);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						view.setSelected(false);
					}
				})
				.show();
		}
	}
	/**
	 * Opens the file with pgmxNavigator just to check that it is valid; an invalid file throws,
	 * and its message is shown. The finally block releases the navigator and clears the row
	 * selection on every path.
	 */
	private void disp_info_file(final View rootView, final View view, final File file) {
		pgmxNavigator pn = new pgmxNavigator();
		try {
			String filename = file.getAbsolutePath().toString();
			pn.setDataSource(filename);
			if(pn.isValid() == false) {
				throw new Exception(getString(R.string.invalid_file));
			}

			FileInfoDialogFragment fileinfoDialog = new FileInfoDialogFragment();
			Bundle args = new Bundle();
			args.putString("path", filename);
			fileinfoDialog.setArguments(args);
			fileinfoDialog.show(getFragmentManager(), "dialog");
		} catch(Exception e) {
			e.printStackTrace();
			Common.DispMsg(rootView.getContext(), e.getMessage());
		} finally {
			pn.release();
			view.setSelected(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		View view = getView();

		switch(requestCode) {
			case 1001:{
				// After the settings screen returns OK, the icon cache and search cache are
				// dropped so the rebuilt list uses the new settings.
				if(resultCode == Activity.RESULT_OK) {
					clearIconCache();
					_fileSearcher.clearResult();
					init(view);
				}
				break;
			}
		}
	}

	/**
	 * Returns the text after the last dot, or null if there is none: "a.b.pgmx" gives "pgmx",
	 * ".mkv" gives "mkv" and "a." gives "".
	 */
	private static String getExtension(String path) {
		if(path == null) return null;
		int pos = path.lastIndexOf(".");
		if(pos != -1) {
			return path.substring(pos + 1);
		}
		else
			return null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof IPlayPgmxFuncs)
			pgmxFuncs = (IPlayPgmxFuncs) activity;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "FilerFragment.onResume called");
		super.onResume();
		// Both onResume and onPause put the presentation screen into STANDBY mode.
		PresentationService.InitScreen(PresentationService.ScreenMode.STANDBY);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "FilerFragment.onPause called");
		super.onPause();
		PresentationService.InitScreen(PresentationService.ScreenMode.STANDBY);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "FilerFragment.onStart called");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "FilerFragment.onStop called");
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "FilerFragment.onActivityCreated called");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "FilerFragment.onDestroyView called");
		// Each reference is nulled only when its window was showing and got dismissed.
		if(popup != null) {
			if (popup.isShowing()) {
				popup.dismiss();
				popup = null;
			}
		}
		if(dialog != null) {
			if(dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}

		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		Log.d(TAG, "FilerFragment.onDestroy called");
		// Set first so that pending callbacks and taps stop, before the worker and search are
		// stopped and the bitmaps they could still use are recycled.
		bDestroy = true;

		waitTaskFinish();
		waitSearchTaskFinish();

		clearIconCache();

		super.onDestroy();
		Log.d(TAG, "FilerFragment.onDestroy end");
	}

	/**
	 * Recycles each bitmap that is not already recycled, then empties the map so nothing keeps a
	 * recycled bitmap.
	 */
	private void clearIconCache() {
		for(String key : bmpMap.keySet()) {
			Bitmap bmp = bmpMap.get(key);
			if(bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		bmpMap.clear();
	}
	/**
	 * Repeats the stop request every 10 ms until the worker reports that it has stopped; the
	 * calling thread is blocked meanwhile.
	 */
	private void waitTaskFinish() {
		setIconThread.thread_stop();
		while (!setIconThread.isStop()) {
			Log.d(TAG, "waitTaskFinish wait");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setIconThread.thread_stop();
		}
	}
	/**
	 * Aborts repeatedly every 10 ms until the task nulls searchTask; with no task running it
	 * returns at once.
	 */
	private void waitSearchTaskFinish() {
		_fileSearcher.abort();
		while (searchTask != null) {
			Log.d(TAG, "waitSearchTaskFinish wait");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_fileSearcher.abort();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRemoveFragment() {}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "FilerFragment.dispatchKeyEvent called " + event.getKeyCode());
		// Returns false, so no key event is consumed here.
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if(bDestroy) {
					Log.d(TAG, "FilerFragment.onKeyDown bDestroy = true");
					return true;
				}
				Context appContext = getActivity().getApplicationContext();
				String filer_path = ResumeManager.getFilerPath(appContext);
				String root_path = ResumeManager.getRootPath(appContext);
				Log.d(TAG, "onKeyDown filer_path = " + filer_path + ", root_path = " + root_path);
				if(filer_path == null) break;
				if (filer_path.compareTo(Common.ROOT_PATH) == 0 || root_path == null || filer_path.compareTo(root_path) == 0) {
					//最上位ディレクトリ
					if (filer_path.compareTo(Common.SEARCH_MEDIA) == 0) {
						//検索結果のときは取り消し
						String search_keyword = ResumeManager.getSearchKeyword(appContext);
						if(search_keyword == null || search_keyword.length() <= 0) {
							ResumeManager.putFilerPath(appContext, Common.ROOT_PATH);
						}
						else {
							ResumeManager.putSearchKeyword(appContext, null);
						}
						ResumeManager.clearNativeCrashInfo(appContext);
						if(pgmxFuncs != null) {
							pgmxFuncs.nextAction(null);
						}
						bDestroy = true;
						return true;
					}
					else {
						String mount_sd = SDCard.getMount_sd();
						if (mount_sd == null || filer_path.compareTo(mount_sd) != 0) {
							break;
						}
					}
					ResumeManager.putFilerPath(appContext, Common.ROOT_PATH);
					ResumeManager.clearNativeCrashInfo(appContext);
					if(pgmxFuncs != null) {
						pgmxFuncs.nextAction(null);
					}
					bDestroy = true;
					return true;
				}
				// Cuts at the last separator, so "/r/a/b" becomes "/r/a".
				ResumeManager.putFilerPath(appContext, filer_path.substring(0, filer_path.lastIndexOf(File.separator)));
				ResumeManager.clearNativeCrashInfo(appContext);
				if(pgmxFuncs != null) {
					pgmxFuncs.nextAction(null);
				}
				bDestroy = true;
				return true;
			}
			default:
				break;
		}
		return false;
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Log.d(TAG, "FilerFragment.onWindowFocusChanged hasWindowFocus = " + hasWindowFocus);
		View view = getView();
		// Nothing happens after destroy, without a view, or on losing focus.
		if(bDestroy || view == null) {

		}
		else if(pgmxFuncs != null && hasWindowFocus) {
			// Focus coming back re-enables the list unless a cast connection is still in progress.
			if(pgmxFuncs.getCastStatus() != MediaRouterManager.CastStatus.CONNECTING) {
				//キャスト接続中でなければリストを有効に戻す
				Log.d(TAG, "FilerFragment.onWindowFocusChanged pgmxFuncs.getCastStatus() = " + pgmxFuncs.getCastStatus());
				setListLayoutEnabled(view, hasWindowFocus);
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "FilerFragment.onConfigurationChanged called");
		View view = getView();
		focused_id = view.findFocus() != null ? view.findFocus().getId() : -1;
		Log.d(TAG, "_v.findFocus() = " + focused_id);
		super.onConfigurationChanged(newConfig);

		View rootView = getView();
		ListView listView = (ListView) rootView.findViewById(R.id.listView);
		int top = listView.getFirstVisiblePosition();
		list_selected = listView.getSelectedItemPosition();

		init(rootView);
		listView.setSelection(top);
		if(focused_id == R.id.listView &&
				list_selected != -1) {
			listView.setSelection(list_selected);
		}
	}

	/**
	 * Passing false hides the list, shows the info view and starts the spinner; passing true stops
	 * the spinner and swaps the two views back.
	 */
	private void setListViewVisibility(boolean bShow) {
		setListViewVisibility(getView(), bShow);
	}
	private void setListViewVisibility(View view, boolean bShow) {
		if(view == null) return;

		if(bShow){
			View processingView = view.findViewById(R.id.processingView);
			processingView.clearAnimation();

			View listView = view.findViewById(R.id.listView);
			listView.setVisibility(View.VISIBLE);
			View infoView = view.findViewById(R.id.infoView);
			infoView.setVisibility(View.INVISIBLE);
		}
		else {
			View processingView = view.findViewById(R.id.processingView);
			if(_animationSearchProgress == null) {
				// One full turn each 1000 ms, repeated without end, pivoting on the view's size as
				// measured when the animation is first built.
				RotateAnimation rotateAnim = new RotateAnimation(0, 360, processingView.getWidth() / 2f, processingView.getHeight() / 2f);
				rotateAnim.setInterpolator(new LinearInterpolator());
				rotateAnim.setDuration(1000);
				rotateAnim.setRepeatCount(Animation.INFINITE);

				//繰り返しが始まったときに再描画するためのダミーアニメーション
				AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
				alphaAnim.setDuration(10);
				alphaAnim.setRepeatCount(1);

				AnimationSet set = new AnimationSet(false);
				set.addAnimation(rotateAnim);
				set.addAnimation(alphaAnim);
				set.setStartTime(500);

				_animationSearchProgress = set;
			}

			processingView.clearAnimation();
			processingView.startAnimation(_animationSearchProgress);

			View listView = view.findViewById(R.id.listView);
			listView.setVisibility(View.INVISIBLE);
			View infoView = view.findViewById(R.id.infoView);
			infoView.setVisibility(View.VISIBLE);
		}
	}

	private void setListLayoutEnabled(boolean bEnable) {
		setListLayoutEnabled(getView(), bEnable);
	}
	/**
	 * Enables or disables only the listLayout view itself.
	 */
	private void setListLayoutEnabled(View view, boolean bEnable) {
		if(view == null) return;

		View listLayout = view.findViewById(R.id.listLayout);
		listLayout.setEnabled(bEnable);
	}
}
