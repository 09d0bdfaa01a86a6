/*
 * Six states a community post can be in while it is being sent.
 */
package com.quavivio.app.all.bean;

public enum CommunityTopicState {
	SENDING, FAILED, RESENDING, SUCCESS, FREQUENCY, IMAGE_ERROR;
}
