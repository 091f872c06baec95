package com.yahoo.bouncer.sso;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Stand-in for the com.yahoo.bouncer.sso library, which cannot be had: sets up a
 * {@link CookieValidator}. Per-application roles are not modelled, so the app id is not used.
 */
public class CookieValidatorBuilder {

    private static final String PEM_BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String PEM_END = "-----END PUBLIC KEY-----";

    private long cookieTimeout = 86400;
    private String publicKeyFile;
    private PublicKey publicKey;
    private boolean remoteIPCheck;

    public CookieValidatorBuilder() {
    }

    /**
     * Reads an RSA public key (X.509 SubjectPublicKeyInfo) from a PEM
     * ({@code -----BEGIN PUBLIC KEY-----}) or raw DER file.
     */
    public static PublicKey createPublicKey(String file)
            throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        byte[] der = Files.readAllBytes(Paths.get(file));
        String text = new String(der, StandardCharsets.US_ASCII);
        int begin = text.indexOf(PEM_BEGIN);
        if (begin >= 0) {
            int end = text.indexOf(PEM_END, begin);
            if (end < 0) {
                throw new InvalidKeySpecException("no end line in " + file);
            }
            try {
                der = Base64.getMimeDecoder().decode(text.substring(begin + PEM_BEGIN.length(), end));
            } catch (IllegalArgumentException e) {
                throw new InvalidKeySpecException("bad base64 in " + file, e);
            }
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /** Seconds a cookie stays valid after it was issued; null or empty keeps 86400. */
    public CookieValidatorBuilder setCookieTimeoutOverride(String seconds) {
        if (seconds != null && seconds.trim().length() > 0) {
            cookieTimeout = Long.parseLong(seconds.trim());
        }
        return this;
    }

    /** The stand-in does not model per-application roles, so the app id is not used. */
    public CookieValidatorBuilder setAppId(String appId) {
        return this;
    }

    public CookieValidatorBuilder setPublicKeyFile(String publicKeyFile) {
        this.publicKeyFile = publicKeyFile;
        return this;
    }

    public CookieValidatorBuilder setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    /** Whether {@link CookieValidator#authSig(String, String)} compares the IP; off by default. */
    public CookieValidatorBuilder setRemoteIPCheck(boolean remoteIPCheck) {
        this.remoteIPCheck = remoteIPCheck;
        return this;
    }

    /**
     * Makes the validator, loading the key file when no key was given.
     *
     * @throws Exception when there is neither a key nor a key file, or the file cannot be read
     */
    public CookieValidator build() throws Exception {
        PublicKey key = publicKey;
        if (key == null) {
            if (publicKeyFile == null) {
                throw new IllegalStateException("no public key or public key file");
            }
            key = createPublicKey(publicKeyFile);
        }
        return new CookieValidator(key, cookieTimeout, remoteIPCheck);
    }
}
