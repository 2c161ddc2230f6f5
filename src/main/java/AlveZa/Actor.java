package AlveZa;

import com.siemens.mp.game.Sprite;

/**
 * Base for animated objects drawn with a Sprite. Positions and velocities use 1/256 pixel units.
 */
class Actor extends ResourceLoader
{
	final static int FLAG_DIRECTIONAL = 1;  // actor can be facing left or right
	final static int FLAG_SOLID = 2;
	final static int FLAG_HIDDEN = 4;       // drawing is disabled
	final static int FLAG_ALWAYS_ACTIVE = 8;  // actor is always updated
	
	byte flags;  // the actor's draw/update parameters
	
	int worldX, worldY;        // absolute position of the actor in the level
	int velocityX, velocityY;  // velocity in 1/256 pixel units
	byte facing;               // negative when actor is facing left
	
	TileMap map;  // map the actor is attached to
	
	Sprite sprite = null;  // all actors use a sprite to display their image
	
	int frameIndex;            // the current index of the sprite frame that is shown
	byte[] spriteImage;        // holds the sprite image data
	byte[] spriteMask;         // transparency mask for this sprite
	byte frameWidth, frameHeight;  // sprite frame dimensions in pixels
	short frameCount;          // total number of frames in the sprite image
	
	short[][] frameRects;      // specifies the frame index and offset within the frame
	                           // frameRects[n][0]: frame index
	                           // frameRects[n][1]: frame offset on x-axis
	                           // frameRects[n][2]: frame offset on y-axis
	
	AnimStep[][] sequences;    // animation sequences of the actor
	AnimStep[] currentSequence;  // pointer to the current sequence that is being played
	byte sequenceStep;         // the current sequence step
	short frameTimer;          // this is a counter (in frames) for the current animation step
	
	static Actor lifeGauge = null;
	
	
	// load method is called when a new actor is created the first time, otherwise, if the actor already exists, the initFrom method is called
	void load(TileMap map, String filename)
	{
		initScreen();
		
		// attach to a tile map
		attachToMap(map);
		
		// load actor data
		openResource(filename);
		
		flags = (byte)readUnsignedByte();
		frameWidth = (byte)readUnsignedByte();
		frameHeight = (byte)readUnsignedByte();
		frameCount = (short)readUnsignedShort();
		
		// read actor sprite image
		spriteImage = readByteArray(frameWidth * frameHeight * frameCount / 8);
		
		// read actor mask for the sprite
		spriteMask = readByteArray(frameWidth * frameHeight * frameCount / 8);
		
		// read frames and frame offsets
		frameRects = new short[frameCount][];
		for (int i = 0; i < frameCount; i++)
		{
			frameRects[i] = new short[3];
			
			frameRects[i][0] = (short)i;                    // just store the frame index
			frameRects[i][1] = (short)readUnsignedByte();   // offset on x-axis
			frameRects[i][2] = (short)readUnsignedByte();   // offset on y-axis
		}
		
		// allocate all sequences
		int sc = readUnsignedByte();
		sequences = new AnimStep[sc][];
		for (int i = 0; i < sc; i++)
		{
			// for every sequence allocate a number of steps
			int steps = readUnsignedByte();
			sequences[i] = new AnimStep[steps];
			for (int j = 0; j < steps; j++)
			{
				sequences[i][j] = new AnimStep();
				
				// for every step specify a frame rectangle (or frame) and duration (in frames)
				sequences[i][j].frameRect = frameRects[readUnsignedByte()];
				// A duration of 0 holds the step forever, as handled in update.
				sequences[i][j].frameDuration = (byte)readUnsignedByte();
			}
		}
		
		worldX = 0;
		worldY = 0;
		
		velocityX = 0;
		velocityY = 0;
		
		facing = 0;
		frameIndex = 0;
		
		try
		{
			// If the Sprite cannot be created, no sequence is selected and the sprite stays null.
			sprite = new Sprite(spriteImage, 0, frameWidth, frameHeight, spriteMask, 0, frameCount);
		}
		catch (Exception e)
		{
			return;
		}
		
		// add to object manager
		objectManager.addObject(sprite);
		
		// prepare first animation sequence
		selectSequence(0);
		
		closeResource();
		
		System.gc();
	}
	
	/**
	 * Arrays are shared, not copied: changing durations on one instance changes all of them, and
	 * Actor.dispose on any one clears them for all.
	 */
	void initFrom(TileMap map, Actor source)
	{
		initScreen();
		
		// attach to a tile map
		attachToMap(map);
		
		// share the actor data of the source
		spriteImage = source.spriteImage;
		spriteMask = source.spriteMask;
		frameWidth = source.frameWidth;
		frameHeight = source.frameHeight;
		frameCount = source.frameCount;
		
		// steal the frame rects and the sequences from the source
		frameRects = source.frameRects;
		sequences = source.sequences;
		
		worldX = 0;
		worldY = 0;
		
		velocityX = 0;
		velocityY = 0;
		
		facing = 0;
		frameIndex = 0;
		
		try
		{
			sprite = new Sprite(spriteImage, 0, frameWidth, frameHeight, spriteMask, 0, frameCount);
		}
		catch (Exception e)
		{
			return;
		}
		
		objectManager.addObject(sprite);
		
		// prepare first animation sequence
		selectSequence(0);
	}
	
	// this method attaches the actor to the first free slot of the tile map
	void attachToMap(TileMap map)
	{
		if (map == null)
			return;
		
		this.map = map;
		
		// When all 32 slots are taken the actor is not registered, so the map never updates or
		// draws it.
		for (int i = 0; i < 32; i++)
		{
			if (this.map.actors[i] == null)
			{
				this.map.actors[i] = this;
				break;
			}
		}
	}

	void setFrame(int newFrameIndex)
	{
		if (newFrameIndex < 0 || newFrameIndex >= frameCount)
			return;
		
		frameIndex = newFrameIndex;
		
		sprite.setFrame(newFrameIndex);
	}
	
	void selectSequence(int index)
	{
		if ((flags & FLAG_DIRECTIONAL) == FLAG_DIRECTIONAL)
		{
			// if the actor is directional, than the sequences array is arranged in pairs (n * 2 block of sequences)
			// the first of each pair faces right, the second (+1) faces left
			
			index *= 2;
			if (facing < 0)
				index++;
		}
		
		AnimStep[] seq = sequences[index];
		// Selecting the sequence already playing does not restart it; setSequence always restarts.
		if (currentSequence == seq)
			return;
		
		currentSequence = seq;
		sequenceStep = 0;
		frameTimer = 0;
	}

	void setSequence(AnimStep[] seq)
	{
		currentSequence = seq;
		sequenceStep = 0;
		frameTimer = 0;
	}
	
	void setSequenceStep(int seqStep)
	{
		// No range check: seqStep must be below the current sequence length.
		sequenceStep = (byte)seqStep;
		frameTimer = 0;
	}
	
	void reset()
	{
		facing = 0;
		clearFlag(FLAG_HIDDEN);
		if (sequences != null)
			selectSequence(0);
	}
	
	void update()
	{
		worldX += velocityX;
		worldY += velocityY;
		
		// do nothing in case there is no sequence to animate
		if (currentSequence == null)
			return;
		
		// do nothing in case there aren't any frames to animate
		if (currentSequence.length < 2)
			return;
		
		// The timer counts before the check, so a duration of 2 advances on the second update.
		frameTimer++;
		
		// if this frame stands for an infinite duration, then do nothing
		if (currentSequence[sequenceStep].frameDuration == 0)
			return;
		
		// check if the current animation step is done
		if (frameTimer < currentSequence[sequenceStep].frameDuration)
			return;
		
		// reset frame timer
		frameTimer = 0;
		
		// advance to next step (skip to sequence start if end reached)
		sequenceStep++;
		if (sequenceStep >= currentSequence.length)
			sequenceStep = 0;
	}
	
	void draw()
	{
		// in case this actor is hidden, don't draw it at all
		if ((flags & FLAG_HIDDEN) != 0)
		{
			sprite.setVisible(false);
		}
		else
		{
			int px = worldX >> 8;
			int py = worldY >> 8;
			
			// setup actor screen position based on screen map position
			int offsetX, offsetY;
			
			if (currentSequence != null)
			{
				// The frame offsets are subtracted, so frameRect[1..2] is the point of the frame
				// placed at the world position.
				setFrame(currentSequence[sequenceStep].frameRect[0]);
				offsetX = currentSequence[sequenceStep].frameRect[1];
				offsetY = currentSequence[sequenceStep].frameRect[2];
				
				px -= offsetX;
				py -= offsetY;
			}
			
			// make the position relative to the camera if the map is set
			if (map != null)
			{
				// recalculate screen position acording to current map scrolling position
				px -= map.cameraX >> 8;
				py -= map.cameraY >> 8;
			}
			
			sprite.setVisible(true);
			sprite.setPosition(px, py);
		}
	}
	
	boolean isAnimationFinished()
	{
		if (currentSequence == null)
			return false;
		
		// True on the last step from timer = duration - 1 on. With a duration of 0 that is -1, so
		// the animation counts as finished as soon as the last step is reached.
		if (frameTimer < currentSequence[sequenceStep].frameDuration - 1)
			return false;
		
		if (sequenceStep < currentSequence.length - 1)
			return false;
		
		return true;
	}
	
	void setFlag(int flag)
	{
		flags |= flag;
	}
	
	void clearFlag(int flag)
	{
		flags &= ~flag;
	}
	
	// release the animation data, detach from the map and remove the sprite
	void dispose()
	{
		if (sequences != null)
		{
			for (int i = 0; i < sequences.length; i++)
			{
				if (sequences[i] != null)
				{
					for (int j = 0; j < sequences[i].length; j++)
					{
						if (sequences[i][j] != null)
						{
							sequences[i][j].frameRect = null;
							sequences[i][j] = null;
						}
					}
					
					sequences[i] = null;
				}
			}
			
			sequences = null;
		}
		
		currentSequence = null;
		
		if (frameRects != null)
		{
			for (int i = 0; i < frameRects.length; i++)
				frameRects[i] = null;
			
			frameRects = null;
		}
		
		// remove reference to prevent unwanted updating and drawing
		map = null;
		
		objectManager.deleteObject(sprite);
		sprite = null;
	}
	
	/**
	 * Values above 127 wrap to negative in the byte. The change applies to every instance sharing
	 * these sequences.
	 */
	void setSequenceDuration(int seqIndex, int duration)
	{
		// all steps of the animation sequence are configured to last a certain number of frames
		for (int i = 0; i < sequences[seqIndex].length; i++)
			sequences[seqIndex][i].frameDuration = (byte)duration;
	}
}
