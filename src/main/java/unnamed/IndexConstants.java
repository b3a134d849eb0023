package unnamed;

interface IndexConstants {
    public static final int index0 = Config.getInstance().getActiveModel()[0];
    public static final int index1 = Config.getInstance().getActiveModel()[1];
    public static final int index2 = Config.getInstance().getActiveModel()[2];
    public static final int index3 = Config.getInstance().getActiveModel()[3];
    public static final int index4 = Config.getInstance().getActiveModel()[4];
    public static final int index5 = Config.getInstance().getActiveModel()[5];
    public static final int index6 = Config.getInstance().getActiveModel()[6];
    public static final int index7 = Config.getInstance().getActiveModel()[7];
    public static final int index8 = Config.getInstance().getActiveModel()[8];
}
