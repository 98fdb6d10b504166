/*
 * Creates three stateless Android intents, each opening a screen where a failed check might be
 * fixed: a store listing, an app's settings page, or the date settings.
 */
package app.cache.db;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Builds the intents that may resolve a failed status check.
 */
final class IntentFactory {

    /**
     * @return the store page to install or update the package
     */
    static Intent newPackageIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /**
     * @return the package's settings page, to enable it
     */
    static Intent newDetailsSettingsIntent(String packageName) {
        // Uri.fromParts yields a "package:" URI with the name as its body and no fragment.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
    }

    /**
     * @return the date settings, to correct the clock
     */
    static Intent newDateSettingsIntent() {
        return new Intent(Settings.ACTION_DATE_SETTINGS);
    }
}
