/*
 * Stand-in for Swrve's data-centre choice (the Swrve Android SDK, package com.swrve.sdk), which is
 * not served here.
 */
package com.swrve.sdk.config;

public enum SwrveStack {
    US, EU
}
