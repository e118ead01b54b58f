/*
 * Single-method callback that receives a message delivered as an Intent.
 */
package com.jalnerel.mobilecare.message;

import android.content.Intent;

/**
 * Messages Listener
 * 
 */
public interface MessageListener {

	void onMessageReceived(Intent message);
}
