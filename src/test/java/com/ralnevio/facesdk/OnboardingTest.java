/*
 * Robolectric tests of the onboarding step on the capture screen. Each test launches
 * LivenessCaptureActivity through a Host, drives it by clicking its views, and checks three
 * things: what the screen shows, the statuses collected in host.notifications, and the results
 * collected in host.results. tearDown stops the Host's server. It also puts a fresh
 * OnboardingStyle back into the FaceSdk singleton, which outlives each test, so a style set by one
 * test cannot reach the next.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import l0.OnboardingStyle;
import l0.Settings;

import o0.AbortReason;
import o0.ColorKey;
import o0.Status;
import o0.Step;
import o0.TextKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import t0.SessionResult;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * JUnit makes a new OnboardingTest for every test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.server.stop();
        FaceSdk.getInstance().getCustomization().getOnboardingStyle().setValue(new OnboardingStyle());
    }

    @Test
    public void startOpensSessionAndLaysOutTheOval() {
        LivenessCaptureActivity activity = host.start(new Settings());
        assertEquals(View.VISIBLE, activity.views.onboarding.getRoot().getVisibility());
        assertEquals("Start", activity.views.onboarding.startButton.getText().toString());

        // The style is replaced after the screen is up, so the title checks show that the
        // onboarding view follows later changes to the style value, not only the value at launch.
        // The start button keeps "Start" because this style sets no text for it.
        OnboardingStyle style = new OnboardingStyle();
        style.texts.put(TextKey.ONBOARDING_SCREEN_TITLE_LABEL, "Hello");
        style.colors.put(ColorKey.ONBOARDING_SCREEN_TITLE_LABEL_TEXT, 0xFF00FF00);
        FaceSdk.getInstance().getCustomization().getOnboardingStyle().setValue(style);
        Host.waitUntil(() -> true);
        assertEquals("Hello", activity.views.onboarding.titleLabel.getText().toString());
        assertEquals(0xFF00FF00, activity.views.onboarding.titleLabel.getCurrentTextColor());
        assertEquals("Start", activity.views.onboarding.startButton.getText().toString());

        host.tapStart();
        // List equality checks both the order and that no other status was sent between tapping
        // Start and the new session.
        assertEquals(Arrays.asList(Status.START, Status.PREPARING, Status.NEW_SESSION), host.notifications);
        assertNotNull(FaceSdk.getInstance().sessionId);
        // The session id the SDK got from the service must be the one handed to the frame
        // processor's start model.
        assertEquals(FaceSdk.getInstance().sessionId, activity.frameProcessor.getStartModel().sessionId);
        // A positive oval width shows the face area was laid out once the session started.
        assertTrue(activity.views.faceAreaView.getOvalRectF().width() > 0);
        assertEquals("Look at the camera", ((TextView) activity.findViewById(R.id.hint_text)).getText().toString());

        // Launched without a serviceUrl extra, the screen uses the SDK's service.
        host.start(new Intent(host.app, LivenessCaptureActivity.class).putExtra("configuration", new Settings()));
        host.tapStart();
        // host.activity is read here rather than the local activity, which still refers to the
        // first screen.
        assertEquals(host.activity.frameProcessor.getStartModel().sessionId, FaceSdk.getInstance().sessionId);
    }

    @Test
    public void skippedOnboardingStartsAtOnce() {
        Settings settings = new Settings();
        settings.setSkipSteps(Step.ONBOARDING_STEP);
        LivenessCaptureActivity activity = host.start(settings);
        // Capture begins with no tap on Start: the wait ends once the activity stops ignoring
        // frames. The onboarding root is then INVISIBLE rather than GONE.
        Host.waitUntil(() -> !activity.frameIgnored);
        assertEquals(View.INVISIBLE, activity.views.onboarding.getRoot().getVisibility());
    }

    @Test
    public void closeOnOnboardingCancels() {
        LivenessCaptureActivity activity = host.start(new Settings());
        activity.views.onboarding.closeButton.performClick();
        Host.waitUntil(() -> !host.results.isEmpty());
        assertEquals(AbortReason.CANCELLED, ((SessionResult) host.results.get(0)).getError().getCode());
        assertTrue(activity.isFinishing());
        // Pausing and resuming the finishing activity must not bring it back.
        host.controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedStartDeliversOneError() {
        Settings settings = new Settings();
        // The service does not know this token, so the session start must fail.
        settings.setToken("unknown");
        host.start(settings).views.onboarding.startButton.performClick();
        Host.waitUntil(() -> !host.results.isEmpty());
        // Exactly one result must arrive for the refused start, and the SDK must no longer count
        // as active afterwards.
        assertEquals(1, host.results.size());
        assertEquals(AbortReason.SESSION_START_FAILED, ((SessionResult) host.results.get(0)).getError().getCode());
        assertFalse(FaceSdk.getInstance().active);
    }
}
