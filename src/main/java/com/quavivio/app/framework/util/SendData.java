/*
 * Holds one outgoing message. The message id, protocol number and payload bytes are serialized,
 * while the transient retry count, success flag and send timestamp stay local bookkeeping that
 * Java serialization skips.
 */
package com.quavivio.app.framework.util;

import java.io.Serializable;

public class SendData implements Serializable{
	
	public int messageId;
	public int protocolNo;
	/**
	 * 不用于网络传输
	 */
	public transient int clientCode;
	public byte[] data;

	public transient int tryTimes = 0;
	public transient boolean isSuccessed = false;
	/**
	 * Set when the object is created, not when it is actually sent.
	 */
	public transient long sendTimestamp = System.currentTimeMillis();

	@Override
	public String toString() {
		return "SendData [tryTimes=" + tryTimes + ", messageId=" + messageId
				+ ", protocolNo=" + protocolNo + ", clientCode=" + clientCode
				+ ", isSuccessed=" + isSuccessed + ", sendTime="
				+ sendTimestamp + "]";
	}
	
}
