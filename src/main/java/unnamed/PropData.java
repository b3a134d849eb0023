package unnamed;

import javax.microedition.lcdui.Image;

// The data of one plant or zombie type, as PlantDefenseGame loads it from its tables.
public final class PropData {
    /**
     * A plain holder: any field the loader leaves unset stays 0 or null.
     */
    public int id;
    public Image image;
    public int frameCount;
    public int cooldown;
    public int fireInterval;
    public int cost;
    public int restricted;
    public int health;
    public int bite;
    public int speed;
}
