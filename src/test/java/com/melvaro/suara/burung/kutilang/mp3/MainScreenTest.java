/*
 * Opens Audio541944 through AppHost at 360x640 dp and checks the toolbar title, one list row per
 * entry of the track title array, and the control bar's idle state. The rest measures
 * AspectRatioImageView. The measure helper builds one view from its adjust, referenceView and
 * optional widthRatio attributes, gives it a 200x100 drawable and places it in a 400x1000
 * FrameLayout carrying the referenced id; each case then compares the measured size as "WxH".
 */
package com.melvaro.suara.burung.kutilang.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main screen as the launcher opens it, and the header image's measuring rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {

    @Test
    public void launcherOpensTheTrackListAndAnIdleControlBar() throws Exception {
        Audio541944 screen = new AppHost().<Audio541944>launch(null).get();
        assertEquals("Suara Burung Kutilang", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio541944_track_titles);
        // The child count matching the title count means every row is attached at this screen
        // size.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        }
        View window = screen.getWindow().getDecorView();
        // With nothing chosen, the title reads "No track" and both times read 0:00.
        assertEquals("No track", text(window, R.id.track_title));
        assertEquals("0:00", text(window, R.id.time_current));
        assertEquals("0:00", text(window, R.id.time_total));
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, window.findViewById(id).getVisibility());
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Measures a 200x100 drawable in a view with the given attributes, under a 400x1000 ancestor. */
    private static String measure(String adjust, String widthRatio, int widthSpec, int heightSpec) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.referenceView, "@id/recycler");
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor's fixed 400 px width is what widthRatio scales; for example, 0.25 × 400 =
        // 100.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void headerImageKeepsItsAspectRatio() {
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // An exact width of 300 with the drawable's 2:1 ratio gives a height of 150.
        assertEquals("300x150", measure("width", null, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost));
        // An exact height of 150 gives a width of 300 by the same ratio.
        assertEquals("300x150", measure("height", null, atMost, MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY)));
        int square = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // In a 300x300 box the width limits first: 300 wide and 150 high fits, while 300 high
        // would need 600 wide.
        assertEquals("300x150", measure("width|height", null, square, square));
        // The cap of 0.25 × 400 = 100 wide gives 100x50, below the 300 the box allows.
        assertEquals("100x50", measure("width|height", "0.25", square, square));
        // A scroll container's unspecified height leaves the width as the only limit
        assertEquals("300x150", measure("width|height", null, square, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));

        // A reference that no ancestor carries sets no cap, up to the window's root
        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(window, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.25").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // No ancestor in this window has the recycler id, so the 0.25 ratio sets no cap and the
        // width stays at 300.
        window.setContentView(view, new ViewGroup.LayoutParams(300, 300));
        // Measuring the decor view reaches the image view through the window's own hierarchy.
        window.getWindow().getDecorView().measure(square, square);
        assertEquals(300, view.getMeasuredWidth());
    }
}
