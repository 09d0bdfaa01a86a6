package com.quavivio.app.all.model.event;

/** Posted when a device's working mode was set, so the screens showing it load it again. */
public class DevTimeChangeEvent {
}
