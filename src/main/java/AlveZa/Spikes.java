package AlveZa;

class Spikes extends Actor
{
	static Spikes spikesInstance = null;
	
	boolean retractable;
	
	Spikes(TileMap map, int tx, int ty, boolean retractable)
	{
		if (spikesInstance == null)
		{
			spikesInstance = this;
			load(map, "/Piques.dat");
			
			// the last step of the first sequence holds indefinitely
			sequences[0][3].frameDuration = 0;
			
			PGame.gameLoop.prefetchSound(1);
			PGame.gameLoop.prefetchSound(2);
		}
		else
		{
			// reference other spikes instance for data
			initFrom(map, spikesInstance);
		}
		
		worldX = tx << 8;
		worldY = ty << 8;
		
		this.retractable = retractable;
	}
	
	void dispose()
	{
		// remove reference to prevent unwanted updating and drawing
		map = null;
		
		objectManager.deleteObject(sprite);
		sprite = null;
	}
	
	void update()
	{
		super.update();
		
		int cx = Player.instance.worldX;
		int cy = Player.instance.worldY;
		
		// Only sequence 0 is driven here; any other sequence plays on its own.
		if (currentSequence == sequences[0])
		{
			if (retractable)
			{
				// consider spikes far away when more than 24 pixels away
				if (cx < worldX - (24 << 8) || cx > worldX + (24 << 8))
					setSequenceStep(0);
				else if (sequenceStep == 0 && frameTimer == 1)
					GameCanvas.instance.playSoundAt(1, worldX, worldY);
			}
			else
			{
				// spikes that are not retractable stay at the last step
				selectSequence(0);
				setSequenceStep(3);
			}
		}
		
		// the player gets killed by the spikes if it touches them
		if (Player.instance.isGrounded() && cx > worldX - (12 << 8) && cx < worldX + (8 << 8) && cy > worldY - (8 << 8) && cy < worldY + (3 << 8))
		{
			// The sound plays only while lives remain.
			if (Player.lives > 0)
				GameCanvas.instance.playSoundAt(2, worldX, worldY);
			
			Player.instance.die();
			Player.instance.selectSequence(12);
		}
	}
}
