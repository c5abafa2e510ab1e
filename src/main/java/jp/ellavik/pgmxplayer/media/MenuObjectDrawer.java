/*
 * Turns a menu page supplied by a pgmxNavigator into one composited overlay bitmap and hands it to
 * every attached ImageView. init wraps the navigator handle and records the menu size, highlight
 * start time and decode size limit; init_background then cuts a normal, selected and activated
 * bitmap for each menu object out of three full-page images, stores them by ID, and reads the
 * selected ID. draw paints each object's image for its current state onto a fresh canvas, swaps it
 * in as drawImage and recycles the previous one. release recycles everything and nulls the
 * navigator, which also stops a load in progress at its next check. The instance monitor guards
 * the map, the navigator, the views and drawImage; a static lock lets only one drawer load at a
 * time.
 */
package jp.ellavik.pgmxplayer.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import jp.ellavik.pgmxplayerlib.MenuObject;
import jp.ellavik.pgmxplayerlib.MenuPageInfo;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class MenuObjectDrawer {
    /**
     * Calling toString on a Class yields "class " followed by the fully qualified name, so the log
     * tag carries that prefix.
     */
    private static final String TAG = MenuObjectDrawer.class.toString();


    /**
     * Shared by every instance: initMenuObjects holds it for the whole load, so drawers never
     * decode their page images at the same time. The instance lock is taken only in short steps
     * inside it, so draw and release can run between those steps.
     */
    private static final Object commonlock = new Object();

    /**
     * Menu size in unscaled menu pixels, set in init; draw divides both by scale to size its
     * canvas.
     */
    private int srcWidth, srcHeight;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the runnables
     * posted by reset and fill_transparent run there, and that thread must have a Looper.
     */
    private Handler handler = new Handler();

    /**
     * Owns the per-object bitmaps: a replaced entry and every entry on release have their images
     * recycled through clearMenuObject.
     */
    private HashMap<String, MenuObject> entries = new HashMap<String, MenuObject>();   // ID をキーとした辞書

    private String selectedObjectID = null; // 現在選択中の MenuObject の ID
    private String activatedObjectID = null; // 現在押下中の MenuObject の ID


    /**
     * draw composes only while this set is non-empty; the last detach also releases drawImage.
     */
    private HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

    /**
     * Longest-side limit for decoded page images, set by init and passed to getBitmap.
     */
    private int imageMax = 0;
    /**
     * Last composed image; draw replaces it and recycles the previous one after the views have let
     * go of it.
     */
    private Bitmap drawImage = null;

    private int scale = 1; // 画像の縮小スケールを示す値

    /**
     * draw composes nothing while its startTime is below this; 0 lets highlights show from the
     * start.
     */
    private long highlightStartTime = 0;

    private pgmxNavigator navigator = null;

    public MenuObjectDrawer()
    {
    }


    public synchronized void AttachImageView(ImageView imageView)
    {
        // Detaching first clears the view and drops it from the set, and if it was the only view
        // drawImage is recycled, so attaching an already attached view resets it instead of adding
        // it twice.
        DetachImageView(imageView);

        imageViewSet.add(imageView);

        // ImageView が BitmapDrawable を持っている場合は、その Bitmap を描画用画像とする
        if ((imageView != null) && (imageView.getDrawable() != null) && (imageView.getDrawable() instanceof BitmapDrawable)) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            drawImage = drawable.getBitmap();
        }
    }
    /**
     * With bRecycleDrawImage false the reference is only dropped, leaving the bitmap usable for
     * whoever else still holds it.
     */
    public synchronized void DetachImageViewAll(boolean bRecycleDrawImage)
    {
        for(ImageView imageView : imageViewSet)
        {
            // Bitmap に null を指定して、リサイクル済みやメモリ解放されたものを指定しないようにする
            if(imageView != null) {
                imageView.setImageBitmap(null);
                imageView.setImageDrawable(null);
            }
        }
        imageViewSet.clear();

        if(bRecycleDrawImage) {
            clearDrawImage();
        }
        else
        {
            drawImage = null;
        }
    }

    public synchronized void DetachImageView(ImageView imageView)
    {
        // The one-argument form always recycles drawImage when the last view leaves.
        DetachImageView(imageView, true);
    }

    public synchronized void DetachImageView(ImageView imageView, boolean bRecycleDrawImage)
    {
        // The view is cleared even when it was never in the set; drawImage is touched only once
        // the set is empty.
        if(imageView != null) {
            imageView.setImageBitmap(null);
            imageView.setImageDrawable(null);
        }
        if(imageViewSet.contains(imageView))
        {
            imageViewSet.remove(imageView);
        }

        if(imageViewSet.size() == 0) {
            if (bRecycleDrawImage) {
                clearDrawImage();
            } else {
                drawImage = null;
            }
        }

    }
    public synchronized boolean isAttachImageView()
    {
        if(imageViewSet.size() > 0)
        {
            return true;
        }
        return false;
    }



    //********************************************************************************
    // DrawImage をクリアする
    //********************************************************************************
    private synchronized void clearDrawImage() {
        // The isRecycled check avoids recycling twice; drawImage is nulled in every case, so
        // getDrawImage then returns null.
        if(drawImage != null) {
            if(drawImage.isRecycled() == false) {
                drawImage.recycle();
            }
        }
        drawImage = null;
    }

    //********************************************************************************
    // 押下中の MenuObject の ID を設定する
    //********************************************************************************
    public synchronized void setActivatedObjectID(String ID) {
        // Takes effect on the next draw, where an activated match wins over a selected one; null
        // clears the pressed state.
        activatedObjectID = ID;
    }

    public synchronized boolean isPointInRect(String ID, int x, int y)
    {
        // Edges are inclusive, so an object at x 10 with width 20 accepts x from 10 through 30.
        // Coordinates are unscaled menu pixels; a null or unknown ID gives false.
        boolean result = false;
        if(ID != null) {
            for (MenuObject object : entries.values()) {
                if (ID.compareTo(object.ID) == 0) {
                    // このオブジェクトと一致するので x, y が範囲に含まれているか?
                    result = (object.x <= x && x <= (object.x + object.width)) && (object.y <= y && y <= (object.y + object.height));
                    if(result) {
                        // 見つかったので帰る
                        break;
                    }
                }
            }
        }
        return result;
    }

    public synchronized Rect getObjectRectFromPoint(int x, int y)
    {
        // Returns the first hit in HashMap order, so with overlapping objects which one wins is
        // not fixed; null when no object contains the point.
        Rect objectRect = null;

        for (MenuObject object : entries.values()) {
            if ((object.x <= x && x <= (object.x + object.width)) && (object.y <= y && y <= (object.y + object.height))) {
                objectRect = new Rect(object.x, object.y, object.x + object.width, object.y + object.height);
                break;
            }
        }
        return objectRect;
    }


    /**
     * Synchronized, because the loader and release change entries on other threads.
     */
    public synchronized boolean hasOnPressAction()
    {
        // True when any entry has a non-empty onPressActionId; an empty map gives false.
        boolean hasAction = false;
        for (MenuObject object : entries.values()) {
            hasAction = (object.onPressActionId != null && !object.onPressActionId.isEmpty());
            if(hasAction) {
                break;
            }
        }
        return hasAction;
    }


    public synchronized void init(long navigator, int maxSize) {
        // The long is a handle wrapped by setPointer. init must run before init_background, since
        // initMenuObjects and update do nothing while navigator is null.
        this.navigator = new pgmxNavigator();
        this.navigator.setPointer(navigator);

        //********************************************************************************
        // メニューのサイズを取得する
        //********************************************************************************
        srcWidth = this.navigator.GetMenuWidth();
        srcHeight = this.navigator.GetMenuHeight();

        MenuPageInfo menuPageInfo = this.navigator.GetCurrentMenuPageInfo();
        // The start time is used only when it falls inside the page duration, e.g. duration 5000
        // and start 2000 keep 2000, while a start of 5000 or more falls back to 0.
        if(menuPageInfo != null && menuPageInfo.duration > menuPageInfo.highlightStartTime)
        {
            highlightStartTime = menuPageInfo.highlightStartTime;
        }
        else
        {
            highlightStartTime = 0; // 時間指定が無い場合は最初からハイライト表示させる
        }

        this.imageMax = maxSize;
    }

    /**
     * Not synchronized as a whole so the long load does not block draw or release; any exception
     * is only printed, which can leave entries partly filled.
     */
    public void init_background() {
        try {

            initMenuObjects();

            update();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The returned bitmap is recycled by the next draw or by a recycling detach, so callers should
     * not keep it.
     */
    public synchronized Bitmap getDrawImage() {
        return drawImage;
    }




    //********************************************************************************
    // 保持している画像と navigator を解放する
    //********************************************************************************
    public synchronized void release()
    {
        Log.d(TAG, "call MenuObjectDrawer.release");

        // 画像は取得したものを削除する
        for(MenuObject object : entries.values()) {
            clearMenuObject(object);
        }
        entries.clear();

        // Nulling the navigator under the lock is what makes a running initMenuObjects stop at its
        // next check and add nothing more.
        navigator = null;   // navigator を外す
        DetachImageViewAll(true);
    }

    private void clearMenuObject(MenuObject object)
    {
        // MenuObject 内の image にメモリ解放しているものがあるかもしれないので
        // それ以外のものをリサイクルする
        if (null != object.normalImage && false == object.normalImage.isRecycled()) {
            object.normalImage.recycle();
            object.normalImage = null;
        }
        if (null != object.selectedImage && false == object.selectedImage.isRecycled()) {
            object.selectedImage.recycle();
            object.selectedImage = null;
        }
        if (null != object.activatedImage && false == object.activatedImage.isRecycled()) {
            object.activatedImage.recycle();
            object.activatedImage = null;
        }
    }

    private void initMenuObjects() {
        Log.d(TAG, "call MenuObjectDrawer.initMenuObjects");
        // A cheap unlocked check; the navigator is checked again under the lock before each use.
        if (null == navigator) return;

        synchronized (commonlock) {
            MenuObject objects[] = null;

            //********************************************************************************
            // オブジェクトリスト取得
            //********************************************************************************
            synchronized (this) {
                if (navigator == null) return;
                objects = navigator.GetCurrentMenuObjectList();
            }
            // A null list means the page has no objects, so nothing is decoded or added.
            if (objects != null) {

                //********************************************************************************
                // ノーマル選択状態画像取得
                //********************************************************************************
                byte[] NormalImage = null;
                synchronized (this) {
                    if (navigator == null) return;
                    NormalImage = navigator.GetCurrentMenuImageData(pgmxNavigator.EPGMXNavigationImageType.PGMXNavigationImageType_Normal);
                }

                if (NormalImage != null) {
                    Log.d(TAG, "call MenuObjectDrawer.initMenuObjects get Bitmap");
                    // コンテンツのバイナリから Bitmap を取得する
                    Bitmap normalBitmap = getBitmap(NormalImage, imageMax);
                    if (normalBitmap != null) {
                        // 作成した Bitmap をMenuObject 単位に設定する
                        for (MenuObject object : objects) {
                            // MEMO:リストのサイズが多いと時間がかかるので、絶えずつぎの Bitmap に行く前に navigator がクローズされていないかチェックする
                            synchronized (this) {
                                // Leaving early skips the remaining objects; the page bitmap is
                                // still recycled and the next locked check then returns.
                                if (null == navigator) break;
                            }
                            // 1枚の Bitmap からメニューオブジェクト単位の Bitmap を取得
                            object.normalImage = createMenuObjectBitmap(normalBitmap, object, scale);
                        }
                        normalBitmap.recycle();     // 切り出し後は不要なので、メモリから削除する
                        Log.d(TAG, "call MenuObjectDrawer.initMenuObjects recycle Bitmap");
                    }
                }

                //********************************************************************************
                // セレクト状態画像取得
                //********************************************************************************
                byte[] SelectedImage = null;
                synchronized (this) {
                    if (navigator == null) return;
                    SelectedImage = navigator.GetCurrentMenuImageData(pgmxNavigator.EPGMXNavigationImageType.PGMXNavigationImageType_Selected);
                }

                if (SelectedImage != null) {
                    Log.d(TAG, "call MenuObjectDrawer.initMenuObjects get Bitmap");
                    // コンテンツのバイナリから Bitmap を取得
                    Bitmap selectedBitmap = getBitmap(SelectedImage, imageMax);  // Bitmap を獲得

                    if (selectedBitmap != null) {
                        // 作成した Bitmap をMenuObject 単位に設定する
                        for (MenuObject object : objects) {
                            // MEMO:リストのサイズが多いと時間がかかるので、絶えずつぎの Bitmap に行く前に navigator がクローズされていないかチェックする
                            synchronized (this) {
                                if (null == navigator) break;
                            }
                            // 1枚の Bitmap からメニューオブジェクト単位の Bitmap を取得
                            object.selectedImage = createMenuObjectBitmap(selectedBitmap, object, scale);
                        }
                        selectedBitmap.recycle();     // 切り出し後は不要なので、メモリから削除する
                        Log.d(TAG, "call MenuObjectDrawer.initMenuObjects recycle Bitmap");
                    }
                }

                //********************************************************************************
                // 押下状態画像取得
                //********************************************************************************
                byte[] ActivatedImage = null;
                synchronized (this) {
                    if (navigator == null) return;
                    ActivatedImage = navigator.GetCurrentMenuImageData(pgmxNavigator.EPGMXNavigationImageType.PGMXNavigationImageType_Activated);
                }

                if (ActivatedImage != null) {
                    Log.d(TAG, "call MenuObjectDrawer.initMenuObjects get Bitmap");
                    // コンテンツのバイナリから Bitmap を取得
                    Bitmap activatedBitmap = getBitmap(ActivatedImage, imageMax);  // Bitmap を獲得

                    if (activatedBitmap != null) {
                        // 作成した Bitmap をMenuObject 単位に設定する
                        for (MenuObject object : objects) {
                            // MEMO:リストのサイズが多いと時間がかかるので、絶えずつぎの Bitmap に行く前に navigator がクローズされていないかチェックする
                            synchronized (this) {
                                if (null == navigator) break;
                            }
                            // 1枚の Bitmap からメニューオブジェクト単位の Bitmap を取得
                            object.activatedImage = createMenuObjectBitmap(activatedBitmap, object, scale);
                        }
                        activatedBitmap.recycle();     // 切り出し後は不要なので、メモリから削除する
                        Log.d(TAG, "call MenuObjectDrawer.initMenuObjects recycle Bitmap");
                    }
                }


                //********************************************************************************
                // すべての MenuObject について、dic に追加
                //********************************************************************************
                for (MenuObject object : objects) {
                    // MEMO:リストのサイズが多いと時間がかかるので、絶えずつぎの Object に行く前に navigator がクローズされていないかチェックする
                    // The map is written under the same lock as the navigator check, so draws and
                    // release never see it change and nothing is added after release.
                    synchronized (this) {
                        if (null == navigator) break;
                        // IDs must be unique: an earlier object under the same ID has its bitmaps
                        // recycled and is replaced by the new one.
                        if (entries.containsKey(object.ID)) {
                            // MEMO:ID をキーにしているので、重複してはいけない
                            // この場合ははじめにもっているマップの Bitmap をすべてリサイクルする
                            clearMenuObject(entries.get(object.ID));
                            entries.remove(object.ID);
                        }
                        entries.put(object.ID, object);
                    }
                }
            }
        }
    }

    // 画像の長辺が destWidth を超える場合は縮小してデコードし、そのスケールを scale に保持する
    private Bitmap  getBitmap(byte[] data, int destWidth) {
        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inJustDecodeBounds = true;
        // This bounds-only pass decodes no pixels; it only fills outWidth and outHeight. The
        // locals shadow the menu-size fields, which stay unchanged.
        BitmapFactory.decodeByteArray(data, 0, data.length, imageOptions);
        int srcWidth = imageOptions.outWidth;
        int srcHeight = imageOptions.outHeight;
        int srcMax = Math.max(srcWidth, srcHeight);
        // scale is a field and is only changed here, so it keeps the value from the last image
        // that needed shrinking; every later cut-out and the draw canvas are divided by that same
        // value, which assumes all three state images share one size. A decoder may round the
        // sample size down to a power of two, so scale is the smallest power of two above the
        // truncated ratio, e.g. a ratio of 2 gives 4, and the decode matches the cut-outs.
        if (destWidth < srcMax) {
            // 倍率を設定
            scale = Integer.highestOneBit(srcMax / destWidth) << 1;
            // 変換を行う
            imageOptions.inSampleSize = scale;
        }
        imageOptions.inJustDecodeBounds = false;            // サイズだけ取得したので、戻す

        // The full decode; BitmapFactory returns null when the data cannot be decoded, and callers
        // then skip that state.
        return BitmapFactory.decodeByteArray(data, 0, data.length, imageOptions);
    }

    private Bitmap createMenuObjectBitmap(Bitmap image, MenuObject menuObject, int scale) {
        Bitmap newImage = null;

        try {
            // Position and size are divided with integer truncation, e.g. x 101 and width 50 at
            // scale 2 cut from x 50 with width 25.
            int width = menuObject.width / scale;
            int height = menuObject.height / scale;

            // An object smaller than scale in either direction gets no image; a region outside the
            // page throws inside createBitmap, which is caught and also yields null.
            if (width > 0 && height > 0) {
                newImage = Bitmap.createBitmap(image, menuObject.x / scale, menuObject.y / scale, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newImage;
    }


    public synchronized void reset() {
        // release recycles every bitmap, nulls the navigator and detaches all views, so later
        // draws compose nothing until init and init_background run again.
        release(); // Bitmap を削除

        handler.post(new Runnable() {
            @Override
            public void run() {
                for(ImageView imageView : imageViewSet)
                {
                    imageView.setImageBitmap(null);
                }
            }
        });

    }


    public synchronized void update() {
        // After release this is a no-op, so the last fetched selection ID stays.
        if (navigator != null) {
            //********************************************************************************
            // 現在選択中の MenuObject の ID を取得する
            //********************************************************************************
            selectedObjectID = navigator.GetSelectedMenuObjectID();
        }
    }

    public String getSelectedObjectId()
    {
        // Unsynchronized read of the value last stored by update.
        return selectedObjectID;
    }

    public void draw(long startTime, boolean isNormalOnly) {
        //********************************************************************************
        // 複数のスレッドから呼ばれることを考慮して lock をかける
        //********************************************************************************
        synchronized (this){
            // With no entries, or before the highlight start time, bitmap stays null, so the views
            // are cleared and the previous image recycled; e.g. startTime 1000 with
            // highlightStartTime 2000 shows nothing.
            Log.d(TAG, "MenuObjectDrawer.draw called isNormalOnly = " + isNormalOnly);
            if (isAttachImageView() == true) {
                Bitmap bitmap = null;
                if (entries.size() > 0) {

                    // ハイライト開始時間以降のみ描画する
                    if (startTime >= highlightStartTime) {
                        // A new ARGB_8888 canvas per draw, sized to the scaled menu so it lines up
                        // with the scaled cut-outs.
                        bitmap = Bitmap.createBitmap(srcWidth / scale, srcHeight / scale, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // Areas not covered by a menu object stay fully transparent over the
                        // video.
                        canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);

                        Paint paint = new Paint();
                        paint.setFilterBitmap(true);

                        for (MenuObject object : entries.values()) {
                            Bitmap image = null;
                            // isNormalOnly forces the normal image for every object; otherwise
                            // activated beats selected, which beats normal.
                            if (!isNormalOnly && activatedObjectID != null && object.ID.compareTo(activatedObjectID) == 0) {
                                // activated  の時
                                image = object.activatedImage;
                            } else if (!isNormalOnly && selectedObjectID != null && object.ID.compareTo(selectedObjectID) == 0) {
                                // selected の時
                                image = object.selectedImage;
                            } else {
                                // normal の時
                                image = object.normalImage;
                            }

                            if (image != null) {
                                Rect srcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
                                // E.g. x 100, y 40, width 200, height 60 at scale 2 give 50, 20,
                                // 150, 50; filtering smooths the small stretch when truncation
                                // made the cut-out differ from this box.
                                Rect destRect = new Rect(object.x / scale, object.y / scale, (object.x + object.width) / scale, (object.y + object.height) / scale);
                                canvas.drawBitmap(image, srcRect, destRect, paint);
                            }
                        }
                    }

                }

                // drawImage is swapped before the views are updated so getDrawImage below already
                // returns the new image.
                Bitmap oldbitmap = drawImage;
                drawImage = bitmap;

                synchronized (this){

                    // 新しい描画用画像を各 ImageView に設定する
                    Iterator<ImageView> ite = imageViewSet.iterator();
                    while (ite.hasNext()) {
                        ImageView imageView = ite.next();
                        // Each view drops the old bitmap before it is recycled, so no view is left
                        // showing a recycled bitmap.
                        imageView.setImageBitmap(null);     // 一度ヌルをセットする
                        imageView.setImageDrawable(null);
                        imageView.setImageBitmap(getDrawImage());

                    }

                    // 以前の描画用画像をリサイクルする
                    if (oldbitmap != null && oldbitmap.isRecycled() == false) {
                        oldbitmap.recycle();
                    }

                }

            }
        }
    }

    public synchronized void fill_transparent()
    {
        // UI スレッドで各 ImageView の画像をクリアする
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<ImageView> ite = imageViewSet.iterator();
                while (ite.hasNext()) {
                    ImageView imageView = ite.next();
                    imageView.setImageBitmap(null);
                    imageView.setImageDrawable(null);
                }

            }
        });


    }

}
