package AlveZa;

import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.TiledBackground;

/**
 * Holds the tileset, the current map, its background and up to 32 actors. Camera and actor
 * positions are in 1/256 pixel units, so a shift right by 8 gives pixels.
 */
class TileMap extends ResourceLoader
{
	// constants:
	private static final int TILE_ATTRIBUTE_COUNT = 103;  // maximum number of tiles in a tileset
	private static final int MAP_CELL_COUNT = 2135;       // maximum number of cells in a map
	
	/**
	 * In 1/256 pixel units; cameraX >> 8 is the pixel column passed to setPositionInMap.
	 */
	int cameraX, cameraY;  // top-left corner of the background
	
	int tileCount;           // number of tiles in the tileset
	byte[] tileImageData;    // pixel data of tiles
	byte[] tileMaskData;     // transparency mask for tiles
	short[] tileAttributes;  // tile attributes (upper bits: collision type, low 6 bits: tile definition used for collision)
	
	int mapWidth, mapHeight;  // size of current map
	byte[] mapData;           // contains the indices of tiles that make up the current map
	
	TiledBackground background;  // the actual background for the level
	Actor[] actors;              // all active actors of this map
	
	
	TileMap()
	{
		initScreen();
		
		// The collision definitions are read only while they are still null, so later maps
		// reuse them.
		if (collisionDefinitions == null)
		{
			openResource("/coldef.dat");
			// 512 bytes are 64 definitions of 8 row bytes each, matching the 6-bit index (0..63)
			// used in getCollisionInfo.
			collisionDefinitions = readByteArray(512);
			closeResource();
		}
		
		tileImageData = new byte[TILE_ATTRIBUTE_COUNT * 8];
		tileMaskData = new byte[TILE_ATTRIBUTE_COUNT * 8];
		tileAttributes = new short[TILE_ATTRIBUTE_COUNT];
		mapData = new byte[MAP_CELL_COUNT];
		
		// the mask is filled with all bits set
		tileMaskData[0] = -1;  // 1111 1111
		
		// double the block with exponentially increasing size to fill the mask array
		int length = tileMaskData.length;
		// Each copy doubles the filled prefix. For 824 bytes the loop copies 1, 2, 4 ... 256 bytes
		// and stops at 512; the last copy then fills the remaining 312 bytes. The remainder never
		// exceeds copiedLength, so the source is always already filled.
		int copiedLength = 1;
		while (copiedLength < length / 2)
		{
			System.arraycopy(tileMaskData, 0, tileMaskData, copiedLength, copiedLength);
			copiedLength <<= 1;
		}
		
		// finally fill the remaining free space
		length -= copiedLength;
		System.arraycopy(tileMaskData, 0, tileMaskData, copiedLength, length);
	}
	
	void loadMap(String fileName)
	{
		openResource(fileName);
		
		// read all tiles for this map
		tileCount = readUnsignedByte();
		// The file must hold at most 103 tiles, because the arrays have fixed sizes.
		readBytes(tileImageData, tileCount * 8);  // 8 bytes per tile
		
		// read the attributes (2 bytes each) for tiles
		byte[] data = readByteArray(tileCount * 2);
		for (int i = 0; i < tileCount; i++)
		{
			// Attributes are little-endian. For example, bytes 0xC5, 0x01 give -59 + 256 = 197,
			// and the fix below adds 256 to reach 0x1C5 = 453.
			tileAttributes[i] = (short)(data[i * 2] + (data[i * 2 + 1] << 8));
			
			// compensate for the sign extension of the low byte
			if (data[i * 2] < 0)
				tileAttributes[i] += 256;
		}
		
		// read map dimensions (in tile units)
		mapWidth = readUnsignedShort();
		mapHeight = readUnsignedShort();
		
		// read all the cells for this map
		readBytes(mapData, mapWidth * mapHeight);
		
		// finally create map background
		try
		{
			background = new TiledBackground(tileImageData, tileMaskData, mapData, mapWidth, mapHeight);
		}
		catch (Exception e) {}
		
		// add in the object manager
		objectManager.addObject(background);
		
		closeResource();
		
		// set maximum number of actors, all null until they are added
		actors = new Actor[32];
		for (int i = 0; i < 32; i++)
			actors[i] = null;
	}
	
	// returns attribute of tile at tile coordinates (x, y)
	short getTileAttribute(int x, int y)
	{
		// Outside the map -1 is returned. In getCollisionInfo that selects definition 63 (-1 &
		// 0x3F) and type -1 (-1 >> 6).
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
			return -1;
		
		// Cell bytes of 128 and above are negative here and so count as empty, like 0..2.
		byte index = mapData[x + y * mapWidth];
		// check for empty tiles
		if (index < 3)
			return 0;
		
		// indices 0, 1 and 2 are unused
		return tileAttributes[index - 3];
	}
	
	/**
	 * px and py are pixels. The result is -1 when the pixel is clear in its collision definition,
	 * otherwise the attribute's upper bits. For example, px = 21 and py = 10 give tile (2, 1), row
	 * 2 and bit mask 128 >> 5.
	 */
	int getCollisionInfo(int px, int py)
	{
		// get collision data from the tile definition used for the tile that the pixel is a part of
		short tileAttribute = getTileAttribute(px >> 3, py >> 3);
		if ((collisionDefinitions[(tileAttribute & 0x3F) * 8 + (py & 7)] & (128 >> (px & 7))) == 0)
			return -1;
		
		// return type of tile
		return tileAttribute >> 6;
	}

	void resetActors()
	{
		// reset all actors of this map
		for (int i = 0; i < 32 && actors[i] != null; i++)
			actors[i].reset();
	}
	
	void updateActors()
	{
		// update all actors of this map
		for (int i = 0; i < 32 && actors[i] != null; i++)
			actors[i].update();
	}
	
	void drawActors()
	{
		// draw all actors of this map
		for (int i = 0; i < 32 && actors[i] != null; i++)
			actors[i].draw();
	}
	
	/*
	 * this method only updates actors that are close to the screen
	 * actors flagged as always active are updated regardless of their position
	*/
	void updateNearbyActors()
	{
		// The active box reaches 16 px left of and 24 px above the camera, and 117 px (29952 >> 8)
		// right of and 88 px (22528 >> 8) below it. All bounds are exclusive.
		int cx = cameraX - (16 << 8);
		int maxX = cameraX + 29952;
		
		int cy = cameraY - (24 << 8);
		int maxY = cameraY + 22528;
		
		for (int i = 0; i < 32 && actors[i] != null; i++)
		{
			if ((actors[i].flags & Actor.FLAG_ALWAYS_ACTIVE) != 0 || (actors[i].worldX > cx && actors[i].worldX < maxX && actors[i].worldY > cy && actors[i].worldY < maxY))
				actors[i].update();
		}
	}
	
	void updateView()
	{
		int cx = cameraX - (16 << 8);
		int maxX = cameraX + 29952;
		
		int cy = cameraY - (24 << 8);
		int maxY = cameraY + 22528;
		
		// actors close to the screen are drawn, all others are hidden
		for (int i = 0; i < 32 && actors[i] != null; i++)
		{
			// Uses the same box as updateNearbyActors; actors outside it are made invisible rather
			// than drawn.
			if (actors[i].worldX > cx && actors[i].worldX < maxX && actors[i].worldY > cy && actors[i].worldY < maxY)
				actors[i].draw();
			else
				actors[i].sprite.setVisible(false);
		}
		
		// reposition the background according to the camera
		background.setPositionInMap(cameraX >> 8, cameraY >> 8);
	}
	
	void setBackgroundPosition()
	{
		background.setPositionInMap(cameraX >> 8, cameraY >> 8);
	}
	
	void dispose()
	{
		objectManager.deleteObject(background);
		background = null;
		
		if (actors != null)
		{
			for (int i = 0; i < actors.length; i++)
			{
				if (actors[i] != null)
				{
					actors[i].dispose();
					actors[i] = null;
					
					// run the garbage collector
					System.gc();
				}
			}
			
			actors = null;
		}
	}
}
