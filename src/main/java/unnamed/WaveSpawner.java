/*
 * Releases enemy waves from the game's script table. Starting at the game's stepRow, it advances
 * one script row per timed tick. A one-entry row shows a tip. Any longer row spawns zombies into
 * game.zombies, which is kept sorted by posY. After waveCount rows have been sent, it sets the
 * game's reward from the starting row. update must be polled repeatedly and does nothing until its
 * timers and game-state gates allow.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import com.client.siege.PlantDefenseGame;
import com.client.siege.PopupQueue;

public final class WaveSpawner {


	private PlantDefenseGame game;
	private int waveIndex=0;
	private int wavesSent=0;
	private int [][] waves;
	public int waveCount=0;
	private static Random random=new Random();
	private long lastSpawnTime=0;
	
	/**
	 * Indexed by the single id in a one-entry row, so those ids must be 0 to 4.
	 */
	private int[] unitLevels={0,3,4,3,7};
	public WaveSpawner(PlantDefenseGame game)	{
	      this.game = game;
	      waves=game.script;
	      waveIndex=game.stepRow;
	      
	      if(game.zombies==null)
	    	  game.zombies = new Vector();
	      else
	    	  game.zombies.removeAllElements();
	      wavesSent=0;
	      // The first entry of the starting row gives how many rows follow it as waves.
	      waveCount=waves[waveIndex][0];
	}
	 public final void update()
	    {
		 // The first call only records the start time, so the first wave comes at least 10 seconds
		 // later.
		 if(lastSpawnTime==0){
			 lastSpawnTime=System.currentTimeMillis();
			 return;
		 }
		 
	        // advance at most once every 10 seconds
	        if(lastSpawnTime+10*1000>System.currentTimeMillis())
	        	return;
	        // The time is stored before the pause and popup checks, so a blocked tick still uses
	        // up its 10-second window.
	        lastSpawnTime=System.currentTimeMillis();
	        if(GameState.phase!=0
	        	|| GameState.paused
	        	|| game.rewardPlant>0
	        	|| PopupQueue.instance!=null )
	        	return;
	        else	{
	        	// waveCount of 0 keeps advancing rows, since the reward branch is never reached.
	        	if(waveCount==0 || wavesSent!=waveCount){
	        		wavesSent++;
	        		waveIndex++;
	        		int len=waves[waveIndex].length;
	        		
	        		// A tip uses id + 6 as its key together with the matching unitLevels entry.
	        		if(len==1){
	        			PopupQueue.showTip(waves[waveIndex][0]+6,unitLevels[waves[waveIndex][0]]);
	        		}
	        		else
	        			// entries come in pairs: zombie id, lane
	        			for (int k = 0; k < len; k++)
					        {
						        	// Entries are read in pairs, a zombie id and then a lane, with
						        	// k++ here and the loop's k++ stepping two. Row {3,1,5,2}
						        	// spawns zombie 3 in lane 1 at y = 66 and zombie 5 in lane 2
						        	// at y = 102.
						        	int zombieId=waves[waveIndex][k++];
						        	ActorSprite zombie = game.createZombie(zombieId);
						        	if(zombieId==8)
						        		zombie.posX=349;
						        	else
						        		zombie.posX=randomEntryX();
						          zombie.posY=rowY(waves[waveIndex][k]);
						          zombie.setIdleState();
						          if(game.zombies == null)
						              game.zombies = new Vector();
						          game.zombies.addElement(zombie);
						          sortByY(game.zombies);
					        }
	        	}else{
	        		// waveIndex minus wavesSent equals the starting stepRow, so the reward is that
	        		// row's second entry.
	        		game.rewardPlant=waves[waveIndex-wavesSent][1];
	        	}
	        	
	         }
      }
	 
	 	public static int randomEntryX(){
	 		// nextInt()%20 lies in -19..19 and abs folds it to 0..19, giving x from 349 to 368.
	 		return 349+Math.abs(random.nextInt()%20);
	 	}
	 	public static int rowY(int row){
	 		// Lanes are 36 pixels apart from y = 30, so lane 0 is 30 and lane 2 is 102.
	 		return 30+row *36;
	 	}
	 	
	    /**
	     * Selection sort in ascending posY, swapping the smallest remaining element into slot j,
	     * so actors in upper lanes come first in the vector.
	     */
	    private static void sortByY(Vector list)
	    {
	        if(list == null)
	            return;
	        int size = list.size();
	        if(size <= 0)
	            return;
	        for(int j = 0; j < size - 1; j++)
	        {
	            int min = j;
	            for(int k = j + 1; k < size; k++)
	                if(((ActorSprite)list.elementAt(min)).posY > ((ActorSprite)list.elementAt(k)).posY)
	                    min = k;

	            if(min != 0 && min != j)
	            {
	                Object obj = list.elementAt(j);
	                list.setElementAt(list.elementAt(min), j);
	                list.setElementAt(obj, min);
	            }
	        }

	    }
}
