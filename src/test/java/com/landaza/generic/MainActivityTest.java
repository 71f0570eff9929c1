/*
 * Starts MainActivity against a freshly reset DnsManager and checks that the text view is already
 * showing the default server URL once setup returns.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.manager.DnsManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheServerUrl() throws Exception {
        // DnsManager keeps static state, so it is reset first in case another test left a cached
        // value.
        DnsManagerTest.freshDnsManager();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView placed the TextView as the only child of the content frame, so child 0 is
        // that view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView textView = (TextView) content.getChildAt(0);
        assertEquals("https://www.portal.example/", textView.getText().toString());
    }
}
