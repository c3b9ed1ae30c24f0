/*
 * Checks that a recycled picture tile is resized when the adapter's group changes from one picture
 * to three.
 */
package com.tellaro.buddhas.tools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The picture tiles of a dynamic. */
@RunWith(RobolectricTestRunner.class)
public class DynamicImageAdapterTest {

    /** A group of one picture swapped for a group of three: the recycled tile takes the small size. */
    @Test
    public void swappedGroupResizesRecycledTiles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DynamicGroupObject one = new DynamicGroupObject();
        one.pic_list = new ArrayList<>(Arrays.asList("http://127.0.0.1/a.jpg"));
        DynamicGroupObject three = new DynamicGroupObject();
        three.pic_list = new ArrayList<>(Arrays.asList("http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg", "http://127.0.0.1/c.jpg"));
        DynamicImageAdapter adapter = new DynamicImageAdapter(activity, one);
        GridView grid = new GridView(activity);
        // The first tile is built for the one-picture group and then passed back as convertView,
        // as a GridView does when it recycles a view.
        View tile = adapter.getView(0, null, grid);
        adapter.updateImageData(three);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The expected width is the screen width times 230 over 750 in integer division; a
        // 750-pixel-wide screen gives 230.
        assertEquals(width * 230 / 750, adapter.getView(0, tile, grid).getLayoutParams().width);
    }
}
