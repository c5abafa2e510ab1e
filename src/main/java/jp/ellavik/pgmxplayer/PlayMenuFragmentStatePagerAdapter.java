/*
 * Builds the menu pager from a snapshot of the navigator. The constructor saves the navigator's
 * resume state and counts the possible Prev and Next jumps by stepping a clone. Positions run from
 * the farthest Prev page at 0, through the current page at getStartIndex, to the farthest Next
 * page. Each fragment gets the resume state, a direction and a step count from the current page.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import jp.ellavik.pgmxplayerlib.pgmxNavigator;
import jp.ellavik.pgmxplayerlib.pgmxNavigator.EPGMXNavigationMenuObjectActionSummary;

/**
 * The menu pager: one PlayMenuFragment for each page reachable from the current page through
 * the Prev and Next action summaries.
 */
public class PlayMenuFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private final byte[] resumeInfo;
    private int prevCount = 0;
    private int nextCount = 0;

    public PlayMenuFragmentStatePagerAdapter(FragmentManager fm, Context context, pgmxNavigator navigator) {
        super(fm);
        resumeInfo = navigator.CreateResumeStateInfo();
        prevCount = countPages(navigator, EPGMXNavigationMenuObjectActionSummary.PGMXNavigationMenuObjectActionSummary_JumpMenuPage_Prev);
        nextCount = countPages(navigator, EPGMXNavigationMenuObjectActionSummary.PGMXNavigationMenuObjectActionSummary_JumpMenuPage_Next);
    }

    // 指定方向に移動できるページ数
    private static int countPages(pgmxNavigator navigator, EPGMXNavigationMenuObjectActionSummary actionSummary) {
        int count = 0;
        // Counting steps the clone, which is released afterwards; if no clone can be made, the
        // count stays 0.
        pgmxNavigator clone = pgmxNavigator.GetCloneInstance(navigator.getPointer());
        if (clone != null) {
            while (clone.hasActionSummary(actionSummary)) {
                clone.SendOperationActionSummary(actionSummary);
                count++;
            }
            clone.release();
        }
        return count;
    }

    public int getStartIndex() {
        return prevCount;
    }

    @Override
    public Fragment getItem(int position) {
        PlayMenuFragment fragment = new PlayMenuFragment();
        // Example: prevCount 2 and nextCount 1 give 4 pages. Position 0 is 2 steps Prev and 1 is 1
        // step Prev. Position 2 is 0 steps, the current page itself, built with Next. Position 3
        // is 1 step Next.
        if (position < prevCount) {
            fragment.setParams(resumeInfo, EPGMXNavigationMenuObjectActionSummary.PGMXNavigationMenuObjectActionSummary_JumpMenuPage_Prev, prevCount - position, position);
        } else {
            fragment.setParams(resumeInfo, EPGMXNavigationMenuObjectActionSummary.PGMXNavigationMenuObjectActionSummary_JumpMenuPage_Next, position - prevCount, position);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // The +1 is the current page.
        return prevCount + 1 + nextCount;
    }
}
