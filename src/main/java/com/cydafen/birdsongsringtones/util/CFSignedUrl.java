/*
 * Builds CloudFront signed URLs from a resource URL, a key pair id and an RSA private key in
 * PKCS#8 DER form. signUrlCanned builds a fixed policy from the expiry and appends only that
 * expiry. signUrl takes any policy text, such as one from buildPolicyForSignedUrl, and appends it
 * base64 encoded. Both sign the exact policy text with sign and pass the base64 through
 * makeUrlSafe. readInputStreamToBytes reads a whole stream into a byte array.
 */
package com.cydafen.birdsongsringtones.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * CloudFront signed URLs (canned and custom policy), signed with an RSA key given as PKCS#8 DER.
 * android.util.Base64, as java.util.Base64 needs API 26 and this runs from API 24.
 */
public class CFSignedUrl {

    /** Canned policy: the URL gets Expires, Signature and Key-Pair-Id. */
    public static String signUrlCanned(String resourceUrl, String keyPairId, byte[] derPrivateKey, Date expiration) throws GeneralSecurityException {
        // Milliseconds are truncated to whole seconds: an expiration of 90,999 ms gives 90.
        final long expires = expiration.getTime() / 1000;
        final String policy = "{\"Statement\":[{\"Resource\":\"" + resourceUrl + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
        // The policy text is signed but not put into the URL; only its expiry goes along as
        // Expires.
        final String signature = makeUrlSafe(sign(policy, derPrivateKey));

        // A URL that already has a query gets its parameters after "&", otherwise after "?".
        return resourceUrl + (resourceUrl.contains("?") ? "&" : "?") + "Expires=" + expires + "&Signature=" + signature + "&Key-Pair-Id=" + keyPairId;
    }

    /** Custom policy (see buildPolicyForSignedUrl): the URL gets Policy, Signature and Key-Pair-Id. */
    public static String signUrl(String resourceUrl, String keyPairId, byte[] derPrivateKey, String policy) throws GeneralSecurityException {
        // The policy goes into the URL as URL-safe base64 of its UTF-8 bytes, while the signature
        // is taken over the raw policy text, not over this encoding.
        final String encodedPolicy = makeUrlSafe(Base64.encodeToString(policy.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        final String signature = makeUrlSafe(sign(policy, derPrivateKey));

        return resourceUrl + (resourceUrl.contains("?") ? "&" : "?") + "Policy=" + encodedPolicy + "&Signature=" + signature + "&Key-Pair-Id=" + keyPairId;
    }

    /** Custom policy JSON; the IP range and the start date are left out when null. */
    public static String buildPolicyForSignedUrl(String resourceUrl, Date epochDateLessThan, String limitToIpAddressCidr, Date epochDateGreaterThan) {
        // Values are inserted as given and nothing escapes quotes, so resourceUrl and the CIDR
        // must already be valid inside JSON strings. Dates are truncated to whole seconds, as in
        // signUrlCanned.
        return "{\"Statement\":[{\"Resource\":\"" + resourceUrl + "\""
                + ",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + epochDateLessThan.getTime() / 1000 + "}"
                + (limitToIpAddressCidr == null ? "" : ",\"IpAddress\":{\"AWS:SourceIp\":\"" + limitToIpAddressCidr + "\"}")
                + (epochDateGreaterThan == null ? "" : ",\"DateGreaterThan\":{\"AWS:EpochTime\":" + epochDateGreaterThan.getTime() / 1000 + "}")
                + "}}]}";
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readInputStreamToBytes(InputStream is) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = is) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    /** SHA1withRSA over the UTF-8 policy, base64 encoded. */
    private static String sign(String policy, byte[] derPrivateKey) throws GeneralSecurityException {
        // The key is parsed on every call; bytes that are not a PKCS#8 RSA key throw an
        // InvalidKeySpecException, which is a GeneralSecurityException.
        final PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(derPrivateKey));
        final Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(policy.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** CloudFront's URL-safe base64: '+' to '-', '=' to '_', '/' to '~'. */
    private static String makeUrlSafe(String base64) {
        // Example: "ab+/c=" becomes "ab-~c_".
        return base64.replace('+', '-').replace('=', '_').replace('/', '~');
    }
}
