package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.InvalidSDKKeyException;

/**
 * The validator for a device without a build fingerprint, where no key can be checked: it checks
 * nothing, so no key is ever valid with it.
 */
public class NoOpKeyValidator extends KeyValidator {

    @Override
    public boolean validate() {
        return false;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void requireValidKey() {
        throw new InvalidSDKKeyException("SDK API key could not be checked");
    }
}
