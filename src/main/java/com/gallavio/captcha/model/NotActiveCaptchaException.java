/*
 * Thrown when the server reports the captcha as not active.
 */
package com.gallavio.captcha.model;

public class NotActiveCaptchaException extends Exception {
}
