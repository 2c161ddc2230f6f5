package AlveZa;

class Potion extends Actor
{
	/**
	 * The first potion loads the data and later potions share its arrays through initFrom.
	 */
	static Potion potionInstance = null;
	
	boolean active;  // true if grabbed
	
	Potion(TileMap map, int tx, int ty)
	{
		if (potionInstance == null)
		{
			potionInstance = this;
			load(map, "/Potion.dat");
			
			PGame.gameLoop.prefetchSound(4);
		}
		else
		{
			// reference other potion instance for data
			initFrom(map, potionInstance);
		}
		
		// The shift converts tx and ty into 1/256 pixel units.
		worldX = tx << 8;
		worldY = ty << 8;
		
		active = false;
	}
	
	/**
	 * Overrides Actor.dispose, which would clear the sequence arrays in place; those arrays are
	 * shared with every other potion.
	 */
	void dispose()
	{
		// remove reference to prevent unwanted updating and drawing
		map = null;
		
		objectManager.deleteObject(sprite);
		sprite = null;
	}
	
	void reset()
	{
		active = false;
		clearFlag(FLAG_HIDDEN);
	}
	
	void update()
	{
		super.update();
		
		int cx, cy;
		
		if (active)
		{
			// Once grabbed, the potion hides as soon as the player's sequence reaches step 2.
			if (Player.instance.sequenceStep >= 2)
				setFlag(FLAG_HIDDEN);
		}
		else
		{
			// The potion cannot be used while lives are already at 3 or more.
			if (Player.lives >= 3)
				return;
			
			cx = Player.instance.worldX;
			cy = Player.instance.worldY;
			// Pickup requires the player grounded, state 0, the same pixel row and less than 10 px of
			// horizontal distance.
			if (Player.instance.isGrounded() && Player.state == 0 && (cy >> 8) == (worldY >> 8) && cx > worldX - (10 << 8) && cx < worldX + (10 << 8))
			{
				// refill the lives
				Player.instance.worldX = worldX;
				Player.instance.worldY = worldY;
				
				GameCanvas.instance.playSoundAt(4, worldX, worldY);
				
				active = true;
				Player.lives = 3;
				Actor.lifeGauge.sprite.setFrame(Player.instance.getLives());
			}
		}
	}
}
