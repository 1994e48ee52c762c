/*
 * Stand-in for the Gensee SDK's chat resources (no registry serves the SDK).
 * Nothing in this project uses the chat, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
