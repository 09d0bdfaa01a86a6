package net.garroria.im.chat.adapter;

/**
 * The engine's call manager; GMAClient keys it for the native side by its hash code.
 */
public class GMACallManager extends GMABase {
}
