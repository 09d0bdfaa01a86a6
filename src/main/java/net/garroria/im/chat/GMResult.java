/*
 * Generic holder for one result value, set and read through setData and getData.
 */
package net.garroria.im.chat;

class GMResult<TList> {
    private TList data;

    public TList getData() {
        return data;
    }

    public void setData(TList data) {
        this.data = data;
    }
}
