/*
 * Empty subclass of GMABase with only a no-argument constructor and no behavior of its own.
 */
package net.garroria.im.chat.adapter;

public class GMAEncryptProviderInterface extends GMABase
{
	public GMAEncryptProviderInterface()
	{
		
	}
}
