/*
 * Checks an OAuth2 ID token against the nonce this instance last issued and against RSA public
 * keys supplied by the customization. A caller first obtains a nonce from refreshNonce() and later
 * passes an ID token to validate(). validate() parses the token as a signed JWT, compares its
 * nonce claim and then verifies its RS256 signature. Failures are reported as
 * InvalidNonceException or InvalidSignatureException rather than as a return value.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import shared.core.util.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.UUID;

public class OAuth2NonceValidator {

    public static class InvalidNonceException extends Exception {
        public InvalidNonceException(String s) {
            super(s);
        }

        public InvalidNonceException(Throwable e) {
            super(e);
        }
    }

    public static class InvalidSignatureException extends Exception {
        public InvalidSignatureException(String s) {
            super(s);
        }

        public InvalidSignatureException(Throwable e) {
            super(e);
        }
    }

    /**
     * Null until refreshNonce() runs, so every token fails the nonce check before then; each
     * refresh replaces it, and only the latest value is accepted.
     */
    private String nonce;

    private Customization customization;

    public OAuth2NonceValidator(Customization customization) {
        this.customization = customization;
    }


    public final String refreshNonce() {
        return nonce = createNonce();
    }

    /**
     * Overridable; the default returns a random UUID string.
     */
    protected String createNonce() {
        return UUID.randomUUID().toString();
    }

    private void verifySignature(SignedJWT signedJWT) throws InvalidSignatureException {
        // Look up the public key for the token's key id
        String kid = signedJWT.getHeader().getKeyID();
        // The map is keyed by the token header's kid; a missing map, a missing kid entry or a
        // blank key string all throw before any key is built.
        Map<String, String> publicKeys = customization.getOAuth2SignatureValidationParams();

        String publicKeyString = null;
        if (publicKeys != null && publicKeys.containsKey(kid)) {
            publicKeyString = publicKeys.get(kid);
        }
        if (StringUtils.isBlank(publicKeyString)) {
            throw new InvalidSignatureException("Can't find public key for kid='" + kid + "'");
        }

        RSAPublicKey publicKey;
        try {
            // The key string is Base64 of an X.509 public key encoding; decode or key-generation
            // failures, including a non-RSA key failing the cast, are wrapped as
            // InvalidSignatureException.
            byte[] publicKeyBytes = Base64.decode(publicKeyString);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey)keyFactory.generatePublic(publicKeySpec);
        } catch (Throwable e) {
            throw new InvalidSignatureException(e);
        }

        // The algorithm is checked only after the key is built, so a token with an unknown kid
        // fails on the key first; only RS256, in any letter case, is accepted.
        if (!"RS256".equalsIgnoreCase(signedJWT.getHeader().getAlgorithm().getName())) {
            throw new InvalidSignatureException("Invalid signature. Token must be signed with RS256 algorithm.");
        }

        RSASSAVerifier jwsVerifier = new RSASSAVerifier(publicKey);

        boolean verified;
        try {
            verified = signedJWT.verify(jwsVerifier);
        } catch (JOSEException e) {
            throw new InvalidSignatureException(e);
        }

        if (!verified) {
            throw new InvalidSignatureException("JWT signature verification failed");
        }
    }

    // throws if invalid
     public void validate(String idToken) throws InvalidNonceException, InvalidSignatureException {

         // A null or blank token is reported as a signature problem, not a nonce problem.
         if (StringUtils.isBlank(idToken)) {
             throw new InvalidSignatureException("Empty token");
         }

        // Parse ID token
        SignedJWT signedIDToken;
        try {
            signedIDToken = SignedJWT.parse(idToken);
        } catch (Throwable e) {
            throw new InvalidSignatureException(e);
        }
        if (signedIDToken == null) {
            throw new InvalidSignatureException(("Failed to parse id token"));
        }

        // Validate ID token nonce
        validateNonce(signedIDToken);

        // Verify token signature
        verifySignature(signedIDToken);
    }

    private void validateNonce(SignedJWT signedIDToken) throws InvalidNonceException {
        String nonceFromIdToken = null;
        try {

            nonceFromIdToken = signedIDToken.getPayload().toJSONObject().getAsString("nonce");

        } catch (Throwable e) {
            AppLogger.error("OAuth2NonceValidator", "Failed to validate nonce", e);
            throw new InvalidNonceException(e);
        }
        // Example: after refreshNonce() returned "abc", a token whose nonce claim is "abc" passes;
        // a missing claim yields null and fails.
        if (nonceFromIdToken == null || !nonceFromIdToken.equals(nonce)) {
            throw new InvalidNonceException("Nonce mismatch. Expected:'" + nonce + "' actual:'" + nonceFromIdToken + "'");
        }
    }
}
