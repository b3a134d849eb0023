/*
 * Holds one transient battle effect with its type, map position and a frame counter, and reads
 * per-type motion and values from the static data table, whose rows hold an x step per draw and a
 * signed value. Each call to draw both advances the effect's state and paints it, so it must run
 * once per game frame. Some types move right by their step; others play a fixed-length animation
 * or rising text. collidesWith tests a hit against an actor in the same grid row, and isExpired
 * tests only how far the effect has travelled.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class  BattleEffect {
	public static boolean reduced=false;
	  public final static int PLUS_GOLD = 1;
	  public final static int AREA_BLAST = 2;
	public final static int EFFECT_1 = 4;
	public final static int MUDDY = 5;
	public final static int EFFECT_2 = 6;
	  public final static int PLUS_EFFECT = 7;
	  public final static int EFFECT_4 = 8;
	 public final static int EFFECT_5 = 9;
	public final static int EFFECT_6 = 10;
	public final static int EFFECT_7 = 11;
	public final static int LANE_BLAST = 13;
	public final static int TRAP = 14;
	public final static int PLUS_HEAL = 17;
	public final static int EFFECT_14 = 19;
	 
	 // per type: {x step per frame, value}
	 private static int[][] data={
			  {4,-10},
			  {0,20},//PLUS_GOLD
			  {4,-100},//AREA_BLAST
			  {4,0},
			  {4,-10},//EFFECT_1
			  {4,-5},//MUDDY
			  {4,-15},//EFFECT_2
			  {0,20},//PLUS_EFFECT
			  {4,-15},//EFFECT_4
			  {4,-10},//EFFECT_5
			  {4,-100},//EFFECT_6
			  {4,-10},//EFFECT_7
			  {4,-10},
			  {4,-200},//LANE_BLAST
			  {0,-100},//TRAP
			  {4,0},
			  {4,0},
			  {0,40},//PLUS_HEAL
			  {4,-10},
			  {4,-100},//EFFECT_14
			  {4,-10},
			  {4,-10},
	  };
	 static {
		 new Hashtable(2);
	 }
	  public static BattleEffect create(int type,int x,int y)
		{
			 return new BattleEffect(type,x,y);
		}
	/**
	 * Takes the second column of data for the type. When reduced is set, PLUS_GOLD, EFFECT_2 and
	 * PLUS_HEAL are halved with integer division, so PLUS_HEAL gives 40/2 = 20 and EFFECT_2 gives
	 * -15/2 = -7. A type outside the table's 22 rows throws ArrayIndexOutOfBoundsException.
	 */
	public static int getValue(int eType){
		if(reduced){
			switch(eType){
			case PLUS_GOLD:
			case EFFECT_2:
			case PLUS_HEAL:
				return data[eType][1]/2;

			}
			
		}
		return data[eType][1];
	}
	private BattleEffect(int type,int x,int y)
	  {
		  this.type = type;
		  this.x=x;
		  this.y=y;
	  }
	 
	    /**
	     * Both positions are mapped to grid rows by GridMath.rowOf, so a hit needs the same row
	     * and a horizontal overlap ahead of the effect's x.
	     */
	    public final boolean collidesWith(ActorSprite dst)
		 {
		   int row=GridMath.rowOf(y);
		   int targetRow=GridMath.rowOf(dst.posY);
		 	// Gain effects only show floating text and never hit an actor.
		 	if(type==PLUS_EFFECT
		 			||type==PLUS_GOLD
		 			||type==PLUS_HEAL)
		 			return false;
		    
		     if(row==targetRow){
		    	// Blasts reach 30 pixels to the right and other effects reach 10, both exclusive
		    	// at each end. With x = 100 and a target at posX = 120, a blast hits and a
		    	// projectile misses.
		    	if(type==LANE_BLAST
		    			||type==AREA_BLAST){
		    		if((x<dst.posX)
		    		&&((x+30)>dst.posX))
		    			return true;
		    	}else if((x<dst.posX)
		    		&&((x+10)>dst.posX))
		    		return true;
		    	
		    }
		     return false;
		 }
	
	
	/**
	 * Screen x is map x minus scrollX. Frame-limited types draw while frame is below 12. After
	 * that, frame is set to 100, so the test stays false and nothing more is painted.
	 */
	public static void draw(Graphics g,BattleEffect effect,int scrollX)
	  {
		if(effect==null)
			return;
		switch (effect.type)
	    {
			case PLUS_GOLD:
				g.setColor(0xFF0000);
				// The text rises one pixel per draw, since y minus frame++ shrinks by one each
				// call, over 12 draws.
				if(effect.frame<12)
					g.drawString("+"+getValue(effect.type), effect.x-scrollX, effect.y-effect.frame++, 
							0);
				else
					effect.frame=100;
				break;
			case PLUS_EFFECT:
				g.setColor(0xFF0000);
				if(effect.frame<12)
					g.drawString("+"+getValue(effect.type), effect.x-scrollX, effect.y-effect.frame++, 
							0);
				else
					effect.frame=100;
				break;
			case AREA_BLAST:
				if(effect.frame<12){
					Image img = GfxUtil.loadImage("/w_bz.png");
					// Each sheet cell is 31 pixels wide and shown for 3 draws. frame/3 runs from 0
					// to 3, so the source x goes 0, 31, 62, 93.
					GfxUtil.drawRegion(g, img, 31*(effect.frame++/3), 0, 31, 32, Sprite.TRANS_NONE,
							effect.x-scrollX, effect.y-2, 0);
				}else
					effect.frame=100;
				break;
				
			case EFFECT_1:
			case LANE_BLAST:
				if(effect.frame<12){
					Image img = GfxUtil.loadImage("/w_bz.png");
					GfxUtil.drawRegion(g, img, 31*(effect.frame++/3), 0, 31, 32, Sprite.TRANS_NONE,
							effect.x-scrollX, effect.y-2, 0);
				}else
					effect.frame=100;
				break;
			case MUDDY:
				// Moving types add data[type][0] to x each draw, 4 pixels for MUDDY, so drawing
				// also drives their travel toward the isExpired limit.
				effect.x+=data[effect.type][0];
				Image img = GfxUtil.loadImage("/w_bjs.png");
				GfxUtil.drawImage(g, img, effect.x-scrollX, effect.y, 0);
				break;
			case PLUS_HEAL:
				g.setColor(0xFF0000);
				if(effect.frame<12)
					g.drawString("+"+getValue(effect.type), effect.x-scrollX, effect.y-effect.frame++, 
							0);
				else
					effect.frame=100;
				break;
			case EFFECT_4:
				effect.x+=data[effect.type][0];
				img = GfxUtil.loadImage("/w_hj.png");
				GfxUtil.drawImage(g, img, effect.x-scrollX, effect.y, 0);
				break;
			case EFFECT_2:
				effect.x+=data[effect.type][0];
				img = GfxUtil.loadImage("/w_mj.png");
				GfxUtil.drawImage(g, img, effect.x-scrollX, effect.y, 0);
				break;
			case EFFECT_7:
				img = GfxUtil.loadImage("/w_bj.png");
				effect.x+=data[effect.type][0];
				GfxUtil.drawImage(g, img, effect.x-scrollX, effect.y-2, 0);
				break;
			case 0:
				img = GfxUtil.loadImage("/w_gjb.png");
				effect.x+=data[effect.type][0];
				GfxUtil.drawImage(g, img, effect.x-scrollX, effect.y, 0);
				break;
			case EFFECT_6:
				if(effect.frame<12){
					img = GfxUtil.loadImage("/z_bz.png");
					GfxUtil.drawRegion(g, img, 26*(effect.frame++/3), 0, 26, 36, Sprite.TRANS_NONE,
							effect.x-scrollX+2, effect.y-2, 0);
				}else
					effect.frame=100;
				break;
			case TRAP:
				if(effect.frame<12){
					effect.frame++;
					img = GfxUtil.loadImage("/jz.png");
					GfxUtil.drawImage(g, img, effect.x-scrollX, effect.y-2, 0);
				}else
					effect.frame=100;
				break;
			case EFFECT_14:
				if(effect.frame<12){
					img = GfxUtil.loadImage("/z_hy.png");
					GfxUtil.drawRegion(g, img, 30*(effect.frame++/3), 0, 30, 37, Sprite.TRANS_NONE,
							effect.x-scrollX, effect.y-2, 0);
				}else
					effect.frame=100;
				break;
				
			case EFFECT_5:
				effect.x+=data[effect.type][0];
				img = GfxUtil.loadImage("/z_dq.png");
				// frame%3 cycles three 24-pixel cells while the effect moves.
				GfxUtil.drawRegion(g, img, 24*(effect.frame++%3), 0, 24, 15, Sprite.TRANS_NONE,
						effect.x-scrollX+2, effect.y-2, 0);
				// Resetting at 90 keeps the counter from growing without bound; the cell sequence
				// is unchanged because 90 is a multiple of 3.
				if(effect.frame==90)// restart the frame counter
					effect.frame=0;
				break;
			case 18:
				effect.x+=data[effect.type][0];
				img = GfxUtil.loadImage("/w_nj.png");
				GfxUtil.drawImage(g, img, effect.x-scrollX, effect.y, 0);
				
				break; 
	    }

	  }
	 /**
	  * Expiry depends only on x reaching 369. Types that never move stay unexpired here regardless
	  * of frame.
	  */
	 public boolean isExpired() {
   		 if(x>=369)
			 return true;
		
		return false;
    } 
	 /**
	  * Advanced inside draw; its meaning varies by type, either an animation step or a text rise.
	  */
	 public int frame=0;
	  
	  public int type=0;
	  private int x=0;
	  private int y=0;
}
