package com.elvovia.gcm;

/**
 * Receives push messages that the application did not handle itself
 * (MainApplication.listenPush).
 */
public interface PushListener {

	void handlePush(String msg);
}
