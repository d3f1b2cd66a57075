/**
 * A map object's animation, made from an object template.
 */
public final class ObjectSprite extends SpriteAnimation {
    byte category;
    byte action;
    int tick;

    public ObjectSprite(ObjectSprite template) {
        category = template.category;
        kindId = template.kindId;
        footprintId = template.footprintId;
        animId = template.animId;
        frames = template.frames;
    }
}
