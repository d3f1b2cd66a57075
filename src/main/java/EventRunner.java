/*
 * Runs the game's event scripts against the shared GameContext. processQueue drains a ring queue
 * of script ids through executeCommands, which decodes each opcode with operands read from
 * per-script byte, short, int and string streams, and stops when a command pauses or blocks. When
 * the queue is idle, or its head is blocked in certain modes, checkCondition picks the first
 * script whose criteria hold. Commands open dialogs, spawn battle units, move objects and camera
 * tracks, and change variables, switches and menus. mergeEvent keeps one eventLog record per
 * changed map object, and the pc, cursors and blocked flag stay on each Script, so a paused script
 * resumes on a later call.
 */
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Apart from actionTaken, it keeps only references to the MIDlet, the shared GameContext and the
 * key state, and every change the scripts make is written into gameState.
 */
public final class EventRunner {
    MainMIDlet midlet = null;
    GameContext gameState = null;
    KeyState uiState = null;

    /**
     * Becomes true each time opcode 2 runs, whether or not its effect is applied; nothing in this
     * class clears or reads it.
     */
    boolean actionTaken = false;

    /**
     * Creates the menu controller only when gameState has none, so an existing one is reused, then
     * turns on menu flag 0 with menuIndex 8; every construction replaces the scene transition with
     * a new one.
     */
    public EventRunner(MainMIDlet midlet, GameContext gameState, KeyState uiState) {
        this.midlet = midlet;
        this.gameState = gameState;
        this.uiState = uiState;
        if (this.gameState.menu == null) {
            this.gameState.menu = new MenuController(this.gameState);
        }
        this.gameState.menuFlags[0] = true;
        this.gameState.menuIndex = 8;
        // 初始化场景切换
        this.gameState.sceneTransition = new SceneTransition(this.midlet, this.gameState, this.uiState);
    }

    /**
     * Does one round of script work. It first drains queued scripts, then looks for a new script
     * to start if nothing is queued, or if the head is blocked while the mode is 401, 403 or 411.
     * The return codes of executeCommands steer both loops: a non-negative id means that script
     * finished and the next head should run, -1 means the queue ran empty, -2 means a pause and -3
     * a blocked head.
     */
    public final void processQueue() {
        // Starts at -2, so a script found while the queue is empty is appended rather than put in
        // front.
        int result = -2;
        if (this.gameState.queueCount > 0) {
            // advanceScript dequeues each finished script inside executeCommands, so
            // queueAt(queueHead) yields the next id on the next turn. The loop ends on a pause, on
            // a block, or on -1 once queueAt finds the queue empty.
            while ((result = this.executeCommands(this.queueAt(this.gameState.queueHead))) >= 0) {
                ;
            }
        }
        // A new script is only looked for when the queue is idle, or when its head is blocked in
        // one of the three modes; a queue whose head merely paused with -2 waits for that head to
        // resume.
        if (this.gameState.queueCount <= 0 || result == -3 && (this.gameState.mode == 401 || this.gameState.mode == 403 || this.gameState.mode == 411)) {
            boolean started = false;

            // Scripts are tried in array order. The scan stops at the first script that starts and
            // then pauses or blocks, and a script that runs to its end and leaves the queue empty
            // lets the scan go on to the next candidate in the same call.
            for (int i = 0; !started && i < this.gameState.scripts.length; ++i) {
                if (this.checkCondition(this.gameState.scripts[i])) {
                    // A blocked head keeps its place behind the new script: prepending puts the
                    // new id at queueHead so it runs first, while an idle queue takes it at the
                    // back.
                    if (result == -3) {
                        this.pushQueue(this.gameState.scripts[i].id, false);
                    } else {
                        this.pushQueue(this.gameState.scripts[i].id, true);
                    }

                    int next;
                    // Runs the queue from its head, which is the new script because it was
                    // prepended or because the queue was empty.
                    while ((next = this.executeCommands(this.queueAt(this.gameState.queueHead))) >= 0) {
                        ;
                    }

                    // Either a pause or a block ends the scan; for example, a blocked head reached
                    // again after the new script finished gives -3.
                    if (next == -2 || next == -3) {
                        started = true;
                    }
                }
            }
        }
        // In mode 401, with no wait set and an empty queue, retryCount climbs one step per call up
        // to 4. Opcode 0 resets it to 0, and opcode 9 sets it straight to 4, which stops this
        // increment.
        if (this.gameState.mode == 401 && this.gameState.waitDuration == 0L && this.gameState.queueCount <= 0 && this.gameState.retryCount <= 3) {
            ++this.gameState.retryCount;
        }
    }

    /**
     * Returns -1 when the queue is absent or empty. executeCommands treats -1 as nothing to run,
     * which is how the draining loops end.
     */
    private int queueAt(int index) {
        return this.gameState.scriptQueue == null || this.gameState.queueCount <= 0 ? -1 : this.gameState.scriptQueue[index];
    }

    /**
     * Replaces gameState.battleUnits with one unit per entry of the parallel arrays, which all
     * need at least the length of types, and switches to mode 401 with battleActive set. Each unit
     * is built from its template and placed through a SpawnInfo on the current map with timer
     * 5000. Opcode 9 calls this and keeps its script blocked until battleActive is cleared.
     */
    private void spawnSquads(short[] types, byte[] levels, short[] xs, short[] ys, byte[] directions, byte[] teams) {
        this.gameState.mode = 401;
        this.gameState.battleActive = true;
        this.gameState.battleUnits = null;
        this.gameState.battleUnits = new BattleUnit[types.length];
        SpawnInfo[] infos = new SpawnInfo[types.length];

        for (int i = 0; i < infos.length; ++i) {
            int setupMode = 1;
            infos[i] = new SpawnInfo();
            infos[i].mapId = (short) this.gameState.mapId;
            infos[i].typeId = types[i];
            infos[i].level = (short) levels[i];
            infos[i].x = xs[i];
            infos[i].y = ys[i];
            infos[i].direction = directions[i];
            infos[i].timer = 5000;
            // Team values are rewritten in the caller's array: 0 becomes -2, and -1 makes that
            // unit leaderIndex and sets it up with mode 2 instead of 1. When several units have
            // -1, the last one becomes leaderIndex.
            if (teams[i] == 0) {
                teams[i] = -2;
            } else if (teams[i] == -1) {
                this.gameState.leaderIndex = (byte) i;
                setupMode = 2;
            }

            // unitTemplates is indexed directly by typeId, so each type must be an index into that
            // array.
            this.gameState.battleUnits[i] = new BattleUnit(this.gameState.unitTemplates[infos[i].typeId]);
            this.gameState.battleUnits[i].setup(infos[i], setupMode, true);
            this.gameState.battleUnits[i].team = teams[i];
            // Units of team -2 that start inside the view, widened by 24 on each side and by 50
            // below, get entering cleared. For example, with cameraX 100 and screenWidth 240, x
            // from 76 to 363 qualifies, and y must run from cameraY to cameraY + screenHeight +
            // 49.
            if (this.gameState.battleUnits[i].team == -2 && this.gameState.battleUnits[i].x >= this.gameState.cameraX - 24 && this.gameState.battleUnits[i].x < this.gameState.cameraX + this.gameState.screenWidth + 24 && this.gameState.battleUnits[i].y >= this.gameState.cameraY && this.gameState.battleUnits[i].y < this.gameState.cameraY + this.gameState.screenHeight + 50) {
                this.gameState.battleUnits[i].entering = false;
            }
        }

    }

    /**
     * Opens a one-line dialog of style 2, not modal, with no face, name, owner or link. Like any
     * setupDialog call, it appends to a dialog that is still open.
     */
    public final void showMessage(String text) {
        StringBuffer[] lines;
        (lines = new StringBuffer[1])[0] = new StringBuffer(text);
        this.setupDialog(2, false, 1, null, null, null, null, null, null, null, null, lines);
    }

    /**
     * Switches to mode 403 and writes count dialog entries from the same index of each parallel
     * array. If the dialog still holds texts, every per-entry array is grown and the new entries
     * go after the old ones; otherwise fresh arrays are made. lines and every non-null array must
     * hold at least count entries.
     */
    private void setupDialog(int style, boolean modal, int count, byte[] faces, short[] names, short[] mapIds, short[] objectIndices, short[] extraIds, short[] dialogIds, byte[] optionFlags, byte[] choiceFlags, StringBuffer[] lines) {
        this.gameState.mode = 403;
        this.gameState.dialog.alignment = style;
        this.gameState.dialog.centered = modal;
        int existing = 0;
        // Append path: for example, 2 open lines plus count 3 gives arrays of 5, copies entries 0
        // and 1, and the loop below fills 2 to 4 from source indices 0 to 2. visibleChars is kept
        // here, unlike on the fresh path.
        if (this.gameState.dialog.texts != null && this.gameState.dialog.texts.length > 0) {
            int length = this.gameState.dialog.texts.length;
            int total = length + count;
            StringBuffer[] newLines = new StringBuffer[total];
            byte[] newFaces = new byte[total];
            short[] newNames = new short[total];
            short[] newMapIds = new short[total];
            short[] newObjectIndices = new short[total];
            short[] newExtraIds = new short[total];
            short[] newDialogIds = new short[total];
            byte[] newOptionFlags = new byte[total];
            byte[] newChoiceFlags = new byte[total];
            // New slots start at -1 for owners, targets, voices and links, and at 0 for the two
            // byte flags, so entries passed without those arrays read as having none.
            GameContext.fill(newMapIds, (short) -1);
            GameContext.fill(newObjectIndices, (short) -1);
            GameContext.fill(newExtraIds, (short) -1);
            GameContext.fill(newDialogIds, (short) -1);
            GameContext.fill(newOptionFlags, (byte) 0);
            GameContext.fill(newChoiceFlags, (byte) 0);

            for (; existing < length; ++existing) {
                newLines[existing] = this.gameState.dialog.texts[existing];
                newFaces[existing] = this.gameState.dialog.entryTypes[existing];
                newNames[existing] = this.gameState.dialog.entryIds[existing];
                newMapIds[existing] = this.gameState.dialog.entryOwners[existing];
                newObjectIndices[existing] = this.gameState.dialog.entryTargets[existing];
                newExtraIds[existing] = this.gameState.dialog.entryVoices[existing];
                newDialogIds[existing] = this.gameState.dialog.entryLinks[existing];
                newOptionFlags[existing] = this.gameState.dialog.entryAnchors[existing];
                newChoiceFlags[existing] = this.gameState.dialog.entryAlignments[existing];
            }

            this.gameState.dialog.texts = newLines;
            this.gameState.dialog.entryTypes = newFaces;
            this.gameState.dialog.entryIds = newNames;
            this.gameState.dialog.entryOwners = newMapIds;
            this.gameState.dialog.entryTargets = newObjectIndices;
            this.gameState.dialog.entryVoices = newExtraIds;
            this.gameState.dialog.entryLinks = newDialogIds;
            this.gameState.dialog.entryAnchors = newOptionFlags;
            this.gameState.dialog.entryAlignments = newChoiceFlags;
        } else {
            // Fresh path: the same defaults go onto new arrays, and the text reveal restarts at 0.
            this.gameState.dialog.visibleChars = 0;
            this.gameState.dialog.texts = new StringBuffer[count];
            this.gameState.dialog.entryTypes = new byte[count];
            this.gameState.dialog.entryIds = new short[count];
            this.gameState.dialog.entryOwners = new short[count];
            this.gameState.dialog.entryTargets = new short[count];
            this.gameState.dialog.entryVoices = new short[count];
            this.gameState.dialog.entryLinks = new short[count];
            this.gameState.dialog.entryAnchors = new byte[count];
            this.gameState.dialog.entryAlignments = new byte[count];
            GameContext.fill(this.gameState.dialog.entryOwners, (short) -1);
            GameContext.fill(this.gameState.dialog.entryTargets, (short) -1);
            GameContext.fill(this.gameState.dialog.entryVoices, (short) -1);
            GameContext.fill(this.gameState.dialog.entryLinks, (short) -1);
            GameContext.fill(this.gameState.dialog.entryAnchors, (byte) 0);
            GameContext.fill(this.gameState.dialog.entryAlignments, (byte) 0);
        }

        // existing is 0 on the fresh path and the old length on the append path, so target walks
        // exactly the new slots while source walks the inputs from 0.
        int end = count + existing;
        int source = 0;

        for (int target = existing; target < end; ++target) {
            // Faces and names fall back to -1 per entry here, not through the fills above.
            if (faces == null) {
                this.gameState.dialog.entryTypes[target] = -1;
            } else {
                this.gameState.dialog.entryTypes[target] = faces[source];
            }

            if (names == null) {
                this.gameState.dialog.entryIds[target] = -1;
            } else {
                this.gameState.dialog.entryIds[target] = names[source];
            }

            // Each optional array overrides the defaults only when passed: mapIds feeds
            // entryOwners, objectIndices feeds entryTargets, extraIds feeds entryVoices, dialogIds
            // feeds entryLinks, optionFlags feeds entryAnchors and choiceFlags feeds
            // entryAlignments.
            if (mapIds != null) {
                this.gameState.dialog.entryOwners[target] = mapIds[source];
            }

            if (objectIndices != null) {
                this.gameState.dialog.entryTargets[target] = objectIndices[source];
            }

            if (extraIds != null) {
                this.gameState.dialog.entryVoices[target] = extraIds[source];
            }

            if (dialogIds != null) {
                this.gameState.dialog.entryLinks[target] = dialogIds[source];
            }

            if (optionFlags != null) {
                this.gameState.dialog.entryAnchors[target] = optionFlags[source];
            }

            if (choiceFlags != null) {
                this.gameState.dialog.entryAlignments[target] = choiceFlags[source];
            }

            this.gameState.dialog.texts[target] = lines[source];
            ++source;
        }

        // No choice is selected after any call, appends included.
        this.gameState.dialog.selectedChoice = -1;
        // Only a fresh dialog whose first entry belongs to the current map hands its link to a
        // speaker. Target -1 sets the hero's dialogId; any other target is used as a mapObjects
        // index, so it must lie inside that array.
        if (existing == 0 && this.gameState.dialog.entryOwners[0] == this.gameState.mapId) {
            if (this.gameState.dialog.entryTargets[0] == -1) {
                this.gameState.hero.dialogId = this.gameState.dialog.entryLinks[0];
            } else {
                this.gameState.mapObjects[this.gameState.dialog.entryTargets[0]].dialogId = this.gameState.dialog.entryLinks[0];
            }
        }

        // Layout runs only after all texts are in place, so it sees the full entry list.
        this.gameState.dialog.layoutText();
    }

    /**
     * Runs one script from its saved cursors until a command pauses it or the command list ends.
     * Returns the id while it is running, -1 for a negative id, -2 when paused, and -3 when the
     * script is blocked.
     */
    private int executeCommands(int scriptId) {
        if (scriptId < 0) {
            return -1;
        }

        // scriptIndex maps a script id to its position in gameState.scripts, so the id must lie
        // within scriptIndex.
        Script block = this.gameState.scripts[this.gameState.scriptIndex[scriptId]];
        // The script is unblocked once the dialog it waited on has closed, or once the battle it
        // started has ended. This lets the script resume at its next command.
        if (this.gameState.mode == 403 && this.gameState.dialog.texts == null) {
            block.blocked = false;
        }

        if (this.gameState.mode == 401 && !this.gameState.battleActive) {
            block.blocked = false;
        }

        // 阻塞处理
        if (block.blocked) {
            // Returning -3 leaves the script at the queue head, and processQueue may then start
            // another script in front of it.
            return -3;
        }

        int result = scriptId;
        int blockId = block.id;
        // 标记脚本为执行中
        if (this.gameState.scriptStates == null || blockId >= this.gameState.scriptStates.length) {
            // scriptStates grows to block.id + 1 when it is too short, keeping old entries and
            // zeroing new ones. For example, length 3 and id 5 give length 6, with indices 3 to 5
            // at 0. This class uses 0 for not started, 1 for running and 2 for finished.
            int count = 0;
            if (this.gameState.scriptStates != null) {
                count = this.gameState.scriptStates.length;
            }

            byte[] old = new byte[count];

            for (int i = 0; i < count; ++i) {
                old[i] = this.gameState.scriptStates[i];
            }

            this.gameState.scriptStates = new byte[blockId + 1];

            for (int i = 0; i < count; ++i) {
                this.gameState.scriptStates[i] = old[i];
            }

            int length = this.gameState.scriptStates.length;

            for (int i = count; i < length; ++i) {
                this.gameState.scriptStates[i] = 0;
            }
        }

        // From here on, scripts that list this one in requiredPending no longer match, since
        // checkCondition needs state 0 for those.
        this.gameState.scriptStates[blockId] = 1;

        // 索引合法性校验
        if (blockId >= 0 && this.gameState.scriptIndex[blockId] >= this.gameState.scriptIndex.length) {

        }

        int commandCount = block.commands.length;

        // Commands run in order until one makes result negative; if the list runs out first,
        // result keeps the script id.
        while (result >= 0 && block.pc < commandCount) {
            // Operands come from four separate streams (byteData, shortData, intData, strings),
            // each with its own cursor kept on the Script. Every case must advance each cursor
            // past exactly the operands it owns, even ignored ones, or all following commands read
            // shifted data.
            switch (block.commands[block.pc]) {
                // Dialog: a style byte, a modal byte and a line count, then per line a face byte,
                // a name short and an extras flag byte. With the flag at 1, the line also carries
                // map, object, extra and dialog shorts plus two flag bytes. Without the flag,
                // those arrays keep Java's zero defaults, which setupDialog copies as given.
                case 0: {
                    byte style = block.byteData[block.bytePos];
                    ++block.bytePos;
                    boolean modal = block.byteData[block.bytePos] == 1;
                    ++block.bytePos;
                    short lineCount = block.shortData[block.shortPos];
                    ++block.shortPos;
                    byte[] faces = new byte[lineCount];
                    short[] names = new short[lineCount];
                    short[] mapIds = new short[lineCount];
                    short[] objectIndices = new short[lineCount];
                    short[] extraIds = new short[lineCount];
                    short[] dialogIds = new short[lineCount];
                    byte[] optionFlags = new byte[lineCount];
                    byte[] choiceFlags = new byte[lineCount];
                    StringBuffer[] lines = new StringBuffer[lineCount];

                    for (int i = 0; i < lineCount; ++i) {
                        faces[i] = block.byteData[block.bytePos];
                        names[i] = block.shortData[block.shortPos];
                        ++block.bytePos;
                        ++block.shortPos;
                        if (block.byteData[block.bytePos++] == 1) {
                            mapIds[i] = block.shortData[block.shortPos];
                            ++block.shortPos;
                            objectIndices[i] = block.shortData[block.shortPos];
                            ++block.shortPos;
                            // Map 0 stands for the current map with the hero as target (-1). Any
                            // other map has its object id turned into a mapObjects index, which is
                            // -1 when no object with that id is on the current map.
                            if (mapIds[i] == 0) {
                                mapIds[i] = (short) this.gameState.mapId;
                                objectIndices[i] = -1;
                            } else {
                                objectIndices[i] = (short) this.indexOfUnit(objectIndices[i]);
                            }
                            extraIds[i] = block.shortData[block.shortPos];
                            ++block.shortPos;
                            dialogIds[i] = block.shortData[block.shortPos];
                            ++block.shortPos;
                            optionFlags[i] = block.byteData[block.bytePos++];
                            choiceFlags[i] = block.byteData[block.bytePos++];
                        }

                        lines[i] = new StringBuffer();
                        // The line is the next entry of the strings stream, used as the same
                        // object rather than a copy.
                        lines[i] = block.strings[block.stringPos];
                        ++block.stringPos;
                    }

                    // After the dialog opens, the script blocks and pauses. The check at the top
                    // of this method clears the block once the mode is 403 and dialog.texts is
                    // null.
                    this.setupDialog(style, modal, lineCount, faces, names, mapIds, objectIndices, extraIds, dialogIds, optionFlags, choiceFlags, lines);
                    this.gameState.retryCount = 0;
                    block.blocked = true;
                    result = -2;
                    break;
                }
                // Object effect: triggerFlag and hideFlag bytes, target map and object id shorts,
                // an action byte and an animation id short.
                case 1: {
                    byte triggerFlag = block.byteData[block.bytePos];
                    ++block.bytePos;
                    byte hideFlag = block.byteData[block.bytePos];
                    ++block.bytePos;
                    int targetMap = block.shortData[block.shortPos];
                    ++block.shortPos;
                    short objectId = block.shortData[block.shortPos];
                    ++block.shortPos;
                    byte action = block.byteData[block.bytePos];
                    ++block.bytePos;
                    short animId = block.shortData[block.shortPos];
                    ++block.shortPos;
                    // This byte is skipped only to keep the byte cursor in step.
                    ++block.bytePos;
                    boolean skipRecord = false;
                    // The script's own trigger fields override the target, checked in this order.
                    // blockTarget uses blockObjectId on the current map, itemId 767 or 769 only
                    // suppresses the log record, secondaryId uses secondaryObjectId, and
                    // pendingEvent takes gameState.pendingObjectId.
                    if (block.blockTarget >= 0) {
                        targetMap = this.gameState.mapId;
                        objectId = block.blockObjectId;
                    } else if (block.itemId >= 0) {
                        if (block.itemId == 767 || block.itemId == 769) {
                            skipRecord = true;
                        }
                    } else if (block.secondaryId >= 0) {
                        targetMap = this.gameState.mapId;
                        objectId = block.secondaryObjectId;
                    } else if (block.pendingEvent >= 0) {
                        targetMap = this.gameState.mapId;
                        objectId = this.gameState.pendingObjectId;
                        // The pending object and event are consumed here, so they fire only
                        // once.
                        this.gameState.pendingObjectId = -1;
                        this.gameState.pendingEventId = -1;
                        skipRecord = true;
                    }

                    this.applyEffect(triggerFlag, hideFlag, targetMap, objectId, action, animId, skipRecord);
                    break;
                }
                // Hero effect: the same layout as opcode 1, except that one skipped short replaces
                // the map and object shorts.
                case 2: {
                    byte triggerFlag = block.byteData[block.bytePos];
                    ++block.bytePos;
                    byte hideFlag = block.byteData[block.bytePos];
                    ++block.bytePos;
                    ++block.shortPos;
                    byte action = block.byteData[block.bytePos];
                    ++block.bytePos;
                    short animId = block.shortData[block.shortPos];
                    ++block.shortPos;
                    ++block.bytePos;
                    boolean apply = true;
                    // If the animation id matches the first frame image of the hero's slot 2 or
                    // slot 3 animation, the hero turns to direction 4 or 6 with that slot's
                    // animation and loses its target. No effect is applied and no record is
                    // logged.
                    if (animId == this.gameState.animations[this.gameState.hero.slotIds[2]].frames[0].imageId) {
                        this.gameState.hero.direction = 4;
                        this.gameState.setAnimation(this.gameState.hero.slotIds[2], this.gameState.hero);
                        apply = false;
                        this.gameState.hero.targetIndex = -1;
                    } else if (animId == this.gameState.animations[this.gameState.hero.slotIds[3]].frames[0].imageId) {
                        this.gameState.hero.direction = 6;
                        this.gameState.setAnimation(this.gameState.hero.slotIds[3], this.gameState.hero);
                        apply = false;
                        this.gameState.hero.targetIndex = -1;
                    }

                    // Set on both paths, whether or not the effect is applied.
                    this.actionTaken = true;
                    if (apply) {
                        this.applyEffect(triggerFlag, hideFlag, -1, -1, action, animId, false);
                    }
                    break;
                }
                // Camera and move tracks: a count byte, then one record per track, filling track
                // arrays 0 to count-1. Every track is read even after one has paused the script.
                case 3:
                    this.gameState.cameraTrackCount = block.byteData[block.bytePos];
                    ++block.bytePos;

                    for (int i = 0; i < this.gameState.cameraTrackCount; ++i) {
                        short targetMap = block.shortData[block.shortPos];
                        ++block.shortPos;
                        short targetObject = block.shortData[block.shortPos];
                        ++block.shortPos;
                        short destMap = block.shortData[block.shortPos];
                        ++block.shortPos;
                        short anchor = block.shortData[block.shortPos];
                        ++block.shortPos;
                        byte moveType = block.byteData[block.bytePos];
                        ++block.bytePos;
                        short speed = block.shortData[block.shortPos];
                        ++block.shortPos;
                        byte stepX = block.byteData[block.bytePos];
                        ++block.bytePos;
                        byte stepY = block.byteData[block.bytePos];
                        ++block.bytePos;
                        byte stepZ = block.byteData[block.bytePos];
                        ++block.bytePos;
                        int offsetX = block.shortData[block.shortPos];
                        ++block.shortPos;
                        int offsetY = block.shortData[block.shortPos];
                        ++block.shortPos;
                        short reserved = block.shortData[block.shortPos];
                        ++block.shortPos;
                        // The reserved short is read only to keep the cursor in step.
                        byte trackFlag = block.byteData[block.bytePos++];
                        byte track = (byte) i;
                        boolean keepGoing = true;
                        boolean screenCenter = false;
                        boolean proceed;
                        moveBlock: {
                            // Type 0 moves at once. otherMap means destMap names a map other than
                            // the current one (0 and -1 do not count) and raises mapSwitchPending.
                            // Otherwise sameMap is true, unless a non-hero object is placed on a
                            // map other than the current one.
                            if (moveType == 0) {
                                boolean sameMap = false;
                                boolean otherMap = false;
                                if (this.gameState.mapId != destMap && destMap != 0 && destMap != -1) {
                                    this.gameState.mapSwitchPending = true;
                                    otherMap = true;
                                } else if (targetObject != -1 && this.gameState.mapId != targetMap) {
                                    sameMap = false;
                                } else {
                                    sameMap = true;
                                }

                                // Map 0 with object -2 addresses the screen itself.
                                if (targetMap == 0 && targetObject == -2) {
                                    screenCenter = true;
                                }

                                // Unless the move leaves the map with a negative anchor, the point
                                // becomes absolute here. It is taken from an anchor object, from
                                // the hero with y minus 30, or from the hero or a current-map
                                // object plus offset times step; for example, hero.x 200, offsetX
                                // 16 and stepX -1 give 184. Zeroing the steps then makes
                                // moveObject treat the result as absolute.
                                if (!otherMap || otherMap && anchor > -1) {
                                    if (anchor >= 0) {
                                        int index = this.indexOfUnit(anchor);
                                        offsetX = this.gameState.mapObjects[index].x;
                                        offsetY = this.gameState.mapObjects[index].y;
                                    } else if (anchor == -1) {
                                        offsetX = this.gameState.hero.x;
                                        offsetY = this.gameState.hero.y - 30;
                                    } else if (targetObject != -2) {
                                        if (targetObject == -1) {
                                            if (stepX != 0 || stepY != 0) {
                                                offsetX = this.gameState.hero.x + offsetX * stepX;
                                                offsetY = this.gameState.hero.y - 30 + offsetY * stepY;
                                            }
                                        } else if (this.gameState.mapId == targetMap && (stepX != 0 || stepY != 0)) {
                                            int index = this.indexOfUnit(targetObject);
                                            offsetX = this.gameState.mapObjects[index].x + offsetX * stepX;
                                            offsetY = this.gameState.mapObjects[index].y + offsetY * stepY;
                                        }
                                    }

                                    stepX = 0;
                                    stepY = 0;
                                    stepZ = 0;
                                }

                                // A screen-only move refocuses the camera on the resolved point
                                // and moves no object.
                                if (screenCenter) {
                                    this.gameState.focusCamera(false, offsetX, offsetY);
                                } else if (!otherMap && !sameMap) {
                                    if (this.gameState.mapId != targetMap) {
                                        MapEvent event = new MapEvent();
                                        event.mapId = targetMap;
                                        event.objectId = targetObject;
                                        event.moved = true;
                                        event.destMapId = destMap;
                                        event.x = (short) offsetX;
                                        event.y = (short) offsetY;
                                        this.mergeEvent(event);
                                    }
                                } else {
                                    int moveMap = targetMap;
                                    if (targetMap == 0) {
                                        moveMap = this.gameState.mapId;
                                    }

                                    this.moveObject(moveMap, targetObject, destMap, stepX, stepY, stepZ, offsetX, offsetY, trackFlag);
                                }

                                // Leaving the map needs gameState.mapBuffer. With it, the mode
                                // becomes 413, the menu restarts, a fade starts with 100 and 75,
                                // nextMapId is set, mapSwitchPending is cleared and the script
                                // pauses. Without it the flag stays set until advanceScript clears
                                // it.
                                if (otherMap && this.gameState.mapBuffer != null) {
                                    this.gameState.mode = 413;
                                    this.gameState.menu.start();
                                    this.gameState.startFade(100, 75);
                                    this.gameState.nextMapId = destMap;
                                    this.gameState.mapSwitchPending = false;
                                    proceed = false;
                                } else {
                                    proceed = keepGoing;
                                }
                            } else if (moveType == 1) {
                                // Type 1 follows a target: -2 for the screen, -1 for the hero,
                                // otherwise the object id. The point is relative to that target's
                                // current place, and the script pauses in mode 412.
                                keepGoing = false;
                                if (targetMap == 0 && targetObject == -2) {
                                    screenCenter = true;
                                }

                                if (targetMap == 0 && targetObject == -2) {
                                    this.gameState.trackTargets[track] = -2;
                                } else if (targetObject == -1) {
                                    this.gameState.trackTargets[track] = -1;
                                } else {
                                    this.gameState.trackTargets[track] = targetObject;
                                }

                                this.gameState.trackAbsolute[track] = false;
                                if (anchor >= 0) {
                                    int index = this.indexOfUnit(anchor);
                                    this.gameState.trackX[track] = this.gameState.mapObjects[index].x;
                                    this.gameState.trackY[track] = this.gameState.mapObjects[index].y;
                                } else if (anchor == -1) {
                                    this.gameState.trackX[track] = this.gameState.hero.x;
                                    this.gameState.trackY[track] = this.gameState.hero.y - 30;
                                } else {
                                    this.gameState.trackX[track] = offsetX;
                                    this.gameState.trackY[track] = offsetY;
                                    if (this.gameState.trackTargets[track] == -2) {
                                        if (stepX != 0 || stepY != 0) {
                                            // For the screen target, the point is the screen
                                            // centre plus offset times step, later shifted back by
                                            // half a screen. With cameraX 100, screenWidth 240,
                                            // offsetX 10 and stepX 1, trackX is 100 + 10 + 120 =
                                            // 230, then 110 after the shift.
                                            this.gameState.trackX[track] = this.gameState.cameraX + offsetX * stepX + (this.gameState.screenWidth >> 1);
                                            this.gameState.trackY[track] = this.gameState.cameraY + offsetY * stepY + (this.gameState.screenHeight >> 1);
                                        }
                                    } else if (this.gameState.trackTargets[track] == -1) {
                                        if (stepX != 0 || stepY != 0) {
                                            this.gameState.trackX[track] = this.gameState.hero.x + offsetX * stepX;
                                            this.gameState.trackY[track] = this.gameState.hero.y - 30 + offsetY * stepY;
                                        }
                                    } else if (stepX != 0 || stepY != 0) {
                                        int index = this.indexOfUnit(this.gameState.trackTargets[track]);
                                        this.gameState.trackX[track] = this.gameState.mapObjects[index].x + offsetX * stepX;
                                        this.gameState.trackY[track] = this.gameState.mapObjects[index].y + offsetY * stepY;
                                    }
                                }

                                // Subtracts half the screen size, as in the example above.
                                if (screenCenter) {
                                    this.gameState.trackX[track] -= this.gameState.screenWidth >> 1;
                                    this.gameState.trackY[track] -= this.gameState.screenHeight >> 1;
                                }

                                this.gameState.trackSpeed[track] = speed;
                                this.gameState.trackActive[track] = true;
                                this.gameState.trackFlags[track] = trackFlag;
                                // Mode 412 with trackActive leaves the movement to code outside
                                // this class. keepGoing is false here, so the script pauses.
                                this.gameState.mode = 412;
                                proceed = keepGoing;
                            } else if (moveType == 2) {
                                // Type 2 uses absolute coordinates (trackAbsolute true); here the
                                // screen target is stored as -1, unlike type 1.
                                keepGoing = false;
                                if (targetMap == 0 && targetObject == -2) {
                                    screenCenter = true;
                                }

                                if (targetMap == 0 && targetObject == -2) {
                                    this.gameState.trackTargets[track] = -1;
                                } else {
                                    this.gameState.trackTargets[track] = targetObject;
                                }

                                this.gameState.trackAbsolute[track] = true;
                                // With any anchor other than -2, a destMap of -1 or an anchor of
                                // -1 ends this track at once, with no position, speed or mode set
                                // and no pause. Otherwise the offsets are scaled by the steps; for
                                // example, offsetX 40 and stepX 2 give 80. Anchor -2 keeps the raw
                                // offsets.
                                if (anchor != -2) {
                                    short reference = -1;
                                    if (destMap != -1) {
                                        reference = anchor;
                                    }

                                    if (reference == -1) {
                                        proceed = true;
                                        break moveBlock;
                                    }

                                    offsetX *= stepX;
                                    offsetY *= stepY;
                                }

                                this.gameState.trackX[track] = offsetX;
                                this.gameState.trackY[track] = offsetY;
                                if (screenCenter) {
                                    this.gameState.trackX[track] -= this.gameState.screenWidth >> 1;
                                    this.gameState.trackY[track] -= this.gameState.screenHeight >> 1;
                                }

                                this.gameState.trackSpeed[track] = speed;
                                this.gameState.trackActive[track] = true;
                                this.gameState.trackFlags[track] = trackFlag;
                                this.gameState.mode = 412;
                                proceed = keepGoing;
                            } else {
                                proceed = keepGoing;
                            }
                        }

                        // Any track that does not proceed sets result to -2, yet the loop still
                        // reads the remaining tracks, so the cursors end past the whole command.
                        if (!proceed) {
                            result = -2;
                        }
                    }
                    break;
                // Pages back in an open dialog. The first use shows the whole page at once; a
                // later use moves pageState down one and restarts the reveal.
                case 4: {
                    DialogueState dialog = this.gameState.dialog;
                    if (this.gameState.mode == 403) {
                        if (dialog.visibleChars < dialog.totalChars) {
                            dialog.visibleChars = dialog.totalChars;
                        } else {
                            --dialog.pageState;
                            dialog.visibleChars = 0;
                            dialog.layoutText();
                        }
                    }
                    break;
                }
                // Works like opcode 4 but moves pageState up, and it sets dialogOffset to -100
                // whether or not a dialog is open.
                case 5: {
                    DialogueState dialog = this.gameState.dialog;
                    if (this.gameState.mode == 403) {
                        if (dialog.visibleChars < dialog.totalChars) {
                            dialog.visibleChars = dialog.totalChars;
                        } else {
                            ++dialog.pageState;
                            dialog.visibleChars = 0;
                            dialog.layoutText();
                        }
                    }

                    this.gameState.dialogOffset = -100;
                    break;
                }
                // Choice moves take no operands.
                case 6:
                    this.gameState.dialog.selectPrevious();
                    break;
                case 7:
                    this.gameState.dialog.selectNext();
                    break;
                // Queues the id from dialog.takeSelection at the back and pauses. The current
                // script keeps its place at the head, so the chosen script runs after this one
                // finishes.
                case 8:
                    this.pushQueue(this.gameState.dialog.takeSelection(), true);
                    result = -2;
                    break;
                // Battle setup: four bounds shorts and a unit count byte, then per unit a type
                // short, a level byte, x and y shorts, a direction byte and a team byte.
                case 9: {
                    this.gameState.mapMinX = block.shortData[block.shortPos++];
                    this.gameState.mapMinY = block.shortData[block.shortPos++];
                    this.gameState.mapMaxX = block.shortData[block.shortPos++];
                    this.gameState.mapMaxY = block.shortData[block.shortPos++];
                    byte unitCount = block.byteData[block.bytePos++];
                    short[] types = new short[unitCount];
                    byte[] levels = new byte[unitCount];
                    short[] xs = new short[unitCount];
                    short[] ys = new short[unitCount];
                    byte[] directions = new byte[unitCount];
                    byte[] teams = new byte[unitCount];

                    for (int i = 0; i < unitCount; ++i) {
                        types[i] = block.shortData[block.shortPos++];
                        levels[i] = block.byteData[block.bytePos++];
                        xs[i] = block.shortData[block.shortPos++];
                        ys[i] = block.shortData[block.shortPos++];
                        directions[i] = block.byteData[block.bytePos++];
                        teams[i] = block.byteData[block.bytePos++];
                    }

                    this.spawnSquads(types, levels, xs, ys, directions, teams);
                    // Both the block and the pause are needed: -2 ends this call, while blocked
                    // makes later calls return -3 until battleActive is cleared in mode 401.
                    block.blocked = true;
                    this.gameState.retryCount = 4;
                    this.gameState.menu.showStartMenu();
                    this.gameState.menu.active = true;
                    result = -2;
                    break;
                }
                // Reads a count, then skips one byte and one short per entry, leaving all state
                // unchanged.
                case 10: {
                    short count = block.shortData[block.shortPos];
                    ++block.shortPos;

                    for (int i = 0; i < count; ++i) {
                        ++block.bytePos;
                        ++block.shortPos;
                    }
                    break;
                }
                // Re-centres the camera on the hero with one absolute track at the hero's
                // position, y minus 30, less half a screen; for example, hero.x 300 with
                // screenWidth 240 gives trackX 180. The track runs at speed 6 in mode 414, and the
                // script pauses.
                case 11:
                    result = -2;
                    this.gameState.cameraTrackCount = 1;
                    this.gameState.trackTargets[0] = -2;
                    this.gameState.trackAbsolute[0] = true;
                    this.gameState.trackX[0] = this.gameState.hero.x - (this.gameState.screenWidth >> 1);
                    this.gameState.trackY[0] = this.gameState.hero.y - 30 - (this.gameState.screenHeight >> 1);
                    this.gameState.trackSpeed[0] = 6;
                    this.gameState.trackActive[0] = true;
                    this.gameState.mode = 414;
                    break;
                // Stores a list of short ids in resourceIds, then shows the loading state and
                // loads images before the script continues.
                case 13: {
                    short count = block.shortData[block.shortPos];
                    this.gameState.resourceIds = new int[count];
                    ++block.shortPos;

                    for (int i = 0; i < count; ++i) {
                        this.gameState.resourceIds[i] = block.shortData[block.shortPos];
                        ++block.shortPos;
                    }

                    // screenState -2 marks the loading (the menu pages show it as 载入中), and
                    // serviceRepaints forces a frame out first because the loads below block this thread.
                    this.gameState.screenState = -2;
                    this.midlet.gameLoop.repaint();
                    this.midlet.gameLoop.serviceRepaints();
                    ResourceLoader loader = new ResourceLoader(this.gameState);
                    int imageCount = this.gameState.resources.imageIds.length;

                    // The loader receives each non-zero entry of gameState.resources.imageIds, not
                    // the ids just read.
                    for (int i = 0; i < imageCount; ++i) {
                        if (this.gameState.resources.imageIds[i] != 0) {
                            loader.add(this.gameState.resources.imageIds[i]);
                        }
                    }

                    // prepare, load and finish run in this order on the calling thread, so the
                    // next command runs only after loading ends.
                    loader.prepare();
                    loader.load();
                    loader.finish();
                    break;
                }
                // Sets pendingScreen 600 with screenState -2, reads no operands and does not
                // pause.
                case 14:
                    this.gameState.pendingScreen = 600;
                    this.gameState.screenState = -2;
                    break;
                // Rewards: a skipped byte, chance and total ints, a guaranteed count byte, another
                // skipped byte and a reward count. Then per reward come a type byte, a skipped
                // short, a stat id int and a chance int. One roll of chance against total decides
                // whether unforced rewards are tried at all.
                case 15: {
                    ++block.bytePos;
                    int chance = block.intData[block.intPos];
                    ++block.intPos;
                    int total = block.intData[block.intPos];
                    ++block.intPos;
                    byte guaranteed = block.byteData[block.bytePos];
                    ++block.bytePos;
                    ++block.bytePos;
                    short rewardCount = block.shortData[block.shortPos];
                    ++block.shortPos;
                    boolean rolled = this.gameState.roll(chance, total);
                    int granted = 0;

                    for (int i = 0; i < rewardCount; ++i) {
                        byte rewardType = block.byteData[block.bytePos];
                        ++block.bytePos;
                        ++block.shortPos;
                        int statId = block.intData[block.intPos];
                        ++block.intPos;
                        int rewardChance = block.intData[block.intPos];
                        ++block.intPos;
                        boolean forced = false;
                        // A reward is forced once the rewards left are no more than the grants
                        // still owed. With 3 rewards and guaranteed 2, reward 0 is not forced, but
                        // if it is not granted, rewards 1 and 2 both are.
                        if (guaranteed - granted > 0 && rewardCount - i <= guaranteed - granted) {
                            forced = true;
                        }

                        if (forced || rolled) {
                            // An unforced reward also needs its own roll of rewardChance against
                            // 1000000; a forced one is granted whatever this roll gives.
                            boolean hit = this.gameState.roll(rewardChance, 1000000);
                            if (forced || hit) {
                                ++granted;
                                if (rewardType == 1) {
                                    // Type 1 rewards increment the counter named by statId; other
                                    // types count toward granted with no further effect here.
                                    Math.max(1, this.gameState.incrementCounter(statId));
                                }
                            }
                        }
                    }

                    // The script blocks and pauses after the rewards; in this class only the two
                    // checks at the top of this method clear a block.
                    block.blocked = true;
                    result = -2;
                    break;
                }
                // Per entry: a slot short, a value int and a chance short. Each entry rolls its
                // chance against 1000 on its own and sets the counter only on success.
                case 16: {
                    short count = block.shortData[block.shortPos];
                    ++block.shortPos;

                    for (int i = 0; i < count; ++i) {
                        short slot = block.shortData[block.shortPos];
                        ++block.shortPos;
                        int value = block.intData[block.intPos];
                        ++block.intPos;
                        short chance = block.shortData[block.shortPos];
                        ++block.shortPos;
                        if (this.gameState.roll(chance, 1000)) {
                            this.gameState.setCounter(slot, value);
                        }
                    }
                    break;
                }
                // Skips one byte and one string, with no other effect.
                case 17:
                    ++block.bytePos;
                    ++block.stringPos;
                    break;
                // Skips two shorts and a flag byte, then seven more shorts when the flag is 1; the
                // values read are not used.
                case 18: {
                    ++block.shortPos;
                    ++block.shortPos;
                    byte hasData = block.byteData[block.bytePos];
                    ++block.bytePos;
                    boolean readData = hasData == 1;
                    int[] data = new int[7];
                    if (readData) {
                        for (int i = 0; i < data.length; ++i) {
                            data[i] = block.shortData[block.shortPos];
                            ++block.shortPos;
                        }
                    }
                    break;
                }
                // Skips one short and one byte.
                case 19: {
                    ++block.shortPos;
                    byte param = block.byteData[block.bytePos];
                    ++block.bytePos;
                    break;
                }
                // Menu flags: a count, then that many flag ids. Each id sets menuFlags[id], except
                // 11, which clears flag 3. Ids 0, 1, 4, 6, 8, 12 and 13 also make the script pause
                // with the menu active.
                case 20: {
                    short count = block.shortData[block.shortPos];
                    ++block.shortPos;
                    boolean pause = false;

                    for (int i = 0; i < count; ++i) {
                        short flag = block.shortData[block.shortPos];
                        if (flag == 0 || flag == 1 || flag == 12 || flag == 13 || flag == 6 || flag == 4 || flag == 8) {
                            pause = true;
                        }

                        if (flag == 11) {
                            this.gameState.menuFlags[3] = false;
                        } else {
                            this.gameState.menuFlags[flag] = true;
                        }

                        ++block.shortPos;
                    }

                    // Conflicts are resolved after all ids are set, including flags left on by
                    // earlier commands. The start menu shows if flag 0 is set, flag 1 then clears
                    // flag 0, 13 wins over 12, 7 clears both 4 and 8, and 4 wins over 8, with the
                    // cursor reset to 0.
                    this.gameState.menuIndex = 0;
                    if (this.gameState.menuFlags[0]) {
                        this.gameState.menu.showStartMenu();
                    }

                    if (this.gameState.menuFlags[1]) {
                        this.gameState.menuFlags[0] = false;
                        this.gameState.menuFlags[1] = true;
                        this.gameState.menuIndex = 0;
                    }

                    if (this.gameState.menuFlags[13]) {
                        this.gameState.menuFlags[12] = false;
                    } else if (this.gameState.menuFlags[12]) {
                        this.gameState.menuFlags[13] = false;
                    }

                    if (this.gameState.menuFlags[7]) {
                        this.gameState.menuFlags[4] = false;
                        this.gameState.menuFlags[8] = false;
                    }

                    if (this.gameState.menuFlags[4]) {
                        this.gameState.menuFlags[8] = false;
                        this.gameState.menuCursor = 0;
                    } else if (this.gameState.menuFlags[8]) {
                        this.gameState.menuFlags[4] = false;
                        this.gameState.menuCursor = 0;
                    }

                    // Without a pausing flag, the menu is made inactive and the script goes on.
                    if (pause) {
                        this.gameState.menu.active = true;
                        result = -2;
                    } else {
                        this.gameState.menu.active = false;
                    }
                    break;
                }
                // Wait: waitDuration comes from a short, and waitUntil is now plus that many
                // milliseconds, so 1500 gives a deadline 1.5 seconds ahead; the script then
                // pauses.
                case 21:
                    this.gameState.waitDuration = block.shortData[block.shortPos];
                    this.gameState.waitUntil = System.currentTimeMillis() + this.gameState.waitDuration;
                    ++block.shortPos;
                    result = -2;
                    break;
                // Sets pendingScreen 900 with loseFlag; opcode 23 does the same with winFlag.
                // Neither reads operands nor pauses.
                case 22:
                    this.gameState.pendingScreen = 900;
                    this.gameState.loseFlag = true;
                    break;
                case 23:
                    this.gameState.pendingScreen = 900;
                    this.gameState.winFlag = true;
                    break;
                // Skips two shorts.
                case 24:
                    ++block.shortPos;
                    ++block.shortPos;
                    break;
                // Passes the next string to the MIDlet's platformRequest. A
                // ConnectionNotFoundException is printed, the string cursor still advances, and
                // the script continues either way.
                case 25: {
                    new StringBuffer();
                    StringBuffer url = block.strings[block.stringPos];

                    try {
                        this.midlet.gameLoop.midlet.platformRequest(url.toString());
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }

                    ++block.stringPos;
                    break;
                }
                // Clears the first switch whose id matches the short read, and an unknown id
                // changes nothing; opcode 27 sets the switch instead.
                case 26: {
                    short switchId = block.shortData[block.shortPos];
                    ++block.shortPos;

                    for (int i = 0; i < this.gameState.switchIds.length; ++i) {
                        if (this.gameState.switchIds[i] == switchId) {
                            this.gameState.switches[i] = false;
                            break;
                        }
                    }
                    break;
                }
                case 27: {
                    short switchId = block.shortData[block.shortPos];
                    ++block.shortPos;

                    for (int i = 0; i < this.gameState.switchIds.length; ++i) {
                        if (this.gameState.switchIds[i] == switchId) {
                            this.gameState.switches[i] = true;
                            break;
                        }
                    }
                    break;
                }
                // Skips two shorts.
                case 28:
                    ++block.shortPos;
                    ++block.shortPos;
                    break;
                // Text screen: a duration int, a centred byte and a boxed byte, plus width and
                // height shorts and an alignment byte when boxed. The mode becomes 415 with
                // textState 2 and scroll 0, and the text is the current entry of the strings
                // stream.
                case 29: {
                    short boxWidth = 0;
                    short boxHeight = 0;
                    byte align = 0;
                    new StringBuffer();
                    int duration = block.intData[block.intPos++];
                    byte centered = block.byteData[block.bytePos++];
                    // When the text is not boxed, size and alignment keep their zero defaults.
                    byte boxed;
                    if ((boxed = block.byteData[block.bytePos++]) == 1) {
                        boxWidth = block.shortData[block.shortPos++];
                        boxHeight = block.shortData[block.shortPos++];
                        align = block.byteData[block.bytePos++];
                    }

                    StringBuffer text = block.strings[block.stringPos];
                    this.gameState.mode = 415;
                    this.gameState.centerText = centered == 1;
                    this.gameState.textDuration = duration;
                    this.gameState.textBoxed = boxed;
                    // A width or height of -1 stands for the full screen size.
                    if (boxWidth == -1) {
                        this.gameState.textBoxWidth = (short) this.gameState.screenWidth;
                    } else {
                        this.gameState.textBoxWidth = boxWidth;
                    }

                    if (boxHeight == -1) {
                        this.gameState.textBoxHeight = (short) this.gameState.screenHeight;
                    } else {
                        this.gameState.textBoxHeight = boxHeight;
                    }

                    this.gameState.textContent = text;
                    this.gameState.textState = 2;
                    this.gameState.textScroll = 0;
                    // Alignment 0 puts the box at the top, 1 in the middle and 2 at the bottom,
                    // each centred across. With a 240 by 320 screen and a 200 by 100 box,
                    // alignment 1 gives textBoxX 20, textBoxY 110 and textY 210, the box's lower
                    // edge. Unboxed text covers the whole screen, with textY 40 above its bottom.
                    if (boxed == 1) {
                        if (align == 0) {
                            this.gameState.textBoxX = (short) (this.gameState.screenWidth - this.gameState.textBoxWidth >> 1);
                            this.gameState.textBoxY = 0;
                            this.gameState.textY = this.gameState.textBoxHeight;
                        } else if (align == 1) {
                            this.gameState.textBoxX = (short) (this.gameState.screenWidth - this.gameState.textBoxWidth >> 1);
                            this.gameState.textBoxY = (short) (this.gameState.screenHeight - this.gameState.textBoxHeight >> 1);
                            this.gameState.textY = (short) (this.gameState.textBoxY + this.gameState.textBoxHeight);
                        } else if (align == 2) {
                            this.gameState.textBoxX = (short) (this.gameState.screenWidth - this.gameState.textBoxWidth >> 1);
                            this.gameState.textBoxY = (short) (this.gameState.screenHeight - this.gameState.textBoxHeight);
                            this.gameState.textY = (short) (this.gameState.screenHeight - 40);
                        }
                    } else {
                        this.gameState.textBoxX = 0;
                        this.gameState.textBoxY = 0;
                        this.gameState.textBoxWidth = (short) this.gameState.screenWidth;
                        this.gameState.textBoxHeight = (short) this.gameState.screenHeight;
                        this.gameState.textY = (short) (this.gameState.screenHeight - 40);
                    }

                    // Wraps at the box width minus 20; the centring below reads textLineCount
                    // after this call.
                    String content = this.gameState.textContent.toString();
                    this.gameState.wrapText(content, this.gameState.textBoxWidth - 20);
                    // Centred text starts half the spare height below the box top; with fontHeight
                    // 16, 3 lines and a box height of 100, textY is textBoxY + 26. When the lines
                    // are taller than the box, half the overflow is added instead.
                    if (centered == 1) {
                        if (this.gameState.textBoxHeight > this.gameState.fontHeight * this.gameState.textLineCount) {
                            this.gameState.textY = (short) (this.gameState.textBoxY + (this.gameState.textBoxHeight - this.gameState.fontHeight * this.gameState.textLineCount >> 1));
                        } else {
                            this.gameState.textY = (short) (this.gameState.textBoxY + (this.gameState.fontHeight * this.gameState.textLineCount - this.gameState.textBoxHeight >> 1));
                        }
                    }
                    break;
                }
                // Dialog assignment: a to-hero byte, then map, object and dialog id shorts. For a
                // negative map or the current map, the object id becomes a mapObjects index, which
                // is -1 when not found.
                case 30: {
                    byte toHero = block.byteData[block.bytePos++];
                    short mapId = block.shortData[block.shortPos++];
                    short objectId = block.shortData[block.shortPos++];
                    short dialogId = block.shortData[block.shortPos++];
                    if (mapId < 0 || mapId == this.gameState.mapId) {
                        objectId = (short) this.indexOfUnit(objectId);
                    }

                    // The hero case sets hero.dialogId and logs nothing.
                    if (toHero == 1) {
                        this.gameState.hero.dialogId = dialogId;
                        break;
                    }

                    // On the current map the object changes at once, so the index must lie inside
                    // mapObjects.
                    if (mapId == this.gameState.mapId) {
                        this.gameState.mapObjects[objectId].dialogId = dialogId;
                    }

                    MapEvent event;
                    (event = new MapEvent()).mapId = mapId;
                    event.objectId = objectId;
                    event.dialogId = dialogId;
                    // On the current map the record takes the live object's visibility and holds
                    // an index. For another map, visible keeps the MapEvent default and the object
                    // field keeps the script's id.
                    if (mapId == this.gameState.mapId) {
                        event.visible = this.gameState.mapObjects[objectId].visible;
                    }
                    // Nothing is logged for the object at selfObjectIndex, and mergeEvent also
                    // drops records with a negative object, such as a failed lookup.
                    if (objectId != this.gameState.selfObjectIndex) {
                        this.mergeEvent(event);
                    }
                    break;
                }
                // Overlay: a flag byte. When it is 1, x, y, width and height shorts and a colour
                // int follow; otherwise the overlay is disabled and zeroed with no further
                // operands.
                case 31: {
                    byte enabled = block.byteData[block.bytePos++];
                    if (enabled == 1) {
                        this.gameState.overlayEnabled = true;
                        this.gameState.overlayX = block.shortData[block.shortPos++];
                        this.gameState.overlayY = block.shortData[block.shortPos++];
                        this.gameState.overlayWidth = block.shortData[block.shortPos++];
                        this.gameState.overlayHeight = block.shortData[block.shortPos++];
                        this.gameState.overlayColor = block.intData[block.intPos++];
                    } else {
                        this.gameState.overlayEnabled = false;
                        this.gameState.overlayX = 0;
                        this.gameState.overlayY = 0;
                        this.gameState.overlayWidth = 0;
                        this.gameState.overlayHeight = 0;
                        this.gameState.overlayColor = 0;
                    }
                    break;
                }
                // Type change: map, object id and template id shorts, with the object id turned
                // into an index as in opcode 30. On the current map, setUnitType swaps the sprite
                // at once.
                case 33: {
                    short mapId = block.shortData[block.shortPos++];
                    short objectId = block.shortData[block.shortPos++];
                    short typeId = block.shortData[block.shortPos++];
                    if (mapId < 0 || mapId == this.gameState.mapId) {
                        objectId = (short) this.indexOfUnit(objectId);
                    }

                    if (mapId == this.gameState.mapId) {
                        this.setUnitType(objectId, typeId);
                    }

                    // Objects whose new kind equals the first special kind are not logged.
                    if (mapId == this.gameState.mapId && this.gameState.mapObjects[objectId].sprite.kindId == this.gameState.specialKinds[0]) {
                        break;
                    }

                    MapEvent event;
                    (event = new MapEvent()).mapId = mapId;
                    event.objectId = objectId;
                    event.typeId = typeId;
                    // Setting action and animId to -1, with moved false, makes mergeEvent
                    // overwrite any logged action and animation with -1.
                    event.action = -1;
                    event.animId = -1;
                    if (mapId == this.gameState.mapId) {
                        event.visible = this.gameState.mapObjects[objectId].visible;
                    }

                    if (objectId != this.gameState.selfObjectIndex) {
                        this.mergeEvent(event);
                    }
                    break;
                }
                // Variables: an id short, an operation byte (0 subtract, 1 set, 2 add) and an int
                // value. Some ids then trigger side effects based on the new value.
                case 34: {
                    short varId = block.shortData[block.shortPos++];
                    byte op = block.byteData[block.bytePos++];
                    int value = block.intData[block.intPos++];
                    if (op == 0) {
                        this.gameState.variables[varId] -= value;
                        // If variable 46 is still positive after the subtraction, the hero's level
                        // drops by that amount, but not below 1, stats are refilled and the
                        // variable returns to 0. For example, 5 minus 2 leaves 3, taking level 10
                        // to 7.
                        if (varId == 46 && this.gameState.variables[varId] > 0) {
                            this.gameState.hero.level -= this.gameState.variables[varId];
                            this.gameState.hero.level = Math.max(1, this.gameState.hero.level);
                            this.gameState.setLevel(this.gameState.hero, this.gameState.hero.level);
                            this.gameState.refillForLevel(this.gameState.hero, this.gameState.hero.level);
                            this.gameState.variables[varId] = 0;
                        }
                    } else if (op == 1) {
                        // On set, ids 45 to 49 act at once as below; other ids just store the
                        // value.
                        this.gameState.variables[varId] = value;
                        if (varId == 49) {
                            // Setting variable 49 to 1 runs applyEffect on the hero with action 2
                            // and hero.idleAnim; any other value switches to the slot 3 animation.
                            if (this.gameState.variables[varId] == 1) {
                                this.applyEffect(0, 0, -1, -1, 2, this.gameState.hero.idleAnim, false);
                            } else {
                                this.gameState.setAnimation(this.gameState.hero.slotIds[3], this.gameState.hero);
                            }
                        } else if (varId == 48) {
                            // Variable 48 adds its value as progress and shows it as floating text
                            // 12 right of and 24 above gameState.targetObject's tile, then returns
                            // to 0. targetObject is set by checkCondition's talk check on a
                            // captured spirit and reset at the end of every executeCommands call,
                            // so it must point at an object here.
                            this.gameState.addProgress(this.gameState.variables[varId]);
                            int textX = this.gameState.mapObjects[this.gameState.targetObject].col * this.gameState.tileWidth;
                            int textY = this.gameState.mapObjects[this.gameState.targetObject].row * this.gameState.tileHeight;
                            this.gameState.showFloatText(this.gameState.variables[varId], 0, textX + 12, textY - 24, 2, 20);
                            this.gameState.variables[varId] = 0;
                        } else if (varId == 47 && this.gameState.variables[varId] > 0) {
                            // A positive variable 47 returns the hero to state 0 with the
                            // animation for its direction, and clears target, combo and attack;
                            // the variable keeps its value.
                            this.gameState.hero.state = 0;
                            this.gameState.setAnimation(this.gameState.hero.slotIds[GameContext.dirSlot(this.gameState.hero.direction)], this.gameState.hero);
                            this.gameState.hero.targetIndex = -1;
                            this.gameState.comboCount = 0;
                            this.gameState.attacking = false;
                        } else if (varId == 46 && this.gameState.variables[varId] > 0) {
                            // A positive variable 46 becomes the hero's level directly, with stats
                            // set and refilled, counters[1] reset and the variable cleared.
                            this.gameState.hero.level = this.gameState.variables[varId];
                            this.gameState.setLevel(this.gameState.hero, this.gameState.hero.level);
                            this.gameState.refillForLevel(this.gameState.hero, this.gameState.hero.level);
                            this.gameState.variables[varId] = 0;
                            this.gameState.hero.counters[1] = 0;
                            System.out.println("设置主角等级 " + this.gameState.hero.level);
                        } else if (varId == 45 && this.gameState.variables[varId] > 0) {
                            // A positive variable 45 raises bonusFlag and returns to 0.
                            this.gameState.bonusFlag = true;
                            this.gameState.variables[varId] = 0;
                        }
                    } else if (op == 2) {
                        // Adding to variable 46 stores the added value, not the total, in
                        // hero.upgradeTimes whenever the total is positive.
                        this.gameState.variables[varId] += value;
                        if (varId == 46 && this.gameState.variables[varId] > 0) {
                            this.gameState.hero.upgradeTimes = value;
                            System.out.println("dataLogic.role.intUpgradeLevelTimes " + this.gameState.hero.upgradeTimes);
                        }
                    }
                    break;
                }
                // Unknown opcodes read no operands, so any operands stored for them would be read
                // by the next command.
                default:
                    break;
            }

            // pc moves past every command, pausing ones included, so a resumed script starts at
            // the command after the one that paused it.
            ++block.pc;
        }

        // 脚本执行完毕，推进脚本状态
        if (block.pc >= block.commands.length) {
            // A script whose last command paused is finished and dequeued in this same call,
            // because pc is already past the end.
            this.advanceScript(scriptId);
        }

        // targetObject lasts for one call only, so a value set by checkCondition reaches only the
        // script run right after it.
        this.gameState.targetObject = -1;
        return result;
    }

    /**
     * Adds a script id to the ring queue in gameState: at the back when append is true, otherwise
     * in front of queueHead so it runs next. The array is created with queueGrowth slots on first
     * use and grows by queueGrowth when full.
     */
    private void pushQueue(int scriptId, boolean append) {
        if (this.gameState.scriptQueue == null) {
            this.gameState.scriptQueue = new short[this.gameState.queueGrowth];
            this.gameState.queueHead = 0;
            this.gameState.queueCount = 0;
        }

        int length = this.gameState.scriptQueue.length;
        // Growing unrolls the ring from queueHead into the new array, starting at index 1 for a
        // prepend to leave slot 0 for the new id, or at 0 for an append. With length 4, head 2 and
        // a prepend, old slots 2, 3, 0 and 1 land at 1 to 4, and the new id goes to 0.
        if (this.gameState.queueCount >= length) {
            short[] grown = new short[this.gameState.queueGrowth + length];
            int target = 0;
            if (!append) {
                target = 1;
            }

            for (int i = this.gameState.queueHead; i < length; ++i) {
                grown[target] = this.gameState.scriptQueue[i];
                ++target;
            }

            for (int i = 0; i < this.gameState.queueHead; ++i) {
                grown[target] = this.gameState.scriptQueue[i];
                ++target;
            }

            this.gameState.queueHead = 0;
            this.gameState.scriptQueue = grown;
            length = this.gameState.scriptQueue.length;
        } else if (this.gameState.queueHead == 0 && !append) {
            // With head 0 and room left, the items fill slots 0 to count-1, so they shift up by
            // one to free slot 0.
            for (int i = this.gameState.queueCount; i > 0; --i) {
                this.gameState.scriptQueue[i] = this.gameState.scriptQueue[i - 1];
            }
        } else if (this.gameState.queueHead != 0 && !append) {
            // Otherwise a prepend just moves the head back one slot.
            --this.gameState.queueHead;
        }

        int slot;
        // Appends go to the slot after the last item, wrapping round; length 4, head 3 and count 2
        // give slot 1.
        if (append) {
            slot = (this.gameState.queueHead + this.gameState.queueCount) % length;
        } else {
            slot = this.gameState.queueHead;
        }

        this.gameState.scriptQueue[slot] = (short) scriptId;
        ++this.gameState.queueCount;
    }

    /**
     * Moves the hero (objectId -1) or a map object found by id on the current map. Any non-zero
     * step makes the move relative, by step times offset; otherwise the move goes to x, y. It can
     * refocus the camera and logs a moved record for objects. Every path returns false.
     */
    public final boolean moveObject(int mapId, int objectId, int destMap, int stepX, int stepY, int stepZ, int x, int y, byte focus) {
        int newX = 0;
        int newY = 0;
        boolean relative = false;
        if (stepX != 0 || stepY != 0 || stepZ != 0) {
            relative = true;
        }

        // Relative hero moves keep the hero 5 pixels inside the map bounds. With mapMinX 0,
        // mapMaxX 480, hero.x 470, stepX 1 and x 20, the target 490 becomes 475; row and col are
        // then recomputed.
        if (objectId == -1) {
            if (relative) {
                int targetX = this.gameState.hero.x + stepX * x;
                int targetY = this.gameState.hero.y + stepY * y;
                boolean refocus = focus == 1;
                this.gameState.hero.y = (short) Math.min(this.gameState.mapMaxY - 5, Math.max(5 + this.gameState.mapMinY, targetY));
                this.gameState.hero.x = (short) Math.min(this.gameState.mapMaxX - 5, Math.max(5 + this.gameState.mapMinX, targetX));
                this.gameState.hero.row = (byte) (this.gameState.hero.y / this.gameState.tileHeight);
                this.gameState.hero.col = (byte) (this.gameState.hero.x / this.gameState.tileWidth);
                if (refocus) {
                    this.gameState.focusCamera(true, 0, 0);
                }
            } else {
                // Absolute hero moves set the position without clamping.
                this.gameState.hero.x = (short) x;
                this.gameState.hero.y = (short) y;
                this.gameState.hero.row = (byte) (this.gameState.hero.y / this.gameState.tileHeight);
                this.gameState.hero.col = (byte) (this.gameState.hero.x / this.gameState.tileWidth);
            }
        } else if (relative) {
            // The object moves by step times offset, and setUnitPosition updates its grid cells.
            // If the id is not on the current map, nothing moves and the record carries position
            // 0, 0.
            int deltaY = stepY * y;
            int deltaX = stepX * x;
            int index;
            if ((index = this.indexOfUnit(objectId)) >= 0) {
                this.gameState.mapObjects[index].x += deltaX;
                this.gameState.mapObjects[index].y += deltaY;
                this.setUnitPosition(this.gameState.mapObjects[index].id, this.gameState.mapObjects[index].x, this.gameState.mapObjects[index].y);
            }

            int moved;
            if ((moved = this.indexOfUnit(objectId)) >= 0) {
                newX = this.gameState.mapObjects[moved].x;
                newY = this.gameState.mapObjects[moved].y;
            }
        } else {
            // setUnitPosition looks up the id and does nothing if it is absent; the record still
            // carries x and y.
            newX = x;
            newY = y;
            this.setUnitPosition(objectId, x, y);
        }

        // Focus 1 centres the camera on the hero, or on the object's new position.
        if (focus == 1) {
            if (objectId == -1) {
                this.gameState.focusCamera(true, 0, 0);
            } else {
                this.gameState.focusCamera(false, newX, newY);
            }
        }

        // Object moves are logged with moveFlags 0 and the destination map; visibility comes from
        // the live object only when mapId is the current map.
        if (objectId != -1) {
            MapEvent event;
            (event = new MapEvent()).mapId = (short) mapId;
            event.objectId = (short) objectId;
            event.moved = true;
            event.destMapId = (short) destMap;
            event.x = (short) newX;
            event.y = (short) newY;
            event.moveFlags = 0;
            int index = this.indexOfUnit(objectId);
            if (mapId == this.gameState.mapId && index >= 0) {
                event.visible = this.gameState.mapObjects[index].visible;
            }
            this.mergeEvent(event);
        }

        return false;
    }

    /**
     * Moves a map object's cell in objectGrid to match x, y and, on layer 2, keeps collisionMap in
     * step. With force true, the current row and col are kept and the cells are simply written
     * again, which applyEffect uses after a visibility change.
     */
    public final void updateTilePosition(int index, int x, int y, boolean force) {
        byte layer = this.gameState.mapObjects[index].layer;
        byte row = this.gameState.mapObjects[index].row;
        byte col = this.gameState.mapObjects[index].col;
        // Only categories 1 and 4 go on to the footprint update below; any other category returns
        // without touching the grids.
        if (((ObjectSprite) this.gameState.mapObjects[index].sprite).category != 1 && ((ObjectSprite) this.gameState.mapObjects[index].sprite).category != 4) {
            if (((ObjectSprite) this.gameState.mapObjects[index].sprite).category == 4) {
                byte newLayer = layer;
                int newRow = y / this.gameState.tileHeight;
                int newCol = x / this.gameState.tileWidth;
                if (force || layer != newLayer || row != newRow || col != newCol) {
                    this.gameState.mapObjects[index].row = (byte) newRow;
                    this.gameState.mapObjects[index].col = (byte) newCol;
                    this.gameState.objectGrid[layer][row * this.gameState.mapColumns + col] = -1;
                    this.gameState.objectGrid[newLayer][newRow * this.gameState.mapColumns + newCol] = (short) index;
                }
            }

            return;
        }

        short footprintId = this.gameState.mapObjects[index].sprite.footprintId;
        Footprint footprint = this.gameState.footprints[footprintId];
        byte newLayer;
        int newRow;
        int newCol;
        if (force) {
            newLayer = layer;
            newRow = row;
            newCol = col;
        } else {
            newLayer = layer;
            // The cell comes from the footprint offset, rounded to the nearest tile; tileHeight
            // 16, y 100 and offsetY 0 give row (100 + 8) / 16 = 6. The layer never changes here.
            newRow = (y + footprint.offsetY + (this.gameState.tileHeight >> 1)) / this.gameState.tileHeight;
            newCol = (x + footprint.offsetX + (this.gameState.tileWidth >> 1)) / this.gameState.tileWidth;
        }

        // Nothing is written unless the cell changed or force is set.
        if (force || layer != newLayer || row != newRow || col != newCol) {
            this.gameState.mapObjects[index].row = (byte) newRow;
            this.gameState.mapObjects[index].col = (byte) newCol;
            // The old cell is cleared before the new one is written, so forcing onto the same cell
            // leaves it holding the index.
            this.gameState.objectGrid[layer][row * this.gameState.mapColumns + col] = -1;
            this.gameState.objectGrid[newLayer][newRow * this.gameState.mapColumns + newCol] = (short) index;
            // Only layer 2 also owns collision cells.
            if (newLayer != 2) {
                return;
            }

            // 清除旧位置的占用格
            for (int r = 0; r < footprint.rows; ++r) {
                for (int c = 0; c < footprint.cols; ++c) {
                    // Footprints are anchored at their lower-right cell. With 2 rows and 3 columns
                    // at row 10, col 5, they cover rows 9 and 10 and columns 3 to 5, all zeroed at
                    // the old position.
                    byte cellRow = (byte) (row - footprint.rows + r + 1);
                    byte cellCol = (byte) (col - footprint.cols + c + 1);
                    this.gameState.collisionMap[cellRow * this.gameState.mapColumns + cellCol] = 0;
                }
            }

            // Cells are stamped from footprint.cells at the new position only while the object is
            // visible, so a forced update after hiding just frees them.
            if (this.gameState.mapObjects[index].visible) {
                for (int r = 0; r < footprint.rows; ++r) {
                    for (int c = 0; c < footprint.cols; ++c) {
                        byte cellRow = (byte) (newRow - footprint.rows + r + 1);
                        byte cellCol = (byte) (newCol - footprint.cols + c + 1);
                        this.gameState.collisionMap[cellRow * this.gameState.mapColumns + cellCol] = (short) footprint.cells[r][c];
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one log record per (map, object). Later changes overwrite the earlier ones,
     * but a record without a type or dialog id keeps the logged one. Negative object ids are never
     * recorded.
     */
    private void mergeEvent(MapEvent event) {
        boolean invalid = false;
        if (event.objectId < 0) {
            invalid = true;
        }

        if (!invalid) {
            boolean found = false;
            int i = 0;

            // Searches the log linearly by map and object; only the first matching record is
            // updated.
            while (i < this.gameState.eventLog.size()) {
                MapEvent existing;
                if ((existing = (MapEvent) this.gameState.eventLog.elementAt(i)).mapId != event.mapId || existing.objectId != event.objectId) {
                    ++i;
                    continue;
                }

                found = true;
                // A type or a dialog id replaces the logged one only when the record holds one.
                if (event.typeId >= 0) {
                    existing.typeId = event.typeId;
                }
                // destMapId and visible are always overwritten, even with MapEvent defaults when
                // the new record leaves them unset.
                existing.destMapId = event.destMapId;
                if (event.dialogId >= 0) {
                    existing.dialogId = event.dialogId;
                }
                existing.visible = event.visible;
                // A record stays moved once marked. A move replaces the position and flags, and
                // any other change replaces the action and animation.
                if (event.moved) {
                    existing.moved = event.moved;
                    existing.x = event.x;
                    existing.y = event.y;
                    existing.moveFlags = event.moveFlags;
                } else {
                    existing.action = event.action;
                    existing.animId = event.animId;
                }

                this.gameState.eventLog.setElementAt(existing, i);
                break;
            }

            if (!found) {
                this.gameState.eventLog.addElement(event);
            }
        }
    }

    /**
     * Sets the action and animation of an object, or of the hero for objectId -1. It can also mark
     * the object triggered, show or hide it, and log the change unless skipRecord is set. The
     * stored action is action minus 1, and a negative targetMap means the current map.
     */
    public final void applyEffect(int triggerFlag, int hideFlag, int targetMap, int objectId, int action, int animId, boolean skipRecord) {
        // A negative animation id does nothing and logs nothing.
        if (animId < 0) {
            return;
        }

        int index = this.indexOfUnit(objectId);
        MapEvent event = new MapEvent();
        if (targetMap < 0) {
            targetMap = this.gameState.mapId;
        }

        event.mapId = (short) targetMap;
        event.objectId = (short) objectId;
        event.action = (byte) (action - 1);
        event.animId = (short) animId;
        // The record counts as visible only when neither hideFlag nor triggerFlag is 1.
        if (hideFlag != 1 && triggerFlag != 1) {
            event.visible = true;
        } else {
            event.visible = false;
        }

        // For the hero, hideFlag 1 stops the animation. Otherwise animating is turned on, and
        // action, animId and frame are replaced only when the hero was already animating with a
        // different action or animation.
        if (objectId == -1) {
            if (this.gameState.hero != null) {
                if (hideFlag == 1) {
                    this.gameState.hero.animating = false;
                } else {
                    if (this.gameState.hero.animating && (this.gameState.hero.action != action - 1 || this.gameState.hero.animId != animId)) {
                        this.gameState.hero.action = (byte) (action - 1);
                        this.gameState.hero.animId = (short) animId;
                        this.gameState.hero.frame = 0;
                    }

                    this.gameState.hero.animating = true;
                }
            }
        } else if (targetMap >= 0 && this.gameState.mapId != targetMap) {
            // A change for another map edits no live object and is always logged, overriding
            // skipRecord.
            skipRecord = false;
        } else {
            // An id not on the current map ends the call without a record.
            if (index < 0) {
                return;
            }

            ((ObjectSprite) this.gameState.mapObjects[index].sprite).action = (byte) (action - 1);
            this.gameState.mapObjects[index].sprite.animId = (short) animId;
            this.gameState.mapObjects[index].sprite.frame = 0;
            ((ObjectSprite) this.gameState.mapObjects[index].sprite).tick = 0;
            // Nothing in this class clears triggered once it is set.
            if (triggerFlag == 1) {
                this.gameState.mapObjects[index].triggered = true;
            }

            // Visibility changes only when it actually differs, and each change forces
            // updateTilePosition so the collision cells follow.
            if (hideFlag == 1) {
                if (this.gameState.mapObjects[index].visible) {
                    this.gameState.mapObjects[index].visible = false;
                    this.updateTilePosition(index, 0, 0, true);
                }
            } else if (!this.gameState.mapObjects[index].visible) {
                this.gameState.mapObjects[index].visible = true;
                this.updateTilePosition(index, 0, 0, true);
            }
        }

        if (!skipRecord) {
            this.mergeEvent(event);
        }
    }

    /**
     * Searches mapObjects linearly by id and returns the first match, or -1. Several callers use
     * the result directly as an index, so for them the id must be present.
     */
    public final int indexOfUnit(int id) {
        int found = -1;

        for (int i = 0; i < this.gameState.mapObjects.length; ++i) {
            if (this.gameState.mapObjects[i].id == id) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * Replaces the sprite at mapObjects[index], an array index rather than an id, with a new one
     * from objectTemplates[templateId]. It then refreshes collision cells for category 1 and keeps
     * gameState.specialObjects in step with specialKinds.
     */
    public final void setUnitType(int index, int templateId) {
        this.gameState.mapObjects[index].sprite = null;
        this.gameState.mapObjects[index].sprite = new ObjectSprite(this.gameState.objectTemplates[templateId]);
        // For category 1, the cells covered by the new footprint around the current row and col
        // are zeroed, then stamped again if the object is visible; objectGrid is left alone.
        if (((ObjectSprite) this.gameState.mapObjects[index].sprite).category == 1) {
            byte row = this.gameState.mapObjects[index].row;
            byte col = this.gameState.mapObjects[index].col;
            short footprintId = this.gameState.mapObjects[index].sprite.footprintId;
            Footprint footprint = this.gameState.footprints[footprintId];

            for (int r = 0; r < footprint.rows; ++r) {
                for (int c = 0; c < footprint.cols; ++c) {
                    byte cellRow = (byte) (row - footprint.rows + r + 1);
                    byte cellCol = (byte) (col - footprint.cols + c + 1);
                    this.gameState.collisionMap[cellRow * this.gameState.mapColumns + cellCol] = 0;
                }
            }

            if (this.gameState.mapObjects[index].visible) {
                for (int r = 0; r < footprint.rows; ++r) {
                    for (int c = 0; c < footprint.cols; ++c) {
                        byte cellRow = (byte) (row - footprint.rows + r + 1);
                        byte cellCol = (byte) (col - footprint.cols + c + 1);
                        this.gameState.collisionMap[cellRow * this.gameState.mapColumns + cellCol] = (short) footprint.cells[r][c];
                    }
                }
            }
        }

        // The index is appended at most once per call, when the new kind is listed in
        // specialKinds.
        for (int i = 0; i < this.gameState.specialKinds.length; ++i) {
            if (this.gameState.mapObjects[index].sprite.kindId == this.gameState.specialKinds[i]) {
                this.gameState.specialObjects = GameContext.appendIndex(this.gameState.specialObjects, index);
                break;
            }
        }

        if (this.gameState.specialObjects != null && this.gameState.specialObjects.length > 0) {
            // Walking backwards lets removeIndex drop entries whose kind is no longer special
            // without skipping the entry after each removal.
            for (int i = this.gameState.specialObjects.length - 1; i >= 0; --i) {
                int objectIndex = this.gameState.specialObjects[i];
                boolean special = false;

                for (int j = 0; j < this.gameState.specialKinds.length; ++j) {
                    if (this.gameState.mapObjects[objectIndex].sprite.kindId == this.gameState.specialKinds[j]) {
                        special = true;
                        break;
                    }
                }

                if (!special) {
                    this.gameState.specialObjects = GameContext.removeIndex(this.gameState.specialObjects, i);
                }
            }
        }
    }

    /**
     * Decides whether a script may start. Every criterion whose field is set must hold, and the
     * result is true only if at least one criterion was checked and passed, so a script with none
     * never starts here. Checks can set markSeen, consume pendingEventId, set targetObject and
     * keyState, and clear uiState.
     */
    private boolean checkCondition(Script block) {
        // A null script counts as met.
        if (block == null) {
            System.out.println("kongkongong ");
            return true;
        }

        boolean result = false;
        boolean keyMatched = false;
        // requiredMode is an offset from 401, so 2 requires mode 403.
        if (block.requiredMode >= 0) {
            byte requiredMode = block.requiredMode;
            result = this.gameState.mode == requiredMode + 401;
            if (!result) {
                return false;
            }
        }

        int step = 0;
        try {
            if (block.areaMapId >= 0) {
                // The hero must be strictly inside the area centred on areaX, areaY; areaX 100
                // with width 40 accepts hero.x from 81 to 119.
                if (this.gameState.mapId != block.areaMapId || block.areaX + (block.areaWidth >> 1) <= this.gameState.hero.x || block.areaX - (block.areaWidth >> 1) >= this.gameState.hero.x || block.areaY + (block.areaHeight >> 1) <= this.gameState.hero.y || block.areaY - (block.areaHeight >> 1) >= this.gameState.hero.y) {
                    return false;
                }

                result = true;
            }

            step = 1;
            // Every script in requiredDone must be finished (state 2).
            if (block.doneCount >= 0) {
                int matched = 0;

                for (int i = 0; i < block.doneCount; ++i) {
                    if (this.gameState.scriptStates[block.requiredDone[i]] == 2) {
                        ++matched;
                    }
                }

                if (matched != block.doneCount) {
                    return false;
                }

                result = true;
            }

            step = 2;
            // Every script in requiredPending must still be at state 0, and listing the script
            // itself sets its markSeen.
            if (block.pendingCount >= 0) {
                int matched = 0;

                for (int i = 0; i < block.pendingCount; ++i) {
                    if (this.gameState.scriptStates[block.requiredPending[i]] == 0) {
                        ++matched;
                    }

                    if (block.requiredPending[i] == block.id) {
                        block.markSeen = true;
                    }
                }

                if (matched != block.pendingCount) {
                    return false;
                }

                result = true;
            }

            step = 3;
            // mapId must equal the current map, and the current map must not be any of
            // excludedMaps.
            if (block.mapId >= 0) {
                if (this.gameState.mapId != block.mapId) {
                    return false;
                }

                result = true;
            }

            if (block.excludedCount >= 0) {
                int matched = 0;

                for (int i = 0; i < block.excludedCount; ++i) {
                    if (this.gameState.mapId != block.excludedMaps[i]) {
                        ++matched;
                    }
                }

                if (matched != block.excludedCount) {
                    return false;
                }

                result = true;
            }

            step = 4;
            // Every listed counter must reach its minimum.
            if (block.minCounterCount >= 0) {
                int matched = 0;

                for (int i = 0; i < block.minCounterCount; ++i) {
                    short counterId = block.minCounterIds[i];
                    if (this.gameState.getCounter(counterId) >= block.minCounterValues[i]) {
                        ++matched;
                    }
                }

                if (matched != block.minCounterCount) {
                    return false;
                }

                result = true;
            }

            step = 5;
            // Every listed counter must stay below its maximum; the first one that does not fails
            // the script.
            if (block.maxCounterCount >= 0) {
                boolean below = true;

                for (int i = 0; i < block.maxCounterCount; ++i) {
                    short counterId = block.maxCounterIds[i];
                    if (this.gameState.getCounter(counterId) >= block.maxCounterValues[i]) {
                        below = false;
                        break;
                    }
                }

                result = below;
                if (!below) {
                    return false;
                }
            }

            step = 6;
            // Scripts with blockTarget never start from here.
            if (block.blockTarget >= 0) {
                return false;
            }

            // With itemId set, capturedSpirits needs an entry whose first value equals itemId, and
            // secondaryId and pendingEvent are not looked at.
            if (block.itemId >= 0) {
                short itemId = block.itemId;
                int[] capture = new int[2];
                if (this.gameState.capturedSpirits != null) {
                    for (int i = 0; i < this.gameState.capturedSpirits.length; ++i) {
                        if (this.gameState.capturedSpirits[i][0] == itemId) {
                            capture[0] = 1;
                            capture[1] = this.gameState.capturedSpirits[i][1];
                            break;
                        }
                    }
                }

                if (capture[0] == 0) {
                    result = false;
                } else if (capture[0] == 1) {
                    result = true;
                    System.out.println("调查精灵成功");
                }

                if (!result) {
                    return false;
                }
            } else {
                // Scripts with secondaryId never start from here.
                if (block.secondaryId >= 0) {
                    return false;
                }

                // A matching pendingEventId is consumed and starts the script at once, skipping
                // the talk, variable and key checks; any other pending event fails.
                if (block.pendingEvent >= 0) {
                    if (block.pendingEvent == this.gameState.pendingEventId) {
                        this.gameState.pendingEventId = -1;
                        return true;
                    }

                    return false;
                }
            }

            step = 7;
            // Talk: the hero must be on talkMapId, and talkObjectId, used as a mapObjects index,
            // must be visible and within reach of the hero's cell.
            if (block.talkMapId >= 0) {
                if (this.gameState.mapId != block.talkMapId) {
                    return false;
                }

                short objectIndex = block.talkObjectId;
                byte direction = this.gameState.hero.direction;
                boolean inRange;
                if (this.gameState.mapObjects[objectIndex].visible) {
                    boolean hit = false;
                    boolean spiritKind = false;
                    boolean owned = false;

                    for (int i = 0; i < this.gameState.spiritKinds.length; ++i) {
                        if (this.gameState.mapObjects[objectIndex].sprite.kindId == this.gameState.spiritKinds[i]) {
                            spiritKind = true;
                            break;
                        }
                    }

                    checkRange:
                    {
                        // A spirit-kind object counts only when capturedSpirits lists its kind
                        // with this index. Then any of the four directions within range will do,
                        // and the object becomes gameState.targetObject.
                        if (spiritKind) {
                            short kindId = this.gameState.mapObjects[objectIndex].sprite.kindId;
                            boolean captured;
                            findCapture:
                            {
                                if (this.gameState.capturedSpirits != null) {
                                    for (int i = 0; i < this.gameState.capturedSpirits.length; ++i) {
                                        if (this.gameState.capturedSpirits[i][0] == kindId && this.gameState.capturedSpirits[i][1] == objectIndex) {
                                            System.out.println("攻击属于精灵成功 ");
                                            captured = true;
                                            break findCapture;
                                        }
                                    }
                                }

                                captured = false;
                            }

                            if (!captured) {
                                inRange = false;
                                break checkRange;
                            }

                            owned = true;
                        }

                        if (owned) {
                            if (this.isObjectInRange(objectIndex, 2, 3, 3) || this.isObjectInRange(objectIndex, 4, 3, 3) || this.isObjectInRange(objectIndex, 6, 3, 3) || this.isObjectInRange(objectIndex, 8, 3, 3)) {
                                this.gameState.targetObject = objectIndex;
                                hit = true;
                            }

                            inRange = hit;
                        } else if (this.isObjectInRange(objectIndex, direction, 3, 3) || this.isObjectInRange(objectIndex, 2, 3, 3) || this.isObjectInRange(objectIndex, 8, 3, 3)) {
                            // Other objects are checked in the hero's facing direction and in
                            // directions 2 and 8.
                            inRange = true;
                        } else {
                            inRange = hit;
                        }
                    }
                } else {
                    inRange = false;
                }

                if (!inRange) {
                    return false;
                }

                result = true;
            }

            step = 8;
            // Each variable check compares with varValues: op 0 needs less than, op 1 equal and op
            // 2 greater than. Any other op never matches and so fails the script.
            if (block.varCheckCount >= 0) {
                int matched = 0;

                for (int i = 0; i < block.varCheckCount; ++i) {
                    short varId = block.varIds[i];
                    short op = block.varOps[i];
                    if (op == 0) {
                        if (this.gameState.variables[varId] < block.varValues[i]) {
                            ++matched;
                        }
                    } else if (op == 1) {
                        if (this.gameState.variables[varId] == block.varValues[i]) {
                            ++matched;
                        }
                    } else if (op == 2 && this.gameState.variables[varId] > block.varValues[i]) {
                        ++matched;
                    }
                }

                if (matched != block.varCheckCount) {
                    return false;
                }

                result = true;
            }

            // keyDown needs the key held, and keyHit below needs a click; both are ignored while
            // keyState is 2. Keys 2, 4, 5, 6 and 8 also accept the codes 14, 16, 18, 17 and 15,
            // and a match sets keyState to 1.
            if (block.keyDown >= 0) {
                byte key = block.keyDown;
                boolean pressed = false;
                if (this.gameState.keyState != 2) {
                    switch (key) {
                        case 0:
                            if (!this.uiState.isKeyPressed((byte) 0)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 1:
                            if (!this.uiState.isKeyPressed((byte) 1)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 2:
                            if (!this.uiState.isKeyPressed((byte) 2) && !this.uiState.isKeyPressed((byte) 14)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 3:
                            if (!this.uiState.isKeyPressed((byte) 3)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 4:
                            if (!this.uiState.isKeyPressed((byte) 4) && !this.uiState.isKeyPressed((byte) 16)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 5:
                            if (!this.uiState.isKeyPressed((byte) 5) && !this.uiState.isKeyPressed((byte) 18)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 6:
                            if (!this.uiState.isKeyPressed((byte) 6) && !this.uiState.isKeyPressed((byte) 17)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 7:
                            if (!this.uiState.isKeyPressed((byte) 7)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 8:
                            if (!this.uiState.isKeyPressed((byte) 8) && !this.uiState.isKeyPressed((byte) 15)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 9:
                            if (!this.uiState.isKeyPressed((byte) 9)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 10:
                            if (!this.uiState.isKeyPressed((byte) 10)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 11:
                            if (!this.uiState.isKeyPressed((byte) 11)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 12:
                            if (!this.uiState.isKeyPressed((byte) 12)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 13:
                            if (!this.uiState.isKeyPressed((byte) 13)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                    }
                }

                result = pressed;
                if (!pressed) {
                    return false;
                }

                keyMatched = true;
            }

            step = 9;
            if (block.keyHit >= 0) {
                byte key = block.keyHit;
                boolean pressed = false;
                if (this.gameState.keyState != 2) {
                    switch (key) {
                        case 0:
                            if (!this.uiState.isKeyClicked((byte) 0)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 1:
                            if (!this.uiState.isKeyClicked((byte) 1)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 2:
                            if (!this.uiState.isKeyClicked((byte) 2) && !this.uiState.isKeyClicked((byte) 14)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 3:
                            if (!this.uiState.isKeyClicked((byte) 3)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 4:
                            if (!this.uiState.isKeyClicked((byte) 4) && !this.uiState.isKeyClicked((byte) 16)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 5:
                            if (!this.uiState.isKeyClicked((byte) 5) && !this.uiState.isKeyClicked((byte) 18)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 6:
                            if (!this.uiState.isKeyClicked((byte) 6) && !this.uiState.isKeyClicked((byte) 17)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 7:
                            if (!this.uiState.isKeyClicked((byte) 7)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 8:
                            if (!this.uiState.isKeyClicked((byte) 8) && !this.uiState.isKeyClicked((byte) 15)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 9:
                            if (!this.uiState.isKeyClicked((byte) 9)) {
                                break;
                            }

                            // Here and for key 11, either branch ends with keyState 1 and pressed
                            // true, since activateFlag sets the state and returns true.
                            if (this.gameState.stage == 4) {
                                pressed = this.activateFlag();
                            } else {
                                this.gameState.keyState = 1;
                                pressed = true;
                            }
                            break;
                        case 10:
                            if (!this.uiState.isKeyClicked((byte) 10)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 11:
                            if (!this.uiState.isKeyClicked((byte) 11)) {
                                break;
                            }

                            if (this.gameState.stage == 4) {
                                this.gameState.keyState = 1;
                                pressed = true;
                            } else {
                                pressed = this.activateFlag();
                            }
                            break;
                        case 12:
                            if (!this.uiState.isKeyClicked((byte) 12)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                            break;
                        case 13:
                            if (!this.uiState.isKeyClicked((byte) 13)) {
                                break;
                            }

                            this.gameState.keyState = 1;
                            pressed = true;
                    }
                }

                result = pressed;
                if (!pressed) {
                    return false;
                }

                keyMatched = true;
            }

            // After a key criterion matched, uiState.clear runs before returning.
            if (keyMatched) {
                this.uiState.clear();
            }
        } catch (Exception e) {
            // Any exception is printed with step, the criterion group reached. The method then
            // returns whatever result held at that moment, which is true if an earlier group
            // passed.
            System.out.println("error  at isCondition " + e + " " + step);
        }

        return result;
    }

    /**
     * Finishes a script: marks it state 2, clears mapSwitchPending, advances switch sequences tied
     * to it, dequeues it and rewinds its pc and cursors. It assumes the script is the queue head,
     * which holds because processQueue only runs the head.
     */
    private void advanceScript(int scriptId) {
        if (scriptId < 0) {
            return;
        }
        // 标记脚本为已完成
        this.gameState.scriptStates[scriptId] = 2;

        if (!this.gameState.mapSwitchPending) {
            if (this.gameState.scripts[this.gameState.scriptIndex[scriptId]].markSeen) {
                ;
            }
        } else {
            this.gameState.mapSwitchPending = false;
        }

        // 处理开关序列事件
        if (this.gameState.switchSequences != null) {
            // Each sequence not yet at stage 2 moves to stage 0, 1 or 2 when this is its start,
            // middle or end script, and on the current map its object gets the matching dialog id.
            // The checks run in that order, so a script that is both start and end leaves stage 2.
            int length = this.gameState.switchSequences.length;
            for (int i = 0; i < length; ++i) {
                if (this.gameState.switchSequences[i].stage != 2) {
                    if (this.gameState.switchSequences[i].startScript == scriptId) {
                        this.gameState.switchSequences[i].stage = 0;
                        if (this.gameState.switchSequences[i].mapId == this.gameState.mapId) {
                            this.gameState.mapObjects[this.gameState.switchSequences[i].objectIndex].dialogId = this.gameState.switchSequences[i].startDialog;
                        }
                    }

                    if (this.gameState.switchSequences[i].middleScript == scriptId) {
                        this.gameState.switchSequences[i].stage = 1;
                        if (this.gameState.switchSequences[i].mapId == this.gameState.mapId) {
                            this.gameState.mapObjects[this.gameState.switchSequences[i].objectIndex].dialogId = this.gameState.switchSequences[i].middleDialog;
                        }
                    }

                    if (this.gameState.switchSequences[i].endScript == scriptId) {
                        this.gameState.switchSequences[i].stage = 2;
                        if (this.gameState.switchSequences[i].mapId == this.gameState.mapId) {
                            this.gameState.mapObjects[this.gameState.switchSequences[i].objectIndex].dialogId = this.gameState.switchSequences[i].endDialog;
                        }
                    }
                }
            }
        }
        if (this.gameState.scriptQueue == null) {
            return;
        }

        // 出队
        --this.gameState.queueCount;
        // 数据合法性校验
        if (scriptId >= this.gameState.scriptIndex.length) {
            return;
        }
        // The head moves forward with wrap-around, matching the lowered queueCount.
        this.gameState.queueHead = (this.gameState.queueHead + 1) % this.gameState.scriptQueue.length;
        // Rewinding pc and all four cursors lets the script run from its first command the next
        // time it is queued; blocked is not changed here.
        this.gameState.scripts[this.gameState.scriptIndex[scriptId]].pc = 0;
        this.gameState.scripts[this.gameState.scriptIndex[scriptId]].bytePos = 0;
        this.gameState.scripts[this.gameState.scriptIndex[scriptId]].shortPos = 0;
        this.gameState.scripts[this.gameState.scriptIndex[scriptId]].intPos = 0;
        this.gameState.scripts[this.gameState.scriptIndex[scriptId]].stringPos = 0;
    }

    /**
     * Looks for objectIndex in objectGrid on the hero's layer, starting one cell away in direction
     * 2 (lower rows), 8 (higher rows), 4 (lower columns) or 6 (higher columns). Distances 1 to
     * range-1 are scanned, so range 3 covers two cells.
     */
    boolean isObjectInRange(int objectIndex, int direction, int width, int range) {
        byte layer = this.gameState.hero.layer;
        byte row = this.gameState.hero.row;
        byte col = this.gameState.hero.col;

        for (int distance = 1; distance < range; ++distance) {
            if (direction == 2) {
                int checkRow = Math.max(0, row - distance);
                int start;
                int span;
                // The band is three cells wide and clamped at the edges: col 0 scans columns 0 and
                // 1, the last column scans itself and the one before, and any other col scans
                // col-1 to col+1. The scanned row is clamped at 0, so at row 0 the hero's own row
                // is scanned.
                if (col - 1 < 0) {
                    start = 0;
                    span = 2;
                } else if (col == this.gameState.mapColumns - 1) {
                    start = col - 1;
                    span = 2;
                } else {
                    start = col - 1;
                    span = 3;
                }

                for (int c = start; c < start + span; ++c) {
                    if (this.gameState.objectGrid[layer][checkRow * this.gameState.mapColumns + c] == objectIndex) {
                        return true;
                    }
                }
            } else if (direction == 4) {
                int checkCol = Math.max(0, col - distance);
                int start;
                int span;
                if (row - 1 < 0) {
                    start = 0;
                    span = 2;
                } else if (row == this.gameState.mapRows - 1) {
                    start = row - 1;
                    span = 2;
                } else {
                    start = row - 1;
                    span = 3;
                }

                for (int r = start; r < start + span; ++r) {
                    if (this.gameState.objectGrid[layer][r * this.gameState.mapColumns + checkCol] == objectIndex) {
                        return true;
                    }
                }
            } else if (direction == 6) {
                int checkCol = Math.min(this.gameState.mapColumns - 1, col + distance);
                int start;
                int span;
                if (row - 1 < 0) {
                    start = 0;
                    span = 2;
                } else if (row == this.gameState.mapRows - 1) {
                    start = row - 1;
                    span = 2;
                } else {
                    start = row - 1;
                    span = 3;
                }

                for (int r = start; r < start + span; ++r) {
                    if (this.gameState.objectGrid[layer][r * this.gameState.mapColumns + checkCol] == objectIndex) {
                        return true;
                    }
                }
            } else if (direction == 8) {
                int checkRow = Math.min(this.gameState.mapRows - 1, row + distance);
                int start;
                int span;
                if (col - 1 < 0) {
                    start = 0;
                    span = 2;
                } else if (col == this.gameState.mapColumns - 1) {
                    start = col - 1;
                    span = 2;
                } else {
                    start = col - 1;
                    span = 3;
                }

                for (int c = start; c < start + span; ++c) {
                    if (this.gameState.objectGrid[layer][checkRow * this.gameState.mapColumns + c] == objectIndex) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sets keyState to 1 and reports true.
     */
    private boolean activateFlag() {
        this.gameState.keyState = 1;
        if (this.gameState.keyState == 1) {
            return true;
        }

        return false;
    }

    /**
     * Moves the object with this id on the current map to x, y, calls refreshUnit, then lets
     * updateTilePosition move its grid cells; an unknown id does nothing.
     */
    public final void setUnitPosition(int id, int x, int y) {
        int index;
        if ((index = this.indexOfUnit(id)) < 0) {
            return;
        }

        this.gameState.mapObjects[index].x = (short) x;
        this.gameState.mapObjects[index].y = (short) y;
        this.gameState.refreshUnit(index);
        this.updateTilePosition(index, x, y, false);
    }
}
