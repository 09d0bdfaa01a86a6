package net.garroria.im.chat;

/**
 * 实现这个接口便可对消息进行加密
 */
interface GMEncryptProvider {
    /**
     * @param content    消息的原文，进行加密之后返回新的内容
     * @param to         收消息的人
     * @return           返回加密后的字节数组
     */
    byte[] encrypt(byte[] content, String to);

    /**
     * @param content    加密后的消息，进行解密之后返回新的内容
     * @param from       发消息的人
     * @return           解密后的字节数组
     */
    byte[] decrypt(byte[] content, String from);
}
