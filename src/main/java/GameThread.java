/**
 * The ticker thread: runs the game logic of the current state once a tick, then asks the canvas
 * for a repaint.
 */
public final class GameThread extends Thread {
    // 每帧毫秒数
    static final int TICK_MS = 80;
    // 白屏停留的帧数
    static final int WHITE_TICKS = 5;
    // 音效画面停留的帧数
    static final int SOUND_PAGE_TICKS = 20;
    // 闪屏动画的帧数，第30帧后停在最后一张
    static final int SPLASH_TICKS = 45;
    // 标志画面停留的帧数
    static final int LOGO_TICKS = 40;
    // 斜切过场每帧移动的像素
    static final int SLIDE_STEP = 40;
    // 主角每帧行走的像素
    static final int WALK_STEP = 4;
    // 敌人每帧走近的像素
    static final int ENEMY_STEP = 2;
    // 敌人两次攻击之间的帧数
    static final int ATTACK_TICKS = 20;
    // 主角受伤后闪烁、震动的帧数
    static final int HURT_TICKS = 6;
    // 普通攻击和技能够得着的距离
    static final int REACH = 28;
    static final int SKILL_REACH = 72;

    GameCanvas canvas;
    GameContext game;
    KeyState keys;
    /**
     * Volatile so that a write from another thread is seen by this loop; an interrupt during the
     * sleep also clears it.
     */
    volatile boolean running = true;
    // 主角受伤闪烁剩下的帧数
    private int hurtTicks = 0;

    public GameThread(GameCanvas canvas, GameContext game, KeyState keys) {
        this.canvas = canvas;
        this.game = game;
        this.keys = keys;
        // The script runner is made here, before the first tick, and is shared through the game
        // context.
        game.eventRunner = new EventRunner(canvas.midlet, game, keys);
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                // While paused, only the right soft key (13) resumes, and it restarts the music.
                // The tick counter and animFrame still advance below.
                if (game.paused) {
                    // 暂停中只等右软键
                    if (pressed(13)) {
                        game.paused = false;
                        game.soundPlayer.play();
                    }
                } else {
                    update();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the state's logic, so every check in one tick reads the same key input.
            keys.clear();
            game.tick++;
            // Cycles 0..length-1; with 4 offsets, tick 10 gives frame 2.
            game.animFrame = game.tick % game.arrowOffsetsLeft.length;
            game.repaintNeeded = true;
            long spent = System.currentTimeMillis() - start;
            try {
                // Keeps a tick near TICK_MS: a 30 ms tick sleeps 50 ms. A tick of 75 ms or more
                // still sleeps 10 ms, so a slow tick stretches the period.
                Thread.sleep(Math.max(10, TICK_MS - spent));
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** One tick of the current state. */
    final void update() {
        switch (game.state) {
        case 0:
            // The white screen lasts until tick reaches WHITE_TICKS (5 ticks, about 400 ms), then
            // the opening starts on the sound question.
            if (game.tick >= WHITE_TICKS) {
                game.state = 700;
                game.optionsPage = 3;
            }
            break;
        case 700:
            updateOpening();
            break;
        case 100:
            updateMenu();
            break;
        case 300:
            updateWorld();
            break;
        case 600:
            updateGameMenu();
            break;
        }
    }

    /**
     * The in-game menu. From the loading page (-2, a script's) it goes to the save page (6);
     * the tab bar (-1) picks 任务, 状态, 系统 or 读取 (0..3) with left and right; the right soft
     * key goes back a page, and from the tab bar or the save page to the world.
     */
    private void updateGameMenu() {
        boolean confirm = confirmed();
        boolean back = pressed(13);
        int page = game.screenState;
        if (page == -2) {
            game.screenState = 6;
            game.subState = 0;
        } else if (page == -1) {
            if (sideways()) {
                // Adding 3 modulo 4 steps back one tab: left from tab 0 gives 3.
                game.selectedTab = (game.selectedTab + (pressed(16) || pressed(4) ? 3 : 1)) % 4;
            } else if (confirm) {
                game.screenState = game.selectedTab;
                game.subState = 0;
                game.selectedMenuItem = 0;
                if (game.selectedTab == 0) {
                    game.showQuests();
                }
            } else if (back) {
                game.state = 300;
            }
        } else if (page == 0 || page == 2 && game.subState == 2) {
            if (pressed(14) || pressed(2)) {
                game.textBox.scroll(-1);
            } else if (pressed(15) || pressed(8)) {
                game.textBox.scroll(1);
            } else if (back) {
                game.subState = 0;
                // Back from help returns to the system page; back from the quests returns to the
                // tab bar.
                game.screenState = page == 0 ? -1 : 2;
            }
        } else if (page == 2) {
            updateSystemPage(confirm, back);
        } else if (page == 3 || page == 6) {
            updateSavePage(page, confirm, back);
        } else if (back) {
            game.screenState = -1;
        }
    }

    /** The system tab: sound (开/关), help, and back to the main menu. */
    private void updateSystemPage(boolean confirm, boolean back) {
        if (game.subState == 0) {
            if (pressed(14) || pressed(2)) {
                // Adding 2 modulo 3 steps up one item with wrap: from 0 it gives 2.
                game.selectedMenuItem = (game.selectedMenuItem + 2) % 3;
            } else if (pressed(15) || pressed(8)) {
                game.selectedMenuItem = (game.selectedMenuItem + 1) % 3;
            } else if (confirm && game.selectedMenuItem == 0) {
                // Answer 0 is on and 1 is off; the current setting is preselected.
                game.selectedOption = game.menu.soundOn ? 0 : 1;
                game.subState = 1;
            } else if (confirm && game.selectedMenuItem == 1) {
                game.textBox.open("/text/help.txt");
                game.subState = 2;
            } else if (confirm) {
                // The third item leaves for the main menu.
                game.state = 100;
                game.menuState = 0;
            } else if (back) {
                game.screenState = -1;
            }
        } else if (choose()) {
            setSound(game.selectedOption == 0);
            game.subState = 0;
        } else if (back) {
            game.subState = 0;
        }
    }

    /**
     * The 读取 tab (3) and the save page (6): the slot (0), the question (1), then the load, or
     * 空存档 (2) when nothing is saved; on the save page the save and 你已存储成功 (2).
     */
    private void updateSavePage(int page, boolean confirm, boolean back) {
        if (game.subState == 0) {
            if (confirm) {
                game.selectedOption = 0;
                game.subState = 1;
            } else if (back && page == 6) {
                game.state = 300;
            } else if (back) {
                game.screenState = -1;
            }
        } else if (game.subState == 1) {
            if (choose()) {
                if (game.selectedOption == 1) {
                    game.subState = 0;
                } else if (page == 6) {
                    // A failed save goes back to the slot, with no result page.
                    game.subState = game.saveGame() ? 2 : 0;
                } else if (!game.loadGame()) {
                    game.subState = 2;
                }
            } else if (back) {
                game.subState = 0;
            }
        } else if (confirm || back) {
            game.subState = 0;
        }
    }

    /**
     * The world: the hero walks and talks (401), dialog text is revealed (403, 411), camera
     * tracks and object moves run (412, 414), the map changes (413), the text screen runs (415);
     * the script queue runs in the walking, dialog and choice modes unless a wait or a defeat
     * holds it (a track holds it too: its modes return to walking when it ends); objects animate.
     */
    private void updateWorld() {
        // Counts down only while positive. At zero it undoes what a hit in fight() set on the hero
        // and effects[3].
        if (hurtTicks > 0 && --hurtTicks == 0) {
            game.hero.mode = 0;
            game.hero.status = 0;
            game.effects[3] = false;
        }
        if (game.gameOver) {
            // With a save, its question (是否读档？) is answered as the save question is; without
            // one, only the soft keys act.
            boolean saved = !game.saveSlots[0].equals("空存档");
            // selectedChoice 0 is the first answer; fight() sets it to 0 when the hero falls.
            boolean confirm = saved ? confirmed() : pressed(12);
            if (saved && sideways()) {
                game.selectedChoice = 1 - game.selectedChoice;
            } else if (confirm && game.selectedChoice == 0) {
                game.loadGame();
            } else if (confirm || pressed(13)) {
                game.gameOver = false;
                game.state = 100;
                game.menuState = 0;
            }
            return;
        }
        if (game.savePromptVisible) {
            updateSavePrompt();
            return;
        }
        switch (game.mode) {
        case 401:
            walk();
            talk();
            if (game.battleActive) {
                fight();
            } else if (pressed(13)) {
                game.screenState = -1;
                game.state = 600;
            } else if (held(0) && game.queueCount == 0) {
                // A digit's release clears its press, so the 0 key counts while it is down.
                game.selectedChoice = 0;
                game.saveResult = -1;
                game.savePromptVisible = true;
            }
            break;
        case 403:
        case 411:
            // One character is revealed per tick, about 80 ms each.
            if (game.dialog.visibleChars < game.dialog.totalChars) {
                game.dialog.visibleChars++;
            }
            break;
        case 412:
        case 414:
            runTracks();
            break;
        case 413:
            game.sceneTransition.update();
            break;
        case 415:
            updateTextScreen();
            break;
        }
        // waitUntil is wall-clock time. A zero waitDuration means no wait is running.
        if (game.waitDuration > 0 && System.currentTimeMillis() >= game.waitUntil) {
            game.waitDuration = 0L;
        }
        int mode = game.mode;
        // The queue runs only in walking and dialog modes, and never during a wait or after a
        // defeat.
        if (game.waitDuration == 0L && !game.gameOver && (mode == 401 || mode == 403 || mode == 411)) {
            game.eventRunner.processQueue();
        }
        // A pending event lives for the tick it was raised in.
        game.pendingEventId = -1;
        // The in-game menu opens on whatever page screenState already holds; -2 leads to the save
        // page.
        if (game.pendingScreen == 600) {
            game.state = 600;
            game.pendingScreen = -1;
        } else if (game.pendingScreen == 900) {
            game.pendingScreen = -1;
            // A 900 screen either ends the game (loseFlag) or shows the ending in the main menu
            // (winFlag). Both flags are cleared so the next request starts fresh.
            game.gameOver = game.loseFlag;
            game.selectedChoice = 0;
            if (game.winFlag) {
                game.loadEnding(true);
                game.state = 100;
                game.menuState = 1000;
            }
            game.loseFlag = false;
            game.winFlag = false;
        }
        // Map objects animate every tick, whatever the mode.
        for (int i = 0; i < game.mapObjects.length; i++) {
            game.animate(game.mapObjects[i].sprite);
        }
        ageHits(game.hero);
        // battleUnits may be null outside a battle.
        for (int i = 0; game.battleUnits != null && i < game.battleUnits.length; i++) {
            ageHits(game.battleUnits[i]);
        }
    }

    /**
     * The save question in the world (是否存档？): left and right pick, fire or the left soft key
     * answers, and a key closes the result.
     */
    private void updateSavePrompt() {
        boolean confirm = confirmed();
        if (game.saveResult != -1) {
            game.savePromptVisible = !(confirm || pressed(13));
        } else if (sideways()) {
            game.selectedChoice = 1 - game.selectedChoice;
        } else if (confirm && game.selectedChoice == 0) {
            game.saveResult = game.saveGame() ? 1 : 2;
        } else if (confirm || pressed(13)) {
            game.savePromptVisible = false;
        }
    }

    /** Hit sparks play the effect sheet's first four frames, then go. */
    private void ageHits(BattleUnit unit) {
        // Walks backwards, so removing an element does not skip the one after it.
        for (int i = unit.effects.size() - 1; i >= 0; i--) {
            HitEffect hit = (HitEffect) unit.effects.elementAt(i);
            if (++hit.frame > 3) {
                unit.effects.removeElementAt(i);
            }
        }
    }

    /**
     * One tick of battle. Enemies (team below 0) walk up to the hero and strike every
     * ATTACK_TICKS, taking a bar in the HUD; fire strikes the nearest enemy in reach, which fills
     * energy; the left soft key spends skillCost energy to strike every enemy near. A fallen
     * enemy gives experience. The battle ends with the last enemy, or with the hero.
     */
    private void fight() {
        BattleUnit hero = game.hero;
        for (int i = 0; i < game.battleUnits.length; i++) {
            BattleUnit unit = game.battleUnits[i];
            if (!unit.alive || unit.team >= 0) {
                continue;
            }
            int dx = hero.x - unit.x, dy = hero.y - unit.y;
            // Within 18 px across and 10 px down, the enemy stops walking and attacks.
            if (Math.abs(dx) > 18 || Math.abs(dy) > 10) {
                approach(unit, dx, dy);
            } else if (!unit.entering && --unit.state <= 0) {
                unit.state = ATTACK_TICKS;
                hero.hurt(unit.attackPower());
                // Each hit restarts the hurt countdown, so steady hits keep the hero flashing.
                hurtTicks = HURT_TICKS;
                hero.mode = 6;
                hero.status = 2;
                game.flashType = 0;
                game.effects[3] = true;
                takeBar(i);
            }
        }
        // The skill wins when both are pressed, and needs energy (battleStats[1]) of at least
        // skillCost. Fire or 5 gives the normal reach; otherwise there is no strike.
        int reach = pressed(12) && hero.battleStats[1] >= hero.skillCost ? SKILL_REACH : pressed(18) || pressed(5) ? REACH : 0;
        if (reach == SKILL_REACH) {
            hero.battleStats[1] -= hero.skillCost;
            game.effectList.addElement(new Effect(8));
        }
        // The skill hits every enemy within 72 px on both axes for double power. The normal strike
        // stops at the first enemy in array order within 28 px.
        for (int i = 0; reach > 0 && i < game.battleUnits.length; i++) {
            BattleUnit unit = game.battleUnits[i];
            if (unit.alive && unit.team < 0 && Math.abs(unit.x - hero.x) <= reach && Math.abs(unit.y - hero.y) <= reach) {
                unit.hurt(reach == SKILL_REACH ? 2 * hero.attackPower() : hero.attackPower());
                // A new target makes the monster bar (index 3) slide in again from y -26.
                if (game.selectedMonster != i) {
                    game.selectedMonster = i;
                    game.barY[3] = -26;
                    game.barSpeed[3] = 20;
                    game.barBounce[3] = -1;
                }
                if (reach == REACH) {
                    // Energy is capped at battleStats[0]: with a cap of 50, energy 45 becomes 50,
                    // not 55.
                    hero.battleStats[1] = Math.min(hero.battleStats[0], hero.battleStats[1] + 10);
                }
                if (!unit.alive) {
                    gainExperience(unit.level);
                }
                if (reach == REACH) {
                    break;
                }
            }
        }
        // effectId 1 marks the skill as ready.
        hero.effectId = (short) (hero.battleStats[1] >= hero.skillCost ? 1 : 0);
        boolean enemiesLeft = false;
        for (int i = 0; i < game.battleUnits.length; i++) {
            enemiesLeft |= game.battleUnits[i].alive && game.battleUnits[i].team < 0;
        }
        // A fallen hero takes precedence over a cleared field.
        if (!hero.alive) {
            game.gameOver = true;
            game.selectedChoice = 0;
            game.battleActive = false;
        } else if (!enemiesLeft) {
            game.battleActive = false;
            game.menu.active = false;
            hero.effectId = 0;
        }
    }

    /**
     * An enemy walks toward the hero on its longer axis, or on the other when that is blocked;
     * it enters the fight once in view.
     */
    private void approach(BattleUnit unit, int dx, int dy) {
        // On a tie the enemy moves across.
        boolean across = Math.abs(dx) >= Math.abs(dy);
        // If the longer axis is blocked, the other is tried. On that axis the step may be 0 when
        // the distance there is 0.
        if (!game.isFree(unit.x + (across ? sign(dx) * ENEMY_STEP : 0), unit.y + (across ? 0 : sign(dy) * ENEMY_STEP))) {
            across = !across;
        }
        int sx = across ? sign(dx) * ENEMY_STEP : 0;
        int sy = across ? 0 : sign(dy) * ENEMY_STEP;
        // Directions follow the keypad digits: 2 up, 4 left, 6 right, 8 down. With no step at all,
        // the unit faces 8.
        byte direction = sx > 0 ? (byte) 6 : sx < 0 ? (byte) 4 : sy >= 0 ? (byte) 8 : (byte) 2;
        // The unit turns and animates even when the step below is blocked.
        stride(unit, direction);
        if (game.isFree(unit.x + sx, unit.y + sy)) {
            unit.x += sx;
            unit.y += sy;
            // The tile is recomputed from pixels: y 100 with 16 px tiles gives row 6.
            unit.row = (byte) (unit.y / game.tileHeight);
            unit.col = (byte) (unit.x / game.tileWidth);
        }
        // Clears once the unit's point is inside the view and never sets again, because it is an
        // &=.
        unit.entering &= !(unit.x >= game.cameraX && unit.x < game.cameraX + game.screenWidth
                && unit.y >= game.cameraY && unit.y < game.cameraY + game.screenHeight);
    }

    /** A unit turns to face its way, with that way's animation, and moves on a frame. */
    private void stride(BattleUnit unit, byte direction) {
        if (unit.direction != direction) {
            unit.direction = direction;
            // The animation resets only on a turn; otherwise the frame keeps running.
            game.setAnimation(unit.slotIds[GameContext.dirSlot(direction)], unit);
        }
        unit.frame = (unit.frame + 1) % game.animations[unit.animId].frames.length;
    }

    private static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /** An enemy that strikes the hero takes a free bar of the HUD's three, for 30 frames. */
    private void takeBar(int index) {
        // An enemy already shown keeps its bar. With all three bars taken, a new attacker is not
        // shown.
        for (int i = 0; i < 3; i++) {
            if (game.attackerIds[i] == index) {
                return;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (game.attackerIds[i] == -1) {
                game.attackerIds[i] = index;
                return;
            }
        }
    }

    /** A fallen enemy of level n gives 5n experience; ten times the hero's level raises it. */
    private void gainExperience(int level) {
        BattleUnit hero = game.hero;
        hero.counters[1] += 5 * level;
        // At level 3 the bar is 30; a level-4 enemy gives 20. Any excess is dropped, so one kill
        // raises at most one level.
        if (hero.counters[1] >= 10 * hero.level) {
            hero.counters[1] = 0;
            game.setLevel(hero, hero.level + 1);
            game.refillForLevel(hero, hero.level);
            game.showFloatText(hero.level, 1, hero.x, hero.y - 40, 2, 20);
        }
    }

    /**
     * Fire raises the event of an object the hero faces, within talking range (the rule of the
     * talk condition): the object's dialog id, for the script that waits on it.
     */
    private void talk() {
        if (!(pressed(18) || pressed(5))) {
            return;
        }
        for (int i = 0; i < game.mapObjects.length; i++) {
            SpriteInfo object = game.mapObjects[i];
            // The first object in array order wins; at most one event is raised per tick.
            if (object.visible && object.dialogId >= 0 && game.eventRunner.isObjectInRange(i, game.hero.direction, 3, 3)) {
                game.pendingEventId = object.dialogId;
                game.pendingObjectId = object.id;
                return;
            }
        }
    }

    /**
     * Moves each active track's target (the camera for -2, the hero for -1, else that object) up
     * to its speed toward its point; a track ends there, and with the last one the hero walks
     * again.
     */
    private void runTracks() {
        boolean tracking = false;
        for (int t = 0; t < game.cameraTrackCount; t++) {
            if (!game.trackActive[t]) {
                continue;
            }
            int target = game.trackTargets[t];
            int x, y;
            if (target == -2) {
                x = game.cameraX;
                y = game.cameraY;
            } else if (target == -1) {
                x = game.hero.x;
                y = game.hero.y;
            } else {
                SpriteInfo object = game.mapObjects[game.eventRunner.indexOfUnit(target)];
                x = object.x;
                y = object.y;
            }
            int speed = game.trackSpeed[t];
            // The step is clamped to ±speed: with speed 5, x 100 and target 112 the result is 105;
            // with target 103 it is 103.
            int nx = x + Math.max(-speed, Math.min(speed, game.trackX[t] - x));
            int ny = y + Math.max(-speed, Math.min(speed, game.trackY[t] - y));
            if (target == -2) {
                // focusCamera takes a centre point. For camera tracks the track point is the
                // view's top-left, so half the screen is added.
                game.focusCamera(false, nx + (game.screenWidth >> 1), ny + (game.screenHeight >> 1));
                // The map's edge may stop the view short of the point.
                game.trackActive[t] = game.cameraX != x || game.cameraY != y;
            } else if (target == -1) {
                game.eventRunner.moveObject(game.mapId, -1, game.mapId, 0, 0, 0, nx, ny, (byte) 1);
                game.trackActive[t] = nx != game.trackX[t] || ny != game.trackY[t];
            } else {
                game.eventRunner.setUnitPosition(target, nx, ny);
                // Flag 1 makes the camera follow the moved object.
                if (game.trackFlags[t] == 1) {
                    game.focusCamera(false, nx, ny);
                }
                game.trackActive[t] = nx != game.trackX[t] || ny != game.trackY[t];
            }
            tracking |= game.trackActive[t];
        }
        // With no track active, or none at all, the hero walks again.
        if (!tracking) {
            game.mode = 401;
        }
    }

    /**
     * The text screen: scrolling text rises until it has passed the top; boxed or centred text
     * stays for its duration, or until a key when it has none; the right soft key skips or
     * closes it.
     */
    private void updateTextScreen() {
        boolean done;
        if (game.textBoxed == 1 || game.centerText) {
            game.textDuration -= TICK_MS;
            // Done only on the tick the duration crosses zero: 200 goes 120, 40, -40, and ends at
            // -40. A duration of 0 or less never ends by itself; only the right soft key closes
            // it.
            done = game.textDuration <= 0 && game.textDuration > -TICK_MS;
        } else {
            game.textY -= 2;
            // The text ends when its last line is above the top. For example, 10 lines of 16+4 px
            // are 200 px.
            done = game.textY + game.textLineCount * (game.fontHeight + game.lineSpacing) < 0;
        }
        if (done || pressed(13)) {
            game.textScroll = 0;
            game.mode = 401;
        }
    }

    /**
     * Moves the hero while a direction is held, turning it to face that way; a blocked step
     * keeps it in place. A step onto an exit starts the map change.
     */
    private void walk() {
        BattleUnit hero = game.hero;
        int dx = 0, dy = 0;
        byte direction = 0;
        // One direction per tick, in the order up, down, left, right.
        if (held(14) || held(2)) {
            dy = -WALK_STEP;
            direction = 2;
        } else if (held(15) || held(8)) {
            dy = WALK_STEP;
            direction = 8;
        } else if (held(16) || held(4)) {
            dx = -WALK_STEP;
            direction = 4;
        } else if (held(17) || held(6)) {
            dx = WALK_STEP;
            direction = 6;
        }
        if (direction == 0) {
            // Standing still shows the first frame.
            hero.frame = 0;
            return;
        }
        stride(hero, direction);
        // The feet must stay clear, and so must the points 4 px to either side of them.
        int x = hero.x + dx, y = hero.y + dy;
        // A move is checked at the feet and 4 px to either side of them.
        if (game.isFree(x - 4, y) && game.isFree(x + 4, y) && game.isFree(x, y)) {
            hero.x = (short) x;
            hero.y = (short) y;
            hero.row = (byte) (y / game.tileHeight);
            hero.col = (byte) (x / game.tileWidth);
            game.focusCamera(true, 0, 0);
            for (int i = 0; i < game.exits.length; i++) {
                int[] exit = game.exits[i];
                // Exits are checked only after a move, so standing on one does not start the
                // change again.
                if (exit[0] == hero.col && exit[1] == hero.row) {
                    game.sceneTransition.change(exit[2], exit[3], exit[4]);
                }
            }
        }
    }

    /**
     * The sound question (page 3), whose answer makes the sound player; with sound on, the image
     * sound page (page 1) while its images are loaded; then the splash (page 2).
     */
    private void updateOpening() {
        if (game.optionsPage == 3) {
            if (pressed(12) || pressed(13)) {
                // The left soft key answers yes.
                game.menu.setFlags(pressed(12));
                // The sound player is made only here; pausing, resuming and setSound all use it
                // afterwards.
                game.soundPlayer = new SoundPlayer();
                game.soundPlayer.enabled = game.menu.soundOn;
                game.soundPlayer.play();
                game.splashTick = 0;
                game.optionsPage = 2;
                if (game.menu.soundOn) {
                    game.loadSoundPage(true);
                    game.optionsPage = 1;
                }
            }
        } else if (game.optionsPage == 1) {
            game.splashTick++;
            // With >, the sound page stays 21 ticks, and the splash below stays 46.
            if (game.splashTick > SOUND_PAGE_TICKS) {
                game.loadSoundPage(false);
                game.splashTick = 0;
                game.optionsPage = 2;
            }
        } else if (game.optionsPage == 2) {
            game.splashTick++;
            if (game.splashTick > SPLASH_TICKS) {
                game.state = 100;
                // The main menu opens on the logo page, which counts splashTick again from 0.
                game.menuState = 800;
                game.splashTick = 0;
                game.menuSelection = 0;
            }
        }
    }

    /** The main menu and the pages its items open. */
    private void updateMenu() {
        int count = MenuLabels.items.length;
        boolean confirm = confirmed();
        boolean back = pressed(13);
        switch (game.menuState) {
        case 800:
            game.splashTick++;
            if (confirm || game.splashTick > LOGO_TICKS) {
                game.menuState = 0;
            }
            break;
        case 0:
            if (sideways()) {
                // Adding count-1 steps back one: with 7 items, left from 0 gives 6.
                int step = pressed(16) || pressed(4) ? count - 1 : 1;
                game.menuSelection = (game.menuSelection + step) % count;
                // The old background is kept for the slide, which grows 40 px a tick until it
                // passes the longer screen side. On 240×320 that takes 9 ticks.
                game.snapshot = game.menuBackground;
                game.slideOffset = 0;
                game.menuState = 10;
            } else if (confirm) {
                openItem();
            }
            break;
        case 1000:
            if (confirm || back) {
                // Leaving the ending page releases the ending.
                game.loadEnding(false);
                game.menuState = 0;
            }
            break;
        case 10:
            game.slideOffset += SLIDE_STEP;
            if (game.slideOffset > Math.max(game.screenWidth, game.screenHeight)) {
                game.menuState = 0;
            }
            break;
        case 100:
            updateSaveSlot(confirm, back);
            break;
        case 200:
            if (choose()) {
                setSound(game.selectedOption == 0);
                game.menuState = 0;
            } else if (back) {
                game.menuState = 0;
            }
            break;
        case 300:
        case 400:
            if (pressed(14) || pressed(2)) {
                game.textBox.scroll(-1);
            } else if (pressed(15) || pressed(8)) {
                game.textBox.scroll(1);
            } else if (confirm || back) {
                game.menuState = 0;
            }
            break;
        }
    }

    /** Sound and music on or off, and the player follows. */
    private void setSound(boolean on) {
        game.menu.setFlags(on);
        game.soundPlayer.enabled = game.menu.soundOn;
        if (on) {
            game.soundPlayer.play();
        } else {
            game.soundPlayer.stop();
        }
    }

    /** Opens the page of the selected menu item. */
    private void openItem() {
        switch (game.menuSelection) {
        case 0:
            game.startNewGame();
            break;
        case 1:
        // Both items share the slot page; item 1 saves and item 2 loads.
        case 2:
            game.saveStep = 0;
            game.menuState = 100;
            break;
        case 3:
            game.selectedOption = game.menu.soundOn ? 0 : 1;
            game.menuState = 200;
            break;
        case 4:
            game.textBox.open("/text/help.txt");
            game.menuState = 300;
            break;
        case 5:
            game.textBox.open("/text/about.txt");
            game.menuState = 400;
            break;
        // Any later item shuts the game down.
        default:
            canvas.shutdown();
        }
    }

    /**
     * The save and load pages of the menu: the slot (step 0), the question (step 1) and the
     * answer (step 2).
     */
    private void updateSaveSlot(boolean confirm, boolean back) {
        if (game.saveStep == 0) {
            if (confirm) {
                game.selectedOption = 0;
                game.saveStep = 1;
            } else if (back) {
                game.menuState = 0;
            }
        } else if (game.saveStep == 1) {
            if (choose()) {
                // Saving needs a game in progress; loading needs a save.
                if (game.selectedOption == 1) {
                    game.saveStep = 0;
                } else if (game.menuSelection == 1) {
                    // Without a hero there is no game to save, so saveGame is not called and the
                    // result is a failure.
                    game.saveSucceeded = game.hero != null && game.saveGame();
                    game.saveStep = 2;
                } else if (!game.loadGame()) {
                    game.saveStep = 2;
                }
            } else if (back) {
                game.saveStep = 0;
            }
        } else if (confirm || back) {
            game.saveStep = 0;
        }
    }

    /** Left and right move between the two answers; true when one is taken. */
    private boolean choose() {
        if (sideways()) {
            // The two answers are 0 and 1.
            game.selectedOption = 1 - game.selectedOption;
        }
        return confirmed();
    }

    /** Left or right, on the arrows or the keypad. */
    private boolean sideways() {
        return pressed(16) || pressed(4) || pressed(17) || pressed(6);
    }

    /** Fire, 5 or the left soft key. */
    private boolean confirmed() {
        return pressed(18) || pressed(5) || pressed(12);
    }

    /**
     * held reads a key that is down; pressed reads a click.
     */
    private boolean held(int key) {
        return keys.isKeyPressed((byte) key);
    }

    private boolean pressed(int key) {
        return keys.isKeyClicked((byte) key);
    }
}
