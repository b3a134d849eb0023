/*
 * Runs one lane battle of a plant-versus-zombie defence game. At construction, static stat tables
 * become prototype plant and zombie sprites, and copies of those prototypes fill a hand of cards,
 * a 5 by 9 grid and a zombie list. The caller picks a card with selectCard; placePlant then stores
 * the plant, stacking up to three deep through nextSprite, charges the shared static energy and
 * starts the card's cooldown. tick runs at most once per 500 ms: it pays energy, fires plants,
 * counts down cooldowns and drives the spawner. resolveCombat clears the dead and applies hits,
 * and setPhase and nextStep track progress.
 */
package com.client.siege;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ActorSprite;
import unnamed.BattleEffect;
import unnamed.GameState;
import unnamed.GfxUtil;
import unnamed.GridMath;
import unnamed.PacketReader;
import unnamed.PropData;
import unnamed.TileSprite;
import unnamed.WaveSpawner;

public final class PlantDefenseGame
{
    /**
     * Shared by every instance. placePlant lowers it by a plant's cost, while tick and addEnergy
     * raise it; selectCard refuses a card whose cost is above it.
     */
    public static int     energy     = 0;
    
    /**
     * Holds one prototype per plantStats row, indexed by plant id. Its state field gates the
     * cards: addToHand takes a type with state 0 and sets it to 1, and setPhase sets state 2 on
     * types past the unlocked count.
     */
    public TileSprite[]   plantTypes = null;
    
    /**
     * Holds the hand index stored by selectCard. placePlant reads it to find the card whose cost
     * and cooldown apply.
     */
    private int           selectedIndex            = 0;
    /**
     * Holds one prototype per zombieStats row, indexed by zombie id; createZombie builds new
     * zombies from a prototype's prop.
     */
    private ActorSprite[] zombieTypes = null;
    
    /**
     * Created on first use by addToHand. It holds at most 10 cards and at most one card per plant
     * id.
     */
    Vector               hand    = null;
    /**
     * Indexed as grid[row][col] with 5 rows and 9 columns. A cell holds a base plant, and it may
     * chain a second plant in nextSprite and a third in nextSprite.nextSprite.
     */
    TileSprite[][]      grid = null;
    /**
     * resolveCombat removes zombies whose dying animation has ended, and tick removes zombies that
     * pass x 70.
     */
    public Vector   zombies = null;
    /**
     * Static, so all instances share it. resolveCombat drops an entry once its frame is 100, once
     * it has expired, or after its first hit unless it is an area or lane blast.
     */
    public static Vector		  projectiles		= new Vector();
    
    /**
     * reset creates it and nextStep sets it to null. tick only updates it while it exists, and
     * collectReward pays nothing while it is null.
     */
    private WaveSpawner spawner;
    
    /**
     * Holds the plant id that collectReward unlocks once the zombie list is empty; 0 means no
     * reward. clearWave resets it.
     */
    public int rewardPlant = 0;
    /**
     * A value of 1 selects the mode where every plant type is unlocked and script 4 is loaded; 0
     * selects the phased campaign.
     */
    public int levelType = 0;
    public int phase = 0;
    public int step = 0;
    /**
     * Each step nextStep adds spawner.waveCount + 1 to it, and it returns to 0 when a phase begins
     * again.
     */
    public int stepRow = 0;
    
    /**
     * A jagged table read from a script resource by loadScript; each row can have its own length.
     */
    public int[][]   script;
    
    /**
     * Counts plants that resolveCombat removes after their death animation.
     */
    private int      killCount     = 0;
    /**
     * Counts zombies that resolveCombat removes once their last dying frame has been shown.
     */
    private int      zombieDeaths  = 0;
    private int      energySpent   = 0;
    /**
     * Goes up by 2 roughly once per second. Energy is paid only when timer % 4 == 2, and Java
     * gives -2 or 0 for negative values, so nothing is paid until the timer climbs from -30 to 2,
     * about 16 seconds.
     */
    private int timer = -30;
    private BattleScreen listener = null;
    /**
     * Rebuilt on every tick pass, with one flag per grid row. Rows that hold no zombie stop most
     * of their plants from firing.
     */
    private boolean[] laneHasZombie = new boolean[5];
    /**
     * Holds the time in milliseconds of the last pass that got through tick's 500 ms gate.
     */
    private long lastUpdateTime = 0;
    /**
     * Flips on each tick pass, so the timer moves on only every second pass.
     */
    private boolean wholeSecond = false;
    /**
     * Holds hand cards whose progress is still counting down; tick removes a card when its
     * progress reaches 0.
     */
    private Vector           cooldowns    = new Vector();
    
    /**
     * Entry i is the image for zombie id i. The load loops run to the stats table length, so this
     * array needs at least as many entries as zombieStats has rows.
     */
    private static String[] zombieImagePaths = new String[] {"/d_cmb.png", "/d_dpb.png", "/d_gsb.png", "/d_kjb.png", "/d_jjzs.png", "/d_hdqs.png", "/d_bqjj.png", "/d_zhfs.png", "/d_sb.png", "/d_zbb.png", "/d_tjzc.png", "/d_lp.png"};
    /**
     * Entry i is the image for plant id i, with the same length rule as zombieStats applied to
     * plantStats.
     */
    private static String[] plantImagePaths = new String[] {"/a_gjc.png", "/a_xhlcd.png", "/a_tzzy.png", "/a_mz.png", "/a_czdl.png", "/a_bjb.png", "/a_mjs.png", "/a_yxw.png", "/a_hjs.png", "/a_dqd.png", "/a_ygzd.png", "/a_bjzc.png","/a_zp.png","/a_hyzd.png","/a_yzj.png","/a_fhgh.png","/a_ccst.png","/a_cdlcd.png", "/a_qlnjc.png", "/a_xj.png"};

    /**
     * Row index is the plant id. placePlant treats ids 12 and 15 in a special way, tick keeps ids
     * 1, 7 and 17 firing in lanes without zombies, and a restricted value of 1 makes selectCard
     * refuse the card outside phase 2.
     */
    private static int[][] plantStats =
    {
    // frameCount, cooldown, fireInterval, (not read), cost, restricted, health
		{3, 5, 4, 0, 50, 0, 100},
		{4, 5, 18, 0, 50, 0, 80},
		{4, 30, 0, 0, 200, 0, 100},
		{3, 20, 0, 10, 100, 0, 200},
		{2, 20, 0, 0, 150, 0, 100},
		{2, 5, 3, 5, 50, 0, 100},
    	{2, 5, 4, 0, 50, 0, 100},
    	{2, 5, 18, 0, 25, 1, 80},
    	{3, 5, 5, 0, 50, 1, 100},
    	{3, 5, 2, 0, 50, 1, 100},
		{1, 10, 2, 0, 100, 1, 100},
		{3, 30, 2, 0, 200, 1, 100},
		{2, 5, 1, 0, 15, 0, 10},
		{2, 30, 1, 0, 200, 0, 100},
		{2, 5, 1, 0, 50, 0, 100},
		{2, 20, 1, 10, 150, 0, 200},
		{3, 20, 1, 10, 150, 0, 300},
		{4, 30, 25, 1, 300, 0, 80},
		{3, 30, 2, 1, 300, 0, 80},
		{4, 30, 0, 4, 300, 0, 80},
    };
    
    /**
     * Row index is the zombie id. In resolveCombat, a zombie of id 7 that sets off a contact
     * explosion on a third-layer plant leaves two id 0 zombies behind.
     */
    private static int[][] zombieStats =
    {
    // frameCount, (not read), bite, speed, health
		{7, 2, 15, 1, 70},
		{7, 2, 15, 1, 100},
		{7, 2, 15, 2, 70},
		{3, 2, 15, 1, 100},
		{4, 2, 20, 1, 150},
		{6, 2, 20, 2, 150},
		{5, 2, 20, 2, 150},
		{4, 2, 15, 1, 70},
		{4, 2, 15, 1, 70},
		{11, 2, 100, 1, 70},
		{2, 2, 25, 1, 180},
		{3, 2, 50, 1, 200},
    };
    
    public PlantDefenseGame()
    {
        // Both loaders read image resources, so building an instance loads every sprite image at
        // once.
        loadPlantTypes();
        loadZombieTypes();
    }
    
    /**
     * Copies each plantStats column into a PropData and wraps it in a TileSprite prototype. If any
     * load throws, the id is printed, the loop stops, and the later entries stay null.
     */
    private void loadPlantTypes()
    {
        plantTypes = new TileSprite[plantStats.length];
        
        PropData prop = null;
        try
        {
            for (int i = 0; i < plantStats.length; ++i)
            {
                prop = new PropData();
                prop.id = i;
                prop.image = Image.createImage(plantImagePaths[i]);
                prop.frameCount = plantStats[i][0];
                prop.cooldown = plantStats[i][1];
                prop.fireInterval = plantStats[i][2];
                prop.cost = plantStats[i][4];
                prop.restricted = plantStats[i][5];
                prop.health = plantStats[i][6];
                plantTypes[i] = new TileSprite(prop);
            }
            
            return;
        }
        catch (Exception e)
        {
            System.out.println("prop.ID" + prop.id);
            e.printStackTrace();
        }
    }
    
    /**
     * Works like loadPlantTypes, but it catches only IOException, so any other exception passes
     * out of the constructor.
     */
    private void loadZombieTypes()
    {
        zombieTypes = new ActorSprite[zombieStats.length];
        
        PropData prop = null;
        try
        {
            for (int i = 0; i < zombieStats.length; ++i)
            {
                prop = new PropData();
                prop.id = i;
                prop.image = Image.createImage(zombieImagePaths[i]);
                prop.frameCount = zombieStats[i][0];
                prop.bite = zombieStats[i][2];
                prop.speed = zombieStats[i][3];
                prop.health = zombieStats[i][4];
                zombieTypes[i] = new ActorSprite(prop);
            }
        }
        catch (IOException e)
        {
            System.out.println("prop.ID" + prop.id);
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a new sprite from the prototype's model, so every plant of one type reads the same
     * stats object.
     */
    public final TileSprite createPlant(int modelID)
    {
        return new TileSprite(plantTypes[modelID].model);
    }
    
    /**
     * Returns -1 when the hand already holds 10 cards, 0 when the type is already in the hand or
     * cannot be taken, and 1 when a card is added.
     */
    public final int addToHand(int modelID)
    {
        if (hand == null)
        {
            hand = new Vector(2);
        }
        
        if (hand.size() >= 10)
        {
            return -1;
        }
        
        Enumeration enumeration = hand.elements();
        while (enumeration.hasMoreElements())
        {
            TileSprite seeder = (TileSprite)enumeration.nextElement();
            if (seeder.model.id == modelID)
            {
                return 0;
            }
        }
        
        // Only types with state 0 can normally be taken; taking one marks it 1 so that later calls
        // skip it.
        if (plantTypes[modelID].state == 0)
        {
            plantTypes[modelID].state = 1;
            
            hand.addElement(createPlant(modelID));
            return 1;
        }
        else
        {
            // In phase 0, ids 0 and 1 are added whatever their state. For example, id 1 with state
            // 2 still returns 1 here.
            if (phase == 0)
            {
                if(modelID < 2)
                {
                	plantTypes[modelID].state = 1;
                    
                    hand.addElement(createPlant(modelID));
                    return 1;
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Removes the card and sets its type's state to 0 whatever it was before, which makes the type
     * available to addToHand again. An index out of range returns false.
     */
    public final boolean removeFromHand(int idx)
    {
        if (hand != null && hand.size() > idx && idx >= 0)
        {
            TileSprite seeder =
                (TileSprite)hand.elementAt(idx);
            plantTypes[seeder.model.id].state = 0;
            hand.removeElementAt(idx);
            return true;
        }
        
        return false;
    }
    

    
    /**
     * Expects selectCard to have run already, because the card at selectedIndex supplies the cost
     * and cooldown while plant is the sprite being placed. The grid is created on first use.
     * Whenever explodeOnPlace returns true the plant is not stored, but the cost is still charged
     * and the cooldown still starts.
     */
    public final boolean placePlant(TileSprite plant, int row, int col)
    {
        if (grid == null)
        {
            grid = new TileSprite[5][9];
        }
        
        TileSprite seeder = (TileSprite)hand.elementAt(selectedIndex);
        
        boolean success = false;
        if (grid[row][col] == null)
        {
            // Row 2 in levelType 1, or in levelType 0 from phase 3 onward, accepts only id 12 on
            // an empty cell.
            if((levelType == 1 || (levelType == 0 && phase >= 3)) && row == 2)
            {
	            if(plant.model.id == 12)
	            {
	    			plant.initIdleFrames();
	    			if(!TileSprite.explodeOnPlace(plant))
	    				grid[row][col] = plant;
	    			seeder.resetProgress();
	    			cooldowns.addElement(seeder);
	    			success = true;
	    		}
            }
            else
            {
            	// Every other empty cell accepts any plant except ids 12 and 15.
            	if(plant.model.id != 12 && plant.model.id != 15)
                {
                    plant.initIdleFrames();
                    if(!TileSprite.explodeOnPlace(plant))
                    	grid[row][col] = plant;
                    seeder.resetProgress();
                    cooldowns.addElement(seeder);
                    success = true;
                }
            }
        }
        else
        {
        	// An id 12 base takes id 15 as a third layer once it already has a second plant, or
        	// any plant other than 15 as its second layer.
        	if (grid[row][col].model.id == 12)
        	{
        		if(grid[row][col].nextSprite != null && plant.model.id == 15)
        		{
        			plant.initIdleFrames();
        			if(!TileSprite.explodeOnPlace(plant))
        				grid[row][col].nextSprite.nextSprite = plant;
        			seeder.resetProgress();
        			cooldowns.addElement(seeder);
        			success = true;
        		} 
        		else if(grid[row][col].nextSprite == null && plant.model.id != 15)
        		{
        			plant.initIdleFrames();	
        			if(!TileSprite.explodeOnPlace(plant))
        				grid[row][col].nextSprite = plant;
        			seeder.resetProgress();
        			cooldowns.addElement(seeder);
        			success = true;
        		}
        	}
        	else if(plant.model.id == 15)
        	{
        		plant.initIdleFrames();
        		if(!TileSprite.explodeOnPlace(plant))
    				grid[row][col].nextSprite = plant;
        		seeder.resetProgress();
        		cooldowns.addElement(seeder);
        		success = true;
        	}
        }
        
        if(success)
        {
            // The cost comes from the card, so the shared energy can drop below zero if selectCard
            // was skipped.
            energy -= seeder.model.cost;
            energySpent += seeder.model.cost;
        	
        }
        
        return success;
    }

    public final ActorSprite createZombie(int typeId)
    {
        return new ActorSprite(zombieTypes[typeId].prop);
    }
    
    /**
     * Starts a new spawner, unpauses, and clears the grid. The timer ends at -30, so energy income
     * waits for the countdown.
     */
    public final void reset()
    {
    	spawner = new WaveSpawner(this);
    	timer =  0;
    	GameState.paused =  false;
    	
        grid = new TileSprite[5][9];
        
        timer = -30;
    }

    /**
     * Lays the prototypes out 5 to a row, 35 px apart and 42 px down. For example, i = 7 is drawn
     * at x + 70, y + 42. The selected type gets a frame drawn 3 px left and 1 px up.
     */
    public final void drawPlantBar(Graphics g, int x, int y, int selectedPlantId)
    {
        
        int initX = x;
        for (int i = 0, len = plantTypes.length; i < len; ++i)
        {
            TileSprite seeder = plantTypes[i];
            seeder.paintCell(g, x, y);
            
            if (selectedPlantId == i)
            {
                GfxUtil.drawImage(
                    g,
                    GfxUtil.loadImage("/s_szk.png"),
                    x - 3,
                    y - 1,
                    0);
            }
            
            x += 35;
            
            if (i % 5 == 4)
            {
                x = initX;
                y += 42;
            }
        }
    }
    
    /**
     * Places 3 to a row, 60 px apart and 43 px down, and wraps x to 48 rather than to the given x.
     * For example, i = 4 lands at x = 108.
     */
    public final void drawZombieBar(Graphics g, int x, int y, int selectedZombieId)
    {
        for (int i = 0, len = zombieTypes.length; i < len; ++i)
        {
            ActorSprite zombie = zombieTypes[i];
            zombie.drawPreview(g, x, y);
            
            if (selectedZombieId == i)
            {
                GfxUtil.drawImage(
                    g,
                    GfxUtil.loadImage("/s_szk1.png"),
                    x - 3,
                    y - 3,
                    0);
            }
            
            x += 60;
            
            if (i % 3 == 2)
            {
                x = 48;
                y += 43;
            }
        }
    }
    
    /**
     * After the centred sprite, takes the row for this id from two strips: 15 px rows 74 px wide,
     * and 48 px rows 119 px wide. For id 3 that is source y 45 and 144.
     */
    public static void drawPlant(Graphics g, int x, int y, TileSprite seeder)
	 {
		 seeder.paintCentered(g, x, y);
	 	
		 GfxUtil.drawRegion(g, GfxUtil.loadImage("/arm0.png"), 0, 15 * seeder.model.id, 30 + 44, 15, Sprite.TRANS_NONE, x + 30, y + 60, Graphics.TOP | Graphics.HCENTER);
		 GfxUtil.drawRegion(g, GfxUtil.loadImage("/arm1.png"), 0, 48 * seeder.model.id, 60 + 59, 48, Sprite.TRANS_NONE, x + 70, y + 10, Graphics.TOP | Graphics.LEFT);
	 }
	 
	 /**
	  * Uses the same strip layout as drawPlant, taken from the zombie images and keyed by the
	  * zombie's prop id.
	  */
	 public static void drawZombie(Graphics g, int x, int y, ActorSprite zombie)
	 {
		 zombie.drawCentered(g, x, y); 
	 	
		 GfxUtil.drawRegion(g, GfxUtil.loadImage("/zom0.png"), 0, 15 * zombie.prop.id, 30 + 44, 15, Sprite.TRANS_NONE, x + 30, y + 60, Graphics.TOP | Graphics.HCENTER);
		 GfxUtil.drawRegion(g, GfxUtil.loadImage("/zom1.png"), 0, 48 * zombie.prop.id, 60 + 59, 48, Sprite.TRANS_NONE, x + 70, y + 10, Graphics.TOP | Graphics.LEFT);
	 }
    
    /**
     * Returns a new plant of the type with its idle frames already set up.
     */
    public final TileSprite createPlantCopy(int seederId)
    {
    	TileSprite seeder = createPlant(plantTypes[seederId].model.id);
    	seeder.initIdleFrames();
        return seeder;
    }
    
    /**
     * Returns a new zombie of the type already in its idle state.
     */
    public final ActorSprite createZombieCopy(int creatureId)
    {
        ActorSprite enemy = createZombie(zombieTypes[creatureId].prop.id);
        enemy.setIdleState();
        return enemy;
    }

    /**
     * Runs three passes in turn: dead plants, zombie contact with plants, then projectile hits.
     * Each pass looks only at the top sprite of a grid cell, which is the third layer if present,
     * else the second, else the base.
     */
    public final void resolveCombat()
    {
        if (grid != null)
        {
            for (int i = 0; i < grid.length; i++)
            {
                for (int j = 0; j < grid[i].length; j++)
                {
                    TileSprite seeder = grid[i][j];
                    
                    if (seeder != null)
                    {
                    	if(seeder.nextSprite != null)
                    	{
                    		if(seeder.nextSprite.nextSprite != null)
                    		{
	                    		// A dead plant stays in place while its death animation plays: the
	                    		// first call sets animTick to 1, and a later call removes the
	                    		// plant once animTick reaches 5.
	                    		if(seeder.nextSprite.nextSprite.healthPercent <= 0) {
	                    			if(seeder.nextSprite.nextSprite.animTick == 0) 
	                    				seeder.nextSprite.nextSprite.animTick = 1;
	                    			else if(seeder.nextSprite.nextSprite.animTick >= 5) {
	                    				seeder.nextSprite.nextSprite = null;
	                                    killCount++;
	                    			}
	                    		}
                    		} 
                    		else 
                    		{
		                    	if(seeder.nextSprite.healthPercent <= 0) {
		                    		if(seeder.nextSprite.animTick == 0) 
		                    			seeder.nextSprite.animTick = 1;
		                    		else if(seeder.nextSprite.animTick >= 5)
		                    		{
		                    			seeder.nextSprite = null;
		                    			killCount++;
		                    		}
		                 		}
                    		}
                    	}
                    	else 
                    	{
                    		if(seeder.healthPercent <= 0) 
                    		{
                    			if(seeder.animTick == 0) 
                    				seeder.animTick = 1;
	               				else if(seeder.animTick >= 5)
	               				{
	               					grid[i][j] = null;
		                            killCount++;
		               			}
                 			}
                 		}
                 	}
                }
            }
        }
        
        if (zombies != null)
        {
            for (int i = 0; i < zombies.size(); i++)
            {
                ActorSprite enemy = (ActorSprite)zombies.elementAt(i);
                
                // State 3 is dying; such a zombie is removed once its current frame is the last
                // one in its sequence. The i-- keeps the next zombie from being skipped.
                if (enemy.state == 3)
                {
                    if (enemy.getFrame() == enemy.getFrameSequenceLength() - 1)
                    {
                        zombies.removeElement(enemy);
                        i--;
                        ++zombieDeaths;
                    }
                }
                else if (enemy.state == 1)
                {
                	// Only zombies in state 1 check for contact. The cell is found from posX + 10,
                	// and a column outside 0 to 8 skips the zombie.
                	int posY = GridMath.rowOf(enemy.posY);
                	int posX = GridMath.columnOf(enemy.posX + 10);
                	if(posX < 0 || posX >= 9) continue;
                	TileSprite seeder = grid[posY][posX];
                    if (null != seeder)
                    {
                    	if(seeder.nextSprite != null)
                    	{
                    		if(seeder.nextSprite.nextSprite != null)
                    		{
	                    		if (seeder.nextSprite.nextSprite.collidesFrom(enemy, false))
	                            {
	                                // If explodeOnContact returns true, the plant is removed and
	                                // the zombie starts dying. Otherwise the zombie starts
	                                // attacking that top plant.
	                                if (TileSprite.explodeOnContact(seeder.nextSprite.nextSprite))
	                                {
	                                	seeder.nextSprite.nextSprite = null;
	                                    enemy.setDyingState();
	                                    
	                                    if(enemy.prop.id == 7)
	                                    {
	                                    	for (int k = 0; k < 2; ++k)
	                                        {
	                                            ActorSprite creature = createZombie(0);
	                                            
	                                            creature.posX = enemy.posX + k * 10;
	                                            creature.posY = enemy.posY;
	                                            
	                                            creature.setIdleState();
	                                            zombies.addElement(creature);
	                                        }
	                                    }
	                                }
	                                else
	                                {
	                                	if(enemy.state == 1)
	                                		enemy.startAttack(seeder.nextSprite.nextSprite);
	                                }
	                            }
                    		}
                    		else
                    		{
		                    	if (seeder.nextSprite.collidesFrom(enemy, false))
		                        {
		                            if (TileSprite.explodeOnContact(seeder.nextSprite))
		                            {
		                            	seeder.nextSprite = null;
		                                enemy.setDyingState();
		                            }
		                            else
		                            {
		                            	if(enemy.state == 1)
		                            		enemy.startAttack(seeder.nextSprite);
		                            }
		                        }
                    		}
                    	}
                    	else
                    	{
                    		if (seeder.collidesFrom(enemy, false))
	                        {
	                            if (TileSprite.explodeOnContact(seeder))
	                            {
	                            	grid[posY][posX] = null;
	                                enemy.setDyingState();
	                            }
	                            else
	                            {
	                            	if(enemy.state == 1)
	                            		enemy.startAttack(seeder);
	                            }
	                        }
                    	}
                    }
                }
            }
        }
        if (null != projectiles)
        {
            for (int j = 0; j < projectiles.size(); j++)
            {
            	BattleEffect proj = (BattleEffect)projectiles.elementAt(j);
            	// A frame value of 100 marks a projectile for removal before any hit test.
            	if(proj.frame == 100)
            	{
            		projectiles.removeElement(proj);
            		j--;
            		continue;
            	}
            	
                if (!proj.isExpired())
                {
                    // Tests every zombie that is not dying. The zombie list has to exist whenever
                    // a live projectile does.
                    Enumeration z = zombies.elements();
                    while (z.hasMoreElements())
                    {
                    	ActorSprite enemy = (ActorSprite)z.nextElement();
                        if (enemy.state != 3 && proj.collidesWith(enemy))
                        {
                            // Adds the type's value to hp. MUDDY and EFFECT_7 also set effect 1,
                            // for 50 and 100 ticks.
                            enemy.hp += BattleEffect.getValue(proj.type);
                            if(proj.type == BattleEffect.MUDDY)
                            {
	                            enemy.effect = 1;
	                            enemy.effectTimer = 50;
                            }
                            else if(proj.type == BattleEffect.EFFECT_7)
                            {
                            	enemy.effect = 1;
	                            enemy.effectTimer = 100;
                            } 
                            if(enemy.hp <= 0)
                            	enemy.setDyingState();
                            // Area and lane blasts go on to hit further zombies and stay in the
                            // list. Other types are removed after their first hit, and j-- stops
                            // the next projectile from being skipped.
                            if(proj.type == BattleEffect.AREA_BLAST || proj.type == BattleEffect.LANE_BLAST) {
                            	continue;
                            } else {
                            	projectiles.removeElement(proj);
                            	j--;
                            	break;
                            }
                        }
                    }
                }
                else
                {
                    projectiles.removeElement(proj);
                    j--;
                }
            }
        }
    }

    /**
     * Does nothing unless the global phase is 0, the game is not paused and no popup is shown. The
     * rest then runs at most once per 500 ms; the first call gets through because lastUpdateTime
     * starts at 0.
     */
    public final void tick()
    {
    	if(GameState.phase == 0 && !GameState.paused)
        {
            if(PopupQueue.instance != null) 
                return;
            
            if(lastUpdateTime + 500 > System.currentTimeMillis())
            {
            	return;
            }
            else
            {
            	lastUpdateTime = System.currentTimeMillis();
            	
            	wholeSecond = !wholeSecond;
            	if(wholeSecond)
            	{
            		timer += 2;
            		// Pays 5 energy when the timer is 2, 6, 10 and so on, which is every second
            		// whole second, except in phase 2.
            		if(phase != 2 && timer % 4 == 2)
            			energy += 5;
            	}
            }
            
            for (int i = 0; i < laneHasZombie.length; i++) {
				laneHasZombie[i] = false;
			}
            if(zombies != null)
            {
            	int total = zombies.size();
            	for (int i = 0; i < total; i++) {
            		ActorSprite zombie = (ActorSprite)zombies.elementAt(i);
            		// A zombie that passes x 70 has reached the left edge. Once the global phase
            		// is 3 such zombies are only removed. Otherwise a lane whose value is 1 ends
            		// the battle with the fail sound.
            		if(zombie.posX < 70)
            		{
            			if(GameState.phase == 3)
            			{
            				i--;
            				total--;
	            			zombies.removeElement(zombie);
            			}
            			else
            			{
            				if(MapScene.laneValue(GridMath.rowOf(zombie.posY)) == 1)
	            			{
	            				GameState.phase = 3;
	            				BaseScreen.playSound("mid/fail.mid", 1);
	            			}
	            			else
	            			{
	            				// the lane is used up once and a fresh plant is dropped at its start
	            				MapScene.markLane(GridMath.rowOf(zombie.posY));
		            			// Drops an id 13 plant at y = 30 + row × 36; row 2, for example,
		            			// gives y 102.
		            			TileSprite plant = createPlant(13);
		            			plant.setPosition(0, 30 + GridMath.rowOf(zombie.posY) * 36);
		            			TileSprite.explodeOnPlace(plant);
		            			i--;
		            			total--;
		            			zombies.removeElement(zombie);
	            			}
            			}
            		}
            		else
            		{
            			laneHasZombie[GridMath.rowOf(zombie.posY)] = true;
            		}
            	}
            }
            
        	if(grid != null) {
        		
        		for (int j = 0; j < grid.length; j++) {
        			// In a lane with a zombie, updatePlant runs for every cell, and empty cells
        			// return false at once.
        			if(laneHasZombie[j])
        			{
        				for (int i = 0; i < grid[j].length; i++) 
                		{
                			updatePlant(grid[j][i]);
                		}
        			}
        			else
        			{
        				for (int i = 0; i < grid[j].length; i++) 
                		{
                			if(grid[j][i] != null)
                			{
                				// In a lane without zombies, most plants go back to idle with
                				// fireTick 0, but ids 1, 7 and 17 keep firing. A plant fires when
                				// fireTick equals fireInterval, so an interval of 18 fires every
                				// 18 passes and an interval of 0 fires on every pass.
                				if(grid[j][i].model.id != 1 && grid[j][i].model.id != 17 && grid[j][i].model.id != 7) 
                				{
	                				grid[j][i].initIdleFrames();
	                				grid[j][i].fireTick = 0;
                				}
                				else
                				{
                					if(grid[j][i].model.fireInterval == grid[j][i].fireTick) {
    									TileSprite.fire(grid[j][i]);
    									grid[j][i].fireTick = 0;
                					}
    								if(grid[j][i].fireTick < grid[j][i].model.fireInterval)
    									++grid[j][i].fireTick;
                				}
                			}
                		}
        			}
        		}
        	}
        	
        	if(cooldowns == null)
        		return;
            
            // Each pass lowers a cooling card's progress by one, and the card leaves the list when
            // it reaches 0.
            for (int k = 0; k < cooldowns.size(); k++)
            {
                TileSprite item = (TileSprite)cooldowns.elementAt(k);
                item.progress--;
    			if(item.progress == 0)
    			{
    				cooldowns.removeElement(item);
    				k--;
    			}
            }
            if(spawner != null) spawner.update();
            System.gc();
        }
    }
    
    /**
     * Returns -3 for a restricted card outside phase 2, after showing a tip. It returns -1 while
     * the card is cooling and -2 when its cost is above energy; otherwise it stores idx and
     * returns the plant id. For example, id 4 costs 150, so it gives -2 with 125 energy.
     */
    public final int selectCard(int idx) 
    {
    	TileSprite seeder = (TileSprite)hand.elementAt(idx);
    	if(phase != 2 && seeder.model.restricted == 1)
        {
    		PopupQueue.showTip(22, 0);
    		return -3;
    	}
    	
		if(seeder.progress != 0)
			return -1;
		else if(seeder.model.cost > energy)
			return -2;
        selectedIndex = idx;
        return seeder.model.id;
    }
    
    /**
     * Pays out only when a spawner exists, rewardPlant is positive, and the zombie list exists and
     * is empty. In levelType 0, phase 3, step 4 it sets and returns 100; otherwise it unlocks the
     * reward type and returns its id.
     */
    public final int collectReward() 
    {
    	if(spawner == null)
    		return 0;
    	if(rewardPlant <= 0)
    		return 0;
    	if(zombies != null && zombies.size() == 0)
    	{
    		if(levelType == 0 && phase == 3 && step == 4)
    		{
    			return rewardPlant = 100;
    		} 
    		else
    		{
	    		plantTypes[rewardPlant].state = 0;
	    		return rewardPlant;
    		}
    	}
        return 0;
    }
    
    /**
     * Reads spawner.waveCount, so a spawner must still exist, and it clears the spawner itself
     * afterwards. In levelType 0, phase 0 has steps 0 and 1, and later phases run steps 0 to 4. At
     * phase 3, step 4 nothing changes, but progress is saved again. For example, phase 1, step 3
     * with waveCount 6 becomes step 4 and adds 7 to stepRow.
     */
    public final void nextStep()
    {
    	if(levelType == 1)
    	{
    		// In levelType 1 the phase goes up on every call, while the step cycles from 0 to 4
    		// and stepRow resets when the step wraps.
    		phase++;  
   			if(step <= 3)
   			{
   				step++; 
   				stepRow += spawner.waveCount + 1;
   			}
   			else
   			{
   				step = 0;
   				stepRow = 0;
   			}
    	} 
    	else
    	{
	    	if(phase == 0)
	    	{
	    		if(step == 0) {
	    			step++;
	    			stepRow += spawner.waveCount + 1;
	    		} else {
	    			step = 0;
	    			phase++;
	    			stepRow = 0;
	    		}
	    			
	    	}
	    	else
	    	{
	    		if(step <= 3)
    			{
    				step++; 
       				stepRow += spawner.waveCount + 1;
    			}
	    		else if(phase != 3)
	    		{
	    			step = 0;
	            	phase++;  
	            	stepRow = 0;
	    		}
	    	}
    	}
		GameState.saveData.setProgress(phase, step, stepRow);
    	GameState.saveData.save();
    	spawner = null;
    	System.gc();
    }

    /**
     * Puts every card in the hand back to state 0 and empties the hand, grid, zombie list and
     * shared projectiles. The grid array itself is kept.
     */
    public final void clearWave()
    {
        if(hand != null)
        {
            Enumeration enumeration = hand.elements();
            while (enumeration.hasMoreElements())
            {
                TileSprite plant = (TileSprite)enumeration.nextElement();
                plantTypes[plant.model.id].state = 0;
            }
            hand.removeAllElements();
        }
        if(grid != null)
        {
            for (int i = 0; i < grid.length; i++)
            {
                for (int j = 0; j < grid[i].length; j++)
                {	
                	grid[i][j] = null;
                }
            }
        }
        if(zombies != null)
        {
        	zombies.removeAllElements();
        }
        if(projectiles != null)
        {
            projectiles.removeAllElements();
        }
        rewardPlant = 0;
        
        System.gc();
    }
    
    /**
     * Unlocks ids below count and locks the rest with state 2, including types whose cards are in
     * the hand. In levelType 0, phase 0 unlocks 1 or 2 types; from phase 1 count is 2 + 5 × (phase
     * − 1) + step + 1. For example, phase 2, step 3 gives 11, which unlocks ids 0 to 10.
     */
    public final void setPhase(int type, int curPhase, int curStep, int curStepRow) 
    {
    	this.levelType = type;
    	this.phase = curPhase;
    	this.step = curStep;
    	this.stepRow = curStepRow;
    	int count = 0;
    	if(type == 1) {
    		count = plantTypes.length;	
    	} else {
	    	if(phase == 0)
	    	{
	    		if(step == 0) {
	    			count = 1;
	    		} else {
	    			count = 2;
	    		}
	    	}
	    	else
	    	{
	    		count = 2 + 5*(phase-1) + step+1;
	    	}
    	}
    	for (int i = 0; i < count; i++) {
			plantTypes[i].state = 0;
		}
    	for (int i = count; i < plantTypes.length; i++) {
			plantTypes[i].state = 2;
		}
    }
    
    public final void loadScript()
    {
        // Loads /script4.bin in levelType 1, and otherwise the file numbered by phase, for example
        // /script2.bin in phase 2.
        byte[] data = GfxUtil.readResource(new StringBuffer().append("/script").append(levelType == 1 ? 4 : phase).append(".bin").toString());
        ByteArrayInputStream bs =
            new ByteArrayInputStream(data);
        PacketReader reader = new PacketReader();
        reader.readPacket(bs);
        
        // The data is a row count, then for each row a length followed by that many ints.
        int rows = reader.readInt();
        script = new int[rows][];
        for (int i = 0; i < rows; ++i)
        {
            script[i] = new int[reader.readInt()];
            for (int j = 0; j < script[i].length; ++j)
            {
                script[i][j] = reader.readInt();
            }
        }
    }
    
    /**
     * Recurses down the nextSprite chain and returns true for any non-null sprite. Because of
     * that, only the last sprite in a chain switches to active frames and fires. For example, a
     * base with a second plant on it fires only the second plant.
     */
    private boolean updatePlant(TileSprite plant)
    {
    	if(plant == null) return false;
    	if(updatePlant(plant.nextSprite)) 
    		return true;
    	if(plant.animPhase == 0)
    	{
    		plant.initActiveFrames();
    	}
    	if(plant.model.fireInterval == plant.fireTick) {
    		TileSprite.fire(plant);
    		plant.fireTick = 0;
    	}
    	if(plant.fireTick < plant.model.fireInterval)
    	{
    		++plant.fireTick;
    	}
    	return true;
    }
    
    public final void setListener(BattleScreen control)
    {
        listener = control;
    }
    
    /**
     * Adds to the shared energy; a negative amount lowers it.
     */
    public static void addEnergy(int add)
    {
    	energy += add;
    }
}
