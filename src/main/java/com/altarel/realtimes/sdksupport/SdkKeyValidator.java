/*
 * Checks an SDK key: the Base64 key decodes to a 128-byte RSA signature followed by a text
 * payload. validate verifies the signature with SHA256withRSA against a public key from a raw
 * resource, then parses the payload for an id and an expiry date. The valid flag is true only for
 * a verified, unexpired key. requireValidKey reads what validate stored, so validate must run
 * first.
 */
package com.altarel.realtimes.sdksupport;

import android.content.Context;
import android.util.Base64;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.realtimes.InvalidSDKKeyException;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * validates SDK key.
 */
public final class SdkKeyValidator extends KeyValidator {
    private Context context;
    private String certificate;
    private CertificateData certificateData;
    /**
     * False until validate sees both a verified signature and an unexpired certificate; isValid
     * just reports it.
     */
    private boolean valid;
    private ValidationResult result;

    private class CertificateData {
        private String certificateId;
        private Calendar expiryDate;

        /**
         * Reads MMDDYY: the year is the last two digits plus 2000, the month is lowered by one
         * because Calendar months start at zero, and the current time of day is kept.
         */
        private Calendar parseDate(String date) {
            int month = Integer.valueOf(date.substring(0, 2));
            int day = Integer.valueOf(date.substring(2, 4));
            int year = Integer.valueOf(date.substring(4, 6)) + 2000;

            Calendar mydate = Calendar.getInstance();
            mydate.set(year, month - 1, day);
            return mydate;
        }

        private boolean parseCertificate(String data) {
            try {
                // Drops the first and last characters of the payload, then handles each
                // comma-separated token by its prefix; unknown tokens are ignored.
                data = data.substring(1, data.length() - 1);
                String[] tokens = data.split(",");
                for (String token : tokens) {
                    if (token.startsWith("id:")) {
                        this.certificateId = token.substring(3);
                    } else

                    if (token.startsWith("v:")) {
                        // A non-numeric version throws, making the parse return false; its value
                        // is not kept.
                        Integer.valueOf(token.substring(2));
                    } else

                    if (token.startsWith("e:")) {
                        this.expiryDate = parseDate(token.substring(2));
                    }
                }

                // If no expiry date was ever parsed, this throws and the method returns false.
                long now = java.util.Calendar.getInstance().getTime().getTime();
                if (now < this.expiryDate.getTime().getTime()) {
                    return true;
                }

            } catch (Exception exc) {
                RtLogger.error("SDKKeyValidator", "Error retrieving data from certificate: " + exc);
            }

            return false;
        }
    }

    private static class ValidationResult {
        private IMPUtil.ParentPartnerId partnerId;

        private ValidationResult(String certificate,
                                 Date certIssueDate,
                                 Date certExpiryDate,
                                 IMPUtil.ParentPartnerId partnerId) {
            this.partnerId = partnerId;
        }
    }

    public SdkKeyValidator(Context context, String certificate) {
        // Both are needed later: validate decodes the certificate and loadPublicKey reads
        // resources through the context.
        if (context == null || (certificate == null || certificate.length() == 0)) {
            throw new IllegalArgumentException("Context and certificate have to be provided");
        }
        this.context = context;
        this.certificate = certificate;
        this.certificateData = new CertificateData();
        this.valid = false;
    }

    private boolean verifySignature(byte[] signature, String payload) throws Exception {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(loadPublicKey());
        // The payload is re-encoded with the default charset, so it must survive the
        // bytes-to-string-to-bytes round trip for the signature to match.
        sig.update(payload.getBytes());
        return sig.verify(signature);
    }

    private byte[] getSignature(byte[] certificate) {
        // The signature is the first 128 bytes, the size of a 1024-bit RSA signature; a shorter
        // input is zero-padded.
        return Arrays.copyOf(certificate, 128);
    }

    private String extractPayload(byte[] certificate) {
        // Everything after the signature is the payload; fewer than 128 bytes makes copyOfRange
        // throw, which validate catches.
        return new String(Arrays.copyOfRange(certificate, 128, certificate.length));
    }

    private IMPUtil.ParentPartnerId parsePartnerId(String id) {
        IMPUtil.ParentPartnerId result;
        try {
            // Any failure to map the id gives null, which requireValidKey turns into
            // InvalidSDKKeyException.
            result = IMPUtil.ParentPartnerId.fromName(id);
        } catch (Exception ignore) {
            result = null;
        }
        return result;
    }

    private PublicKey loadPublicKey() throws Exception {
        InputStream istream = context.getResources().openRawResource(R.raw.publickey);
        byte[] content = new byte[istream.available()];
        istream.read(content);
        String keyString = new String(content);
        // Strips the PEM header and footer, leaving the Base64 body of an X.509-encoded RSA key.
        keyString = keyString.replace("-----BEGIN PUBLIC KEY-----\n", "");
        keyString = keyString.replace("-----END PUBLIC KEY-----", "");
        KeyFactory fact = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(keyString.getBytes(),
                Base64.DEFAULT));
        return fact.generatePublic(spec);
    }

    @Override
    public boolean validate() {
        try {
            byte[] certificate = Base64.decode(this.certificate, Base64.DEFAULT);
            byte[] signature = getSignature(certificate);
            String payload = extractPayload(certificate);

            this.valid = verifySignature(signature, payload);
            this.valid = this.valid && this.certificateData.parseCertificate(payload);

            // An exception here, after the flag is set, is logged and validate still returns the
            // flag.
            this.result = new ValidationResult(this.certificate,
                    new Date(),
                    this.getExpiryDate().getTime(),
                    parsePartnerId(this.getCertificateId()));

        } catch (Exception exc) {
            RtLogger.error("SDKKeyValidator", "Could not validate your key. Error: " + exc.getMessage());
        }
        return this.valid;
    }

    public Calendar getExpiryDate() {
        return this.certificateData.expiryDate;
    }

    public String getCertificateId() {
        return this.certificateData.certificateId;

    }

    public IMPUtil.ParentPartnerId getParentPartnerId() {
        return this.result.partnerId;
    }

    @Override
    public boolean isValid() {
        return this.valid;
    }

    @Override
    public void requireValidKey() {
        // Only the partner id is checked here, so this depends on validate having already built
        // the result.
        if (getParentPartnerId() == null) {
            throw new InvalidSDKKeyException("Unrecognized key");
        }

        AppConfigProvider.setPartner(getParentPartnerId());
    }
}
