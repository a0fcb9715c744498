// Stand-in for the Unity engine that hosts the payment screen (not served): it records and prints
// each message that the screen sends to the game.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	/** Each message, as "object.method(message)". */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		messages.add(line);
		System.out.println("Unity: " + line);
	}
}
