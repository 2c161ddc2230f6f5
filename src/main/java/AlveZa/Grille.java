/*
 * Blocks the player with an animated barrier until every linked switch is active, then holds it
 * open for a while before it closes again. The first Grille loads the shared animation and sounds,
 * and later ones copy that data through initFrom. Positions are 8.8 fixed point, so x << 8 turns
 * pixels into world units.
 */
package AlveZa;

class Grille extends Actor
{
  static Grille instance = null;
  
  Switch[] switches;
  short targetProgress;
  short progress;
  
  Grille( TileMap map, int x, int y, Switch[] switches, int time )
  {
    if (instance==null)
    {
      instance = this;
      load(map,"/Grille.dat");
      sequences[0][0].frameDuration = 8;
      sequences[0][1].frameDuration = 8;
      sequences[0][2].frameDuration = 8;
      sequences[0][3].frameDuration = 8;
      sequences[0][4].frameDuration = 8;
      sequences[0][5].frameDuration = 0;
      PGame.gameLoop.prefetchSound(5);
      PGame.gameLoop.prefetchSound(6);
    }
    else
    {
      initFrom(map,instance);
    }
    worldX = x << 8;
    worldY = y << 8;
    this.switches = switches;
    // time is scaled by 10 into update ticks. progress starts at 10000 so that a new grille stays
    // at step 5, where it is closed.
    targetProgress = (short) (time * 10);
    setFlag(FLAG_ALWAYS_ACTIVE);
    progress = 10000;
    sequenceStep=5;
  }
  
  void dispose()
  {
    map = null;
    ResourceLoader.objectManager.deleteObject(sprite);
    sprite = null;
  }
  
  void reset()
  {
    super.reset();
    setFlag(FLAG_ALWAYS_ACTIVE);
    progress = 10000;
    sequenceStep=5;
  }
  
  void update()
  {
    super.update();
    int i;
    // The loop stops at the first inactive switch, so i reaches switches.length only when all are
    // active. An empty array also passes, so a grille with no switches is held open.
    for (i=0; (i<switches.length) && (switches[i].isActive()); i++);
    if (i == switches.length)
    {
      progress = 0;
    }
    if (progress < targetProgress)
    {
      sequenceStep = 0;
      frameTimer = 0;
      progress++;
    }
    if (frameTimer == 1)
    {
      if ( sequenceStep < 5)
        GameCanvas.instance.playSoundAt( 5, worldX, worldY);
      else
        GameCanvas.instance.playSoundAt( 6, worldX, worldY);
    }
    // push the player out of the grille while it is closed
    int x = Player.instance.worldX >> 8;
    int y = Player.instance.worldY;
    if (  (sequenceStep > 2) &&   (y > worldY - 0x800) && (y < worldY + 0x300) && (x < (worldX >> 8) + 5) && (x > (worldX >> 8) - 9)  )
    {
      if (Player.instance.facing > 0)
      {
         Player.instance.worldX = worldX - 0x900;
      }
      else
      {
        Player.instance.worldX = worldX + 0x500;
      }
    }
  }
}
