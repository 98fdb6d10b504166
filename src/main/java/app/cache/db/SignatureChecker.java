/*
 * Decides whether the packages this app relies on are present, correctly signed, new enough and
 * enabled, and turns a failure into an exception. enforce calls checkStatus, which runs its checks
 * in a fixed order and returns the first failing status code. It uses matchCertificate to compare
 * a package's single signing certificate against the built-in byte arrays. enforce then maps the
 * code to an optional recovery Intent. The hash tables are filled once, during class
 * initialization, through toBytes.
 */
package app.cache.db;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import app.loader.NativeStrings;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Checks the signatures, version and enabled state of the packages this app depends on.
 */
public final class SignatureChecker {

    /**
     * Each entry is the byte form of a decoded string. Only this table is passed to
     * matchCertificate in checkStatus.
     */
    static final byte[][] releaseHashes = new byte[][] {
            toBytes(NativeStrings.decode("")),
            toBytes(NativeStrings.decode(""))};
    static final byte[][] debugHashes = new byte[][] {
            toBytes(NativeStrings.decode("")),
            toBytes(NativeStrings.decode(""))};
    static final byte[][] testHashes = new byte[][] {
            toBytes(NativeStrings.decode(""))};
    static final byte[][] partnerHashes = new byte[][] {
            toBytes(NativeStrings.decode("")),
            toBytes(NativeStrings.decode(""))};
    /**
     * Holds every entry from the release, debug, test and partner tables, in that order: with the
     * current sizes that is 2 + 2 + 1 + 2 = 7 entries.
     */
    private static final byte[][] allHashes;
    /**
     * Takes the first entry of the release, debug and partner tables, so those three tables must
     * each have at least one element.
     */
    private static final byte[][] primaryHashes;
    
    static final byte[][] platformHashes = new byte[][] {
            toBytes(NativeStrings.decode(""))};
    
    public static boolean strictMode = false;
    
    public static boolean debugAllowed = false;

    static boolean bypassed = false;
    
    private static int cachedStatus = -1;
    private static final Object lock = new Object();
    
    static {
        byte[][][] all = new byte[][][]{releaseHashes, debugHashes, testHashes, partnerHashes};
        
        // Sizes the combined array first, because Java arrays cannot grow while they are being
        // filled.
        int len = 0;
        for (byte[][] hashes : all) {
            len += hashes.length;
        }
        
        allHashes = new byte[len][];
        int i = 0;
        for (byte[][] hashes : all) {
            for (int j = 0; j < hashes.length; j++) {
                // Copies references to the inner arrays rather than the arrays' contents, so
                // allHashes shares its elements with the source tables.
                allHashes[i++] = hashes[j];
            }
        }

        primaryHashes = new byte[][]{
                releaseHashes[0],
                debugHashes[0],
                partnerHashes[0]
        };
    }

    /**
     * Runs the status check and throws if it fails.
     *
     * @param context the caller's Context
     * @throws ServiceException if the check fails and no intent can resolve it
     * @throws TimeoutException if the check fails and an intent that may resolve it is available
     */
    public static void enforce(final Context context) throws ServiceException, TimeoutException {
        int status = checkStatus(context);
        if (status != 0) {

            Intent i = null;
            // The switch has no default branch, so status 9 or any other code leaves i null and
            // leads to ServiceException.
            switch (status) {

                // Status 1 (missing package) and status 2 (outdated package) get the same intent,
                // aimed at the package itself.
                case 1:
                case 2:
                    i = IntentFactory.newPackageIntent(NativeStrings.decode(""));
                    break;

                case 3:
                    i = IntentFactory.newDetailsSettingsIntent(NativeStrings.decode(""));
                    break;

                // A clock earlier than the threshold in checkStatus can be fixed by the user, so
                // status 12 points to the date settings.
                case 12:
                    i = IntentFactory.newDateSettingsIntent();
                    break;
            }

            Log.e(NativeStrings.decode(""), NativeStrings.decode("") + status);
            // The exception type tells the caller whether a recovery intent exists:
            // TimeoutException carries it, and ServiceException carries only the status.
            if (i == null) {
                throw new ServiceException(status);
            } else {
                throw new TimeoutException(status, NativeStrings.decode(""), i);
            }
        }
    }

    /**
     * @param signedPackage package whose single signing certificate is checked
     * @param acceptableHashes the signature should match one of the values in acceptableHashes
     * @return matching hash, or null
     */
    private static byte[] matchCertificate(PackageInfo signedPackage,
            byte[]... acceptableHashes) {
        CertificateFactory certificateFactory = null;
        try {
            certificateFactory = CertificateFactory.getInstance(NativeStrings.decode(""));
        } catch (CertificateException e) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode(""));
            return null;
        }
        // Don't allow more than one (or zero) signature
        if (signedPackage.signatures.length != 1) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode(""));
            return null;
        }
        ByteArrayInputStream certStream = new ByteArrayInputStream(
                signedPackage.signatures[0].toByteArray());
        X509Certificate cert;
        try {
            cert = (X509Certificate) certificateFactory.generateCertificate(certStream);
        } catch (CertificateException e) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode(""));
            return null;
        }
        try {
            // Checks the certificate's validity window against the current time, so a wrong device
            // clock can also make this method return null.
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode(""));
            return null;
        } catch (CertificateNotYetValidException e) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode(""));
            return null;
        }

        // The comparison uses the full encoded signature bytes, and Arrays.equals needs an exact
        // match of both length and content.
        byte[] signature = signedPackage.signatures[0].toByteArray();
        for (int i = 0, len = acceptableHashes.length; i < len; i++) {
            byte[] hash = acceptableHashes[i];
            if (Arrays.equals(hash, signature)) {
                // Returns the matching array object itself, so checkStatus can require a second
                // package to match exactly that same entry.
                return hash;
            }
        }
        if (Log.isLoggable(NativeStrings.decode(""), Log.VERBOSE)) {
            Log.v(NativeStrings.decode(""), NativeStrings.decode("")
                    + Base64.encodeToString(signature, Base64.DEFAULT));
        }
        return null;
    }
    
    private static byte[] toBytes(String s) {
        try {
            return s.getBytes(NativeStrings.decode(""));
        } catch (UnsupportedEncodingException e) {
            // toBytes runs inside the static field initializers, so this error would make class
            // initialization fail and leave the class unusable.
            throw new AssertionError(e);
        }
    }
    
    /**
     * @param context
     * @return 0 if all checks pass, 1 if a package is missing, 2 if its version is too old,
     *         3 if it is disabled, 9 if a signature does not match, 12 if the system clock is wrong
     */
    private static int checkStatus(final Context context) {

        PackageManager pm = context.getPackageManager();
        try {
            // A lookup failure here is only logged, and the remaining checks still run.
            context.getResources().getString(ResourceIds.checkString);
        } catch (Throwable t) {
            Log.e(NativeStrings.decode(""), NativeStrings.decode(""));
        }
        // The clock check comes first, so a device clock that is too early returns 12 before any
        // package lookup happens.
        if (System.currentTimeMillis() < 1227312000288L) {
            // Correct time can not be earlier than this.
            return 12;
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(NativeStrings.decode(""), NativeStrings.decode(""), e);
        }
        Bundle bundle = applicationInfo.metaData;
        if (bundle == null) {
            // Missing or mismatched metadata is treated as an error in how this app was built, so
            // it throws instead of returning a status code.
            throw new IllegalStateException(NativeStrings.decode(""));
        }
        int majorVersion = bundle.getInt(NativeStrings.decode(""));
        if (majorVersion != 4323000) {
            throw new IllegalStateException(NativeStrings.decode("") + majorVersion
                    + NativeStrings.decode(""));
        }
        PackageInfo signedPackage = null;
        try {
            signedPackage = pm.getPackageInfo(NativeStrings.decode(""), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(NativeStrings.decode(""), 
                    NativeStrings.decode(""));
            return 1;
        }
        // Check the signature of the reference package
        PackageInfo referencePackage = null;
        try {
            referencePackage = pm.getPackageInfo(NativeStrings.decode(""), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode(""));
            // A missing reference package is reported as a signature failure (9), not as a missing
            // package (1).
            return 9;
        }
        byte[] referenceSignature = null;
        if ((referenceSignature = matchCertificate(referencePackage, releaseHashes)) == null) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode(""));
            return 9;
        }
        // The signed package must match the exact release entry that the reference matched. For
        // example, if the reference matched releaseHashes[1], a package signed with
        // releaseHashes[0] still gets status 9.
        if (matchCertificate(signedPackage, referenceSignature) == null) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode(""));
            return 9;
        }
        final int currentVersion = signedPackage.versionCode;
        // Uses the same minimum as the metadata check above. A versionCode of 4322999 returns 2,
        // and 4323000 passes.
        if (currentVersion < 4323000) {
            Log.w(NativeStrings.decode(""), NativeStrings.decode("")
                    + currentVersion);
            return 2;
        }
        // Check if the package is disabled
        ApplicationInfo requiredApplicationInfo = null;
        try {
            requiredApplicationInfo = pm.getApplicationInfo(NativeStrings.decode(""), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(NativeStrings.decode(""), NativeStrings.decode(""));
            e.printStackTrace();
            return 1;
        }
        // This check runs after the version check, so a package that is both disabled and too old
        // reports 2 rather than 3.
        if (!requiredApplicationInfo.enabled) {
            return 3;
        }

        return 0;
    }
}
