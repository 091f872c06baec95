package syrenia.security.yck;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: makes the cookie kit's parts.
 * An encrypted Y/T pair is one cookie {@code EYT} holding base64url (no padding) of a 12-byte IV and
 * the AES/GCM ciphertext of {@code Y=<y>; T=<t>}; the AES-128 key is the first 16 bytes of SHA-256
 * of {@code <syrenia.yck.key>|<appid>|<wssid>}.
 */
public final class YckProvider {

    private YckProvider() {
    }

    public static ValidateInterface newValidate() throws YCKException {
        return Cookies::validate;
    }

    public static UtilsInterface newUtils() throws YCKException {
        return Cookies::strip;
    }

    /** Gives a jar over the cookies of a Cookie header. */
    public static CookieJarInterface newCookieJar(String header) throws YCKException {
        return new CookieJar(header);
    }

    /** Gives a jar over the Y/T pair decrypted from the header's EYT cookie. */
    public static CookieJarInterface newCookieJar(String appid, String wssid, String header) throws YCKException {
        String key = System.getProperty("syrenia.yck.key");
        String eyt = Cookies.find(Cookies.parse(header), "EYT");
        if (key == null || key.isEmpty() || eyt == null) {
            throw new YCKException("no key or no EYT cookie");
        }
        try {
            byte[] secret = MessageDigest.getInstance("SHA-256")
                    .digest((key + "|" + appid + "|" + wssid).getBytes(StandardCharsets.UTF_8));
            byte[] data = Base64.getUrlDecoder().decode(eyt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(secret, 16), "AES"),
                    new GCMParameterSpec(128, data, 0, 12));
            byte[] plain = cipher.doFinal(data, 12, data.length - 12);
            return new CookieJar(new String(plain, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new YCKException("cannot decrypt EYT cookie", e);
        }
    }
}
