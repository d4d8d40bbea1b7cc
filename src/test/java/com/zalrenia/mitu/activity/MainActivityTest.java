/*
 * Starts the main screen for a user with one album and checks the bottom tabs. The screen opens on
 * the album list, the follow tab swaps in the recent-follows fragment, and the gallery tab swaps
 * back, with the album grid showing again.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.fragment.GalleryListFragment;
import com.zalrenia.mitu.fragment.RecentFollowFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startsOnTheAlbumsAndTheTabsSwitchFragments() throws Exception {
        signIn("13800000001");
        api("AlbumServlet.do", "addAlbum");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        assertTrue(content(main) instanceof GalleryListFragment);
        // The grid's child count is the number of album views laid out: 1 for the one added album.
        idleUntil(() -> albums(main) == 1);

        main.findViewById(R.id.main_tab_follow).performClick();
        // The recent-follows fragment counts as shown once it is in the container and its flipper
        // displays child 2.
        idleUntil(() -> content(main) instanceof RecentFollowFragment
                && ((ViewFlipper) content(main).getView().findViewById(R.id.view_flipper)).getDisplayedChild() == 2);

        main.findViewById(R.id.main_tab_gallery).performClick();
        idleUntil(() -> content(main) instanceof GalleryListFragment && albums(main) == 1);
    }

    /**
     * Whatever fragment currently sits in the main_content container; the tab clicks replace it.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static int albums(MainActivity main) {
        return ((PullToRefreshStaggeredGridView) content(main).getView().findViewById(R.id.gallery_list_ptr))
                .getRefreshableView().getChildCount();
    }
}
