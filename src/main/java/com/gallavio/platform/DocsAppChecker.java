/*
 * Declares one check whether the docs app is installed; implementations decide how.
 */
package com.gallavio.platform;

public interface DocsAppChecker {
    boolean isDocsAppInstalled();
}
