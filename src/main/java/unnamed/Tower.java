/*
 * Models one placed tower on an 11 by 11 grid of 16-pixel cells. place loads per-type, per-level
 * stats from Tables; attack advances each slot by one step and applies hits, kills and bullet
 * launches; the draw methods render the sprite, the attack effects and a pulsing range ring. Each
 * of up to four slots pairs a ghost index in game.sprites, or -1, with a counter running from 0 to
 * maxState. The find methods pick a ghost in range and return 0 to start a cycle, or maxState so
 * the slot searches again on the next call. Occupancy and images are static and shared by all
 * towers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower {
    /**
     * Owning screen; supplies the sprites array, the gold and the effect pool that attack and
     * upgrade work on.
     */
    public GameScreen2 game;

    /**
     * Grid cell of the tower, in the same order as the [col][row] index that place writes into
     * occupancy.
     */
    public byte col, row;
    /**
     * Pixel center of the cell, col*16+8 and row*16+8; the origin for range tests, beams, rings
     * and bullets.
     */
    public int centerX, centerY;
    /**
     * Picks the branch in attack and drawEffects and is the first index into every Tables stat
     * array and into images; attack has cases for types 0 to 4.
     */
    public byte type;
    /**
     * Upgrade level 0 to 4, the second index into the per-level Tables arrays.
     */
    public byte level;
    /**
     * How many of the four slots attack and drawEffects loop over; read from Tables once in place
     * and not changed by upgrades.
     */
    public byte slotCount;

    /**
     * Per slot, an index into game.sprites, or -1 when the slot is empty; at selection a slot
     * never takes a ghost already held by a lower-numbered slot.
     */
    public byte[] targets;
    /**
     * Per-slot cycle counter, stepped by attack from 0 up to maxState; hits, bursts and drawn
     * effects key off its value.
     */
    public byte[] states;
    public int[] targetX;  // target position taken when the target was selected
    /**
     * Types 2 and 4 aim bullets at this stored point, and type 2 draws its rings there, so those
     * effects stay where the ghost was when it was chosen.
     */
    public int[] targetY;

    /**
     * Set true by place once the tower is on the board.
     */
    public boolean active = false;

    /**
     * Board grid indexed [col][row]: -1 for a free cell, else the tower index passed to place;
     * shared by every tower.
     */
    public static byte[][] occupancy;

    public static byte towerCount = 0;

    public static byte lastSelected;

    /**
     * Duration handed to ghosts: drainTimer on type 2 hits, frightTimer on type 3 scares, and the
     * bullet for type 4; the ghost timers are only raised to it, never lowered.
     */
    public int effectTime;
    /**
     * Drain value written onto a ghost hit by type 2 and passed to type 4 bullets.
     */
    public int energyDrain;
    /**
     * Zeroed by place and forwarded unchanged to type 4 bullets.
     */
    public int extra;
    /**
     * Sprite frames shared by all towers, indexed [type][frame], two frames per type; the five
     * rows cover types 0 to 4.
     */
    public static Image[][] images;
    /**
     * Draw counter from 0 to 9; drawSprite shows frame frameIndex / 5, so each image holds for
     * five draws.
     */
    public byte frameIndex = 0;
    /**
     * Price of each level 0 to 4, copied from Tables.towerCosts at placement; upgrade charges
     * entry level+1.
     */
    public int[] levelCosts;
    /**
     * Price of the next level; upgrade stops updating it at level 4, where it keeps levelCosts[4],
     * because levelCosts[5] does not exist.
     */
    public int upgradeCost;
    /**
     * Reach in pixels from the tower center, tested as a squared distance against range*range; it
     * also scales type 2 bullet speed and the type 3 ring radius.
     */
    public byte range;
    /**
     * Last counter value of an attack cycle. When a slot reaches it, the tower re-targets or wraps
     * to 0, so it sets the time between attacks.
     */
    public int maxState;
    public int fireRate;
    /**
     * Energy taken per hit. It is doubled when Ghost.variant equals the type plus one: variant 1
     * for type 0, 2 for type 1, 3 for type 2 and 4 for type 3.
     */
    public int damage;
    /**
     * 0 when the type 1 target lies at least as far away horizontally as vertically, else 1. One
     * field serves all slots, so the last slot with a target sets it.
     */
    public byte aimAxis = 0;
    /**
     * Phase for drawPulse, stepped by 8 with byte wraparound.
     */
    public byte pulse;
    /**
     * If true, a slot keeps its target across cycles while the target stays on the board and in
     * range; if false, the slot picks again each time its counter reaches maxState.
     */
    public boolean holdTarget;
    /**
     * Ring radius for type 3, range/4 times the counter for counters 1 to 4; shared by all slots.
     */
    public int splashRadius = 0;

    /**
     * Sets up shared static state: the image table is created once, the occupancy grid is rebuilt
     * with every cell free, and the selection is cleared. The tower itself stays inactive until
     * place.
     */
    public Tower(GameScreen2 gs) {
        if (images == null) {
            images = new Image[5][2];
        }
        game = gs;
        // The null assignment makes the check below always true, so every new Tower wipes the
        // marks left by towers placed earlier; all towers must be constructed before any is
        // placed.
        occupancy = null; // force fresh board
        if (occupancy == null) {
            occupancy = new byte[11][11];
            for (byte col = 0; col < 11; col++) {
                for (byte row = 0; row < 11; row++) {
                    occupancy[col][row] = -1; // -1 = free
                }
            }
        }
        lastSelected = -1;
    }

    /**
     * Needs type 0 to 4, since images has five rows, and col and row 0 to 10. It resets the tower
     * to level 0, empties all four slots and loads the level 0 stats; counters start at 0, so each
     * slot counts up to maxState before its first search.
     */
    public final void place(int col, int row, int type, byte towerIndex) {
        // Frame 0 is loaded once per type and kept; frame 1 is reloaded on every placement.
        if (images[type][0] == null) {
            images[type][0] = ImageLoader.loadImage((new StringBuffer("/img/b" + type + "-").append(0)).toString());
        }
        images[type][1] = ImageLoader.loadImage((new StringBuffer("/img/b" + type + "-").append(1)).toString());

        occupancy[col][row] = towerIndex;
        this.active = true;
        this.col = (byte) col;
        this.row = (byte) row;
        this.type = (byte) type;
        this.slotCount = Tables.getSlotCount(this.type);
        this.level = 0;
        targets = new byte[4]; // max 4 slots
        for (byte s = 0; s < 4; s++) {
            targets[s] = -1;
        }
        states = new byte[4];
        targetX = new int[4];
        targetY = new int[4];
        levelCosts = new int[5];
        for (byte l = 0; l < 5; l++) {
            levelCosts[l] = Tables.towerCosts[this.type][l];
        }
        // At level 0 this is the price of level 1.
        this.upgradeCost = this.levelCosts[this.level + 1];
        this.range = Tables.ranges[this.type][this.level];
        this.maxState = Tables.attackFrames[this.type][this.level];
        this.fireRate = Tables.fireRates[this.type][this.level];
        this.damage = Tables.damages[this.type][this.level];
        this.effectTime = Tables.effectTimes[this.type][this.level];
        this.energyDrain = Tables.energyDrains[this.type][this.level];
        this.holdTarget = Tables.holdTargets[this.type];
        // Cell center: col 3 gives 3*16+8 = 56.
        this.centerX = this.col * 16 + 8;
        this.centerY = this.row * 16 + 8;
        this.extra = 0;
    }

    /**
     * Draws the current frame centered one pixel right of and below the cell center, shifted by
     * the board origin gameX, gameY, then advances the counter; frame 0 shows for draws 0 to 4 and
     * frame 1 for draws 5 to 9.
     */
    public final void drawSprite(Graphics g, int gameX, int gameY) {
        g.drawImage(images[type][frameIndex / 5], col * 16 + 8 + gameX + 1, row * 16 + 8 + gameY + 1, Graphics.HCENTER | Graphics.VCENTER);
        frameIndex++;
        if (frameIndex == 10) {
            frameIndex = (byte) 0;
        }
    }

    /**
     * Draws per-slot attack visuals chosen by the counter, so it shows only what the last attack
     * call left; type 4 has no case and draws nothing. Colors move toward pure green, red or
     * yellow as the level rises: the other channels are 160 at level 0 and 0 at level 4.
     */
    public final void drawEffects(Graphics g, int gameX, int gameY) {
        switch (this.type) {
            case 0: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    // The type 0 beam starts 4 pixels above the center and blinks: it is drawn
                    // only on even counter values and only while the target is on the board.
                    if (targets[slot] > -1 && game.sprites[targets[slot]].onBoard && states[slot] % 2 == 0) {
                        g.setColor(160 - this.level * 40, 255, 160 - this.level * 40);
                        g.drawLine(this.centerX + gameX, this.centerY + gameY - 4, game.sprites[targets[slot]].screenX + gameX, game.sprites[targets[slot]].screenY + gameY);
                    }
                }
                break;
            }
            case 1: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    // The beam shows during states 0 and 1. Two black lines, offset by one pixel
                    // in y when aimAxis is 0 or in x when side is 1, edge the colored line.
                    if (targets[slot] > -1 && game.sprites[targets[slot]].onBoard && states[slot] >= 0 && states[slot] <= 1) {
                        g.setColor(255, 160 - this.level * 40, 160 - this.level * 40);
                        g.drawLine(this.centerX + gameX, this.centerY + gameY, game.sprites[targets[slot]].screenX + gameX, game.sprites[targets[slot]].screenY + gameY);
                        g.setColor(0);
                        if (this.aimAxis == 0) {
                            g.drawLine(this.centerX + gameX, this.centerY + gameY - 1, game.sprites[targets[slot]].screenX + gameX, game.sprites[targets[slot]].screenY + gameY - 1);
                            g.drawLine(this.centerX + gameX, this.centerY + gameY + 1, game.sprites[targets[slot]].screenX + gameX, game.sprites[targets[slot]].screenY + 1 + gameY);
                        } else {
                            g.drawLine(this.centerX + gameX - 1, this.centerY + gameY, game.sprites[targets[slot]].screenX + gameX - 1, game.sprites[targets[slot]].screenY + gameY);
                            g.drawLine(this.centerX + gameX + 1, this.centerY + gameY, game.sprites[targets[slot]].screenX + 1 + gameX, game.sprites[targets[slot]].screenY + gameY);
                        }
                    }
                }
                break;
            }
            case 2: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    // Type 2 rings are centered on the point stored at selection, not on the
                    // ghost's current position.
                    if (targets[slot] > -1) {
                        g.setColor(16711935);
                        if (states[slot] >= 4 && states[slot] <= 6) {
                            // Rings grow with the counter. Counter 5 draws one ring of radius 5;
                            // counter 6 draws two rings of radius 6 and 12, since the step 5 +
                            // (state-4)/2 becomes 6. Counter 4 draws none, because the loop needs
                            // r < 4.
                            for (byte r = 4; r < states[slot]; r++) {
                                g.drawArc(targetX[slot] + gameX - (r - 3) * (5 + (states[slot] - 4) / 2), targetY[slot] + gameY - (r - 3) * (5 + (states[slot] - 4) / 2), (r - 3) * (5 + (states[slot] - 4) / 2) * 2, (r - 3) * (5 + (states[slot] - 4) / 2) * 2, 0, 360);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    // The type 3 ring uses the shared splashRadius and is drawn around the tower
                    // for counters 1 to 4 while the slot holds a target.
                    if (targets[slot] >= 0 && states[slot] >= 1 && states[slot] <= 4) {
                        g.setColor(255, 255, 160 - this.level * 40);
                        g.drawArc(this.centerX + gameX - this.splashRadius, this.centerY + gameY - this.splashRadius, this.splashRadius * 2, this.splashRadius * 2, 0, 360);
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the range circle with a brightness that rises and falls. Pulse steps by 8 and wraps at
     * the byte limit: 120 gives 240, the wrap to -128 gives 256 capped at 255, and -120 gives 240
     * again. A full cycle takes 32 calls.
     */
    public final void drawPulse(Graphics g, int gameX, int gameY) {
        this.pulse = (byte) (this.pulse + 8);
        int brightness = Math.abs(this.pulse) * 2;
        // Only the pulse value -128 reaches 256, which is outside the 0 to 255 channel range that
        // setColor takes.
        if (brightness > 255) {
            brightness = 255;
        }
        g.setColor(brightness, brightness, brightness);
        g.drawArc(gameX + this.centerX - this.range, gameY + this.centerY - this.range, this.range * 2, this.range * 2, 0, 360);
    }

    /**
     * Buys one level if the owner's gold covers levelCosts[level+1]; with too little gold, or at
     * level 4, nothing changes. Stats are reloaded from Tables for the new level, while slotCount
     * and holdTarget stay as placed.
     */
    public final void upgrade() {
        if (this.level < 4) {
            if (game.gold >= this.levelCosts[this.level + 1]) {
                game.gold -= this.levelCosts[this.level + 1];
                this.level = (byte) (this.level + 1);
                // At level 4 there is no next price, and levelCosts[5] would be out of bounds.
                if (this.level != 4) {
                    this.upgradeCost = this.levelCosts[this.level + 1];
                }
                this.range = Tables.ranges[this.type][this.level];
                this.maxState = Tables.attackFrames[this.type][this.level];
                this.fireRate = Tables.fireRates[this.type][this.level];
                // A shorter new cycle could leave a counter above maxState, where it would miss
                // the == maxState checks in attack and keep counting up; clamping lets the slot
                // re-target on the next call.
                for (byte slot = 0; slot < 4; slot++) {
                    if (states[slot] > maxState) {
                        states[slot] = (byte) maxState;
                    }
                }
                this.damage = Tables.damages[this.type][this.level];
                this.effectTime = Tables.effectTimes[this.type][this.level];
                this.energyDrain = Tables.energyDrains[this.type][this.level];
            }
        }
    }

    /**
     * Jumps straight to level 4 without checking or charging gold. It reloads the stats and clamps
     * the counters as upgrade does.
     */
    public final void upgradeToMax() {
        if (this.level < 4) {
            this.level = 4;
            if (this.level != 4) {
                this.upgradeCost = this.levelCosts[this.level + 1];
            }
            this.range = Tables.ranges[this.type][this.level];
            this.maxState = Tables.attackFrames[this.type][this.level];
            this.fireRate = Tables.fireRates[this.type][this.level];
            for (byte slot = 0; slot < 4; slot++) {
                if (states[slot] > maxState) {
                    states[slot] = (byte) maxState;
                }
            }
            this.damage = Tables.damages[this.type][this.level];
            this.effectTime = Tables.effectTimes[this.type][this.level];
            this.energyDrain = Tables.energyDrains[this.type][this.level];
        }
    }

    /**
     * Reloads the level stats from Tables for the current type and level, without charging gold,
     * clamping counters or touching upgradeCost.
     */
    public final void refreshStats() {
        this.range = Tables.ranges[this.type][this.level];
        this.maxState = Tables.attackFrames[this.type][this.level];
        this.fireRate = Tables.fireRates[this.type][this.level];
        this.damage = Tables.damages[this.type][this.level];
        this.effectTime = Tables.effectTimes[this.type][this.level];
        this.energyDrain = Tables.energyDrains[this.type][this.level];
    }

    /**
     * Advances every active slot by one step. Each case follows the same pattern: apply the hit
     * when the counter reaches the type's hit value, then advance the counter, wrap it to 0 to
     * attack the same ghost again, or at maxState search for a new target. Range tests use each
     * ghost's origin position and its squared distance from the tower center.
     */
    public final void attack() {
        switch (this.type) {
            // === nearest target ===
            case 0: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    // Apply damage at state 2
                    if (states[slot] == 2 && targets[slot] >= 0 && game.sprites[targets[slot]].onBoard) {
                        // Variant 1 doubles type 0 damage: 15 becomes 15*200/100 = 30.
                        game.sprites[targets[slot]].energy -= (Ghost.variant == 1) ? (damage * 200 / 100) : damage;
                        if (game.sprites[targets[slot]].energy <= 0) {
                            // A kill pays income, takes the ghost off the board and frees the
                            // slot, which then counts on to maxState before searching again.
                            Tables.addIncome();
                            game.sprites[targets[slot]].removeFromBoard();
                            targets[slot] = -1;
                        }
                    }
                    if (targets[slot] == -1) {     // No target
                        // With no target the counter keeps running as a cooldown. Only at maxState
                        // does the slot search, and it stays at maxState while nothing is in
                        // range.
                        states[slot] = (states[slot] == maxState) ? findNearest(slot)
                                : (byte) (states[slot] + 1);
                    } else if (targets[slot] > -1) {       // Has a target
                        if (holdTarget) {
                            // The exit test uses <= while the search uses >, so a ghost exactly at
                            // range distance (dx 24, dy 32, range 40, giving 1600) is dropped and
                            // cannot be picked.
                            if (!game.sprites[targets[slot]].onBoard
                                    || range * range <= (game.sprites[targets[slot]].originX - this.centerX)
                                            * (game.sprites[targets[slot]].originX - this.centerX)
                                            + (game.sprites[targets[slot]].originY - this.centerY)
                                                    * (game.sprites[targets[slot]].originY - this.centerY)) {
                                targets[slot] = -1; // target left range or dead
                                // Losing the target mid-cycle lets the counter finish the cycle
                                // before a new search.
                                states[slot] = (states[slot] == maxState) ? findNearest(slot)
                                        : (byte) (states[slot] + 1);
                            } else {
                                // Target held and still in range: wrap to 0 so the hit at counter
                                // 2 repeats on the same ghost.
                                states[slot] = (states[slot] == maxState) ? (byte) 0
                                        : (byte) (states[slot] + 1);
                            }
                        } else if (states[slot] == maxState) {
                            targets[slot] = -1; // re-target every attack
                            states[slot] = findNearest(slot);
                        } else {
                            states[slot] = (byte) (states[slot] + 1);
                        }
                    }
                }
                break;
            }
            // === weakest target, the turret faces it ===
            case 1: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    // Apply damage at state 2
                    if (states[slot] == 2 && targets[slot] >= 0 && game.sprites[targets[slot]].onBoard) {
                        // Type 1 damage is doubled for variant 2.
                        game.sprites[targets[slot]].energy -= (Ghost.variant == 2) ? (damage * 200 / 100) : damage;
                        if (game.sprites[targets[slot]].energy <= 0) {
                            Tables.addIncome();
                            game.sprites[targets[slot]].removeFromBoard();
                            targets[slot] = -1;
                        }
                    }
                    if (targets[slot] == -1) {     // No target
                        states[slot] = (states[slot] == maxState) ? findWeakest(slot)
                                : (byte) (states[slot] + 1);
                    } else if (targets[slot] > -1) {       // Has a target
                        if (holdTarget) {
                            // Unlike type 0, a target that leaves range or the board is kept until
                            // the counter reaches maxState. The hit at counter 2 checks only that
                            // the ghost is on the board.
                            if (game.sprites[targets[slot]].onBoard
                                    && range * range > (game.sprites[targets[slot]].originX - this.centerX)
                                            * (game.sprites[targets[slot]].originX - this.centerX)
                                            + (game.sprites[targets[slot]].originY - this.centerY)
                                                    * (game.sprites[targets[slot]].originY - this.centerY)) {
                                // still in range, keep shooting
                                states[slot] = (states[slot] == maxState) ? (byte) 0
                                        : (byte) (states[slot] + 1);
                            } else if (states[slot] == maxState) {
                                targets[slot] = -1; // target left range
                                states[slot] = findWeakest(slot);
                            } else {
                                states[slot] = (byte) (states[slot] + 1);
                            }
                        } else {
                            // non-holdTarget: always re-select
                            if (states[slot] == maxState) {
                                targets[slot] = -1;
                                states[slot] = findWeakest(slot);
                            } else {
                                states[slot] = (byte) (states[slot] + 1);
                            }
                        }
                    }
                    // Update turret facing direction when we have a valid target
                    if (targets[slot] > -1 && game.sprites[targets[slot]].onBoard) {
                        // Picks the dominant axis by comparing |dx| and |dy| in each quadrant,
                        // using screen positions. A target 10 left and 4 above gives 10 >= 4, so
                        // aimAxis is 0, and drawEffects then edges the beam above and below.
                        aimAxis = (byte) 0;
                        if (game.sprites[targets[slot]].screenX <= centerX) {
                            if (game.sprites[targets[slot]].screenY <= centerY) {
                                aimAxis = (byte) ((centerX - game.sprites[targets[slot]].screenX
                                        >= centerY - game.sprites[targets[slot]].screenY) ? 0 : 1);
                            } else {
                                aimAxis = (byte) ((centerX - game.sprites[targets[slot]].screenX
                                        >= game.sprites[targets[slot]].screenY - centerY) ? 0 : 1);
                            }
                        } else if (game.sprites[targets[slot]].screenY <= centerY) {
                            aimAxis = (byte) ((game.sprites[targets[slot]].screenX - centerX
                                    >= centerY - game.sprites[targets[slot]].screenY) ? 0 : 1);
                        } else {
                            aimAxis = (byte) ((game.sprites[targets[slot]].screenX - centerX
                                    >= game.sprites[targets[slot]].screenY - centerY) ? 0 : 1);
                        }
                    }
                }
                break;
            }
            // === strongest target, fires a bullet on each new selection ===
            case 2: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    // Apply damage and timers at state 6
                    if (states[slot] == 6 && targets[slot] >= 0 && game.sprites[targets[slot]].onBoard) {
                        // Type 2 damage is doubled for variant 3. The hit also raises the ghost's
                        // drainTimer to effectTime if it is lower and overwrites its energyDrain.
                        game.sprites[targets[slot]].energy -= (Ghost.variant == 3) ? (damage * 200 / 100) : damage;
                        if (game.sprites[targets[slot]].drainTimer < effectTime) {
                            game.sprites[targets[slot]].drainTimer = effectTime;
                        }
                        game.sprites[targets[slot]].energyDrain = energyDrain;
                        if (game.sprites[targets[slot]].energy <= 0) {
                            Tables.addIncome();
                            game.sprites[targets[slot]].removeFromBoard();
                            targets[slot] = -1;
                        }
                        // Always release the target after the hit
                        targets[slot] = -1;
                    }
                    if (targets[slot] == -1) { // No target
                        // Post-hit and searching slots step the counter first and search once it
                        // reaches or passes maxState, so a counter left above maxState still
                        // recovers.
                        states[slot]++;
                        if (states[slot] >= maxState) {
                            states[slot] = findStrongest(slot);
                        }
                        // A found target restarts at 0 and launches a bullet at the stored point.
                        // Speed is range/4*100, so range 40 gives 1000, and integer division makes
                        // range 43 give 1000 too.
                        if (targets[slot] != -1) {
                            spawnBullet(game.effectPool, 0,
                                    this.centerX, this.centerY,
                                    targetX[slot], targetY[slot],
                                    range / 4 * 100, 0, 0, this.level);
                        }
                    } else if (targets[slot] > -1) { // Has a target
                        if (holdTarget) {
                            // A lost target is kept until the counter reaches maxState; only then
                            // is a new one picked and a new bullet fired.
                            if (!game.sprites[targets[slot]].onBoard
                                    || range * range <= (game.sprites[targets[slot]].originX - this.centerX)
                                            * (game.sprites[targets[slot]].originX - this.centerX)
                                            + (game.sprites[targets[slot]].originY - this.centerY)
                                                    * (game.sprites[targets[slot]].originY - this.centerY)) {
                                if (states[slot] == maxState) {
                                    targets[slot] = -1; // target left range
                                    states[slot] = findStrongest(slot);
                                    if (targets[slot] != -1) {
                                        spawnBullet(game.effectPool, 0,
                                                this.centerX, this.centerY,
                                                targetX[slot], targetY[slot],
                                                range / 4 * 100, 0, 0, this.level);
                                    }
                                } else {
                                    states[slot] = (byte) (states[slot] + 1);
                                }
                            } else {
                                // Held and in range: wrap to 0 without a new bullet.
                                states[slot] = (states[slot] == maxState) ? (byte) 0
                                        : (byte) (states[slot] + 1);
                            }
                        } else {
                            // non-holdTarget: always re-select
                            if (states[slot] == maxState) {
                                targets[slot] = -1;
                                states[slot] = findStrongest(slot);
                                if (targets[slot] != -1) {
                                    spawnBullet(game.effectPool, 0,
                                            this.centerX, this.centerY,
                                            targetX[slot], targetY[slot],
                                            range / 4 * 100, 0, 0, this.level);
                                }
                            } else {
                                states[slot] = (byte) (states[slot] + 1);
                            }
                        }
                    }
                }
                break;
            }
            // === tracer launcher: nearest target ===
            case 4: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    if (targets[slot] == -1) {
                        // No target: launch tracer once one is found
                        states[slot] = (states[slot] >= maxState) ? findNearest(slot)
                                : (byte) (states[slot] + 1);
                        if (targets[slot] != -1) {
                            // This tower does no direct damage. The target index, effect time, drain
                            // and extra go to the bullet, which always has speed 400.
                            spawnTypedBullet(game.effectPool, 1,
                                    this.centerX, this.centerY,
                                    targetX[slot], targetY[slot],
                                    400,
                                    0, 0, this.level,
                                    targets[slot], this.effectTime, this.energyDrain, this.extra);
                        }
                    } else if (targets[slot] > -1) {
                        // Has target: hold or re-select
                        if (holdTarget) {
                            // Same hold rule as type 2: a lost target is kept until maxState, then
                            // a new one is chosen and a new tracer launched.
                            if (!game.sprites[targets[slot]].onBoard
                                    || range * range <= (game.sprites[targets[slot]].originX - this.centerX)
                                            * (game.sprites[targets[slot]].originX - this.centerX)
                                            + (game.sprites[targets[slot]].originY - this.centerY)
                                                    * (game.sprites[targets[slot]].originY - this.centerY)) {
                                if (states[slot] == maxState) {
                                    targets[slot] = -1; // target left range or dead
                                    states[slot] = findNearest(slot);
                                    if (targets[slot] != -1) {
                                        spawnTypedBullet(game.effectPool, 1,
                                                this.centerX, this.centerY,
                                                targetX[slot], targetY[slot],
                                                400,
                                                0, 0, this.level,
                                                targets[slot], this.effectTime, this.energyDrain, this.extra);
                                    }
                                } else {
                                    states[slot] = (byte) (states[slot] + 1);
                                }
                            } else {
                                // Held and in range: the cycle wraps without launching another
                                // tracer, so one tracer goes out per selection.
                                states[slot] = (states[slot] == maxState) ? (byte) 0
                                        : (byte) (states[slot] + 1);
                            }
                        } else {
                            // non-holdTarget: always re-select after full cycle
                            if (states[slot] == maxState) {
                                targets[slot] = -1;
                                states[slot] = findNearest(slot);
                                if (targets[slot] != -1) {
                                    spawnTypedBullet(game.effectPool, 1,
                                            this.centerX, this.centerY,
                                            targetX[slot], targetY[slot],
                                            400,
                                            0, 0, this.level,
                                            targets[slot], this.effectTime, this.energyDrain, this.extra);
                                }
                            } else {
                                states[slot] = (byte) (states[slot] + 1);
                            }
                        }
                    }
                }
                break;
            }
            // === area burst: scare or damage all ghosts in range ===
            case 3: {
                for (byte slot = 0; slot < this.slotCount; slot++) {
                    // Burst at state 4: roll chance, scare OR damage each ghost in range
                    if (states[slot] == 4) {
                        // The burst scans game.sprites.length entries, while the find methods scan
                        // Ghost.count. It tests range with screen positions and <=, so unlike the
                        // find methods it hits a ghost at exactly range distance.
                        for (byte g = 0; g < game.sprites.length; g++) {
                            if (states[slot] == 4
                                    && game.sprites[g].onBoard
                                    && game.sprites[g].mode != 0
                                    && (game.sprites[g].screenX - this.centerX)
                                            * (game.sprites[g].screenX - this.centerX)
                                        + (game.sprites[g].screenY - this.centerY)
                                            * (game.sprites[g].screenY - this.centerY)
                                        <= this.range * this.range) {
                                // Roll chance for scare vs damage
                                if (Tables.nextShuffled() * 5 <= Tables.scareChances[this.type][this.level]) {
                                    // Scare
                                    if (game.sprites[g].frightTimer < this.effectTime) {
                                        // Scares only lengthen the fright timer; a ghost already
                                        // frightened for longer keeps its timer.
                                        game.sprites[g].frightTimer = this.effectTime;
                                    }
                                } else {
                                    // Damage, doubled for variant 4, hits every ghost in range
                                    // that the roll does not scare.
                                    game.sprites[g].energy -= (Ghost.variant == 4) ? (damage * 200 / 100) : damage;
                                }
                                // The kill check runs after scares as well, so a scared ghost
                                // whose energy is already 0 or below is removed too.
                                if (game.sprites[g].energy <= 0) {
                                    Tables.addIncome();
                                    game.sprites[g].removeFromBoard();
                                    // Freeing the slot sends it through the no-target path, which
                                    // counts on to maxState before searching.
                                    targets[slot] = -1;
                                }
                            }
                        }
                    }
                    if (targets[slot] == -1) {
                        if (states[slot] == maxState) {
                            // findTarget takes the first ghost in range in sprite order, not the
                            // nearest. The target only starts the cycle, since the burst hits
                            // every ghost in range.
                            states[slot] = findTarget(slot);
                        } else {
                            states[slot]++;
                        }
                    } else if (targets[slot] > -1) {
                        if (states[slot] == maxState) {
                            targets[slot] = -1;
                            states[slot] = findTarget(slot);
                        } else {
                            states[slot]++;
                        }
                        // Ring radius grows over states 1-4
                        if (states[slot] >= 1 && states[slot] <= 4) {
                            // With range 40 the ring grows 10, 20, 30, 40 over counters 1 to 4, so
                            // it reaches full range on the burst counter.
                            this.splashRadius = range / 4 * states[slot];
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns 0 after storing the first in-range ghost, in sprite order, that no lower slot holds.
     * It returns maxState when none qualifies, leaving targets[slot] as it was.
     */
    private byte findTarget(int slot) {
        for (byte g = 0; g < Ghost.count; g++) {
            if (game.sprites[g].onBoard && game.sprites[g].mode != 0
                && range * range > (game.sprites[g].originX - this.centerX)
                    * (game.sprites[g].originX - this.centerX)
                    + (game.sprites[g].originY - this.centerY)
                    * (game.sprites[g].originY - this.centerY)) {
                // Only lower slots are checked, so two slots of one tower get different ghosts,
                // but slot 0 never looks at the others.
                byte used = 0;
                while (used < slot && targets[used] != g) used++;
                // used reaches slot only if no lower slot held g.
                if (used == slot) {
                    targets[slot] = g;
                    targetX[slot] = game.sprites[g].originX;
                    targetY[slot] = game.sprites[g].originY;
                    return (byte) 0;
                }
            }
        }
        return (byte) (maxState);
    }

    /**
     * Keeps the in-range ghost with the highest energy that no lower slot holds; the strict >
     * keeps the lower-indexed ghost on ties. Every caller clears targets[slot] first, so the
     * comparison starts with no candidate. The return value restarts the cycle at 0 or holds the
     * slot at maxState.
     */
    private byte findStrongest(int slot) {
        for (byte g = 0; g < Ghost.count; g++) {
            if (game.sprites[g].onBoard && game.sprites[g].mode != 0
                    && range * range > (game.sprites[g].originX - centerX)
                    * (game.sprites[g].originX - centerX)
                    + (game.sprites[g].originY - centerY)
                    * (game.sprites[g].originY - centerY)) {
                byte used = 0;
                while (used < slot && targets[used] != g) {
                    used++;
                }
                if (used == slot
                        && (targets[slot] == -1
                         || game.sprites[g].energy > game.sprites[targets[slot]].energy)) {
                    targets[slot] = g;
                    targetX[slot] = game.sprites[g].originX;
                    targetY[slot] = game.sprites[g].originY;
                }
            }
        }
        return (byte) (targets[slot] == -1 ? maxState : 0);
    }

    /**
     * Mirror of findStrongest using <, so the lowest energy wins and ties go to the lower index;
     * energies 30, 12, 12 pick the second ghost.
     */
    private byte findWeakest(int slot) {
        for (byte g = 0; g < Ghost.count; g++) {
            if (game.sprites[g].onBoard && game.sprites[g].mode != 0
                    && range * range > (game.sprites[g].originX - centerX)
                    * (game.sprites[g].originX - centerX)
                    + (game.sprites[g].originY - centerY)
                    * (game.sprites[g].originY - centerY)) {
                byte used = 0;
                while (used < slot && targets[used] != g) {
                    used++;
                }
                if (used == slot
                        && (targets[slot] == -1
                        || game.sprites[g].energy < game.sprites[targets[slot]].energy)) {
                    targets[slot] = g;
                    targetX[slot] = game.sprites[g].originX;
                    targetY[slot] = game.sprites[g].originY;
                }
            }
        }
        return (byte) (targets[slot] == -1 ? maxState : 0);
    }

    /**
     * Compares squared distances from the stored origin positions to the tower center, with ties
     * going to the lower index. Ghosts at dx 6, dy 8 (100) and dx 0, dy 9 (81) yield the second.
     */
    private byte findNearest(int slot) {
        for (byte g = 0; g < Ghost.count; g++) {
            if (game.sprites[g].onBoard && game.sprites[g].mode != 0
                    && range * range > (game.sprites[g].originX - centerX)
                    * (game.sprites[g].originX - centerX)
                    + (game.sprites[g].originY - centerY)
                    * (game.sprites[g].originY - centerY)) {
                byte used = 0;
                while (used < slot && targets[used] != g) {
                    used++;
                }
                if (used == slot
                        && (targets[slot] == -1
                        || (game.sprites[g].originX - centerX) * (game.sprites[g].originX - centerX)
                        + (game.sprites[g].originY - centerY) * (game.sprites[g].originY - centerY)
                        < (game.sprites[targets[slot]].originX - centerX) * (game.sprites[targets[slot]].originX - centerX)
                        + (game.sprites[targets[slot]].originY - centerY) * (game.sprites[targets[slot]].originY - centerY))) {
                    targets[slot] = g;
                    // Types 2 and 4 aim their bullets at this stored point, and type 2 draws its
                    // rings there.
                    targetX[slot] = game.sprites[g].originX;
                    targetY[slot] = game.sprites[g].originY;
                }
            }
        }
        return (byte) (targets[slot] == -1 ? maxState : 0);
    }

    /** Reset targets[] for all towers. */
    public static void resetTargets(Tower[] towers) {
        // Towers that were never placed have null targets and are skipped. Counters are left as
        // they are, so each slot finishes its cycle before searching.
        for (byte t = 0; t < towers.length; t++) {
            if (towers[t].targets != null) {
                for (byte s = 0; s < towers[t].targets.length; s++) {
                    if (towers[t].targets[s] >= 0) {
                        towers[t].targets[s] = -1;
                    }
                }
            }
        }
    }

    /**
     * Turns the aim point into a velocity scaled to speed: each component is the offset times
     * speed divided by the distance. If Tables.distance gives 50 for an offset of (30, 40) and
     * speed is 1000, the velocity is (600, 800). A distance of 0 makes the integer division throw
     * ArithmeticException.
     */
    private static void spawnBullet(EffectPool pool, int fxType,
            int sx, int sy, int tx, int ty, int speed,
            int effectType, int effectValue, int towerLevel) {
        int dx = tx - sx;
        int dy = ty - sy;
        int dist = Tables.distance(tx, ty, sx, sy);
        pool.fire(fxType, sx, sy, dx * speed / dist, dy * speed / dist,
                effectType, effectValue, towerLevel, tx, ty);
    }

    /**
     * Same velocity scaling as spawnBullet, but the pool call also carries the raw speed, the
     * target ghost index, slowMillis, energyDrain and extra for the effect to use.
     */
    private static void spawnTypedBullet(EffectPool pool, int fxType,
            int sx, int sy, int tx, int ty, int speed,
            int effectType, int effectValue, int towerLevel,
            byte targetGhost, int slowMillis, int energyDrain, int extra) {
        int dx = tx - sx;
        int dy = ty - sy;
        int dist = Tables.distance(tx, ty, sx, sy);
        pool.fire(fxType, sx, sy, dx * speed / dist, dy * speed / dist,
                effectType, effectValue, towerLevel, targetGhost, speed, slowMillis, energyDrain, extra);
    }
}
