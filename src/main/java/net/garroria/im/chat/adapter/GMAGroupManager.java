package net.garroria.im.chat.adapter;

/**
 * The engine's group manager; GMAClient keys it for the native side by its hash code.
 */
public class GMAGroupManager extends GMABase {
}
