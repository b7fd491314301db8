package com.lormevex.minute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSettingsItemAndEmptyStateWhenNoAppIsChecked() {
        MainActivity main = Host.startMain().get();

        assertEquals("Settings", shadowOf(main).getOptionsMenu().findItem(R.id.action_settings).getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.scroll_container).getVisibility());
    }
}
