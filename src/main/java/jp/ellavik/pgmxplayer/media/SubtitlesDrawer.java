/*
 * Renders subtitle entries onto an ImageView during playback. entryData queues parsed
 * SubtitlesData. update(iPTS) picks the entry active at that time, shifted by originTime, and sets
 * drawData to that entry or to its erase instance. draw() renders drawData into a view-sized ARGB
 * bitmap, either as wrapped text with an optional border or as scaled sub-pictures, and posts it
 * to the view through the handler. When the view size changes, the bitmap is released on the
 * handler thread, and isReleasing makes draw() skip until that has run. Entry times are 90 kHz
 * ticks, converted to microseconds before comparison.
 */
package jp.ellavik.pgmxplayer.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.ellavik.pgmxplayerlib.SubtitlesData;
import jp.ellavik.pgmxplayerlib.mkvDecode;

public class SubtitlesDrawer
{
	private final static String TAG = SubtitlesDrawer.class.toString();

	// 描画に使う Handler
	private Handler handler = null;

	// 現在処理中のデータ
	private SubtitlesData current = null;

	// 解析済みリスト
	private LinkedList<SubtitlesData> entries = new LinkedList<SubtitlesData>();

	// 現時点で描画するデータ
	private SubtitlesData drawData = null;

	// 描画ビュー
	private ImageView imageView = null;

	// 描画用 Bitmap
	private Bitmap bmp = null;
	/**
	 * Cached measured view size, re-read at the start of every draw(); while either is 0, nothing
	 * is rendered.
	 */
	private int view_width = 0;
	private int view_height = 0;

	// テキスト描画用パラメータ
	private SubtitlesTextParams textParams = new SubtitlesTextParams();

	// 時間軸補正 (μs)
	private long originTime = 0;

	// 直前の描画字幕の iPTS
	private long prev_iPTS = -1;
	
	/**
	 * Volatile so IsReleasing() can read it without the lock. It is set before the release is
	 * posted and cleared by that runnable, so repeated size mismatches post only one release.
	 */
	private volatile boolean isReleasing = false;

	/**
	 * The view may not be measured yet, so the size here can be 0. draw() and fill_transparent()
	 * post to handler without a null check.
	 */
	public SubtitlesDrawer(ImageView imageView, Handler handler) {
		this.imageView = imageView;
		this.handler = handler;
		view_width  = (imageView != null)? imageView.getMeasuredWidth()  : 0;
		view_height = (imageView != null)? imageView.getMeasuredHeight() : 0;
		Log.d(TAG, "SubtitlesDrawer.imageView init - " + view_width + ", " + view_height);
	}
	
	/**
	 * New params take effect only when an entry with a different iPTS is drawn, or after
	 * fill_transparent() or a resize resets prev_iPTS.
	 */
	public synchronized void setTextParams(SubtitlesTextParams params) {
		textParams = params;
	}

	/**
	 * Value in microseconds, added to the iPTS passed to update() before it is compared with entry
	 * times.
	 */
	public synchronized void setOriginTime(long originTime) {
		this.originTime = originTime;
	}

	/**
	 * prev_iPTS and the bitmap are left as they are, so the view keeps its last image until
	 * something else is posted.
	 */
	public synchronized void reset() {
		Log.d(TAG, "call reset");
		current = null;
		entries.clear();
		drawData = null;
	}

	/**
	 * Entries are appended in arrival order, and update() only looks at the head, so start times
	 * are expected to ascend. Data that fails to parse is dropped.
	 */
	public synchronized void entryData(byte data[], mkvDecode.TMPEG_ElementaryStreamType streamType) {
		SubtitlesData subtitlesData = new SubtitlesData();
		if (subtitlesData.parse(data, streamType))
			entries.offer(subtitlesData);
	}

	/**
	 * Example: an entry with iPTS 900000 and iDuration 270000 spans 10,000,000 to 13,000,000 µs,
	 * so it is active for any t in that range.
	 */
	public synchronized void update(long iPTS) {
		long t = iPTS + originTime;
		

		// 現在の時刻に対して有効なデータ選択
		while (true)
		{
			// Drops expired head entries, takes the first one that has started, and stops at one
			// that starts in the future. A taken entry leaves the queue and lives on only in
			// current.
			SubtitlesData data = entries.peek();
			if (data == null)
				break;

			long startUs = conv_90000toCurrentScale(data.iPTS);
			long endUs   = startUs + conv_90000toCurrentScale(data.iDuration);
			if (endUs <= t) {
				// 時間終了したデータは捨てる
				entries.poll();
			} else if (startUs <= t) {
				// 描画対象データ確定
				current = data;
				entries.poll();
				break;
			} else {
				// 現在の時間より後のデータなので、ここで選択を終える
				break;
			}
		}

		// current stays null until some entry has started; drawData is then left unchanged.
		if (current == null)
			return;
		
		// 現在描画時間に対しての消去/表示データ確定
		long startUs = conv_90000toCurrentScale(current.iPTS);
		long durationUs = conv_90000toCurrentScale(current.iDuration);
		// The else branch runs when t is earlier than the selected entry's start, for example when
		// a smaller iPTS or originTime is passed after the entry was chosen.
		if (startUs <= t) {
			if (t < startUs + durationUs)
				drawData = current;		// 描画データ
			else
				drawData = current.getEraseInstance();	// 消去データ
		} else {
			drawData = current.getEraseInstance();		// 消去データ
		}
	}
	
	public boolean IsReleasing() {
		return isReleasing;
	}

	/**
	 * A bitmap whose size no longer matches the view is released on the handler thread rather than
	 * here.
	 */
	public synchronized void draw() {
		view_width  = (imageView != null)? imageView.getMeasuredWidth()  : 0;
		view_height = (imageView != null)? imageView.getMeasuredHeight() : 0;
		if (imageView != null && bmp != null) {
			if (view_width != bmp.getWidth() || view_height != bmp.getHeight()) {
				if(!isReleasing){
					isReleasing = true;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "SubtitlesDrawer.draw release");
							// Under the drawer's lock, so a draw on the playback thread never
							// uses the bitmap while it is recycled.
							synchronized (SubtitlesDrawer.this) {
								release();
								// Resetting to -1 makes the next draw() render the same drawData
								// again into a new bitmap of the new size.
								prev_iPTS = -1;
								isReleasing = false;
							}

							view_width  = (imageView != null)? imageView.getMeasuredWidth()  : 0;
							view_height = (imageView != null)? imageView.getMeasuredHeight() : 0;
							Log.d(TAG, "SubtitlesDrawer.imageView release - " + view_width + ", " + view_height);
						}
					});
				}
			}
		}
		// Waits for the posted release; bmp is then null and gets recreated at the new size.
		if (isReleasing)
			return;

		// Each entry is rendered once per iPTS value; -1 forces a redraw.
		if (drawData != null && prev_iPTS != drawData.iPTS) {
			if (imageView != null && view_width > 0 && view_height > 0) {
				if (bmp == null) {
					// Created once per view size and reused; each render clears it first.
					bmp = Bitmap.createBitmap(view_width, view_height, Bitmap.Config.ARGB_8888);
					Log.d(TAG, "SubtitlesDrawer.imageView draw - " + view_width + ", " + view_height);
				}
				Bitmap tempBmp = null;
				switch (drawData.streamType) {
				case MPEG_ElementaryStreamType_TextSubtitle:
				{
					if (drawData.text == null || drawData.text.length() <= 0)
						break;
					Canvas canvas = new Canvas(bmp);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// データの描画処理
					float textSize = view_height * (textParams.text_size_per / 100.0f);
					float margin = view_height * (textParams.margin_per / 100.0f);
					float listItem_y = view_height - margin;
					float border_size = textParams.border_size_per / 100.0f * textSize;
					float textWidth_max = view_width - margin * 2;
					// Keeps the measuring width positive when the margins exceed the view width.
					if (textWidth_max < 1) textWidth_max = 1;
					float textWidth_max_view = 0;

					// Paint の生成
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setTextSize(textSize);
					paint.setTextAlign(Align.LEFT);
					try {
						paint.setTypeface(textParams.getTypeface());
					} catch (Exception e) {
						// リソースが存在しない場合は標準フォントのまま(特に何もしない)
						e.printStackTrace();
					}

					// 行ごとに分解 + 幅調整
					List<String> listItems = new ArrayList<String>();
					{
						String text = drawData.text;
						text = text.replace("\r\n", "\n");		// \r\n→\n
						text = text.replace("\r", "\n");		// \r →\n
						// breakText gives how many characters fit. If a newline falls inside that
						// span, the line ends there and the newline is consumed. Otherwise, unless
						// it is the final chunk, the line breaks at the last space after index 0
						// and the space is consumed. Example: "ab cd" with room for four
						// characters gives "ab", then "cd". A word without spaces is cut mid-word.
						while (true) {
							// 幅に合う文字数を計算
							int charCount = paint.breakText(text, true, textWidth_max, null);
							if (charCount <= 0)
								break;		// 残りの文字なし

							// 1行分の文字列
							String item = text.substring(0, charCount);
							int index = item.indexOf("\n");
			                // A line break at index 0 gives an empty line.
			                if( index >= 0 ) {
			                	charCount = index + 1;
			                	item = item.substring(0, index);
			                } else if (charCount < text.length()) {
			                	// 最終文字でない場合
			                	int sp_idx = item.lastIndexOf(" ");	// スペースがあれば優先的に採用
		                        if (sp_idx > 0) {
		                        	charCount = sp_idx+1;
		                        	item = text.substring(0, sp_idx);
		                        }
			                }
			                listItems.add(item);

			                // 一番長い行を決定
			                float itemWidth = paint.measureText(item);
							if (textWidth_max_view < itemWidth)
								textWidth_max_view = itemWidth;
							
			                text = text.substring(charCount);
						}
					}

					// width は最長長さを使う
					float x = (view_width - textWidth_max_view) / 2;

					// 縁取り
					if (textParams.isUseBorder) {
						paint.setStrokeWidth(border_size);
						paint.setStrokeJoin(Join.ROUND);
						paint.setStrokeCap(Cap.ROUND);
						paint.setColor(textParams.border_color);
						paint.setStyle(Style.STROKE);

						// Lines are laid out bottom-up, each 1.2×textSize above the one below.
						// Once a baseline reaches y <= 0, that line and all lines above it are
						// skipped.
						for (int i=0; i<listItems.size(); i++) {
							String item = listItems.get(listItems.size() - i - 1);	// 後ろから処理
							float y = listItem_y - paint.descent() - i * (textSize * 1.2f);

							if (y <= 0)
								break;

							Path path = new Path();
							paint.getTextPath(item, 0, item.length(), x, y, path);
							path.setFillType(Path.FillType.WINDING);
							// Strokes narrow from border_size by step each pass. With textSize
							// 108, step is 5, and border 10.8 is drawn at widths 10.8, 5.8 and
							// 0.8.
							int step = (int)textSize / 20;		// 決め打ち
							if (step < 1) step = 1;
							for (int b=0; b<border_size; b+=step) {
								paint.setStrokeWidth(border_size - b);
								canvas.drawPath(path, paint);
							}
						}
					}

					// 塗りつぶし
					paint.setStrokeWidth(0);
					paint.setColor(textParams.text_color);
					paint.setStyle(Style.FILL);
					for (int i=0; i<listItems.size(); i++) {
						String item = listItems.get(listItems.size() - i - 1);	// 後ろから処理
						float y = listItem_y - paint.descent() - i * (textSize * 1.2f);

						if (y <= 0)
							break;

						Path path = new Path();
						paint.getTextPath(item, 0, item.length(), x, y, path);
						path.setFillType(Path.FillType.WINDING);
						canvas.drawPath(path, paint);
					}
					tempBmp = bmp;
				}
				break;

				case MPEG_ElementaryStreamType_PGMX_SubPicture:
				{
					if (drawData.pictures == null || drawData.pictures.picturelist.size() <= 0)
						break;

					// データの描画処理
					Canvas canvas = new Canvas(bmp);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					for (int i=0; i<drawData.pictures.picturelist.size(); i++) {
						SubtitlesData.PictureData pictureData = drawData.pictures.picturelist.get(i);
						if (pictureData.picture != null && !pictureData.picture.isRecycled()) {
							Rect src_rect = new Rect(0, 0, pictureData.width, pictureData.height);
							// Positions are scaled from the canvas_x/canvas_y space to the view.
							// Example: canvas 1920×1080 and view 960×540 map a 400×60 picture at
							// (100,900) to (50,450)-(250,480).
							int dst_x = (int)(pictureData.x * view_width  / drawData.pictures.canvas_x);
							int dst_y = (int)(pictureData.y * view_height / drawData.pictures.canvas_y);
							Rect dst_rect = new Rect(
									dst_x, dst_y,
									(int)(dst_x + pictureData.width  * view_width  / drawData.pictures.canvas_x),
									(int)(dst_y + pictureData.height * view_height / drawData.pictures.canvas_y));
							// The source picture is kept, since the same entry is drawn again
							// after a resize or fill_transparent.
							canvas.drawBitmap(pictureData.picture, src_rect, dst_rect, paint);
						}
					}
					tempBmp = bmp;
				}
				break;

				default:
					break;
				}
				// tmp is null for an unknown type or empty content, and setImageBitmap(null) then
				// clears the view. The recycled check covers a release that ran before this
				// runnable.
				final Bitmap tmp = tempBmp;
				handler.post(new Runnable() {
					public void run() {
						if (tmp == null || !tmp.isRecycled()) {
							imageView.setImageBitmap(tmp);
							Log.d(TAG, "draw - setImageBitmap");
						}
					}
				});
			}
			// Recorded even when nothing was rendered because the view had no size.
			prev_iPTS = drawData.iPTS;
			Log.d(TAG, "drawData.iPTS = " + drawData.iPTS);
		}
	}

	/**
	 * Clears the view on the handler thread and resets prev_iPTS, so the current drawData is
	 * rendered again on the next draw().
	 */
	public synchronized void fill_transparent() {
		prev_iPTS = -1;
		handler.post(new Runnable() {
			public void run() {
				if (imageView != null) {
					Log.d(TAG, "fill_transparent - setImageBitmap");
			        imageView.setImageDrawable(null);
			        imageView.setImageBitmap(null);
				}
			}
		});
	}

	/**
	 * Multiplies before dividing to keep precision and truncates, so 90000 ticks become 1,000,000
	 * µs and 45 ticks become 500 µs.
	 */
	private long conv_90000toCurrentScale(long iPTS) {
		return iPTS * 1000000 / 90000;
	}

	/**
	 * Not synchronized itself; the resize path calls it while holding the drawer's lock.
	 */
	public void release() {
		if (imageView != null) {
	        imageView.setImageDrawable(null);
	        imageView.setImageBitmap(null);
		}
		if (bmp != null) {
			if (bmp.isRecycled() == false)
				bmp.recycle();
			bmp = null;
		}
	}

	/**
	 * Sizes are percentages. typeface_family holds either one of the four constants or a font file
	 * path.
	 */
	public static class SubtitlesTextParams {
		public final static String TYPEFACE_DEFAULT		= "Typeface.DEFAULT";
		public final static String TYPEFACE_SERIF		= "Typeface.SERIF";
		public final static String TYPEFACE_SANS_SERIF	= "Typeface.SANS_SERIF";
		public final static String TYPEFACE_MONOSPACE	= "Typeface.MONOSPACE";
		public int text_size_per = 10;		// 文字サイズ(%) - ビューの高さに対する %
		public int text_color = Color.WHITE;	// 文字色
		public boolean isUseBorder = true;
		public int border_size_per = 10;	// 縁取りサイズ(%) - 文字サイズの % としています
		public int border_color = Color.BLACK;	// 縁取り色
		public int margin_per = 5;			// 左右下のマージン
		public String typeface_family = null;

		public SubtitlesTextParams() {
		}

		/**
		 * Falls back to Typeface.DEFAULT when typeface_family is null or the file fails to load.
		 */
		public Typeface getTypeface() {
			Typeface type = Typeface.DEFAULT;
			if (typeface_family != null) {
				if (typeface_family.compareTo(TYPEFACE_DEFAULT) == 0) {
					type = Typeface.DEFAULT;
				} else if (typeface_family.compareTo(TYPEFACE_SERIF) == 0) {
					type = Typeface.SERIF;
				} else if (typeface_family.compareTo(TYPEFACE_SANS_SERIF) == 0) {
					type = Typeface.SANS_SERIF;
				} else if (typeface_family.compareTo(TYPEFACE_MONOSPACE) == 0) {
					type = Typeface.MONOSPACE;
				} else {
					try {
						type = Typeface.createFromFile(typeface_family);
					} catch (Exception e) {
						// リソースが存在しない場合は標準フォントのまま(特に何もしない)
						e.printStackTrace();
					}
				}
			}
			return type;
		}

		/**
		 * Returns the bare file name only for a non-constant path that exists; returns null
		 * otherwise.
		 */
		public String getTypefaceFileName() {
			String name = null;
			if (typeface_family != null
				&& typeface_family.compareTo(TYPEFACE_DEFAULT) != 0
				&& typeface_family.compareTo(TYPEFACE_SERIF) != 0
				&& typeface_family.compareTo(TYPEFACE_SANS_SERIF) != 0
				&& typeface_family.compareTo(TYPEFACE_MONOSPACE) != 0) {
				try {
					File file = new File(typeface_family);
					if (file.exists())
						name = file.getName();
				} catch (Exception e) {
					// リソースが存在しない場合は何もしない
					e.printStackTrace();
				}
			}
			return name;
		}

		/**
		 * Compares by identity with the four built-in typefaces. Any other typeface, such as one
		 * from createFromFile, yields filePath, which getTypeface() turns back into a Typeface.
		 */
		public static String getTypefaceFamilyString(Typeface typeFace, String filePath) {
			String fileName = filePath;
			if (typeFace == Typeface.DEFAULT) {
				fileName = TYPEFACE_DEFAULT;
			} else if (typeFace == Typeface.SERIF) {
				fileName = TYPEFACE_SERIF;
			} else if (typeFace == Typeface.SANS_SERIF) {
				fileName = TYPEFACE_SANS_SERIF;
			} else if (typeFace == Typeface.MONOSPACE) {
				fileName = TYPEFACE_MONOSPACE;
			}
			return fileName;
		}
	}
}
