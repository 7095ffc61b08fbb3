/*
 * Robolectric tests that drive PrivacyActivity through each of its paths. On a first launch it
 * shows the consent screen. Agreeing writes consent into three preference stores and hands off to
 * the entry activity. Consent already stored for the current version skips the screen. Refusing,
 * or pressing back, opens a second dialog whose refuse button ends the process. The helpers below
 * are shared: launch() runs the full activity lifecycle, assertConsentStored() checks all three
 * stores, and assertEntryStarted() checks the hand-off, so tests that need prior consent write it
 * before calling launch().
 */
package com.beltavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.simple.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Each test launches PrivacyActivity as the launcher does, with the assets the app ships. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    /**
     * The tests store other values, such as "1", to stand for consent given to an older config.
     */
    private static final String VERSION = "2"; // the shipped androidPrivacy.json's version

    /**
     * setup() runs create, start, resume and visible, so any decision to skip the screen has
     * already queued its intent by the time this returns.
     */
    private static Activity launch() {
        return Robolectric.buildActivity(PrivacyActivity.class).setup().get();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * getNextStartedActivity pops the next queued start, and it must be a launcher-style MAIN
     * intent for the entry class. A pending enter animation of 0 means no enter animation resource
     * was set for the transition.
     */
    private static void assertEntryStarted(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("com.android.simple", started.getComponent().getPackageName());
        assertEquals("io.dcloud.PandoraEntry", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    /**
     * The getInt default of -1 tells a missing key apart from a stored 0; only an explicit 0 for
     * the disagree key passes.
     */
    private static void assertConsentStored() {
        assertEquals(VERSION, prefs("zr_privacy").getString("agreed_version", null));
        assertEquals("1", prefs("pdr").getString("scok", null));
        SharedPreferences config = prefs("privacy_config_uni_sp_file");
        assertEquals(VERSION, config.getString("privacy_config_version_uni_current_key", null));
        assertEquals(0, config.getInt("privacy_config_choose_disagree_uni_current_key", -1));
    }

    @Test
    public void showsScreenWithShippedConfig() {
        Activity activity = launch();
        // Equality on the visibility flags also proves that no other system UI flag was set
        // alongside the light status bar.
        assertEquals(0xFFF2F3F5, activity.getWindow().getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals("个人信息保护指引", text(activity, R.id.zr_privacy_title).getText().toString());
        TextView message = text(activity, R.id.zr_privacy_message);
        assertTrue(message.getText().toString().startsWith("欢迎使用示例优选！"));
        // Exactly one link span must be present, and LinkMovementMethod is needed for that span to
        // react to taps.
        assertEquals(1, ((Spanned) message.getText())
                .getSpans(0, message.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("同意", text(activity, R.id.zr_privacy_agree).getText().toString());
        assertEquals("不同意", text(activity, R.id.zr_privacy_refuse).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.zr_privacy_logo)).getDrawable());
        // Null here proves that the first-launch path started no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buttonKeepsItsXmlStyle() {
        ZrPrivacyButton agree = launch().findViewById(R.id.zr_privacy_agree);
        assertEquals(0xFFFFFFFF, agree.getCurrentTextColor());
        // 16sp is converted with the device's own metrics, and both sides are cast to int so float
        // rounding can't fail the comparison.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                agree.getResources().getDisplayMetrics());
        assertEquals((int) px, (int) agree.getTextSize());
        assertFalse(agree.isAllCaps());
        assertFalse(agree.getIncludeFontPadding());
        // A null state list animator and zero elevation mean no press animation or shadow
        // overrides the look set in XML.
        assertNull(agree.getStateListAnimator());
        assertEquals(0f, agree.getElevation(), 0f);
    }

    @Test
    public void agreeStoresConsentAndEntersOnce() {
        Activity activity = launch();
        View agree = activity.findViewById(R.id.zr_privacy_agree);
        agree.performClick();
        assertConsentStored();
        assertEntryStarted(activity);
        // A second click must start nothing, so the agree handler acts only once.
        agree.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ownStoredConsentSkipsWithoutInflating() {
        // commit() writes synchronously, so the value is on disk before launch() reads it.
        prefs("zr_privacy").edit().putString("agreed_version", VERSION).commit();
        Activity activity = launch();
        // An absent title means the layout was never inflated.
        assertNull(activity.findViewById(R.id.zr_privacy_title));
        assertEntryStarted(activity);
    }

    @Test
    public void runtimeConsentSkipsAndIsCopied() {
        // The runtime's own consent is the scok flag "1" plus a version key matching VERSION, and
        // the test shows it is copied into agreed_version.
        prefs("pdr").edit().putString("scok", "1").commit();
        prefs("privacy_config_uni_sp_file").edit()
                .putString("privacy_config_version_uni_current_key", VERSION).commit();
        Activity activity = launch();
        assertEntryStarted(activity);
        assertEquals(VERSION, prefs("zr_privacy").getString("agreed_version", null));
    }

    @Test
    public void consentForAnotherVersionOrWithDisagreeShowsScreen() {
        // Every store holds consent for version "1", which differs from VERSION, so none of them
        // counts.
        prefs("zr_privacy").edit().putString("agreed_version", "1").commit();
        prefs("pdr").edit().putString("scok", "1").commit();
        prefs("privacy_config_uni_sp_file").edit()
                .putString("privacy_config_version_uni_current_key", "1").commit();
        assertNotNull(launch().findViewById(R.id.zr_privacy_title));

        // The version now matches, but a disagree flag of 1 still forces the screen.
        prefs("privacy_config_uni_sp_file").edit()
                .putString("privacy_config_version_uni_current_key", VERSION)
                .putInt("privacy_config_choose_disagree_uni_current_key", 1).commit();
        assertNotNull(launch().findViewById(R.id.zr_privacy_title));
    }

    @Test
    public void refuseAndBackOpenOneSecondDialogAndBackClosesIt() {
        Activity activity = launch();
        activity.findViewById(R.id.zr_privacy_refuse).performClick();
        // getLatestDialog returns the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("温馨提示", ((TextView) dialog.findViewById(R.id.zr_second_title)).getText().toString());
        assertEquals("仍不同意并退出",
                ((TextView) dialog.findViewById(R.id.zr_second_refuse)).getText().toString());
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        // The dialog is 86% of the screen width, truncated; for example, 1080 px gives (int) 928.8
        // = 928.
        assertEquals((int) (screen * 0.86f), dialog.getWindow().getAttributes().width);

        // Refusing again while the dialog is showing must not open a second one.
        activity.findViewById(R.id.zr_privacy_refuse).performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The first back press only dismisses the dialog and leaves the activity running.
        activity.onBackPressed();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // With no dialog showing, back opens a new instance, taking the same route as refuse.
        activity.onBackPressed();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void secondDialogAgreeStoresConsentAndEnters() {
        Activity activity = launch();
        // Back alone is enough to open the second dialog.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.zr_second_agree).performClick();
        assertFalse(dialog.isShowing());
        assertConsentStored();
        assertEntryStarted(activity);
    }

    /** Thrown in place of the process ending, with the status it was asked for. */
    private static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void secondDialogRefuseWritesNothingAndExits() {
        Activity activity = launch();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The previous manager is restored in finally, so later code in the same JVM gets normal
        // exit behaviour even if an assertion fails.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // The empty override lets every other permission check pass, so only exit is
            // intercepted.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the process ends and carries the status
                // out through performClick.
                throw new ExitCalled(status);
            }
        });
        try {
            dialog.findViewById(R.id.zr_second_refuse).performClick();
            // This is reached only if the click returned normally, meaning no exit was attempted.
            fail("the process did not exit");
        } catch (ExitCalled e) {
            assertEquals(0, e.status);
        } finally {
            System.setSecurityManager(previous);
        }
        // The exit threw, so the click handler stopped there; the dismissal and finish checked
        // here must therefore have run before the exit call, and no consent was written.
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertNull(prefs("zr_privacy").getString("agreed_version", null));
        assertNull(prefs("pdr").getString("scok", null));
        // contains() checks that the key is absent entirely, not merely that it holds some other
        // value.
        assertFalse(prefs("privacy_config_uni_sp_file").contains("privacy_config_version_uni_current_key"));
    }

    @Test
    public void failedEntryStartRebuildsScreenAndRetries() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting a component that isn't registered throws, and
        // removing the entry activity makes the hand-off fail.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(
                new ComponentName(app, "io.dcloud.PandoraEntry"));
        Activity activity = launch();
        View agree = activity.findViewById(R.id.zr_privacy_agree);
        agree.performClick();
        // A new view instance on a still-running activity shows that the failure was caught and
        // the screen inflated again.
        assertFalse(activity.isFinishing());
        View rebuilt = activity.findViewById(R.id.zr_privacy_agree);
        assertNotSame(agree, rebuilt);
        assertEquals("同意", ((TextView) rebuilt).getText().toString());

        // Turning checks off lets the retried start succeed even though the component stays
        // removed.
        shadowOf(app).checkActivities(false);
        rebuilt.performClick();
        assertEntryStarted(activity);
    }
}
