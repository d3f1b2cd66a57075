/**
 * Holds sound, music and transition flags, and opens menus by switching entries of game.menuFlags
 * and resetting menuIndex to 0; the options menu also calls game.refreshMenu.
 */
public final class MenuController {
  GameContext game = null;
  // 声音开关
  boolean soundOn  = false;
  // 音乐开关
  boolean musicOn  = false;
  // 过场进行中
  boolean active   = false;
  // 载入画面遮住场景
  boolean closing  = false;

  public MenuController(final GameContext game) {
    this.game = game;
  }

  public final void showStartMenu() {
    game.menuFlags[0] = true;
    game.menuFlags[1] = false;
    game.menuIndex = 0;
  }

  public final void showOptionsMenu() {
    game.menuFlags[9] = false;
    game.menuFlags[10] = true;
    game.menuIndex = 0;
    game.refreshMenu();
  }

  /**
   * Starts the transition that covers a map change.
   */
  public final void start() {
    active = true;
  }

  public final void setFlags(boolean enabled) {
    this.soundOn = enabled;
    this.musicOn = enabled;
  }
}
