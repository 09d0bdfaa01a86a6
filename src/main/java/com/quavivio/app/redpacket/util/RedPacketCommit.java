/*
 * An empty serializable type with a fixed serialVersionUID and no fields.
 */
package com.quavivio.app.redpacket.util;

import java.io.Serializable;

public class RedPacketCommit implements Serializable {
	private static final long serialVersionUID = 1L;
}
