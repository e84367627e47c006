/*
 * Keeps one dungeon level on a 32 by 32 grid stored row-major in flat arrays of 1024 entries, cell
 * (x, y) at index y * 32 + x. tileMap holds the logical cell codes read by the solidity checks,
 * and createRenderMap derives renderMap from it by choosing a wall or floor-shading piece for each
 * cell from which of its neighbours are solid. isSolid lets through codes 0 and 9,
 * isSolidForMonster only 0, and isSolidExBullet 0, 9 and 2. renderMap is not updated by put or
 * putarea, so after editing tileMap it stays stale until createRenderMap runs again. doCopy moves
 * the layout and level flags from another instance into this one.
 */
package com.galsaria.dungeonfree;

public class TileMap {
    /**
     * The row stride (y * 32) and the arrays of 1024 use literals, not these constants, so changing
     * them alone does not resize the grid.
     */
    public static final int tileMapH = 32;
    public static final int tileMapW = 32;
    int[] costMap = new int[1024];
    int curMonstersLive;
    boolean currentQuest;
    int currentQuestAmount;
    int currentQuestCoin;
    int currentQuestItem;
    int currentQuestMin;
    int currentQuestPayment;
    int currentQuestSec;
    int currentQuestType;
    boolean delayedSpawn;
    int displayH = 0;
    int displayW = 0;
    int dungeonLevel;
    int exitDoorX;
    int exitDoorY;
    int[] fMap = new int[1024];
    /**
     * Has 4096 entries, four times the tile grid, and no method of this class indexes it.
     */
    int[] fogMap = new int[4096];
    boolean fullLit;
    boolean hasHostage;
    boolean inAvatar;
    int inAvatarText;
    boolean inBoss;
    boolean inContinue;
    boolean inDarkness;
    boolean inQuest;
    boolean inShop;
    int inSpecialDungeon;
    boolean isCoop;
    boolean isInSecret;
    boolean lockedDoors;
    int maxDungeonLevel;
    int maxMonstersLive;
    int maxSpawnBeforeKey;
    int maxSpawnLeft;
    int nextLevel;
    int[] openMap = new int[1024];
    int[] parentMap = new int[1024];
    int permaHiddenInLevel;
    int permaItemINDX;
    boolean permaUpgrade;
    int player2LastX;
    int player2LastY;
    int playerLastX;
    int playerLastY;
    boolean questDone;
    /**
     * Visual piece per cell; createRenderMap never produces 46, so a 46 here comes only from
     * putRendermap, and it blocks monsters and secret areas.
     */
    int[] renderMap = new int[1024];
    int secretAreaX;
    int secretAreaY;
    int shakeCountDown;
    boolean shopClosed;
    int shopID;
    int shopPrice;
    int SpriteSet;
    /**
     * Logical cell codes; 0 is open floor, 1 is what isWall tests, and 9 marks cells that
     * showSecret and hideSecret toggle.
     */
    int[] tileMap = new int[1024];
    int triggerReset;
    boolean triggersSet;
    int worldAge;
    int worldOffsetX;
    int worldOffsetY;
    int charSelectX1;
    int charSelectX2;

    /**
     * Copies only the listed fields; fogMap, costMap, openMap, parentMap, fMap and the quest,
     * monster-count and shop-price fields keep this instance's own values.
     */
    public final void doCopy(TileMap t) {
        int i;
        this.shakeCountDown = t.shakeCountDown;
        this.worldOffsetX = t.worldOffsetX;
        this.worldOffsetY = t.worldOffsetY;
        this.dungeonLevel = t.dungeonLevel;
        this.nextLevel = t.nextLevel;
        this.maxSpawnLeft = t.maxSpawnLeft;
        this.fullLit = t.fullLit;
        this.inDarkness = t.inDarkness;
        this.inAvatar = t.inAvatar;
        this.inShop = t.inShop;
        this.inQuest = t.inQuest;
        this.inBoss = t.inBoss;
        this.inSpecialDungeon = t.inSpecialDungeon;
        this.inAvatarText = t.inAvatarText;
        this.SpriteSet = t.SpriteSet;
        this.shopID = t.shopID;
        this.lockedDoors = t.lockedDoors;
        this.exitDoorX = t.exitDoorX;
        this.exitDoorY = t.exitDoorY;
        this.secretAreaX = t.secretAreaX;
        this.secretAreaY = t.secretAreaY;
        this.triggersSet = t.triggersSet;
        this.triggerReset = t.triggerReset;
        // Copies element by element into this object's existing arrays, so later edits to either
        // map do not affect the other instance.
        for (i = 0; i < 1024; i++) {
            this.tileMap[i] = t.tileMap[i];
            this.renderMap[i] = t.renderMap[i];
        }
        this.playerLastX = t.playerLastX;
        this.playerLastY = t.playerLastY;
        this.player2LastX = t.player2LastX;
        this.player2LastY = t.player2LastY;
        this.isCoop = t.isCoop;
        this.permaHiddenInLevel = t.permaHiddenInLevel;
        this.permaUpgrade = t.permaUpgrade;
        this.permaItemINDX = t.permaItemINDX;
    }

    /**
     * No bounds check: an x outside 0..31 lands in a neighbouring row, and an index outside
     * 0..1023 throws ArrayIndexOutOfBoundsException.
     */
    public final void put(int x, int y, int s) {
        this.tileMap[(y * 32) + x] = s;
    }

    /**
     * Fills the rectangle from (x, y) up to but not including (x + w, y + h); a w or h of zero or
     * less writes nothing, and there is no bounds check.
     */
    public final void putarea(int x, int y, int w, int h, int s) {
        for (int putaX = x; putaX < x + w; putaX++) {
            for (int putaY = y; putaY < y + h; putaY++) {
                this.tileMap[(putaY * 32) + putaX] = s;
            }
        }
    }

    public final void putRendermap(int x, int y, int s) {
        this.renderMap[(y * 32) + x] = s;
    }

    /**
     * Row 0 and column 0 count as solid whatever they hold, as does anything outside the grid; for
     * example isSolid(0, 5) is true even if tileMap[160] is 0.
     */
    public final boolean isSolid(int x, int y) {
        if (x <= 0 || y <= 0 || x >= tileMapW || y >= tileMapH || !(this.tileMap[(y * 32) + x] == 0 || this.tileMap[(y * 32) + x] == 9)) {
            return true;
        }
        return false;
    }

    /**
     * Stricter than isSolid: code 9 blocks monsters too, and a render piece of 46 blocks them even
     * on an open cell.
     */
    public final boolean isSolidForMonster(int x, int y) {
        if (x <= 0 || y <= 0 || x >= tileMapW || y >= tileMapH || this.tileMap[(y * 32) + x] != 0 || this.renderMap[(y * 32) + x] == 46) {
            return true;
        }
        return false;
    }

    public final boolean isWall(int x, int y) {
        if (x <= 0 || y <= 0 || x >= tileMapW || y >= tileMapH || this.tileMap[(y * 32) + x] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Like isSolid, but code 2 cells also let bullets through.
     */
    public final boolean isSolidExBullet(int x, int y) {
        if (x <= 0 || y <= 0 || x >= tileMapW || y >= tileMapH || !(this.tileMap[(y * 32) + x] == 0 || this.tileMap[(y * 32) + x] == 9 || this.tileMap[(y * 32) + x] == 2)) {
            return true;
        }
        return false;
    }

    /**
     * True only inside the grid away from row 0 and column 0, and only where renderMap holds a
     * piece, so plain open floor (0) is not an edge.
     */
    public final boolean isEdge(int x, int y) {
        if (x > 0 && y > 0 && x < tileMapW && y < tileMapH && this.renderMap[(y * 32) + x] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only if every cell of the rectangle lies in 1..31 on both axes and has render
     * piece 0; for example a 2 by 2 area at (31, 10) fails because x = 32 is outside. An empty
     * rectangle returns true.
     */
    public final boolean checkAreaForSecret(int x, int y, int w, int h) {
        boolean isSecretBlocked = false;
        for (int checkX = x; checkX < x + w; checkX++) {
            for (int checkY = y; checkY < y + h; checkY++) {
                if (checkX <= 0 || checkY <= 0 || checkX >= tileMapW || checkY >= tileMapH) {
                    isSecretBlocked = true;
                } else {
                    if (getTileRenderMap(checkX, checkY) != 0) {
                        isSecretBlocked = true;
                    }
                    if (this.renderMap[(checkY * 32) + checkX] == 46) {
                        isSecretBlocked = true;
                    }
                }
            }
        }
        if (isSecretBlocked) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isSolid, row 0 and column 0 are read normally here; -1 is returned only outside
     * 0..31.
     */
    public final int getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= tileMapW || y >= tileMapH) {
            return -1;
        }
        return this.tileMap[(y * 32) + x];
    }

    public final int getTileRenderMap(int x, int y) {
        if (x < 0 || y < 0 || x >= tileMapW || y >= tileMapH) {
            return -1;
        }
        return this.renderMap[(y * 32) + x];
    }

    /**
     * Turns every cell holding code t into open floor; the reverse scan order does not change the
     * result.
     */
    public final void clean(int t) {
        for (int cleanY = tileMapH - 1; cleanY >= 0; cleanY--) {
            for (int cleanX = tileMapW - 1; cleanX >= 0; cleanX--) {
                if (this.tileMap[(cleanY * 32) + cleanX] == t) {
                    this.tileMap[(cleanY * 32) + cleanX] = 0;
                }
            }
        }
    }

    /**
     * Gives each code 9 cell render piece 44, the same piece createRenderMap gives plain floor.
     */
    public final void showSecret() {
        for (int x = 0; x < tileMapW; x++) {
            for (int y = 0; y < tileMapH; y++) {
                if (this.tileMap[(y * 32) + x] == 9) {
                    this.renderMap[(y * 32) + x] = 44;
                }
            }
        }
    }

    public final void hideSecret() {
        for (int x = 0; x < tileMapW; x++) {
            for (int y = 0; y < tileMapH; y++) {
                if (this.tileMap[(y * 32) + x] == 9) {
                    this.renderMap[(y * 32) + x] = 0;
                }
            }
        }
    }

    /**
     * Reads only tileMap through isSolid, never renderMap, so the bottom-up scan order does not
     * affect the result.
     */
    public final void createRenderMap() {
        for (int y = tileMapH - 1; y >= 0; y--) {
            for (int x = tileMapW - 1; x >= 0; x--) {
                if (isSolid(x, y)) {
                    this.renderMap[(y * 32) + x] = 0;
                    // A solid cell with no solid side neighbour gets 47; none of the patterns
                    // below can match then, so it keeps 47.
                    if (checkCorners(x, y, false, false, false, false)) {
                        this.renderMap[(y * 32) + x] = 47;
                    }
                    // The eight-neighbour patterns are tried before the four-side ones and the
                    // first match wins; for example all four sides solid with only the
                    // bottom-right diagonal open gives piece 1.
                    if (checkCornersFull(x, y, true, true, true, true, true, true, false, true)) {
                        this.renderMap[(y * 32) + x] = 1;
                    } else if (checkCornersFull(x, y, true, true, true, true, true, true, true, false)) {
                        this.renderMap[(y * 32) + x] = 3;
                    } else if (checkCornersFull(x, y, true, true, true, true, true, false, true, true)) {
                        this.renderMap[(y * 32) + x] = 24;
                    } else if (checkCornersFull(x, y, true, true, true, true, false, true, true, true)) {
                        this.renderMap[(y * 32) + x] = 29;
                    } else if (checkCornersFull(x, y, true, true, true, true, false, true, false, true)) {
                        this.renderMap[(y * 32) + x] = 32;
                    } else if (checkCornersFull(x, y, true, true, true, true, false, false, false, true)) {
                        this.renderMap[(y * 32) + x] = 5;
                    } else if (checkCornersFull(x, y, true, true, true, true, false, false, true, false)) {
                        this.renderMap[(y * 32) + x] = 5;
                    } else if (checkCornersFull(x, y, true, true, true, true, false, true, false, false)) {
                        this.renderMap[(y * 32) + x] = 5;
                    } else if (checkCornersFull(x, y, true, true, true, true, true, true, false, false)) {
                        this.renderMap[(y * 32) + x] = 5;
                    } else if (checkCornersFull(x, y, true, true, true, true, false, true, true, false)) {
                        this.renderMap[(y * 32) + x] = 5;
                    } else if (checkCorners(x, y, true, true, true, false)) {
                        this.renderMap[(y * 32) + x] = 2;
                    } else if (checkCorners(x, y, true, true, false, false)) {
                        this.renderMap[(y * 32) + x] = 9;
                    } else if (checkCorners(x, y, false, true, true, false)) {
                        this.renderMap[(y * 32) + x] = 11;
                    } else if (checkCorners(x, y, true, true, true, false)) {
                        this.renderMap[(y * 32) + x] = 12;
                    } else if (checkCorners(x, y, true, true, false, true)) {
                        this.renderMap[(y * 32) + x] = 16;
                    } else if (checkCorners(x, y, false, true, true, true)) {
                        this.renderMap[(y * 32) + x] = 21;
                    } else if (checkCorners(x, y, true, false, false, true)) {
                        this.renderMap[(y * 32) + x] = 25;
                    } else if (checkCorners(x, y, false, false, true, true)) {
                        this.renderMap[(y * 32) + x] = 27;
                    } else if (checkCorners(x, y, true, false, true, true)) {
                        this.renderMap[(y * 32) + x] = 28;
                    } else if (checkCorners(x, y, false, true, false, true)) {
                        this.renderMap[(y * 32) + x] = 23;
                    } else if (checkCorners(x, y, true, false, true, false)) {
                        this.renderMap[(y * 32) + x] = 6;
                    } else if (checkCorners(x, y, true, false, false, false)) {
                        this.renderMap[(y * 32) + x] = 7;
                    } else if (checkCorners(x, y, false, false, true, false)) {
                        this.renderMap[(y * 32) + x] = 14;
                    } else if (checkCorners(x, y, false, false, false, true)) {
                        this.renderMap[(y * 32) + x] = 15;
                    } else if (checkCorners(x, y, false, true, false, false)) {
                        // A solid cell matching no pattern keeps 0, as with a wall whose eight
                        // neighbours are all solid.
                        this.renderMap[(y * 32) + x] = 31;
                    }
                } else {
                    // Floor starts as 44 and is shaded by walls above and to the left: both solid
                    // gives 10, only above gives 17 or 19 when the top-left is open, and only left
                    // gives 34 or 26 when the top-left is open.
                    this.renderMap[(y * 32) + x] = 44;
                    if (y <= 0 || !isSolid(x, y - 1)) {
                        if (x <= 0 || !isSolid(x - 1, y)) {
                            // Walls only at the top-left diagonal give 18; y or x of 0 leaves 44.
                            if (y > 0 && x > 0 && isSolid(x - 1, y - 1)) {
                                this.renderMap[(y * 32) + x] = 18;
                            }
                        } else {
                            this.renderMap[(y * 32) + x] = 34;
                            // When y is 0 the top-left lies outside the grid, counts as solid, and
                            // the piece stays 34.
                            if (!isSolid(x - 1, y - 1)) {
                                this.renderMap[(y * 32) + x] = 26;
                            }
                        }
                    } else {
                        this.renderMap[(y * 32) + x] = 17;
                        if (x <= 0 || !isSolid(x - 1, y)) {
                            if (x > 0 && y > 0 && !isSolid(x - 1, y - 1)) {
                                this.renderMap[(y * 32) + x] = 19;
                            }
                        } else {
                            this.renderMap[(y * 32) + x] = 10;
                        }
                    }
                }
            }
        }
    }

    /**
     * Neighbours outside the grid count as solid through isSolid, so border cells never index past
     * the arrays.
     */
    public final boolean checkCorners(int x, int y, boolean left, boolean top, boolean right, boolean down) {
        if (isSolid(x + -1, y) == left && isSolid(x + 1, y) == right && isSolid(x, y + -1) == top && isSolid(x, y + 1) == down) {
            return true;
        }
        return false;
    }

    /**
     * The four diagonal flags run clockwise from top-left: tl, tr, br, bl.
     */
    public final boolean checkCornersFull(int x, int y, boolean left, boolean top, boolean right, boolean down, boolean tl, boolean tr, boolean br, boolean bl) {
        if (isSolid(x + -1, y) == left && isSolid(x + 1, y) == right && isSolid(x, y + -1) == top && isSolid(x, y + 1) == down && isSolid(x + -1, y + -1) == tl && isSolid(x + 1, y + -1) == tr && isSolid(x + 1, y + 1) == br && isSolid(x + -1, y + 1) == bl) {
            return true;
        }
        return false;
    }
}
