/*
 * Makes a spike hazard: the first spike loads the shared animations and preloads sounds 1 and 2,
 * and later spikes copy them. Each update, an armed spike restarts its cycle while the hero is far
 * away horizontally, and a hero inside its hit box gets hurt.
 */
package AlveZa;

class Spike extends Sprite {

    static Spike instance=null;
    boolean armed;

    Spike(TileMap m,int x,int y,boolean on)
    {
        // the first spike loads the shared data, later ones reuse it
        if (instance==null)
        {
            instance=this;
            loadAnimations(m,"/Piques.dat");
            animations[0][3].delay=0;
            PGame.sounds.preload(1);
            PGame.sounds.preload(2);
        }
        else
            copyAnimations(m,instance);
        // Shifting by 8 multiplies by 256, so the range 6144 below is 24 << 8.
        posX= x << 8;
        posY=y << 8;
        armed=on;
    }
    
    void destroy()
    {
        model=null;
        Scene.current.deleteObject(node);node=null;
    }

    void update()
    {
        super.update();
        int heroX=Player.instance.posX;
        int heroY=Player.instance.posY;
        if (currentAnimation==animations[0])
        {
            if (armed)
            {
                if (heroX<posX-6144 || heroX>posX+6144)
                    setFrame(0);
                else
                    if (frameTimer==0 && frameIndex==1)
                        GameScreen.instance.playSoundAt(1,posX,posY);
            }
            else
            {
                setAnimation(0);
                setFrame(3);
            }
        }
        // The box has exclusive bounds and reaches 3072 to the left but only 2048 to the right.
        // The sound plays only while lives remain, but hurt and animation 12 apply anyway.
        if (Player.instance.canBeHit() && heroX>posX-3072 && heroX<posX+2048 && heroY>posY-2048 && heroY<posY+768)
        {
            if (Player.lives>0)
                GameScreen.instance.playSoundAt(2,posX,posY);
            Player.instance.hurt();
            Player.instance.setAnimation(12);
        }
    }
}
