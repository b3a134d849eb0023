/*
 * Holds one popup line: its text, a type byte, the screen to call back, and an optional data
 * string.
 */
package com.client.siege;

final class PopupEntry {
    public String text = "";
    public byte type = 0;
    public BaseScreen callback;
    public String data = null;

    public PopupEntry(String text, byte type, BaseScreen callback, String data, int category) {
        this.text = text;
        this.type = type;
        this.callback = callback;
        this.data = data;
    }
}
