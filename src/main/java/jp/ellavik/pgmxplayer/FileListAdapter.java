/*
 * Builds the rows of a file browser list. Directories get a folder icon, or an SD icon when their
 * path equals the mounted card path. Other files get their name, modification date, menu notes and
 * a thumbnail. Menu flags are probed once per file with pgmxNavigator and kept in ResumeManager. A
 * thumbnail comes from the shared bmpMap, then from ResumeManager, and otherwise from a job queued
 * on setIconThread that runs setMediaFileThumbnail. That job posts back through handler to cache,
 * persist and show the image. Each ImageView is tagged with its file's path, so late results land
 * only on a row still showing that file; until then a spinning loading icon is shown.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class FileListAdapter extends ArrayAdapter<File> {
	private static final String TAG = FileListAdapter.class.toString();

	private Context context = null;
	private int textViewResourceId = 0;
	private List<File> items = null;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the adapter; results
	 * from the worker thread are posted through it to update views and bmpMap there.
	 */
	private Handler handler = new Handler();
	/**
	 * Queue shared with the caller; thumbnail jobs are offered to it and run off the thread that
	 * calls getView.
	 */
	private QueueWorkerThread setIconThread = null;
	/**
	 * Path-keyed memory cache of icon bitmaps shared with the caller; setMediaFileThumbnail
	 * recycles an entry's old bitmap when it replaces it.
	 */
	private HashMap<String, Bitmap> bmpMap = null;
	/**
	 * Mount path of the SD card, compared with a directory's getPath() to pick the SD icon; when
	 * null, every directory keeps the plain folder icon.
	 */
	private String m_sd_path = null;

	public FileListAdapter(Context context, int textViewResourceId, List<File> objects, QueueWorkerThread setIconThread, HashMap<String, Bitmap> bmpMap ) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.items = objects;
		this.setIconThread =setIconThread;
		this.bmpMap = bmpMap;
		m_sd_path = SDCard.getMount_sd();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A recycled row is reused as is. The row layout holds both a folder part and a file part,
		// and the branches below toggle them, so any row can serve either kind.
		if(view == null) {
		    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = inflater.inflate(textViewResourceId, null);
		}

		final File file = items.get(position);
		final String path = file.getAbsolutePath();
		final Context appContext = view.getContext().getApplicationContext();
		LinearLayout folderItemLayout = (LinearLayout)view.findViewById(R.id.folderItemLayout);
		LinearLayout fileItemLayout = (LinearLayout)view.findViewById(R.id.fileItemLayout);
		if(file.isDirectory()) {
			fileItemLayout.setVisibility(View.GONE);
			folderItemLayout.setVisibility(View.VISIBLE);
			TextView filename = (TextView)view.findViewById(R.id.foldername);
			filename.setText(file.getName());

			final ImageView imageView = (ImageView)view.findViewById(R.id.folderImage);
			// The path tag is what queued work and layout callbacks compare against before
			// touching this view, since the row may have been recycled by then.
			imageView.setTag(path);
			// Clears whatever a recycled row last showed before the new icon is chosen.
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
			imageView.setImageResource(R.drawable.ic_menu_archive);
			if(m_sd_path!=null && m_sd_path.equals(file.getPath())) {
				//このディレクトリ（パス）が外部ストレージだよ〜。
				imageView.setImageResource(R.drawable.ic_menu_sd);
			}
		} else {
			fileItemLayout.setVisibility(View.VISIBLE);
			folderItemLayout.setVisibility(View.GONE);
			TextView filename = (TextView)view.findViewById(R.id.filename);
			filename.setText(file.getName());

			TextView filedateinfo = (TextView)view.findViewById(R.id.filedateinfo);
			long lasttime = file.lastModified();
			// java.sql.Date prints only the date part, in yyyy-mm-dd form, with no time of day.
			Date date = new Date(lasttime);
			filedateinfo.setText(date.toString());

			TextView menuinfo = (TextView)view.findViewById(R.id.menuinfo);
			menuinfo.setText("");
			TextView swipeinfo = (TextView)view.findViewById(R.id.swipeinfo);
			swipeinfo.setText("");

			final ImageView imageView = (ImageView)view.findViewById(R.id.fileImage);
			imageView.setTag(path);

			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
			boolean shouldStartAnim = false;
			final ResumeManager resumeInfo = new ResumeManager(context.getApplicationContext(), path);
			// The probe runs at most once per file. The cached flag and false defaults are stored
			// first, so a probe that throws leaves "no menu, no swipe" recorded, and it is not
			// retried.
			if(resumeInfo.getMenuInfoCached() == false) {
				resumeInfo.setMenuInfoCached(true);
				resumeInfo.setMenuExists(false);
				resumeInfo.setMenuSwipe(false);
				pgmxNavigator nav = new pgmxNavigator();
				try {
					nav.setDataSource(path);
					if(nav.isValid()) {
						resumeInfo.setMenuExists(nav.isMenuExistsMedia());
						if(resumeInfo.getMenuExists()) {
							resumeInfo.setMenuSwipe(nav.isMenuActionSummaryExists());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Placed after the try block, so the navigator is released even when setDataSource
				// or a query throws.
				nav.release();
			}
			if(resumeInfo.getMenuExists()){
				menuinfo.setText(appContext.getString(R.string.fileinfo_menu, appContext.getString(R.string.common_exists)));
				// The no-swipe note appears only when a menu exists but has no action summary.
				if(resumeInfo.getMenuSwipe() == false) {
					swipeinfo.setText(appContext.getString(R.string.fileinfo_menu_noswipe));
				}
			} else {
				menuinfo.setText(appContext.getString(R.string.fileinfo_menu, appContext.getString(R.string.common_noexists)));
			}

			// This flag is set once an earlier attempt found no image. From then on a fixed audio
			// or warning icon is shown instead of queueing another attempt.
			if(resumeInfo.getNoIconImageFlag() == false){
				Bitmap bmp;
				// Memory cache first, then the persisted icon; a persisted hit is copied into
				// bmpMap so the next call skips ResumeManager.
				if(bmpMap.containsKey(path)) {
					bmp = bmpMap.get(path);
				} else {
					bmp = resumeInfo.getIconImage();
					if(bmp != null) {
						//アイコンイメージをメモリキャッシュ
						bmpMap.put(path, bmp);
					}
				}
				if(bmp != null) {
					imageView.setImageBitmap(bmp);
				} else {
					// The job is offered from a posted runnable, after this getView returns. It
					// reads items.get(position) when it runs and compares that path with the
					// view's tag, so a row reused for another file is left alone.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "FilerFragment.getView setIconThread.works_offer setMediaFileInfo " + path);
							setIconThread.works_offer(new QueueWorkerThread.IWork() {
								@Override
								public void work() {
									try {
										Log.d(TAG, "FilerFragment.work start setMediaFileInfo start " + path);
										setMediaFileThumbnail(appContext, imageView, position);
									} catch (Exception e) {
										e.printStackTrace();
									}
									Log.d(TAG, "FilerFragment.work setMediaFileInfo end " + path);
								}
								@Override
								public boolean canStop() {
									return true;
								}
							});
						}
					});
					// The spinner is wanted only when a thumbnail job was queued for this row.
					shouldStartAnim = true;
				}
			} else {
				if(resumeInfo.getAudioIconImageFlag()) {
					imageView.setImageResource(R.drawable.only_music_indicator);
				} else {
					imageView.setImageResource(R.drawable.warning_icon);
				}
			}
			if(shouldStartAnim) {
				// Waits for layout so the view has a real width and height to use as the rotation
				// pivot; the listener removes itself on its first call.
				imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver vto = imageView.getViewTreeObserver();
						vto.removeOnGlobalLayoutListener(this);
						// Re-reads the persisted state at layout time, because the queued job may
						// already have stored an icon or set the no-icon flag; in that case no
						// spinner starts.
						final ResumeManager resumeInfo = new ResumeManager(imageView.getContext().getApplicationContext(), path);
						Bitmap bmpTest = resumeInfo.getIconImage();
						boolean hasIconBmp = bmpTest != null;
						if(resumeInfo.getNoIconImageFlag() == false && hasIconBmp == false) {
							if(path.compareTo((String)imageView.getTag()) == 0) {
								imageView.setImageResource(R.drawable.loading_indocator);
								Random rnd = new Random();
								int startAngle = 0;
								int endAngle = 360;
								// Picks one of three start phases. For example, rand 1 rotates
								// from 180 to 540 degrees, while rand 2 keeps 0 to 360.
								int rand = rnd.nextInt(3);
								switch(rand) {
								case 0: startAngle =  90; endAngle =  90+360; break;
								case 1: startAngle = 180; endAngle = 180+360; break;
								case 2: break;
								}
								RotateAnimation rotateAnimation = new RotateAnimation(startAngle,endAngle, imageView.getWidth() / 2, imageView.getHeight() / 2);
								rotateAnimation.setInterpolator(new LinearInterpolator());
								// One full turn per second, repeated until clearAnimation is
								// called.
								rotateAnimation.setDuration(1*1000);
								rotateAnimation.setRepeatCount(Animation.INFINITE);
								imageView.startAnimation(rotateAnimation);
							}
						} else {
							imageView.clearAnimation();
							imageView.setAnimation(null);
						}
					}
				});
			} else {
				// Rows with no pending job stop any spinner left over from the file the row showed
				// before.
				imageView.clearAnimation();
				imageView.setAnimation(null);
			}
		}
		return view;
	}


	/**
	 * Runs on the setIconThread worker. It takes embedded cover art scaled by Common.getBitmap to
	 * the view's larger side, or else a video frame from ThumbnailUtils, and crops it to the view
	 * size with createIconBmp. On success it posts a task that caches, persists and shows the
	 * result. When no image results, it stores the no-icon flag and an audio flag, then posts the
	 * matching fixed icon.
	 */
	private void setMediaFileThumbnail(Context context, final ImageView imageView, int position) {
		Log.d(TAG, "FilerFragment.setMediaFileThumbnail start");
		try {
			File file = items.get(position);
			final String path = file.getAbsolutePath();
			//ＩＤが一致する限り実行する。
			if(path.compareTo((String)imageView.getTag()) == 0 && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
				pgmxNavigator nav = new pgmxNavigator();
				Bitmap bmp = null;
				boolean isAudioFile = false;
				try {
					nav.setDataSource(path, false);
					if(nav.isValid()) {
						byte[] jpeg_data = nav.GetCoverArtImageData();
						if(jpeg_data != null) {
							//取得できたデータを丸める
							bmp = Common.getBitmap(jpeg_data,  Math.max(imageView.getWidth(), imageView.getHeight()));
						} else {
							//動画データを読み込んでサムネイルを作る
							//Android APIのサムネイル作成を使う
							bmp = ThumbnailUtils.createVideoThumbnail(path, android.provider.MediaStore.Video.Thumbnails.MINI_KIND);
						}
						if(bmp != null) {
							// The last argument makes createIconBmp recycle the decoded bitmap,
							// which is why only its returned copy is used afterwards.
							bmp = createIconBmp(bmp, imageView.getWidth(), imageView.getHeight(), 0, 0, true);
							if(bmp != null) {
								final Bitmap bitmapToSave = bmp;
								handler.post(new Runnable() {
									@Override
									public void run() {
										//アイコンイメージをメモリキャッシュ
										if(bmpMap.containsKey(path)) {
											// The previous cached bitmap is recycled before the
											// new one takes its key.
											Bitmap prvBmp = bmpMap.get(path);
											if(prvBmp.isRecycled() == false) {
												prvBmp.recycle();
											}
											bmpMap.remove(path);
										}
										bmpMap.put(path, bitmapToSave);
										//アイコンイメージをレジュームデータとして保存
										final ResumeManager resumeInfo = new ResumeManager(FileListAdapter.this.context.getApplicationContext(), path);
										resumeInfo.putIconImage(bitmapToSave);

										// A row recycled for another file meanwhile keeps what it
										// shows; only this file's row gets the new thumbnail.
										String imagePath = (String) imageView.getTag();
										if(path.equals(imagePath)) {
											imageView.clearAnimation();
											imageView.setAnimation(null);
											imageView.setImageBitmap(null);
											imageView.setImageDrawable(null);
											imageView.setImageBitmap(bitmapToSave);
										}
									}
								});
							}
						}
					}
					// Reached when the navigator is invalid, no cover art or frame was obtained,
					// or the crop failed.
					if(bmp == null) {
						if(nav.isValid()) {
							if(nav.hasDuration()) {
								// A valid file that reports a duration but yields no image is
								// marked as audio; any other failure gets the warning icon.
								isAudioFile = true;
							}
						}

						final ResumeManager resumeInfo = new ResumeManager(imageView.getContext().getApplicationContext(), path);
						resumeInfo.setNoIconImageFlag(true);
						resumeInfo.setAudioIconImageFlag(isAudioFile);
						final boolean isAudioFilePost = isAudioFile;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Only a row still showing this file gets its icon.
								if(!path.equals(imageView.getTag())) return;
								imageView.clearAnimation();
								imageView.setAnimation(null);
								if(isAudioFilePost) {
									imageView.setImageResource(R.drawable.only_music_indicator);
								} else {
									imageView.setImageResource(R.drawable.warning_icon);
								}
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Released after the try block, so it runs even when an exception was caught.
				nav.release();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Center-crops source to the target aspect ratio and draws it scaled into a new ARGB_8888
	 * bitmap of widthToShow by heightToShow, masked by a rounded rectangle with radii rx and ry (0
	 * gives square corners). It returns null for a null source or when drawing throws. When
	 * releaseSource is set, source is recycled in the finally block on both paths.
	 */
	private Bitmap createIconBmp(Bitmap source, int widthToShow, int heightToShow, float rx, float ry, boolean releaseSource) {
		Bitmap outBmp = null;
		if(source == null) {
			return null;
		}
		try {
			RectF outerRect = new RectF(0, 0, widthToShow, heightToShow);
			outBmp = Bitmap.createBitmap(widthToShow, heightToShow, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(outBmp);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			c.drawARGB(0, 0, 0, 0);
			p.setColor(Color.BLACK);
			c.drawRoundRect(outerRect, rx, ry, p);
			// SRC_IN keeps the source's pixels only where the black rounded rectangle was drawn,
			// so the corners outside it stay transparent.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			int w, h, x, y;
			// A wider source is trimmed at its sides; for example, 1920x1080 into 100x100 gives
			// h=1080, w=1080, x=420. A taller source is trimmed at top and bottom; for example,
			// 480x640 into 100x50 gives w=480, h=240, y=200.
			if(((float)source.getWidth() / source.getHeight()) > ((float)widthToShow / heightToShow)) {
				h = source.getHeight();
				w = (int)((float)h * widthToShow / heightToShow);
				x = (source.getWidth() - w) / 2;
				y = 0;
				c.drawBitmap(source, new Rect(x,y, x+w, y+h), outerRect, p);
			} else {
				w = source.getWidth();
				h = (int)((float)w * heightToShow / widthToShow);
				x = 0;
				y = (source.getHeight() - h) / 2;
				c.drawBitmap(source, new Rect(x,y, x+w, y+h), outerRect, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			outBmp = null;
		} finally {
			if(releaseSource) {
				try{ source.recycle(); } catch (Exception e) {	e.printStackTrace(); };
			}
		}
		return outBmp;
	}
}
