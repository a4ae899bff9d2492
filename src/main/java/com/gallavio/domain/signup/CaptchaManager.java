/*
 * Chooses a captcha flavour from the SAPI server version in the system information that the
 * Controller returns. The same version check decides both the keyboard type used to type the
 * captcha and the provider that builds the captcha URL. If the check throws, the keyboard falls
 * back to Text and the URL falls back to the legacy provider.
 */
package com.gallavio.domain.signup;

import com.gallavio.captcha.model.NotActiveCaptchaException;
import com.gallavio.captcha.sapi.CaptchaProviderFactory;
import com.gallavio.captcha.sapi.CaptchaUrlProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Version;

public class CaptchaManager {
    public enum KeyboardTypeForCaptcha {
        Numeric,
        Text
    }


    private final Controller controller;
    private final CaptchaProviderFactory captchaService;

    public CaptchaManager(Controller controller, CaptchaProviderFactory captchaService) {
        this.controller = controller;
        this.captchaService = captchaService;
    }

    private boolean isNewCaptchaApi() throws Exception {
        SystemInformation systemInformation = controller.getSystemInformation();

        boolean sapiVersion19_5_1_19 =
                ServerCaps.sapiVersionAtLeast(Version.parse("19.5.1.19")).test(systemInformation) &&
                ServerCaps.sapiVersionBelow(Version.parse("20.0.0")).test(systemInformation);
        boolean sapiVersion20_0_1_9 =
                ServerCaps.sapiVersionAtLeast(Version.parse("20.0.1.9")).test(systemInformation) &&
                ServerCaps.sapiVersionBelow(Version.parse("21.0.0")).test(systemInformation);
        boolean isNewCaptchaApi = ServerCaps.sapiVersionAtLeast(Version.parse("21.0.0.5")).test(systemInformation);
        return sapiVersion19_5_1_19 || sapiVersion20_0_1_9 || isNewCaptchaApi;
    }

    /**
     * Servers that pass the new-API check get the Text keyboard; older servers get Numeric.
     */
    public CaptchaManager.KeyboardTypeForCaptcha getKeyboardType() {
        try {
            if (isNewCaptchaApi()) {
                return KeyboardTypeForCaptcha.Text;
            } else {
                return KeyboardTypeForCaptcha.Numeric;
            }
        } catch (Exception e) {
            // A failed version check gives Text instead of passing the exception on.
            AppLogger.error("CaptchaManager", () -> "Error getting the keyboard type for captcha. Returning Text to avoid to block the user", e);
            return KeyboardTypeForCaptcha.Text;
        }
    }

    /**
     * Only the version check is guarded. Exceptions from building the legacy fallback, or from
     * getCaptchaUrl itself (including NotActiveCaptchaException), reach the caller.
     */
    public String getCaptchaUrl(String captchaToken) throws NotActiveCaptchaException, Exception {
        CaptchaUrlProvider urlProvider;
        try {
            if (isNewCaptchaApi()) {
                urlProvider = captchaService.newCaptchaProvider(captchaToken);
            } else {
                urlProvider = captchaService.newLegacyCaptchaProvider(captchaToken);
            }
        } catch (Exception e) {
            AppLogger.error("CaptchaManager", () -> "Error understanding which captcha API call. Going to call the old one to better compatibility.", e);
            urlProvider = captchaService.newLegacyCaptchaProvider(captchaToken);
        }

        return urlProvider.getCaptchaUrl();
    }
}
