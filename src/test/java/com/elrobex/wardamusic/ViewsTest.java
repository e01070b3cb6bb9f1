/*
 * Tests small view classes and the Glide setup on a plain Activity. DetachingRecyclerView must
 * drop its adapter once removed from the window. AspectRatioImageView must keep its drawable's 2:1
 * shape within the space its autoMeasure flags let it use, capped by a share of a related
 * ancestor's size. The measure helper always gives the view a drawable of 200x100 before
 * measuring.
 */
package com.elrobex.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() {
        // Glide's own default is PREFER_RGB_565
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(activity), "decodeFormat"));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, null, null, null);
        list.setAdapter(adapter);
        root.addView(list);
        assertSame(adapter, list.getAdapter());

        root.removeView(list);
        // Removing the list from its window is what drops the adapter.
        assertNull(list.getAdapter());
    }

    // A 200x100 drawable measured in a view built with the given autoMeasure mode and specs
    private static int[] measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    private AspectRatioImageView view(String autoMeasure) {
        return new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.autoMeasure, autoMeasure).build());
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // With both flags and at most 300 each, the width takes 300 and the height follows as 300
        // / 2 = 150, which still fits.
        assertEquals("300x150", size(measure(view("heightFromWidth|widthFromHeight"), atMost(300), atMost(300))));
        // An exact width of 300 gives a height of 150.
        assertEquals("300x150", size(measure(view("heightFromWidth"), exactly(300), atMost(300))));
        // An exact height of 50 gives a width of 100.
        assertEquals("100x50", size(measure(view("widthFromHeight"), atMost(300), exactly(50))));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsRelatedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // Matches the relatedViewId given below, so this frame is the ancestor whose size caps the
        // view.
        ancestor.setId(R.id.recycler);
        // The 400x400 layout size is what the ratios of 0.5 are taken of.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoMeasure, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.relatedViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        ancestor.addView(view);

        // Half of 400 caps both sides at 200, so 200x100 fits without scaling.
        assertEquals("200x100", size(measure(view, atMost(300), atMost(300))));

        // An id that no ancestor has leaves the parent's space, up to the window's root
        activity.setContentView(ancestor);
        // After the frame becomes content and its id changes, the search finds no match up to the
        // window's root, so the view falls back to the parent's 300 and measures 300x150 again.
        ancestor.setId(R.id.music_controls);
        assertEquals("300x150", size(measure(view, atMost(300), atMost(300))));
    }

    private static String size(int[] size) {
        return size[0] + "x" + size[1];
    }
}
