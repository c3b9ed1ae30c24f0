package com.tellaro.buddhas.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseBooleanArray;
import android.widget.TextView;

import com.tellaro.buddhas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A list adapter binds one recycled ExpandableTextView to several rows; each row keeps its own
 * expanded state in the adapter's SparseBooleanArray.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableTextViewTest {

    @Test
    public void expandedStateStaysWithItsRow() {
        SparseBooleanArray status = new SparseBooleanArray();
        ExpandableTextView view = new ExpandableTextView(RuntimeEnvironment.getApplication());
        TextView toggle = view.findViewById(R.id.expand_collapse);

        view.setText("row three", status, 3);
        assertEquals("全文", toggle.getText().toString());
        toggle.performClick();
        assertFalse(status.get(3, true));
        assertEquals("收起", toggle.getText().toString());

        // Recycled for another row: that row is still collapsed.
        view.setText("row four", status, 4);
        assertEquals("全文", toggle.getText().toString());
        assertTrue(status.get(4, true));

        // Back on row three, it shows expanded again; a second tap collapses it.
        view.setText("row three", status, 3);
        assertEquals("收起", toggle.getText().toString());
        toggle.performClick();
        assertTrue(status.get(3));
    }
}
