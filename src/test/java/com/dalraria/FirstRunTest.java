package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunShowsPrivacyThenCustomerStep() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent privacy = shadowOf(first).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        PrivacyActivity policy = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        policy.findViewById(R.id.privacy_accept).performClick();
        assertEquals("0", AppPrefs.getString("FIRSTRUNNING", "1"));
        Intent back = shadowOf(policy).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("privacyReturn", false));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, login.customerLayout.getVisibility());
        assertEquals(View.GONE, login.usernameLayout.getVisibility());
        assertTrue(login.customerIdEdit.isShown());
        assertTrue(login.customerLoginButton.isShown());
    }
}
