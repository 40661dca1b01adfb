package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy on the tile board. The static fields hold state shared by every ghost of the current
 * wave: the occupancy grid, wave size, ghosts left and kind images.
 */
public final class Ghost {

    public static boolean bossMode;
    public static boolean active = false;
    public static byte exitDirection;
    /**
     * Occupancy by tile, indexed [x][y]. Each cell holds the index of the ghost standing there, or
     * -1 when the tile is empty.
     */
    public static byte[][] grid;
    public static byte kind;
    public static byte variant;
    public static byte defaultCount = 10;
    public static byte count = 10;
    public static byte spawnX;
    public static byte spawnY;
    public static byte exitY;
    public static byte exitX;
    public static byte releaseTick;
    public static int waveEnergy;
    public static byte cooldown;
    public static byte remaining;
    public static byte globalTick;
    public static Image[] images;

    public GameScreen2 game;
    public byte index;

    /**
     * Neighbour search order for findNextMove: case 2 checks x+1, then 3 checks y+1, 4 checks x-1
     * and 1 checks y-1. These are not the movement codes stored in direction.
     */
    public byte[] directions = new byte[] { 2, 3, 4, 1 };
    public int screenX;
    public int screenY;
    public byte flashTimer = -1;
    public short originX; // Origin X position in pixels
    public short originY; // Origin Y position in pixels
    /**
     * Offsets are in tenths of a pixel from the tile centre. update divides them by 10, so 80 is
     * half of a 16-pixel tile.
     */
    public int offsetX; // Movement offset X
    public int offsetY; // Movement offset Y
    public byte tileX; // Current tile X
    public byte tileY; // Current tile Y
    public byte speed; // Movement speed per tick
    public int slowTimer; // Timer for slow effect
    public byte baseSpeed; // Base movement speed
    public int frightTimer; // Stun timer (ghost stops and wobbles)
    public byte animFrame = -1; // Wobble animation frame
    public byte direction; // Current direction
    public byte mode; // Movement state (0=waiting, 1/3/4=leaving tile, 2/5=entering tile, 6=leaving the board, 8=stuck)
    public byte stepCount; // Step counter
    public byte lastX;
    public byte lastY;
    public byte nextX; // Next target tile X
    public byte nextY; // Next target tile Y
    public int energy; // Current energy
    public int energyDrain;
    public int drainTimer; // Damage-over-time timer
    public int maxEnergy; // Maximum energy
    public boolean onBoard; // Is ghost on board
    public byte animTick = 0;

    public Ghost(GameScreen2 game) {
        this.game = game;
        index = 0;
        cooldown = 5;
        active = false;
        // Only the first ghost constructed allocates the grid. All later ghosts share it.
        if (grid == null) {
            grid = new byte[11][11];
            for (int x = 0; x < 11; x++) {
                for (int y = 0; y < 11; y++) {
                    grid[x][y] = -1;
                }
            }
        }
    }

    /**
     * Prepares a new wave. ghosts must hold at least count entries, and only the first count are
     * reset.
     */
    public static void loadStage(Ghost[] ghosts, int waveIndex) {

        // Cleared first so the images == null check below always reloads this kind's art.
        images = null;
        cooldown = 0;
        count = (byte) Tables.getWaveSize(waveIndex);
        byte waveCode = Tables.nextKindAndVariant(waveIndex);
        // For example, waveCode 63 gives kind 6 and variant 3. Kind 6 marks a boss wave.
        kind = (byte) (waveCode / 10);
        variant = (byte) (waveCode % 10);
        bossMode = kind == 6;
        waveEnergy = Tables.calcHp(waveIndex, kind);

        for (int i = 0; i < count; i++) {
            ghosts[i].reset(i);
        }

        if (images == null) {
            images = new Image[5];

            // A failed load is ignored and leaves that entry and every later one null.
            try {
                images[0] = ImageLoader.loadImage("/img/" + kind + variant + "-1");
                images[1] = ImageLoader.loadImage("/img/" + kind + variant + "-2");
                images[2] = ImageLoader.loadImage("/img/" + kind + "-0");
                images[3] = ImageLoader.loadImage("/img/d1");
                images[4] = ImageLoader.loadImage("/img/d2");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Places the ghost at its spawn with full energy. spawnX and spawnY must already name the spawn
     * tile.
     */
    private void reset(int ghostIndex) {
        index = (byte) ghostIndex;
        // Every ghost writes the same value, so remaining ends up equal to count.
        remaining = count;

        int dir = 0;
        tileX = spawnX;
        tileY = spawnY;

        // Spawn codes 40-43 start the ghost one tile beside the spawn, moving toward it. For 40 it
        // starts at spawnY+1 with direction 3, which decreases y. Any other code leaves it on the
        // spawn tile with direction 0, which moves nowhere.
        switch (game.tileGrid[spawnX][spawnY]) {
        case 40:
            dir = 3;
            tileY++;
            break;
        case 41:
            dir = 1;
            tileY--;
            break;
        case 42:
            dir = 4;
            tileX--;
            break;
        case 43:
            dir = 2;
            tileX++;
            break;
        }

        baseSpeed = (byte) Tables.getKindSpeed(kind);
        speed = baseSpeed;
        direction = (byte) dir;
        mode = 0;
        stepCount = 0;
        lastX = -1;
        lastY = -1;
        nextX = spawnX;
        nextY = spawnY;
        // Tile centre in pixels. Tile 3 gives 3*16+8 = 56, plus the current shake offset.
        originX = (short) (game.shakeX + tileX * 16 + 8);
        originY = (short) (game.shakeY + tileY * 16 + 8);
        offsetX = offsetY = 0;
        onBoard = true;
        drainTimer = 0;
        slowTimer = 0;
        frightTimer = 0;
        energy = waveEnergy;
        maxEnergy = energy;
    }

    public static String getEnergyText() {
        return String.valueOf(waveEnergy);
    }

    public static void drawAnimatedIcon(Graphics g, int x, int y) {
        if (images != null) {
            // Gives frame 0 for ticks 0-2 and frame 1 for ticks 3-5 of each six-tick cycle.
            int frame = (globalTick % 6) / 3;
            g.drawImage(images[frame], x, y, 3);
        }
        globalTick++;
        // The byte wraps to -128 after 127. Resetting it keeps the modulo above non-negative, so
        // the image index stays 0 or 1.
        if (globalTick < 0)
            globalTick = 0;
    }

    public final void drawActor(Graphics g, int camX, int camY) {
        if (mode >= 1 && onBoard) {
            g.setColor(65280);
            int wobble = 0;
            // While the ghost is stunned, the sprite and bar shift horizontally by the wobble
            // frame.
            if (frightTimer > 0) {
                switch (animFrame) {
                case 0:
                    wobble = -1;
                    break;
                case 1:
                    wobble = 0;
                    break;
                case 2:
                    wobble = 1;
                    break;
                case 3:
                    wobble = 0;
                    break;
                }
            }
            g.drawImage(images[(animTick % 6) / 3], screenX + camX + wobble, screenY + camY, 3);

            // The health bar is up to 14 px wide, so energy 30 of 60 gives 7. It is kept at least
            // 1 px so a ghost with zero energy still shows a bar.
            int barWidth = energy * 14 / maxEnergy;
            if (barWidth < 1)
                barWidth = 1;
            g.fillRect(screenX + camX - 7 + wobble, screenY + camY - 7, barWidth, 2);
        }
        animTick++;
        if (animTick < 0)
            animTick = 0;
    }

    public final void drawFlash(Graphics g, int camX, int camY) {
        try {
            if (flashTimer >= 0 && !onBoard) {
                // flashTimer counts down from 5 to 0, giving image indices 2, 2, 3, 3, 4, 4.
                int sprite = 2 + (2 - flashTimer / 2);
                g.drawImage(images[sprite], screenX + camX, screenY + camY, 3);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Advances one frame. Timers drop by GameCanvas.frameDelay per call, while the energy drain
     * applies once per call.
     */
    public final void update() {
        if (onBoard && active) {

            // Slow halves the speed, so baseSpeed 5 gives 2.
            if (slowTimer > 0) {
                speed = (byte) (baseSpeed / 2);
                slowTimer -= GameCanvas.frameDelay;
                if (slowTimer <= 0)
                    speed = baseSpeed;
            }

            // This runs after the slow check, so a stun's zero speed still wins when the slow
            // expired on this same call.
            if (frightTimer > 0) {
                animFrame++;
                if (animFrame == 4)
                    animFrame = 0;
                speed = 0;
                frightTimer -= GameCanvas.frameDelay;
                if (frightTimer <= 0) {
                    frightTimer = 0;
                    speed = baseSpeed;
                }
            } else {
                animFrame = -1;
            }

            if (drainTimer > 0) {
                drainTimer -= GameCanvas.frameDelay;
                energy -= energyDrain;
                if (energy <= 0) {
                    energy = 0;
                    Tables.addIncome();
                    removeFromBoard();

                    // Clears every turret slot aimed at this ghost's index so the turret stops
                    // targeting a removed ghost.
                    for (byte t = 0; t < game.turrets.length; t++) {
                        for (byte slot = 0; slot < game.turrets[t].slotCount; slot++) {
                            if (game.turrets[t].targets[slot] == index) {
                                game.turrets[t].targets[slot] = -1;
                            }
                        }
                    }
                }
            }

            // onBoard is checked only on entry, so a ghost removed above still moves once more
            // during this call, but claims no new tile.
            switch (mode) {
            case 0:
                // releaseTick is shared. Only one waiting ghost is released while it is 0, and the
                // others stay in mode 0 until it is 0 again.
                if (releaseTick == 0) {
                    releaseTick++;
                    mode = 1;
                }
                break;
            case 1:
            case 3:
            case 4:
                switch (direction) {
                case 1:
                    offsetY += speed;
                    break;
                case 2:
                    offsetX -= speed;
                    break;
                case 3:
                    offsetY -= speed;
                    break;
                case 4:
                    offsetX += speed;
                    break;
                }
                // 80 tenths is 8 px, half a tile. At that point the ghost has reached the edge of
                // its tile and is handed over to the next one.
                if (Math.abs(offsetX) >= 80 || Math.abs(offsetY) >= 80) {
                    if (Math.abs(offsetX) > 80)
                        offsetX = 80;
                    if (Math.abs(offsetY) > 80)
                        offsetY = 80;
                    stepCount = 0;
                    // A target from findNextMove's '3'..'6' branch (mode 4) leads to mode 5, which
                    // leaves the board once the ghost reaches the centre.
                    mode = (byte) (mode == 4 ? 5 : 2);
                    lastX = tileX;
                    lastY = tileY;
                    tileX = nextX;
                    tileY = nextY;
                    // The old tile is freed before the new one is claimed. The bounds checks skip
                    // positions outside the 11x11 grid, such as a spawn start one tile past the
                    // edge.
                    if (lastX >= 0 && lastX <= 10 && lastY >= 0 && lastY <= 10) {
                        grid[lastX][lastY] = -1;
                    }
                    if (onBoard && tileX >= 0 && tileY >= 0) {
                        grid[tileX][tileY] = index;
                    }
                    // The offset jumps to the opposite edge of the new tile while the origin moves
                    // to that tile's centre, so the screen position stays continuous. Moving +y,
                    // +80 becomes -80 with the origin 16 px lower.
                    switch (direction) {
                    case 1:
                        offsetY = -80;
                        break;
                    case 2:
                        offsetX = 80;
                        break;
                    case 3:
                        offsetY = 80;
                        break;
                    case 4:
                        offsetX = -80;
                        break;
                    }
                    originX = (short) (game.shakeX + tileX * 16 + 8);
                    originY = (short) (game.shakeY + tileY * 16 + 8);
                }
                stepCount++;
                break;
            case 2:
            case 5:
                stepCount++;
                switch (direction) {
                case 1:
                    offsetY += speed;
                    break;
                case 2:
                    offsetX -= speed;
                    break;
                case 3:
                    offsetY -= speed;
                    break;
                case 4:
                    offsetX += speed;
                    break;
                }
                // The centre is reached when the offset crosses zero in the direction of travel.
                // Any overshoot is dropped by zeroing both offsets.
                boolean reached = false;
                switch (direction) {
                case 1:
                    reached = offsetY >= 0;
                    break;
                case 2:
                    reached = offsetX <= 0;
                    break;
                case 3:
                    reached = offsetY <= 0;
                    break;
                default:
                    reached = offsetX >= 0;
                    break;
                }
                if (reached) {
                    offsetX = 0;
                    offsetY = 0;
                    stepCount = 0;
                    byte[] result = new byte[4];
                    // Mode 5 means the ghost stands on an exit tile. It leaves in exitDirection
                    // with mode 6, and nextX/nextY become -1.
                    if (mode == 5) {
                        result[0] = -1;
                        result[1] = -1;
                        result[2] = exitDirection;
                        result[3] = 6;
                    } else {
                        result = findNextMove(tileX, tileY, lastX, lastY);
                    }
                    // An all-zero result means no open neighbour. Mode 8 has no case above, so the
                    // ghost stays where it is.
                    if (result[3] != 0) {
                        nextX = result[0];
                        nextY = result[1];
                        direction = result[2];
                        mode = result[3];
                    } else {
                        mode = 8;
                    }
                }
                break;
            case 6:
                stepCount++;
                switch (direction) {
                case 1:
                    offsetY += speed;
                    break;
                case 2:
                    offsetX -= speed;
                    break;
                case 3:
                    offsetY -= speed;
                    break;
                case 4:
                    offsetX += speed;
                    break;
                }
                // 160 tenths is a full 16 px tile, meaning the ghost has walked past the exit
                // tile's edge.
                if (Math.abs(offsetX) >= 160 || Math.abs(offsetY) >= 160) {
                    if (Math.abs(offsetX) > 160)
                        offsetX = 160;
                    if (Math.abs(offsetY) > 160)
                        offsetY = 160;
                    removeFromBoard();
                    // A ghost that escapes costs 5 of game.lives on a boss wave and 1 otherwise.
                    // Reaching 0 ends the game.
                    game.lives -= (bossMode ? 5 : 1);
                    if (game.lives < 0)
                        game.lives = 0;
                    SoundPlayer.vibrate(1000);
                    if (game.lives == 0)
                        game.gameOver = true;
                }
                break;
            }
        } else {
            // Off the board, or with the wave inactive, only the death-flash countdown runs. It
            // stops at -1.
            flashTimer--;
            if (flashTimer < 0)
                flashTimer = -1;
        }
        // Integer division truncates toward zero, so offset 45 gives 4 px and -45 gives -4.
        screenX = originX + offsetX / 10;
        screenY = originY + offsetY / 10;
    }

    /**
     * Maps exit tile codes 51-54 to a leaving direction. Any other code leaves exitDirection
     * unchanged.
     */
    public static void loadExitDirection(GameScreen2 gameScreen) {
        byte dir;
        switch (gameScreen.tileGrid[exitX][exitY]) {
        case 51:
            dir = 1;
            break;
        case 52:
            dir = 3;
            break;
        case 53:
            dir = 2;
            break;
        case 54:
            dir = 4;
            break;
        default:
            return;
        }
        exitDirection = dir;
    }

    /**
     * Once onBoard is false, repeat calls do nothing, so remaining drops only once per ghost.
     */
    public final void removeFromBoard() {
        if (onBoard) {
            if (tileX >= 0 && tileY >= 0 && tileX < 11 && tileY < 11) {
                grid[tileX][tileY] = -1;
            }
            remaining--;
            // The last ghost to leave the board ends the wave. waveCleared is set and no ghost
            // runs its movement update after that.
            if (remaining == 0) {
                game.waveCleared = true;
                active = false;
            }
            onBoard = false;
            // Starts the six-frame death flash drawn by drawFlash.
            flashTimer = 5;
        }
    }

    // Picks the first open neighbouring path tile, trying directions in preference order
    private byte[] findNextMove(byte x, byte y, byte prevX, byte prevY) {
        // Returns {x, y, direction, mode}. Mode is 3 for a path tile (value 1) and 4 for an exit
        // tile ('3'..'6', the codes 51-54 that loadExitDirection reads). All four are zero if no
        // neighbour fits.
        byte[] result = new byte[4];
        for (byte i = 0; i < directions.length; i++) {
            switch (directions[i]) {
            case 1:
                // Only the coordinate that changes is compared with the previous tile, which is
                // enough to rule out stepping straight back.
                if (y - 1 >= 0 && y - 1 != prevY) {
                    if (game.tileGrid[x][y - 1] == 1) {
                        result[0] = x;
                        result[1] = (byte) (y - 1);
                        result[2] = 3;
                        result[3] = 3;
                        return result;
                    }
                    if (game.tileGrid[x][y - 1] >= '3' && game.tileGrid[x][y - 1] <= '6') {
                        result[0] = x;
                        result[1] = (byte) (y - 1);
                        result[2] = 3;
                        result[3] = 4;
                        return result;
                    }
                }
                break;
            case 2:
                if (x + 1 < game.gridWidth && x + 1 != prevX) {
                    if (game.tileGrid[x + 1][y] == 1) {
                        result[0] = (byte) (x + 1);
                        result[1] = y;
                        result[2] = 4;
                        result[3] = 3;
                        return result;
                    }
                    if (game.tileGrid[x + 1][y] >= '3' && game.tileGrid[x + 1][y] <= '6') {
                        result[0] = (byte) (x + 1);
                        result[1] = y;
                        result[2] = 4;
                        result[3] = 4;
                        return result;
                    }
                }
                break;
            case 3:
                if (y + 1 < game.gridHeight && y + 1 != prevY) {
                    if (game.tileGrid[x][y + 1] == 1) {
                        result[0] = x;
                        result[1] = (byte) (y + 1);
                        result[2] = 1;
                        result[3] = 3;
                        return result;
                    }
                    if (game.tileGrid[x][y + 1] >= '3' && game.tileGrid[x][y + 1] <= '6') {
                        result[0] = x;
                        result[1] = (byte) (y + 1);
                        result[2] = 1;
                        result[3] = 4;
                        return result;
                    }
                }
                break;
            case 4:
                if (x - 1 >= 0 && x - 1 != prevX) {
                    if (game.tileGrid[x - 1][y] == 1) {
                        result[0] = (byte) (x - 1);
                        result[1] = y;
                        result[2] = 2;
                        result[3] = 3;
                        return result;
                    }
                    if (game.tileGrid[x - 1][y] >= '3' && game.tileGrid[x - 1][y] <= '6') {
                        result[0] = (byte) (x - 1);
                        result[1] = y;
                        result[2] = 2;
                        result[3] = 4;
                        return result;
                    }
                }
                break;
            }
        }
        return result;
    }
}
