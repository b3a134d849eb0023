package unnamed;

import com.client.siege.SaveData;

public final class GameState {

	public static boolean paused = false;
	public static byte phase = 0;
	public static SaveData utility;

	static {
		new SaveData();
		utility = new SaveData();
	}

}
