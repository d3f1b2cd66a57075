/**
 * A map object's animation, made from an object template.
 */
public final class ObjectSprite extends SpriteAnimation {
    byte category;
    byte action;
    int tick;

    public ObjectSprite(byte category, short kindId, short footprintId, short animId) {
        this.category = category;
        this.kindId = kindId;
        this.footprintId = footprintId;
        this.animId = animId;
    }

    /**
     * Copies only the template's category, kindId, footprintId and animId; action and tick are not
     * copied and stay at zero in the new sprite.
     */
    public ObjectSprite(ObjectSprite template) {
        this(template.category, template.kindId, template.footprintId, template.animId);
    }
}
