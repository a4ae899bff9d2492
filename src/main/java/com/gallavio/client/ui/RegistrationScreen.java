/*
 * Registration screen contract that reuses the credentials screen methods unchanged, adding none.
 */
package com.gallavio.client.ui;

public interface RegistrationScreen extends CredentialsScreen {

}
