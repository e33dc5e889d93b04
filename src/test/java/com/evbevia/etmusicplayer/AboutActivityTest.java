/*
 * Checks under Robolectric that the about screen starts live and that clicking its back button
 * finishes it. The isFinishing check before the click shows that the finish comes from the click
 * and not from setup.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbevia.etmusicplayer.Activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void backArrowFinishesTheScreen() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnGoBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
