/*
 * Stand-in for the SMS verification service's EventHandler (see SMSSDK).
 */
package cn.smssdk;

public class EventHandler {

	public void afterEvent(int event, int result, Object data) {
	}
}
