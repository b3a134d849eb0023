package unnamed;

import java.util.Random;
import java.util.Vector;

import com.client.siege.PlantDefenseGame;
import com.client.siege.PopupQueue;

public final class WaveSpawner {


	private PlantDefenseGame game;
	private int waveIndex=0;
	private int stepCount=0;
	private int [][] waves;
	public int currentWaveId=0;
	private static Random random=new Random();
	private long lastSpawnTime=0;
	
	private int[] unitLevels={0,3,4,3,7};
	public WaveSpawner(PlantDefenseGame game)	{
	      this.game = game;
	      waves=game.script;
	      waveIndex=game.stepTick;
	      
	      if(game.zombies==null)
	    	  game.zombies = new Vector();
	      else
	    	  game.zombies.removeAllElements();
	      stepCount=0;
	      currentWaveId=waves[waveIndex][0];
	}
	 public final void update()
	    {
		 if(lastSpawnTime==0){
			 lastSpawnTime=System.currentTimeMillis();
			 return;
		 }
		 
	        // advance at most once every 10 seconds
	        if(lastSpawnTime+10*1000>System.currentTimeMillis())
	        	return;
	        lastSpawnTime=System.currentTimeMillis();
	        if(GameState.phase!=0
	        	|| GameState.paused
	        	|| game.selectedCard>0
	        	|| PopupQueue.instance!=null )
	        	return;
	        else	{
	        	if(currentWaveId==0 || stepCount!=currentWaveId){
	        		stepCount++;
	        		waveIndex++;
	        		int len=waves[waveIndex].length;
	        		
	        		if(len==1){
	        			PopupQueue.showTip(waves[waveIndex][0]+6,unitLevels[waves[waveIndex][0]]);
	        		}
	        		else
	        			// entries come in pairs: unit id, column
	        			for (int k = 0; k < len; k++)
					        {
						        	int heroId=waves[waveIndex][k++];
						        	ActorSprite zombie = game.createZombie(heroId);
						        	if(heroId==8)
						        		zombie.posX=349;
						        	else
						        		zombie.posX=randomLaneY();
						          zombie.posY=columnX(waves[waveIndex][k]);
						          zombie.setIdleState();
						          if(game.zombies == null)
						              game.zombies = new Vector();
						          game.zombies.addElement(zombie);
						          sortByX(game.zombies);
					        }
	        	}else{
	        		game.selectedCard=waves[waveIndex-stepCount][1];
	        	}
	        	
	         }
      }
	 
	 	public static int randomLaneY(){
	 		return 349+Math.abs(random.nextInt()%20);
	 	}
	 	public static int columnX(int col){
	 		return 30+col *36;
	 	}
	 	
	    private static void sortByX(Vector v1)
	    {
	        if(v1 == null)
	            return;
	        int i = v1.size();
	        if(i <= 0)
	            return;
	        for(int j = 0; j < i - 1; j++)
	        {
	            int l = j;
	            for(int i1 = j + 1; i1 < i; i1++)
	                if(((ActorSprite)v1.elementAt(l)).posY > ((ActorSprite)v1.elementAt(i1)).posY)
	                    l = i1;

	            if(l != 0 && l != j)
	            {
	                Object obj = v1.elementAt(j);
	                v1.setElementAt(v1.elementAt(l), j);
	                v1.setElementAt(obj, l);
	            }
	        }

	    }
}
