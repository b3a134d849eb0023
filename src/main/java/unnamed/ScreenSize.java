/*
 * Screen width and height, read once from the Config singleton.
 */
package unnamed;

public interface ScreenSize {

	public static int screenWidth = Config.getInstance().getScreenWidth();
	public static int screenHeight = Config.getInstance().getScreenHeight();

}
