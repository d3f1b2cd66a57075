/**
 * Loads the images a map or a script names into the context's images, by id.
 */
public final class ResourceLoader {
    GameContext game;
    int[] imageIds = new int[0];

    public ResourceLoader(GameContext game) {
        this.game = game;
    }

    public final void add(int imageId) {
        // An id already listed is skipped, so each id appears once.
        for (int i = 0; i < imageIds.length; i++) {
            if (imageIds[i] == imageId) {
                return;
            }
        }
        imageIds = GameContext.appendIndex(imageIds, imageId);
    }

    /** Adds the images a script asked for. */
    public final void prepare() {
        // resourceIds may be null; it is cleared afterwards so one request is added only once.
        for (int i = 0; game.resourceIds != null && i < game.resourceIds.length; i++) {
            add(game.resourceIds[i]);
        }
        game.resourceIds = null;
    }

    /** Loads every listed image that is not loaded yet. */
    public final void load() {
        for (int i = 0; i < imageIds.length; i++) {
            if (game.images[imageIds[i]] == null) {
                // The id is both the index into images and the resource name, so it must fit the
                // array.
                game.images[imageIds[i]] = GameContext.loadImage(String.valueOf(imageIds[i]));
            }
        }
    }

    /** Lets go the images no longer listed; this list becomes the loaded set. */
    public final void finish() {
        // Every image whose id is not listed is nulled, however it was loaded.
        for (int id = 0; id < game.images.length; id++) {
            boolean listed = false;
            for (int i = 0; i < imageIds.length; i++) {
                listed |= imageIds[i] == id;
            }
            if (!listed) {
                game.images[id] = null;
            }
        }
        // From here this loader's list is the loaded set.
        game.resources = this;
    }
}
