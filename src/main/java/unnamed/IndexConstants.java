/*
 * Exposes key codes for directions, fire and both soft keys as constants. Slots 0 to 8 of the
 * Config singleton's active model array are read once, when the interface is initialized.
 */
package unnamed;

interface IndexConstants {
    public static final int KEY_UP = Config.getInstance().getActiveModel()[0];
    public static final int KEY_DOWN = Config.getInstance().getActiveModel()[1];
    public static final int KEY_LEFT = Config.getInstance().getActiveModel()[2];
    public static final int KEY_RIGHT = Config.getInstance().getActiveModel()[3];
    public static final int KEY_FIRE = Config.getInstance().getActiveModel()[4];
    public static final int KEY_SOFT_LEFT = Config.getInstance().getActiveModel()[5];
    public static final int KEY_SOFT_RIGHT = Config.getInstance().getActiveModel()[6];
    /**
     * Slots 7 and 8 of the same array, kept under their index names.
     */
    public static final int index7 = Config.getInstance().getActiveModel()[7];
    public static final int index8 = Config.getInstance().getActiveModel()[8];
}
