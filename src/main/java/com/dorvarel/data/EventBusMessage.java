/*
 * Carries one integer id in a public field that any holder may change.
 */
package com.dorvarel.data;

public class EventBusMessage {
	public int eventBusId = 0;
	
	public EventBusMessage(int id) {
		eventBusId = id;
	}
}
