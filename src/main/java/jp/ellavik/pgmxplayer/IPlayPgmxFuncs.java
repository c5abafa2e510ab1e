/*
 * Lists the calls a fragment makes back into its hosting activity: switching screens or returning
 * to the file browser, reaching the current navigator and works-offer listener, wiring the cast
 * route button and route-unselected listener, and reading cast, crash and user-leave state.
 */
package jp.ellavik.pgmxplayer;

import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;

import jp.ellavik.pgmxplayer.cast.CastManager;
import jp.ellavik.pgmxplayer.cast.MediaRouterManager;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;

/**
 * What the fragments ask of the activity that hosts them.
 */
public interface IPlayPgmxFuncs {

    // 次の画面を表示する (null はファイラー)
    public void nextAction(String path);

    // ファイラーを表示する
    public void dispFiler();

    public PlayMenuFragment.WorksOfferListener getWorksOfferListener();

    public pgmxNavigator getCurrentNavigator();

    public void setMediaRouteButtonSelector(MediaRouteButton button);

    public MediaRouter.RouteInfo getRouteInfo();

    public void setOnRouteUnselectedListener(CastManager.OnRouteUnselectedListener onRouteUnselectedListener);

    public boolean isCrash();

    public boolean isUserLeave();

    public MediaRouterManager.CastStatus getCastStatus();
}
