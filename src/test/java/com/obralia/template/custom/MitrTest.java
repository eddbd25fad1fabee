/*
 * Drives the custom login flow. With custom_login set, the home screen's third tab starts the
 * login screen instead of the default one. That screen rejects an empty quota at once, rejects a
 * wrong quota after the server answers, and logs in on a matching pair. The profile screen then
 * loads from the logged-in session and is laid out tall so every row can be read. The @After step
 * clears the token and the setting so later tests start logged out with no custom login.
 */
package com.obralia.template.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.obralia.template.AppTestCase;
import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MitrTest extends AppTestCase {

    @After
    public void reset() {
        Connector.getInstance().setAccessToken(null);
        Config.getInstance().getConfig().custom_login = "";
    }

    /**
     * Types both fields and presses login; each call replaces the earlier text, so one screen can
     * be retried with new values.
     */
    static void fill(Activity a, String personalId, String quota) {
        ((EditText) a.findViewById(R.id.textField1)).setText(personalId);
        ((EditText) a.findViewById(R.id.textField2)).setText(quota);
        a.findViewById(R.id.loginButton).performClick();
    }


    @Test
    public void mitrLoginRefusesEmptyAndWrongThenShowsProfile() {
        // Setting this before launching is what routes the tab to the custom login screen.
        Config.getInstance().getConfig().custom_login = "MitrLogin";
        ActivityController<BaseActivity> home = BaseActivityTest.launch();
        ((TabLayout) home.get().findViewById(R.id.tab_layout)).getTabAt(2).select();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // The home screen is torn down as soon as its intent is captured, so only the login screen
        // stays alive.
        home.pause().stop().destroy();
        assertEquals(MitrLogin.class.getName(), intent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(MitrLogin.class, intent).setup().get();
        fill(login, "1100100000001", "");
        // This is asserted without waiting, so the empty-quota check happens before any request is
        // sent.
        assertEquals(login.getString(R.string.custom_login_err1), ShadowToast.getTextOfLatestToast());
        fill(login, "1100100000001", "Q9999");
        // A wrong quota is reported only after the asynchronous answer, hence the wait, and it
        // leaves no session.
        waitUntil(() -> login.getString(R.string.custom_login_err2).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Connector.getInstance().isLogin());

        fill(login, "1100100000001", "Q1001");
        // A matching pair closes the login screen, and that is the sign the session now exists.
        waitUntil(login::isFinishing);
        assertTrue(Connector.getInstance().isLogin());

        Activity profile = Robolectric.buildActivity(MitrProfileActivity.class).setup().get();
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.recycleView);
        // Five profile rows, the address header, then the seven address parts.
        waitUntil(() -> list.getAdapter().getItemCount() == 13);
        // A tall layout so that every row has a view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Rows 0 to 2 show the name, the personal id and the quota; row 5 is the address header
        // and row 6 holds the first address part.
        assertEquals("Ms.Alice Walker", text(list.getChildAt(0), R.id.detailLabel));
        assertEquals("1100100000001", text(list.getChildAt(1), R.id.detailLabel));
        assertEquals("Q1001", text(list.getChildAt(2), R.id.detailLabel));
        assertEquals("ที่อยู่", text(list.getChildAt(5), R.id.titleLabel));
        assertEquals("12", text(list.getChildAt(6), R.id.detailLabel));
    }
}
