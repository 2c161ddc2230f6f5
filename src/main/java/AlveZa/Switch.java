/*
 * A floor switch that counts as pressed on each tick the grounded player stands on it, and hides
 * its sprite while pressed; Grille polls isActive. The first Switch loads the shared data, and
 * later ones copy it.
 */
package AlveZa;

class Switch extends Actor
{
  static Switch instance = null;
  
  boolean pressed;
  boolean activeOnPressed;
  
  Switch( TileMap map, int x, int y, boolean activeOnPressed )
  {
    if (instance==null)
    {
      instance = this;
      load(map,"/Switch.dat");
	  PGame.gameLoop.prefetchSound(3);
    }
    else
    {
      initFrom(map,instance);
    }
    // Rounds x + 5 down to a multiple of 8: x = 12 gives 16.
    worldX = ((x + 5) & 0xFFF8) << 8;
    worldY = y << 8;
    this.activeOnPressed = activeOnPressed;
  }
  
  void dispose()
  {
    map = null;
    ResourceLoader.objectManager.deleteObject(sprite);
    sprite = null;
  }
  
  boolean isActive()
  {
    if (activeOnPressed)
      return pressed;
    else
      return !pressed;
  }
  
  void update()
  {
    boolean was = pressed;
    // pressed is rebuilt on every tick. The old value decides only whether sound 3 plays on a new
    // press.
    pressed = false;
    super.update();
    int x = Player.instance.worldX;
    int y = Player.instance.worldY;
    if (Player.instance.isGrounded() && ( (y>>8)+ 4 == worldY>>8) && (x > worldX - 0xF00) && (x < worldX + 0xA00))
    {
      if (!was)
        GameCanvas.instance.playSoundAt(3, worldX, worldY);
      pressed = true;
    }
    if(pressed)
      setFlag( FLAG_HIDDEN );
    else
      clearFlag( FLAG_HIDDEN );  
  }
  
}
