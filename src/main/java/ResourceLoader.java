/**
 * Loads the images a script names.
 */
public final class ResourceLoader {
    GameCanvas2 game;
    int[] imageIds = new int[0];

    public ResourceLoader(GameCanvas2 game) {
        this.game = game;
    }

    public final void add(int imageId) {
        imageIds = GameCanvas2.appendIndex(imageIds, imageId);
    }

    public final void prepare() {
        // job: Scripts
    }

    public final void load() {
        // job: Scripts
    }

    public final void finish() {
        // job: Scripts
    }
}
