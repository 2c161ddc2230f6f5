package AlveZa;

class Jaws extends Actor
{
	static Jaws jawsInstance = null;
	
	Jaws(TileMap map, int tx, int ty)
	{
		if (jawsInstance == null)
		{
			jawsInstance = this;
			load(map, "/Machoire.dat");
			
			// These arrays are shared through initFrom, so every jaws instance uses these
			// durations. Sequence 0 needs at least 5 steps.
			sequences[0][0].frameDuration = 2;
			sequences[0][1].frameDuration = 2;
			sequences[0][2].frameDuration = 2;
			sequences[0][3].frameDuration = 2;
			sequences[0][4].frameDuration = 14;
			
			PGame.gameLoop.prefetchSound(2);
			PGame.gameLoop.prefetchSound(1);
		}
		else
		{
			// reference other jaws instance for data
			initFrom(map, jawsInstance);
		}
		
		worldX = tx << 8;
		worldY = ty << 8;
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
		
		// at the start of the cycle play one sound when the player is near, another one otherwise
		if (sequenceStep == 0 && frameTimer == 1)
		{
			// The reach box spans 8 px to either side, and from 8 px above to 3 px below.
			if (cx > worldX - (8 << 8) && cx < worldX + (8 << 8) && cy > worldY - (8 << 8) && cy < worldY + (3 << 8))
				GameCanvas.instance.playSoundAt(2, worldX, worldY);
			else
				GameCanvas.instance.playSoundAt(1, worldX, worldY);
		}
		
		// only the first three steps of the animation are harmful
		if (sequenceStep >= 3)
			return;
		
		// check if the player is within reach of the jaws
		if (cx > worldX - (8 << 8) && cx < worldX + (8 << 8) && cy > worldY - (8 << 8) && cy < worldY + (3 << 8))
		{
			// This check does not depend on whether the player is grounded.
			Player.instance.die();
			Player.instance.selectSequence(12);
		}
	}
}
