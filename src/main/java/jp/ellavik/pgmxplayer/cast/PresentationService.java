/*
 * Cast remote-display service that shows a single presentation window on the receiver's display
 * and lets the rest of the app switch what that window shows. The Cast framework calls
 * onCreatePresentation and onDismissPresentation. createPresentation replaces any existing window
 * with a PgmxScreenPresentation inflated from cast_screen_layout. The static entry points look up
 * the running instance through getInstance and do nothing when there is no service or no
 * presentation, so callers may invoke them at any time. The instance getters hand out views from
 * the current presentation, or null while none exists.
 */
package jp.ellavik.pgmxplayer.cast;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import jp.ellavik.pgmxplayer.MediaView;
import jp.ellavik.pgmxplayer.R;

public class PresentationService extends CastRemoteDisplayLocalService {

	//  表示スクリーンのモード
	public enum ScreenMode{
		STANDBY,
		MENU,
		MOVIE,
	};
	
	private static final String TAG = PresentationService.class.toString();
	/**
	 * Starts as STANDBY and changes only when inner_initScreen runs with a presentation present.
	 */
	private ScreenMode screenMode = ScreenMode.STANDBY;
	
	//  スクリーンモード取得
	public ScreenMode getScreenMode()
	{
		return screenMode;
	}
	
	//  インスタンス取得
	public static PresentationService getInstance()
	{
		// Casts the base service's running instance to this class. Callers get null both when no
		// service runs and when no presentation or media view exists, so a non-null result always
		// has a MediaView.
		PresentationService inst = (PresentationService)CastRemoteDisplayLocalService.getInstance();
		
		if(inst != null)
		{
			if(inst.getMediaView() == null)
			{
				inst = null;
			}
		}
		return inst;
	}
	
	//  生成
	@Override
	public void onCreate() {
		super.onCreate();
	}

	//  スクリーン生成
	@Override
	public void onCreatePresentation(Display display) {
		createPresentation(display);
	}

	//  スクリーン終了
	@Override
	public void onDismissPresentation() {
		dismissPresentation();
	}

	//  スクリーンダイアログクラス
	private CastPresentation mPresentation = null;

    //  モーション再生スクリーン
	@SuppressWarnings("deprecation")
	private class PgmxScreenPresentation extends CastPresentation {
		private final String TAG = "FirstScreenPresentation";
		public PgmxScreenPresentation(Context context, Display display) {
			super(context, display);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cast_screen_layout);
		}
		@Override
		protected void onStart()
		{
			super.onStart();
		}
		@Override
		protected void onStop()
		{
			super.onStop();
		}
		
		public View getStandbyView()
		{
			return findViewById(R.id.standbyView);
		}
		
		public MediaView getMediaView()
		{
			return (MediaView)findViewById(R.id.mediaView);
		}
		
		public SurfaceHolder getVideoSurfaceHolder()
		{
			return ((SurfaceView)findViewById(R.id.videoView)).getHolder();
		}
		
		public ImageView getOverlappedView()
		{
			return (ImageView)findViewById(R.id.overlappedImage);
		}
		
		public ImageView getMenuObjectView()
		{
			return (ImageView)findViewById(R.id.menuObjectImage);
		}
		
		public View getPlayIndicatorView()
		{
			return findViewById(R.id.playIndicatorView);
		}
		
		public void clearSurface()
		{
			// Replaces the video SurfaceView with a fresh one that has the same id and layout
			// params. Later lookups by R.id.videoView, including getVideoSurfaceHolder, then
			// return the new surface.
			SurfaceView videoView = (SurfaceView)findViewById(R.id.videoView);
			ViewGroup parentView = (ViewGroup)findViewById(R.id.videoParentView);
			//  ペアレントのビューを削除し、サーフェスビューを新規作成
			parentView.removeAllViews();
			// The removed view still holds its layout params, so the new view takes the same
			// position and size.
			RelativeLayout.LayoutParams lpOriginal =(RelativeLayout.LayoutParams) videoView.getLayoutParams();
			SurfaceView newView = new SurfaceView(getContext());
			newView.setId(R.id.videoView);
			newView.setLayoutParams(lpOriginal);
			parentView.addView(newView);
			
			//  ムービー表示を見えなくする
			MediaView media = (MediaView)findViewById(R.id.mediaView);
			// Hiding the media view after a surface reset leaves nothing visible from the old
			// video.
			media.setVisibility(View.INVISIBLE);
		}
	};
	//  スクリーン作成
	private  void createPresentation(Display display) {
		// Dismissing first keeps at most one presentation, so a repeated onCreatePresentation
		// replaces the old window.
		dismissPresentation();

		mPresentation = new PgmxScreenPresentation(this, display);
		try {
			mPresentation.show();
		} catch (WindowManager.InvalidDisplayException ex) {
			Log.e(TAG, "Unable to show presentation, display was removed.", ex);
			// If the display vanished, mPresentation returns to null, so getInstance yields null
			// and the static helpers become no-ops.
			dismissPresentation();
		}
	}

	//  スクリーン破棄
	private void dismissPresentation() {
		if (mPresentation != null) {
			mPresentation.dismiss();
			mPresentation = null;
		}
	}

	//  スクリーンの初期化
	public static void InitScreen(ScreenMode mode)
	{
		Log.d(TAG,"PresentationService.InitScreen called mode = " + mode);
		PresentationService inst = PresentationService.getInstance();
		if(inst != null)
		{
			inst.inner_initScreen(mode);
		}
	}
	
	private void inner_initScreen(ScreenMode mode)
	{
		if (mPresentation != null) {
			// mPresentation is only ever assigned a PgmxScreenPresentation in this class.
			PgmxScreenPresentation screen = (PgmxScreenPresentation)mPresentation;
			View vwStandby, vwMovie, vwMenuObject, vwPlayIndicator;
			vwStandby = screen.getStandbyView();
			vwMovie = screen.getMediaView();
			vwMenuObject = screen.getMenuObjectView();
			vwPlayIndicator = screen.getPlayIndicatorView();
			
			//  各モードの表示非表示
			switch(mode){
			case MENU:
				// In MENU the media view and the menu object overlay are shown. In MOVIE the media
				// view stays INVISIBLE but keeps its layout space, while the play indicator shows.
				vwStandby.setVisibility(View.GONE);
				vwMovie.setVisibility(View.VISIBLE);
				vwMenuObject.setVisibility(View.VISIBLE);
				vwPlayIndicator.setVisibility(View.GONE); 	
				break;
			case MOVIE:
				vwStandby.setVisibility(View.GONE);
				vwMovie.setVisibility(View.INVISIBLE);
				vwMenuObject.setVisibility(View.GONE);
				vwPlayIndicator.setVisibility(View.VISIBLE);	//  一時的に見える
				break;
			case STANDBY:
				// STANDBY only reveals the standby view. Every other view keeps whatever
				// visibility the previous mode gave it.
				vwStandby.setVisibility(View.VISIBLE);
				break;
			}
			
			//  モード保持
			screenMode = mode;
		}
	}
	
	//  再生インジケーター更新
	public static void UpdatePlayIndicator(boolean isPlay, boolean isEnable)
	{
		Log.d(TAG,"PresentationService.UpdatePlayIndicator called isPlaying = " + isPlay);
		PresentationService inst = PresentationService.getInstance();
		if(inst != null)
		{
			inst.inner_UpdatePlayIndicator(isPlay, isEnable);
		}
	}
	
	public void inner_UpdatePlayIndicator(boolean isPlaying, boolean isEnable)
	{
		if(mPresentation != null)
		{
			PgmxScreenPresentation screen = (PgmxScreenPresentation)mPresentation;
			
			ImageView indicator = (ImageView)screen.getPlayIndicatorView().findViewById(R.id.playIndicatorImage);
			
			if(isEnable == true)
			{
				//  アニメーション前に表示復帰
				indicator.setAlpha(1f);
				
				//  アニメーション前の画像更新
				if(isPlaying == true)
				{
					indicator.setImageResource(R.drawable.play_indicator);
					// Play fades from opaque to clear over 500 ms right away. Pause holds fully
					// visible for a 500 ms offset and then fades over 500 ms, 1000 ms in all.
					// setFillAfter keeps the icon transparent once the fade ends.
					AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
					animation.setDuration(500L);
					animation.setFillAfter(true);
					indicator.setAnimation(animation);
				}else{
					indicator.setImageResource(R.drawable.pause_indicator);
					AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
					animation.setStartOffset(500L);
					animation.setDuration(500L);
					animation.setFillAfter(true);
					indicator.setAnimation(animation);
				}
				//  表示更新(アニメーション実行)
				indicator.setVisibility(View.GONE);
				indicator.setVisibility(View.VISIBLE);
			}else{
				//  indicator非表示
				indicator.setAnimation(null);
				indicator.setVisibility(View.GONE);
			}
		}
	}
	//  ビューの取得
	public MediaView getMediaView()
	{
		// Each getter returns null while no presentation exists, for example before
		// onCreatePresentation or after a display error.
		return (mPresentation != null)?((PgmxScreenPresentation)mPresentation).getMediaView():null;
	}
	
	public SurfaceHolder getVideoSurfaceHolder()
	{
		return (mPresentation != null)?((PgmxScreenPresentation)mPresentation).getVideoSurfaceHolder():null;
	}
	
	public ImageView getOverlappedView()
	{
		return (mPresentation != null)?((PgmxScreenPresentation)mPresentation).getOverlappedView():null;
	}
	
	public ImageView getMenuObjectView()
	{
		return (mPresentation != null)?((PgmxScreenPresentation)mPresentation).getMenuObjectView():null;
	}
	
	public void clearSurface()
	{
		Log.d(TAG,"PresentationService.clearSurface called");
		if(mPresentation != null)
		{    	
			((PgmxScreenPresentation)mPresentation).clearSurface();
		}
	}
}
