package AlveZa;

class Door extends Actor
{
	Door(TileMap map, int tx, int ty)
	{
		// Doors do not share data; each door loads its own file.
		load(map, "/Door.dat");
		
		worldX = (tx - 4) << 8;
		worldY = (ty - 3) << 8;
		
		// the third step of the first sequence holds indefinitely
		sequences[0][2].frameDuration = 0;
	}
	
	void reset()
	{
		// hide the door until it is unlocked
		setFlag(FLAG_HIDDEN);
	}
	
	void update()
	{
		super.update();
		
		// only update when door is not hidden (has been appeared before)
		if ((flags & FLAG_HIDDEN) == 0)
		{
			// While the door is visible, the player is held at it and input is discarded on every
			// update.
			Player.instance.worldX = worldX;
			Player.instance.worldY = worldY + (3 << 8);
			Player.instance.selectSequence(0);
			
			GameCanvas.clearKeys();
			
			// once the door animation has finished, set the pending action
			if (isAnimationFinished())
				GameCanvas.pendingAction = -2;
		}
	}
	
	void unlock()
	{
		// the door only rises once, subsequent calls are ignored
		if ((flags & FLAG_HIDDEN) != 0)
		{
			clearFlag(FLAG_HIDDEN);
			// Restarts the rise from step 0.
			setSequenceStep(0);
		}
	}
}
