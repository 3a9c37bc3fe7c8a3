/*
 * Static helpers with no state between calls: an AES cipher that encrypts text to Base64 and
 * decrypts Base64 back to bytes, device and OS descriptions read from Build, a package-installed
 * check, a runtime permission request, and a country lookup from telephony. Each cipher call
 * builds and initialises its own Cipher, so encrypt and decrypt share nothing but the key.
 */
package com.taldemex.usims.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldemex.usims.Constants;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HelperUtil {

    // The login token cipher, shared with the server: AES/ECB/PKCS5Padding keyed with Constants.cipherKey.
    private static Cipher cipher(int mode) throws Exception {
        // Cipher objects hold state between init and doFinal, so making a new one per call keeps
        // concurrent callers apart.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // AES needs the key's UTF-8 bytes to be 16, 24 or 32 long; any other length makes init
        // throw, and the exception reaches the caller of encrypt or decrypt.
        cipher.init(mode, new SecretKeySpec(Constants.cipherKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    public static String encrypt(String text) throws Exception {
        // The text is encoded as UTF-8 before encryption, and the result goes out as NO_WRAP
        // Base64, one line without a trailing newline.
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static byte[] decrypt(String base64) throws Exception {
        // DEFAULT decoding also accepts line breaks, so it reads encrypt's output; the raw bytes
        // come back, leaving the charset to the caller, and a wrong key or damaged text makes
        // doFinal throw.
        return cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(base64, Base64.DEFAULT));
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the maker, case aside, only the model is shown so the
        // name is not doubled: maker "abc" with model "Abc Z5" gives "Abc Z5", with model "Z5"
        // gives "Abc Z5".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        // Only the first character is upper-cased; the rest keeps its case.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneManufacturer() {
        return Build.MANUFACTURER;
    }

    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Asks for the permission when it is not granted yet; the answer comes to the activity's
    // onRequestPermissionsResult with requestCode.
    public static void checkPermission(Activity activity, String permission, int requestCode) {
        // Nothing happens when the permission is already granted, so calling this on every start
        // is harmless.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    // The ISO-2 country of the SIM card, or of the network when the SIM gives none; "" when unknown.
    public static String checkCountryIsoFromCarrier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        String iso = telephonyManager.getSimCountryIso();
        // A value that is not exactly two characters long counts as missing, so the network's
        // country is tried next.
        if (iso == null || iso.length() != 2) {
            iso = telephonyManager.getNetworkCountryIso();
        }
        if (iso == null || iso.length() != 2) {
            return "";
        }
        // Upper case gives one form whichever source answered, so "fr" becomes "FR".
        return iso.toUpperCase();
    }
}
