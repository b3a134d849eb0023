/*
 * Shares the global pause flag, game phase and save data between classes.
 */
package unnamed;

import com.client.siege.SaveData;

public final class GameState {

	public static boolean paused = false;
	public static byte phase = 0;
	public static SaveData saveData;

	static {
		new SaveData();
		saveData = new SaveData();
	}

}
