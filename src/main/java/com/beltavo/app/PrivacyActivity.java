/*
 * Shows a consent screen before handing off to the app's entry activity, and skips the screen when
 * consent for the current policy version is already stored. onCreate first loads the texts and the
 * version from a JSON asset, whose path depends on an app id read from another asset. It then
 * either enters at once or inflates the layout and wires the agree and refuse buttons. Agreeing
 * writes the version into three preference files, so this class's own check and the DCLOUD_* keys
 * say the same thing. Refusing, by button or Back, opens a non-cancelable second dialog whose
 * refuse path ends the process.
 */
package com.beltavo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.simple.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PrivacyActivity extends Activity {
    /**
     * isAlreadyAgreed reads the DCLOUD_* file names and keys and markAgreed writes them, so a
     * change to any of them must be made on both sides or stored consent is no longer found.
     */
    private static final String DCLOUD_AGREE_KEY = "scok";
    private static final String DCLOUD_DISAGREE_KEY = "privacy_config_choose_disagree_uni_current_key";
    private static final String DCLOUD_PRIVACY_SP = "privacy_config_uni_sp_file";
    private static final String DCLOUD_SP_NAME = "pdr";
    private static final String DCLOUD_VERSION_KEY = "privacy_config_version_uni_current_key";
    /**
     * readAppId returns this literal when the control asset is missing or has no appid attribute,
     * and the config path is then built from it as it stands.
     */
    private static final String DEFAULT_APPID = "__UNI__XXXXXXX";
    private static final String KEY_AGREED_VERSION = "agreed_version";
    private static final String SP_NAME = "zr_privacy";

    private Dialog secondDialog;

    /**
     * These defaults stay in use for any key the JSON omits, or for all of them when the asset is
     * empty or cannot be parsed; loadPrivacyConfig runs before any view is bound.
     */
    private String privacyVersion = "1";
    /**
     * Only "template", compared case-insensitively, changes behaviour: onCreate then skips the
     * screen and enters directly.
     */
    private String prompt = "none";
    private String title = "用户协议与隐私政策";
    private String message = "感谢您使用示例优选。我们非常重视您的个人信息与隐私保护，请您在使用本应用前，仔细阅读并充分理解《用户协议》与《隐私政策》各条款内容。<br/><br/>为了向您提供商品浏览、下单支付、订单配送与售后服务，我们需要收集您的设备信息、订单信息、操作日志等个人信息；您可在「设置」中查看、变更、删除个人信息并管理授权。";
    private String agreeText = "同意并继续";
    private String refuseText = "暂不同意";
    private String secondTitle = "确认提示";
    private String secondMessage = "进入应用前，您需先同意《用户协议》与《隐私政策》，否则将退出应用。";
    private String secondAgreeText = "同意并继续";
    private String secondRefuseText = "退出应用";

    /**
     * enterApp sets this before starting the next activity and clears it if the start throws, so
     * repeated taps or both agree paths cannot start it twice.
     */
    private boolean entered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarStyle();
        // This must run before the consent check, because isAlreadyAgreed compares against
        // privacyVersion. For example, a stored "1" with a configured version of "2" shows the
        // screen again.
        loadPrivacyConfig();

        if ("template".equalsIgnoreCase(prompt) || isAlreadyAgreed()) {
            enterApp();
            return;
        }

        // The layout is inflated only on this path, so the skip path never builds the views.
        setContentView(R.layout.zr_activity_privacy);
        bindViews();
    }

    /** 状态栏浅色背景 + 深色图标 */
    private void setStatusBarStyle() {
        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#F2F3F5"));
        View decor = window.getDecorView();
        // The flag is assigned, not ORed, so it replaces any other system UI flags on the decor
        // view; together with the light background it gives dark status bar icons.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void bindViews() {
        TextView titleView = findViewById(R.id.zr_privacy_title);
        TextView messageView = findViewById(R.id.zr_privacy_message);
        TextView agreeView = findViewById(R.id.zr_privacy_agree);
        TextView refuseView = findViewById(R.id.zr_privacy_refuse);
        ImageView logoView = findViewById(R.id.zr_privacy_logo);
        logoView.setImageResource(R.drawable.zr_privacy_logo);

        titleView.setText(title);
        // The message is HTML, since it holds <br/>, so it goes through fromHtml;
        // LinkMovementMethod makes any anchor tags in configured text tappable.
        messageView.setText(fromHtml(message));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        agreeView.setText(agreeText);
        refuseView.setText(refuseText);

        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored before leaving, so the next launch passes isAlreadyAgreed even
                // if the process ends right after.
                markAgreed();
                enterApp();
            }
        });
        refuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecondConfirm();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so it cannot finish the activity this way; it either closes an
        // open second dialog or opens one.
        if (secondDialog != null && secondDialog.isShowing()) {
            secondDialog.dismiss();
        } else {
            showSecondConfirm();
        }
    }

    private void showSecondConfirm() {
        // This guard stops a second dialog from stacking on one already showing, and stops one
        // being built for an activity that is finishing.
        if (isFinishing() || (secondDialog != null && secondDialog.isShowing())) {
            return;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.zr_dialog_privacy_second, null);
        TextView titleView = content.findViewById(R.id.zr_second_title);
        TextView messageView = content.findViewById(R.id.zr_second_message);
        TextView agreeView = content.findViewById(R.id.zr_second_agree);
        TextView refuseView = content.findViewById(R.id.zr_second_refuse);
        titleView.setText(secondTitle);
        messageView.setText(fromHtml(secondMessage));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        agreeView.setText(secondAgreeText);
        refuseView.setText(secondRefuseText);

        // A new Dialog is built on each call, and the field keeps only the latest one so the guard
        // above and onBackPressed can test whether it is showing.
        secondDialog = new Dialog(this);
        secondDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        secondDialog.setContentView(content);
        // The dialog is not cancelable, so only its two buttons close it.
        secondDialog.setCancelable(false);
        Window window = secondDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is 86% of the screen width in pixels; for example, 1080 px gives
            // (int)(1080 * 0.86f) = 928 px. The height wraps the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.86f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAgreed();
                // The dialog is closed before enterApp finishes the activity.
                secondDialog.dismiss();
                enterApp();
            }
        });
        refuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secondDialog.dismiss();
                // Refusing here writes nothing, so the next launch shows the consent screen again.
                exitApp();
            }
        });
        secondDialog.show();
    }

    /**
     * Returns true when either source records consent for the current privacyVersion. Its own file
     * must hold exactly that version. Failing that, the DCLOUD_* files count when the agree key is
     * "1", the stored config version equals privacyVersion and the disagree int is 0.
     */
    private boolean isAlreadyAgreed() {
        SharedPreferences zr = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        String agreed = zr.getString(KEY_AGREED_VERSION, "");
        if (!TextUtils.isEmpty(agreed) && agreed.equals(privacyVersion)) {
            return true;
        }

        SharedPreferences dcloudConfig = getSharedPreferences(DCLOUD_PRIVACY_SP, MODE_PRIVATE);
        String configVersion = dcloudConfig.getString(DCLOUD_VERSION_KEY, "");
        int disagree = dcloudConfig.getInt(DCLOUD_DISAGREE_KEY, 0);
        SharedPreferences pdr = getSharedPreferences(DCLOUD_SP_NAME, MODE_PRIVATE);
        String dcloudAgree = pdr.getString(DCLOUD_AGREE_KEY, "");
        // For example, agree "1", config version "2" and disagree 0 pass when privacyVersion is
        // "2", but fail when it is "3", so the screen shows.
        if ("1".equals(dcloudAgree) && privacyVersion.equals(configVersion) && disagree == 0) {
            // The version is copied into the own file so later launches stop at the first check.
            // commit writes synchronously, and its boolean result is ignored.
            zr.edit().putString(KEY_AGREED_VERSION, privacyVersion).commit();
            return true;
        }
        return false;
    }

    /**
     * Writes consent to all three files: the own version, agree "1", the config version equal to
     * privacyVersion, and disagree reset to 0. The next isAlreadyAgreed then passes at its first
     * check.
     */
    private void markAgreed() {
        getSharedPreferences(SP_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_AGREED_VERSION, privacyVersion)
                .commit();

        getSharedPreferences(DCLOUD_SP_NAME, MODE_PRIVATE)
                .edit()
                .putString(DCLOUD_AGREE_KEY, "1")
                .commit();

        getSharedPreferences(DCLOUD_PRIVACY_SP, MODE_PRIVATE)
                .edit()
                .putString(DCLOUD_VERSION_KEY, privacyVersion)
                .putInt(DCLOUD_DISAGREE_KEY, 0)
                .commit();
    }

    private void enterApp() {
        if (entered) {
            return;
        }
        entered = true;
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            // The entry activity is named by class within this package and started as a
            // MAIN/LAUNCHER intent.
            launch.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
            startActivity(launch);
            finish();
            // Passing zero for both animations removes the transition to the entry activity.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            // If the start throws, the flag is cleared so a later tap can try again. The screen is
            // rebuilt because the skip path in onCreate never inflated it.
            entered = false;
            setContentView(R.layout.zr_activity_privacy);
            bindViews();
        }
    }

    private void exitApp() {
        // This finishes the task's activities, removes the task from recents, then ends the
        // process with status 0; nothing after System.exit runs.
        finishAffinity();
        finishAndRemoveTask();
        System.exit(0);
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String html) {
        // Null or empty input yields an empty Spanned.
        if (TextUtils.isEmpty(html)) {
            return Html.fromHtml("");
        }
        // On API 24 and up, the two-argument overload with FROM_HTML_MODE_LEGACY is used; older
        // versions keep the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Every failure is swallowed. A missing or empty asset returns early, and a parse error is
     * thrown before any field is assigned, so the built-in values stay.
     */
    private void loadPrivacyConfig() {
        try {
            String appId = readAppId();
            String json = readAsset("apps/" + appId + "/www/androidPrivacy.json");
            if (TextUtils.isEmpty(json)) {
                return;
            }
            JSONObject object = new JSONObject(json);
            // version and prompt fall back to fixed literals, while the texts fall back to their
            // current values.
            privacyVersion = object.optString("version", "1");
            prompt = object.optString("prompt", "none");
            title = object.optString("title", title);
            message = object.optString("message", message);
            agreeText = object.optString("buttonAccept", agreeText);
            refuseText = object.optString("buttonRefuse", refuseText);

            JSONObject second = object.optJSONObject("second");
            if (second != null) {
                secondTitle = second.optString("title", secondTitle);
                // Unlike the other keys, the second message replaces the default only when it is
                // non-empty, so an empty string in the JSON keeps the built-in text.
                String sm = second.optString("message", "");
                if (!TextUtils.isEmpty(sm)) {
                    secondMessage = sm;
                }
                secondAgreeText = second.optString("buttonAccept", secondAgreeText);
                secondRefuseText = second.optString("buttonRefuse", secondRefuseText);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses a regex, not an XML parser, to take the first appid="..." attribute; whitespace around
     * = is allowed and the value cannot contain quotes. For example, appid = "ABC" yields ABC. An
     * unreadable asset reads as "", the match fails and the default is returned.
     */
    private String readAppId() {
        try {
            String manifest = readAsset("data/dcloud_control.xml");
            Pattern pattern = Pattern.compile("appid\\s*=\\s*\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(manifest);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception ignored) {
        }
        return DEFAULT_APPID;
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8 only at the
     * end, so multibyte characters split across chunks are joined. Any error, including a missing
     * file, yields "", which callers treat as absent.
     */
    private String readAsset(String name) {
        try (InputStream inputStream = getAssets().open(name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }
}
