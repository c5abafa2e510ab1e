/*
 * Connects the app to a Cast receiver and runs a remote-display service on the chosen device,
 * tracking the connection in a three-state status. init must run first. It gets the MediaRouter,
 * builds a selector for the receiver app id, and registers an internal callback that asks for
 * discovery. That callback forwards route events to the caller's callback and drives
 * startCastService. Status goes DISCONNECT → CONNECTING when a route is selected, CONNECTED when
 * the session starts, and back to DISCONNECT on a session error or when the route is unselected.
 * onResume restarts the service for the same device if none is running, and onDestroy unregisters
 * the callback.
 */
package jp.ellavik.pgmxplayer.cast;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.CastRemoteDisplayLocalService.NotificationSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Status;

public class MediaRouterManager {

	private final String TAG = MediaRouterManager.class.toString();
	
	//	キャストステータス
	public enum CastStatus{
		DISCONNECT,		//	未接続
		CONNECTED,		//	接続済み
		CONNECTING,		//	接続中
	};
	
	private MediaRouter mMediaRouter = null;
	private MediaRouteSelector mMediaRouteSelector = null;
	private MediaRouter.Callback mMediaRouterCallback = null;
	private CastDevice mCastDevice = null;
	private Activity mActivity = null;
	private Class notification_class = null;
	private Class<? extends CastRemoteDisplayLocalService> presentation_class = null;
	private String appId = null;
	/**
	 * Written from both the router callback and the service callbacks, and read only through
	 * getCastStatus.
	 */
	private CastStatus status = CastStatus.DISCONNECT;
	
	//	キャスト先スクリーンコールバック
	CastRemoteDisplayLocalService.Callbacks castCallbacks = null;
	
	//	キャスト状態取得
	public CastStatus getCastStatus()
	{
		return status;
	}
	
	//	キャストコールバック設定
	public void setCastCallbacks(CastRemoteDisplayLocalService.Callbacks castCallbacks)
	{
		this.castCallbacks = castCallbacks;
	}
	
	//	media router の取得
	public MediaRouter getMediaRouter()
	{
		return mMediaRouter;
	}
	
	//	media route selector の取得
	public MediaRouteSelector getMediaRouteSelector()
	{
		return mMediaRouteSelector;
	}
	
	//  media router の初期化
	public void init(Activity activity,
			Class notification_class,
			Class<? extends CastRemoteDisplayLocalService> presentation_class,
			String appId,
			MediaRouter.Callback callback)
    {
		//	transfer parameters
		this.mActivity = activity;
		this.notification_class = notification_class; 
		this.presentation_class = presentation_class;
		this.appId = appId;
		// The caller's callback is only reached through mMediaRouterCallback_parent, which checks
		// it for null. Passing null disables forwarding, but selecting a route still starts the
		// service.
		this.mMediaRouterCallback = callback;
		
		//  media router 準備
		mMediaRouter = MediaRouter.getInstance(activity);
		
		//  media route selector 作成
		mMediaRouteSelector = new MediaRouteSelector.Builder()
	        .addControlCategory(CastMediaControlIntent.categoryForCast(appId))
	        .build();
		
		//  親コールバックを登録し、デバイス検出を要求
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback_parent,
				MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}
	
	//  同じデバイスが選択されたままならキャストを再開する
	public void onResume()
	{
		Log.d(TAG,"MediaRouterManager.onResume called");
		
		//	リモートディスプレイ中でないことを確認
		if(!isRemoteDisplaying())
		{
			// Restarts only when the remembered device's id matches the device on the selected
			// route. After a session error mCastDevice is null, so nothing restarts.
			if(isCurrentDevice() == true)
			{
				if(mCastDevice != null)
				{
					startCastService(mCastDevice);
				}
			}
		}
	}
	
	//  onStart
	public void onStart()
	{
		Log.d(TAG,"MediaRouterManager.onStart called");
	}
	
	//	onStop
	public void onStop()
	{
		Log.d(TAG,"MediaRouterManager.onStop called");
	}
	
	//  コールバックの削除
	public void onDestroy()
	{
		Log.d(TAG,"MediaRouterManager.onDestroy called");
		
		//  media router のコールバック削除
		if(mMediaRouter != null)
		{
			mMediaRouter.removeCallback(mMediaRouterCallback_parent);
		}
	}

	//  リモートディスプレイ起動中か
	private boolean isRemoteDisplaying()
	{
		// The base service's getInstance is non-null while a remote-display service instance
		// exists.
		return (CastRemoteDisplayLocalService.getInstance() != null)?true:false;
	}
	
	//  エラーの場合の処理
	private void initError(Context context)
	{
		if(mMediaRouter != null)
		{
			// Selecting the default route moves selection off the Cast route. The router then
			// reports that route as unselected, and mMediaRouterCallback_parent stops the service
			// there.
			mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
		}
		
	}
	
	//  再接続時のデバイスIDが同じかどうか確認
	private boolean isCurrentDevice()
	{
		// Compares device ids rather than objects. It returns false when no device is remembered,
		// no route is selected, or the route's extras carry no CastDevice.
		RouteInfo route = getRouteInfo();
		CastDevice device = null;
		if((mCastDevice != null) && (route != null))
		{
			device = CastDevice.getFromBundle(route.getExtras());
			if(device != null)
			{
				if(device.getDeviceId().equals(mCastDevice.getDeviceId()) == true)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	//  サービスが動いているときに表示する通知
	private NotificationSettings createNotification()
	{
		Log.d(TAG,"MediaRouterManager.createNotification called");
		NotificationSettings settings = null;
		// Without a notification class the result is null, and that null is passed straight to
		// startService.
		if(notification_class != null)
		{
			Intent notificationIntent = new Intent(mActivity, notification_class);
			// Tapping the notification brings an existing instance of that activity to the front
			// instead of stacking a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent notificationPendingIntent =
	                PendingIntent.getActivity(mActivity, 0, notificationIntent, 0);
			
			settings = new NotificationSettings.Builder()
				.setNotificationPendingIntent(notificationPendingIntent)
				.build();
		}
		return settings;
	}
	
	//  リモートディスプレイの起動
	public void startCastService(CastDevice device)
	{
		//	既にリモートディスプレイ中の場合は選択中のルートからデバイスを取得
		if(isRemoteDisplaying())
		{
			// While a service is already running, the device is re-read from the selected route
			// and the argument is ignored.
			mCastDevice = CastDevice.getFromBundle(mMediaRouter.getSelectedRoute().getExtras());
		}
		else
		{
			// A null argument keeps the previously stored mCastDevice, which is how onResume can
			// pass the remembered device back in.
			if(device != null)
			{
				mCastDevice = device;
			}
		}
		
		try{
			CastRemoteDisplayLocalService.startService(
					mActivity,
					presentation_class,
					appId,
					mCastDevice,
					createNotification(),
					new CastRemoteDisplayLocalService.Callbacks(){
						@Override
						public void onRemoteDisplaySessionStarted(
								CastRemoteDisplayLocalService service) {
							//	サービス開始時実行
							Log.d(TAG,"MediaRouterManager.startCastDevice onServiceStarted called");
							// Here status is the outer field. In onRemoteDisplaySessionError the
							// parameter named status shadows it, so the outer class must be named
							// explicitly there.
							status = CastStatus.CONNECTED;
							if(castCallbacks != null)
							{
								castCallbacks.onRemoteDisplaySessionStarted(service);
							}
						}

						@Override
						public void onRemoteDisplaySessionError(Status status) {
							//	エラー時実行(dissmiss)
							MediaRouterManager.this.status = CastStatus.DISCONNECT;
							
							// The steps run in order: status is reset, the default route is
							// reselected, the device is forgotten so onResume will not retry it,
							// and then the caller's callback hears about the error.
							Log.d(TAG,"MediaRouterManager.startCastDevice onServiceError called : " + status.getStatusCode());
							initError(mActivity);
							mCastDevice = null;
							
							if(castCallbacks != null)
							{
								castCallbacks.onRemoteDisplaySessionError(status);
							}

						}

						@Override
						public void onServiceCreated(
								CastRemoteDisplayLocalService service) {
						}
						
					}
					);
		}catch (Exception e)
		{
				e.printStackTrace();
		}
	}
	
	//  rootinfo取得
	public RouteInfo getRouteInfo()
	{
		if(mMediaRouter != null)
		{
			// When nothing is being cast, this is normally the router's default route, not null.
			return mMediaRouter.getSelectedRoute();
		}else{
			return null;
		}
	}

	/**
	 * Returns true only for SUCCESS. Any other result shows Play services' error dialog for that
	 * code on the activity and returns false, so callers should skip Cast setup on false.
	 */
	public static boolean checkGooglePlayServices(Activity activity)
	{
		  int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		  switch (googlePlayServicesCheck) {
		    case ConnectionResult.SUCCESS:
		      return true;
		    default:
		      Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
		              googlePlayServicesCheck,
		              activity, 0);
		      dialog.setOnCancelListener(
		              new DialogInterface.OnCancelListener() {
		              @Override
		              public void onCancel(DialogInterface dialog) {
		              }
		            }
		      );
		      dialog.show();
		  }
		  return false;
	}
	
	//	コールバックの階層関係親用
	private MediaRouter.Callback mMediaRouterCallback_parent = new MediaRouter.Callback() {
		//	onRouteAdded
		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
			//	ルートが追加されたときのコールバック
			if (mMediaRouterCallback != null) {
				mMediaRouterCallback.onRouteAdded(router, route);
			}
		}
		
		//	onRouteRemoved
		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
			//	ルートが削除されたときのコールバック
			if (mMediaRouterCallback != null) {
				mMediaRouterCallback.onRouteRemoved(router, route);
			}
		}
		
		//	onRouteSelected
		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
			//	ルートが選択されたときのコールバック
			if (mMediaRouterCallback != null) {
				mMediaRouterCallback.onRouteSelected(router, route);
			}
			
			// A route with no extras, or extras without a CastDevice, leaves device null. That
			// sets DISCONNECT and starts nothing.
			Bundle bundle = route.getExtras();
			CastDevice device = null;
			if(bundle != null)
			{
				device = CastDevice.getFromBundle(bundle);
			}
			//	デバイス取得に成功した場合のみ接続開始
			if(device != null)
			{
				// Set before startCastService. It becomes CONNECTED only in
				// onRemoteDisplaySessionStarted, or DISCONNECT on a session error.
				status = CastStatus.CONNECTING;
				startCastService(device);
			}else{
				status = CastStatus.DISCONNECT;
			}
		}
		
		//	onRouteUnselected
		@Override
		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
			
			// The remote display ends with the route, and status is reset before forwarding, so
			// the caller's callback finds no service and reads DISCONNECT.
			CastRemoteDisplayLocalService.stopService();
			status = CastStatus.DISCONNECT;
			
			if (mMediaRouterCallback != null) {
				mMediaRouterCallback.onRouteUnselected(router, route);
			}
		}
	};
}
