/*
 * reqDownloadI18LanguageCfg only decides and schedules: the wait check runs on the caller's
 * thread, the download on TaskExecutor.
 */
package com.zallevan.client.config;

import android.text.TextUtils;

import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.util.Locale;

/**
 * The member's i18n language package: downloaded in the background and kept in the prefs, at most
 * once per LANGUAGE_PACKAGE_UPDATETIME seconds (the server's config, 0 when unset).
 */
public final class LanguageConfig {
    public static final String KEY_CONFIG = "I18N_LANGUAGE_CONFIG";
    public static final String KEY_TIME = "I18N_LANGUAGE_CONFIG_TIME";

    public static void reqDownloadI18LanguageCfg(String memberId) {
        long interval = 0;
        try {
            // The setting is in seconds: "3600" gives 3600000 ms; a non-number leaves 0, which
            // lets every call download.
            interval = Long.parseLong(Utils.getPreferences().getString("LANGUAGE_PACKAGE_UPDATETIME", "0").trim()) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // KEY_TIME is 0 before any download, making the elapsed time the whole epoch time, so a
        // first call passes for any normal interval.
        if (System.currentTimeMillis() - Utils.getPreferences().getLong(KEY_TIME, 0) < interval) {
            return;
        }
        TaskExecutor.getInstance().execute(() -> {
            try {
                String config = HttpApiDispatch.reqDownloadI18LanguageConfig(memberId, Locale.getDefault().getLanguage(), null);
                // An empty answer keeps the old package and leaves the time unstamped, so the next
                // call tries again.
                if (!TextUtils.isEmpty(config)) {
                    Utils.getPreferences().edit().putString(KEY_CONFIG, config)
                            .putLong(KEY_TIME, System.currentTimeMillis()).apply();
                }
            } catch (Throwable t) {
                // Failures are only logged; the saved package and time stay as they were.
                Log.info("LanguageConfig", "download failed " + t.getMessage());
            }
        });
    }
}
