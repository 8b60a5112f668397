/**
 * Groups position, velocity, gravity, life, delay, size and a sprite as fields.
 */
public final class Shot {
    int posX;
    int posY;
    int velX;
    int velY;
    int gravity;
    int life;
    int delay;
    int size;
    AnimatedSprite sprite;
}
