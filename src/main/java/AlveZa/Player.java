/*
 * Drives the player character as a state machine. Each call to update counts down the vibration
 * and the respawn delay, then calls the handler chosen by the static state, and handlers move
 * between states by assigning to it. Position and velocity are 8.8 fixed point, so >> 8 gives
 * pixels and >> 11 gives 8-pixel tile columns or rows. The state, the counters and lives are
 * static, so every Player object shares them, and instance points to the latest one built; the
 * constructor or despawn must run before spawn, which reuses instance.
 */
package AlveZa;

import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Canvas;

class Player extends Actor
{
  static int vibrateTicks = 0;
  static int startX;
  static int startY;
  static int state;
  static int fallTicks;
  static boolean grounded;
  static int respawnTimer;
  static int lives = 3;
  /**
   * Sequences 20 and 21 stored in reverse order. updateIdle and updateTurnAround pick index 0 when
   * facing is positive and index 1 otherwise.
   */
  static AnimStep[][] reversedFrames = new AnimStep[2][];
  
  static Player instance = null;
  
  /**
   * Builds a Player without a map, which replaces instance, then hides it and takes its sprite out
   * of the object manager until spawn adds it back.
   */
  static void despawn()
  {
    new Player(null,50,60);
    instance.sprite.setVisible(false);
    ResourceLoader.objectManager.deleteObject(instance.sprite);
    GameCanvas.instance.prefetchSound(0);
  }
  
  static void spawn( TileMap map, int x, int y )
  {
    instance.attachToMap(map);
    ResourceLoader.objectManager.addObject(instance.sprite);
    System.gc();
    instance.selectSequence(0);
    state = STATE_IDLE;
    instance.facing = 1;
    instance.worldX = (x << 8);
    instance.worldY = (y << 8);
    startX=instance.worldX;
    startY=instance.worldY;
    respawnTimer=0;
  }
  
  Player( TileMap map, int x, int y )
  {
    System.gc();
    load(map,"/Perso.dat");
    sequences[0][0].frameRect[2] = 23;
    sequences[1][0].frameRect[2] = 23;
    setSequenceDuration(2,1);
    setSequenceDuration(3,1);
    setSequenceDuration(4,1);
    setSequenceDuration(5,1);
    setSequenceDuration(6,1);
    setSequenceDuration(7,1);
    setSequenceDuration(10,1);
    setSequenceDuration(11,1);
    setSequenceDuration(12,1);
    setSequenceDuration(13,1);
    sequences[16][2].frameDuration = 0;
    sequences[17][2].frameDuration = 0;
    setSequenceDuration(18,1);
    setSequenceDuration(19,1);
    setSequenceDuration(20,1);
    setSequenceDuration(21,1);
    sequences[20][0].frameRect[2] = 8;
    sequences[21][0].frameRect[2] = 8;
    sequences[20][1].frameRect[2] = 12;
    sequences[21][1].frameRect[2] = 12;
    sequences[20][2].frameRect[2] = 16;
    sequences[21][2].frameRect[2] = 16;
    sequences[20][3].frameRect[2] = 20;
    sequences[21][3].frameRect[2] = 20;
    sequences[24][4].frameRect[2] = 25;
    sequences[25][4].frameRect[2] = 25;
    sequences[24][5].frameRect[2] = 26;
    sequences[25][5].frameRect[2] = 26;
    sequences[24][6].frameRect[2] = 27;
    sequences[25][6].frameRect[2] = 27;
    sequences[24][7].frameRect[2] = 28;
    sequences[25][7].frameRect[2] = 28;
    sequences[24][8].frameRect[2] = 29;
    sequences[25][8].frameRect[2] = 29;
    sequences[24][9].frameRect[2] = 30;
    sequences[25][9].frameRect[2] = 30;
    sequences[24][9].frameDuration = 0;
    sequences[25][9].frameDuration = 0;

    // Both reversed copies take the length of sequence 20, so sequence 21 must have at least as
    // many steps.
    int l = sequences[20].length;
    reversedFrames[0] = new AnimStep[l];
    for (int i=0; i<l; i++)
    {
      reversedFrames[0][i] = sequences[20][    l - i - 1   ];
    }


    reversedFrames[1] = new AnimStep[l];
    for (int i=0; i<l; i++)
    {
      reversedFrames[1][i] = sequences[21][    l - i - 1   ];
    }
    
    
    attachToMap(map);
    ResourceLoader.objectManager.addObject(sprite);
    selectSequence(0);
    state = STATE_IDLE;
    facing = 1;
    worldX = (x << 8);
    worldY = (y << 8);
    startX=worldX;
    startY=worldY;
    respawnTimer=0;
    instance = this;
  }
  
  void dispose()
  {
    ResourceLoader.objectManager.deleteObject(sprite);
  }
  
  static final int STATE_AIRBORNE = -1;
  static final int STATE_IDLE = 0;
  static final int STATE_JUMP_START = 1;
  static final int STATE_JUMP_RISE = 2;
  static final int STATE_JUMP_FLOAT = 3;
  static final int STATE_RUNNING = 4;
  static final int STATE_TURNING = 5;
  static final int STATE_WALL_SLIDE = 6;
  static final int STATE_LEDGE_HANG = 7;
  static final int STATE_STOP = 8;
  static final int STATE_CLIMB_UP = 9;
  static final int STATE_TURN_AROUND = 10;
  
  /**
   * Returns true and stops the player when a solid pixel lies 8 px ahead at 2 px above the feet,
   * or when worldX is under 6 px (1536 = 6 << 8). It then steps back one pixel at a time until the
   * point 4 px ahead is free; for example, facing left with a wall at x-8, x grows until x-4 is
   * clear.
   */
  boolean handleWallCollision()
  {
    if ( (facing<0 && (map.getCollisionInfo((worldX>>8) - 8,(worldY>>8)-2) != -1))
	    ||(worldX < 1536)
		||(facing>0 && (map.getCollisionInfo((worldX>>8) + 8,(worldY>>8)-2) != -1))
       )
    {
      velocityX = 0;
      state = STATE_IDLE;
      if (facing<0)
      {
        while ((map.getCollisionInfo( (worldX>>8) - 4, (worldY>>8)-2) != -1) || (worldX < 1536))
        {
          worldX += 0x100;
        }
        return true;
      }
      else
      {
        while (map.getCollisionInfo( (worldX>>8) + 4 , (worldY>>8)-2) != -1)
        {
          worldX -= 0x100;
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Lifts the feet out of solid ground one pixel at a time, so a rise of up to 8 px is climbed. A
   * deeper overlap, say 10 px, undoes the lift and pushes the player back against its facing
   * instead. Returns true, with STATE_AIRBORNE set and fallTicks cleared, when the pixel under the
   * feet is free, and callers then end their tick.
   */
  boolean snapToGround()
  {
    int old = worldY;
    while (map.getCollisionInfo(worldX>>8, worldY>>8) != -1)
      worldY -= 0x100;
    if (worldY < old - 0x800)
    {
      worldY = old;
      velocityX = 0;
      velocityY = 0;
      do
      {
        if (facing<0)
          worldX += 0x100;
        else
          worldX -= 0x100;
      }
      while (map.getCollisionInfo(worldX>>8, worldY>>8) != -1);
    }
    if (map.getCollisionInfo(worldX>>8, (worldY>>8)+1) == -1)
    {
      fallTicks = 0;
      state = STATE_AIRBORNE;
      return true;
    }
    return false;
  }
  
  /**
   * Runs on each tick of a fall. On landing it pulls the feet out of the ground and hurts the
   * player by the length of the fall: 10 to 13 ticks cost 1 life and 14 or more cost 3, with
   * fallTicks / 10 ticks of vibration. So a 12-tick fall gives 1 damage and 1 tick of vibration.
   */
  void updateAirborne()
  {
    grounded=false;
    velocityY = 0x400;
    
    if (velocityX != 0)
    {
      if (facing<0) velocityX = -280;
      else          velocityX = 280;
    }
    
    handleWallCollision();
    
    state = STATE_AIRBORNE;
    if (map.getCollisionInfo(worldX>>8, (worldY>>8)+1) != -1)
    {
      while (map.getCollisionInfo(worldX>>8, (worldY>>8)+1) != -1)
      {
        worldY -= 0x100;
      }
      state = STATE_IDLE;
      if (fallTicks >= 10)
      {
        if(fallTicks >= 14)
		  hurt(3);
		else
          hurt(1);
		vibrateTicks=(fallTicks/10);
        if (lives>0)
		  selectSequence(9);
		else
		  selectSequence(12);
        state = STATE_STOP;
      }
    }
    
    if (state == STATE_AIRBORNE)
      selectSequence(8);
    // fallTicks is incremented even on the landing tick. A ledge is searched for only from the
    // fifth tick of a fall, and only while UP is held.
    if (fallTicks++ < 4)
      return;
    if (!GameCanvas.isHeld(Canvas.UP)) return;
    // look for a ledge
    int t;
    // A ledge is a tile of type 14 (bits 6 to 9) three rows above the feet row, whose low six bits
    // must be 13 when facing right or 46 when facing left. When facing left, the column to the
    // left is tried as well, and the player moves there if it has type 14.
    if (facing<0)
    {
      t = map.getTileAttribute(worldX>>11, (worldY>>11)-3);
      if (((t >> 6) & 0xF) != 14)
      {
        t = map.getTileAttribute((worldX-0x800) >> 11, (worldY>>11)-3);
        if (((t >> 6) & 0xF) == 14)
        {
          worldX -= 0x800;
        }
      }
    }
    else
    {
      t = map.getTileAttribute((worldX>>11)+1, (worldY>>11)-3);
    }
    if (((t >> 6) & 0xF) != 14)
    {
      return;
    }
    if (facing<0)
    {
      if ( (t & 0x3F) != 46)
        return;
      // The hanging position puts x 6 px into the ledge column and y at the top of the feet tile
      // row.
      worldX &= 0xFFFFF800;
      worldX += 0x600;
    }
    else
    {
      if ( (t & 0x3F) != 13)
        return;
      worldX &= 0xFFFFF800;
      worldX += 0x600;
    }
    worldY &= 0xFFFFF800;
    selectSequence(7);
    state = STATE_LEDGE_HANG;
  }
  
  /**
   * Checks the feet row for a type-14 tile whose low six bits match the facing (13 right, 46
   * left), trying the current column and then the neighbour ahead. The move to the neighbour
   * happens as soon as it has type 14, before the low bits are checked, so worldX can change even
   * when false is returned.
   */
  boolean isOnStairs()
  {
    int t;
    if (facing<0)
    {
      t = map.getTileAttribute(worldX>>11, worldY>>11);
      if (((t >> 6) & 0xF) != 14)
      {
        t = map.getTileAttribute((worldX-0x800) >> 11, worldY>>11);
        if (((t >> 6) & 0xF) == 14)
        {
          worldX -= 0x800;
        }
      }
    }
    else
    {
      t = map.getTileAttribute(worldX>>11, worldY>>11);
      if (((t >> 6) & 0xF) != 14)
      {
        t = map.getTileAttribute((worldX+0x800) >> 11, worldY>>11);
        if (((t >> 6) & 0xF) == 14)
        {
          worldX += 0x800;
        }
      }
    }
    if (((t >> 6) & 0xF) == 14)
    {
      if ((facing > 0) && ((t & 0x3F) != 13))
        return false;
      if ((facing < 0) && ((t & 0x3F) != 46))
        return false;
      return true;
    }
    return false;
  }
  
  /**
   * While standing still, clears velocity each tick and then starts, in this priority, a fall, a
   * turn or jump, the UP action or the DOWN action.
   */
  void updateIdle()
  {
    grounded=true;
    selectSequence(0);
    velocityX = 0;
    velocityY = 0;
    
    if (snapToGround())
      return;
    
    // LEFT acts toward negative x and RIGHT toward positive x; a key against the facing only
    // turns. The jump is refused when something is solid 8 px ahead, 8 px above the feet.
    if (GameCanvas.isHeld(Canvas.LEFT))
    {
      if (facing > 0)
      {
        state = STATE_TURNING;
        return;
      }
      if (map.getCollisionInfo( (worldX>>8) - 8, (worldY>>8) - 8) != -1)
        return;
      state = STATE_JUMP_START;
      velocityX = -512;
      facing = -1;
      return;
    }
    
    if (GameCanvas.isHeld(Canvas.RIGHT))
    {
      if (facing < 0)
      {
        state = STATE_TURNING;
        return;
      }
      if (map.getCollisionInfo((worldX>>8) + 8, (worldY>>8) - 8) != -1)
        return;
      
      state = STATE_JUMP_START;
      velocityX = 512;
      facing = 1;
      return;
    }
    
    // UP uses isPressed, unlike the held LEFT and RIGHT. A matching ledge three rows up leads to
    // STATE_WALL_SLIDE, with x placed 6 px into the tile when facing left or 2 px before it when
    // facing right. Any other tile leads to STATE_RUNNING.
    if (GameCanvas.isPressed(Canvas.UP))
    {
      // look for a ledge
      int t;
      if (facing<0)
      {
        t = map.getTileAttribute(worldX>>11, (worldY>>11)-3);
        if (((t >> 6) & 0xF) != 14)
        {
          t = map.getTileAttribute((worldX-0x800) >> 11, (worldY>>11)-3);
          if (((t >> 6) & 0xF) == 14)
          {
            worldX -= 0x800;
          }
        }
      }
      else
      {
        t = map.getTileAttribute(worldX>>11, (worldY>>11)-3);
        if (((t >> 6) & 0xF) != 14)
        {
          t = map.getTileAttribute((worldX+0x800) >> 11, (worldY>>11)-3);
          if (((t >> 6) & 0xF) == 14)
          {
            worldX += 0x800;
          }
        }
      }
      if (((t >> 6) & 0xF) == 14)
      {
        if ((facing>0) && ( (t & 0x3F) != 13))
        {
          state = STATE_RUNNING;
          return;
        }
        if ((facing<0) && ( (t & 0x3F) != 46))
        {
          state = STATE_RUNNING;
          return;
        }
        worldX &= 0xFFFFF800;
        if (facing<0)
          worldX += 0x600;
        else
          worldX -= 0x200;

        state = STATE_WALL_SLIDE;
      }
      else
        state = STATE_RUNNING;
      return;
    }
    
    // DOWN needs a matching type-14 tile at the feet. If the tile matches only the other facing,
    // facing is flipped for the check and the edge shift, then restored, and STATE_TURN_AROUND
    // turns first. Otherwise the reversed sequence starts at once, 1 px past the tile edge.
    if (GameCanvas.isPressed(Canvas.DOWN))
    {
      if (!isOnStairs())
      {
        facing = (byte) -facing;
        if (!isOnStairs())
        {
          facing = (byte) -facing;
          return;
        }
        worldX &= 0xFFFFF800;
        if (facing>0)    worldX += 0x100;
        else             worldX -= 0x100;
        state = STATE_TURN_AROUND;
        facing = (byte) -facing;
        return;
      }
      worldX &= 0xFFFFF800;
      if (facing > 0)
      {
        worldX += 0x100;
		setSequence(reversedFrames[0]);
      }
      else
      {
        worldX -= 0x100;
		setSequence(reversedFrames[1]);
      }
      state = STATE_CLIMB_UP;
      return;
    }
  }
  
  /**
   * Waits for sequence 1 to finish. It then moves on to STATE_JUMP_RISE if the key for the facing
   * is still held, or to STATE_JUMP_FLOAT if it has been released.
   */
  void updateJumpStart()
  {
    if (handleWallCollision()) return;
    if (snapToGround()) return;
    selectSequence(1);
    if (!isAnimationFinished()) return;
    
    state = STATE_JUMP_RISE;
    
    if (facing<0)
    {
      if (!GameCanvas.isHeld(Canvas.LEFT))
        state = STATE_JUMP_FLOAT;
    }
    else
    {
      if (!GameCanvas.isHeld(Canvas.RIGHT))
        state = STATE_JUMP_FLOAT;
    }
  }
  
  void updateJumpRise()
  {
    if (handleWallCollision()) return;
    if (snapToGround()) return;
    selectSequence(2);
    if (facing< 0)
      velocityX = -0x400;
    else
      velocityX = 0x400;
    if ((facing<0 && GameCanvas.isHeld(Canvas.LEFT))
        ||(facing>0 && GameCanvas.isHeld(Canvas.RIGHT)))
      return;
    state = STATE_JUMP_FLOAT;
  }
  
  void updateJumpFloat()
  {
    if (handleWallCollision()) return;
    if (snapToGround()) return;
    selectSequence(3);
    if (facing < 0)
      velocityX = -0x100;
    else
      velocityX = 0x100;
    // The horizontal drift lasts only for steps 0 and 1 of sequence 3.
    if (sequenceStep>1) velocityX = 0;
    if (GameCanvas.isHeld(Canvas.UP))
    {
      state = STATE_RUNNING;
      return;
    }
    if (isAnimationFinished())
    {
      // Centres the player on the tile column: worldX 0x1A37 becomes 0x1800 + 0x400 = 0x1C00,
      // which is pixel 28.
      worldX = (worldX & 0xFFFFF800) + 0x400;
      state = STATE_IDLE;
      return;
    }
  }
  
  void updateTurn()
  {
    selectSequence(5);
    velocityX = 0;
    if (!isAnimationFinished()) return;
    facing = (byte) -facing;
    state = STATE_IDLE;
  }
  
  /**
   * Sequence 4 sets the speed to 0x3C0 when step 3 begins. If step 0 begins while the player is
   * still moving, as after STATE_JUMP_RISE, the early steps are skipped and the faster 0x5C8 is
   * used.
   */
  void updateRunning()
  {
    if (handleWallCollision()) return;
    selectSequence(4);
    if ((sequenceStep == 3) && (frameTimer == 0))
    {
      if (facing < 0)
        velocityX = -0x3C0;
      else
        velocityX = 0x3C0;
    }
    if ((sequenceStep == 0) && (frameTimer == 0) && (velocityX != 0))
    {
      setSequenceStep(3);
      if (facing < 0)
        velocityX = -0x5C8;
      else
        velocityX = 0x5C8;
    }
    // Switches react only while grounded is true, so it is cleared for steps 3 to 6 and set again
    // from step 7.
    if (sequenceStep > 2)
    {
      grounded = false;
    }
    if (sequenceStep >= 7)
    {
      grounded=true;
      // A fall from here keeps half the speed; for example, 0x3C0 becomes 0x1E0.
      if (snapToGround())
      {
        selectSequence(8);
        velocityX /= 2;
        return;
      }
      velocityX = 0;
      if (facing<0)
      {
         if (GameCanvas.isHeld(Canvas.LEFT))
           state = STATE_JUMP_RISE;
      }
      else
      {
        if (GameCanvas.isHeld(Canvas.RIGHT))
          state = STATE_JUMP_RISE;
      }
    }
    // This check runs after the key test above, so a finished animation sets STATE_IDLE even if
    // STATE_JUMP_RISE was set on the same tick.
    if (!isAnimationFinished()) return;
    state = STATE_IDLE;
  }
  
  void updateWallSlide()
  {
    selectSequence(6);
    velocityX = 0;
    velocityY = 0;
    if (sequenceStep>4)
    {
      grounded = false;
    }
    
    if (!isAnimationFinished()) return;
    wallJump();
  }
  
  /**
   * Moves the player 24 px up and 6 px ahead in one step, then holds it in STATE_STOP while
   * sequence 10 plays.
   */
  void wallJump()
  {
    worldY -= 0x1800;
    if (facing<0)
      worldX -= 0x600;
    else
      worldX += 0x600;
    state = STATE_STOP;
    selectSequence(10);
  }
  
  void updateLedgeHang()
  {
    grounded=true;
    selectSequence(7);
    velocityX = 0;
    velocityY = 0;
    // Keeps y 4 px below the top of its tile row on every tick.
    worldY &= 0xFFFFF800;
    worldY += 0x400;
    
    // Both keys can act in one tick; the drop on DOWN then overrides the STATE_STOP set by
    // wallJump.
    if (GameCanvas.isHeld(Canvas.UP))
      wallJump();
    if (GameCanvas.isHeld(Canvas.DOWN))
    {
      fallTicks = 0;
      state = STATE_AIRBORNE;
      selectSequence(0);
    }
  }
  
  void updateStop()
  {
    velocityX = 0;
    velocityY = 0;
    grounded=true;
    if (isAnimationFinished())
      state = STATE_IDLE;
  }
  
  /**
   * Once the reversed sequence ends, moves the player 24 px down and either 6 px right (facing
   * left) or 4 px left (facing right), so that it hangs at the edge.
   */
  void updateClimbUp()
  {
    if (!isAnimationFinished())
      return;
    if (facing<0)
      worldX += 0x600;
    else
      worldX -= 0x400;
    worldY += 0x1800;
    selectSequence(7);
    state = STATE_LEDGE_HANG;
  }
  
  void updateTurnAround()
  {
    selectSequence(5);
    velocityX = 0;
    if (!isAnimationFinished())
      return;
    
    // The flip comes before the reversed sequence is picked, so the choice matches the new facing.
    facing = (byte) -facing;
    if (facing > 0)
      setSequence(reversedFrames[0]);
	else
	  setSequence(reversedFrames[1]);
      
    state = STATE_CLIMB_UP;
  }
  
  /**
   * Restores the spawn point and clears the counters, but not lives; the gauge frame is set to the
   * current lives.
   */
  void reset()
  {
    super.reset();
    worldX = startX;
    worldY = startY;
    state = STATE_IDLE;
    fallTicks = 0;
    respawnTimer=0;
	lifeGauge.sprite.setFrame(Player.instance.getLives());
  }
  
  void update()
  {
    super.update();
    
    // While vibration is off, vibrateTicks is left untouched, so the count carries on once
    // vibration is enabled again.
    if (PGame.vibrationEnabled)
    {
      if(vibrateTicks<=0)
        Vibrator.stopVibrator();
      else
      {
        Vibrator.startVibrator();
        vibrateTicks--;
	  }
    }
    
    // No state handler runs during the respawn delay, so the player stays frozen.
    if (respawnTimer>0)
    {
      respawnTimer--;
      return;
    }
    
    switch (state)
    {
      case STATE_AIRBORNE:
        updateAirborne();
        break;
      case STATE_IDLE:
        updateIdle();
        break;
      case STATE_JUMP_START:
        updateJumpStart();
        break;
      case STATE_JUMP_FLOAT:
        updateJumpFloat();
        break;
      case STATE_JUMP_RISE:
        updateJumpRise();
        break;
      case STATE_RUNNING:
        updateRunning();
        break;
      case STATE_TURNING:
        updateTurn();
        break;
      case STATE_WALL_SLIDE:
        updateWallSlide();
        break;
      case STATE_LEDGE_HANG:
        updateLedgeHang();
        break;
      case STATE_STOP:
        updateStop();
        break;
      case STATE_CLIMB_UP:
        updateClimbUp();
        break;
      case STATE_TURN_AROUND:
        updateTurnAround();
        break;
    }
  }
  
  boolean isGrounded( )
  {
    return grounded;
  }
  
  /**
   * lives can go below zero here; die then sets them to 0 unless a respawn delay is already
   * running.
   */
  void hurt(int damage)
  {
    GameCanvas.instance.playSoundAt( 0, worldX, worldY);
    lives-=damage;
    if (lives<=0)
    {
      die();
    }
	else
	{
	  lifeGauge.sprite.setFrame(Player.instance.getLives());
	}
  }
  
  void die( )
  {
    // Ignored while a respawn delay counts down, so repeated hits do not restart the 20 ticks.
    if (respawnTimer==0)
    {
		vibrateTicks = 3;
		velocityX=0;
		velocityY=0;
		respawnTimer=20;
		lives = 0;
		lifeGauge.sprite.setFrame(Player.instance.getLives());
		selectSequence(12);
    }
  }
  
  /**
   * True for one tick only: between the update that takes respawnTimer from 2 to 1 and the one
   * that takes it to 0.
   */
  boolean isRespawning( )
  {
    return (respawnTimer == 1);
  }
  
  int getLives( )
  {
    return lives;
  }
}
