/*
 * Keeps the placed defence units in a fixed table of int rows and runs them each game tick. Each
 * row of entities holds fourteen fields addressed by the index constants below. A type code from
 * 101 to 116 becomes a table index 0..15 by subtracting 101, which reads the size, sprite and stat
 * tables. initTables and the filling of unitStats must come before resetEntities, which builds the
 * cost and range texts from those stats. addEntity appends rows, and updateEntities handles hover,
 * targeting and firing through GameState, ProjectileManager and EffectManager. drawEntity and
 * drawSelection paint the units, and removeEntity deletes the hovered row by moving the last row
 * into its place. A type 116 unit sets a rally cell that doubles the shot power of flagged units
 * near it.
 */
import javax.microedition.lcdui.Graphics;

public final class Level {

    /**
     * Capacity of the entity table; addEntity returns false once entityCount reaches the number of
     * rows.
     */
    public static int maxEntities;
    /**
     * Number of int fields per entity row; removeEntity copies this many when it moves the last
     * row into a freed one.
     */
    public static int entityFields;
    /**
     * Rows 0..entityCount-1 are live and stay packed, because removeEntity fills any hole with the
     * last row.
     */
    public static int entityCount;
    /**
     * Column indices into an entity row. fieldType holds the type code 101..116, or -1 for an
     * empty row, and every per-type table lookup uses fieldType - 101.
     */
    public static int fieldType;
    /**
     * Pixel position of the unit's top-left corner, equal to the cell coordinate shifted left by
     * GameState.zoomShift; targeting and drawing use the centre, which adds half the unit size.
     */
    public static int pixelX;
    public static int pixelY;
    /**
     * Map cell of the top-left corner; a large unit also covers the cell to the right, the cell
     * below and the diagonal cell.
     */
    public static int cellX;
    public static int cellY;
    /**
     * Targeting range in pixels, copied from the type's statRadius when the row is added.
     */
    public static int radius;
    /**
     * Tick of the last shot; the unit may act again once GameState.tick - timer is at least
     * latency.
     */
    public static int timer;
    public static int latency;
    /**
     * Base damage; every shot passes power * (rallied + 1), so a rallied unit deals double.
     */
    public static int power;
    /**
     * Index of the ProjectileManager slot a beam unit keeps open between ticks, or -1 when it
     * holds none.
     */
    public static int bulletSlot;
    /**
     * Shot kind code passed to ProjectileManager.addSlot, chosen per type in addEntity and 0 for
     * types without a case.
     */
    public static int shotKind;
    /**
     * Direction from GameState.angleTo, written only for the aiming types 103, 109, 112 and 113.
     */
    public static int aimAngle;
    /**
     * GameState.entities index of the target a beam unit last locked onto, or -1; compared each
     * eligible tick to detect a target change.
     */
    public static int targetIndex;
    /**
     * 1 while checkInRange has flagged the unit as near the rally cell, else 0.
     */
    public static int rallied;

    /**
     * Column indices into a unitStats row: range, reload latency, power and cost.
     */
    public static int statRadius;
    public static int statLatency;
    public static int statPower;
    public static int statCost;

    /**
     * Per-type stats indexed by type - 101; read by addEntity, resetEntities and drawSelection, so
     * they must be filled before any of them runs.
     */
    public static int[][] unitStats;
    /**
     * Per-type footprint size: smallSize for a single-cell unit, largeSize for a unit covering 2x2
     * cells. Set by initTables.
     */
    public static short[] unitSizes;
    /**
     * Per-type sprite id passed as the first argument of ProjectileManager.addSlot.
     */
    public static short[] unitSpriteIds;
    /**
     * Per-type tier; initTables writes entries 4..15 only, so types 101..104 keep tier 0.
     */
    public static int[] unitTiers;

    /**
     * Per-type encoded decimal strings of the cost and range stats, rebuilt by resetEntities.
     */
    public static int[][] costTexts;
    public static int[][] rangeTexts;
    public static int[][] entities;

    public static short smallSize;
    public static short largeSize;
    /**
     * Row under the cursor, recomputed on every updateEntities call, or -1 when none.
     * drawSelection(false) and removeEntity index with it directly, so callers must ensure it is
     * not -1.
     */
    public static int hoveredIndex;
    /**
     * Cell of the current rally unit, or -1 on both axes when there is none; checkInRange returns
     * at once when rallyX is -1.
     */
    public static int rallyX;
    public static int rallyY;

    static {
        Level.maxEntities = 100;
        Level.entityFields = 14;
        Level.entityCount = 0;
        Level.fieldType = 0;
        Level.pixelX = 1;
        Level.pixelY = 2;
        Level.cellX = 3;
        Level.cellY = 4;
        Level.radius = 5;
        Level.timer = 6;
        Level.latency = 7;
        Level.power = 8;
        Level.bulletSlot = 9;
        Level.shotKind = 10;
        Level.aimAngle = 11;
        Level.targetIndex = 12;
        Level.rallied = 13;
        Level.statRadius = 0;
        Level.statLatency = 1;
        Level.statPower = 2;
        Level.statCost = 3;
        Level.unitStats = new int[16][5];
        Level.unitSizes = new short[16];
        Level.unitSpriteIds = new short[16];
        Level.unitTiers = new int[16];
        Level.costTexts = new int[16][];
        Level.rangeTexts = new int[16][];
        // Rows start filled with zeros; resetEntities marks them empty with -1 in fieldType.
        Level.entities = new int[Level.maxEntities][Level.entityFields];
        Level.smallSize = 16;
        Level.largeSize = 32;
        Level.hoveredIndex = -1;
        Level.rallyX = -1;
        Level.rallyY = -1;
    }

    /**
     * Fills the size, sprite and tier tables for the 16 types, where index i describes type 101 +
     * i. Index 15, the rally type 116, is large and has sprite id -1.
     */
    public static final void initTables() {
        Level.unitSizes[0] = Level.smallSize;
        Level.unitSizes[1] = Level.largeSize;
        Level.unitSizes[2] = Level.smallSize;
        Level.unitSizes[3] = Level.smallSize;
        Level.unitSizes[4] = Level.smallSize;
        Level.unitSizes[5] = Level.smallSize;
        Level.unitSizes[6] = Level.largeSize;
        Level.unitSizes[7] = Level.smallSize;
        Level.unitSizes[8] = Level.largeSize;
        Level.unitSizes[9] = Level.smallSize;
        Level.unitSizes[10] = Level.largeSize;
        Level.unitSizes[11] = Level.smallSize;
        Level.unitSizes[12] = Level.largeSize;
        Level.unitSizes[13] = Level.smallSize;
        Level.unitSizes[14] = Level.largeSize;
        Level.unitSizes[15] = Level.largeSize;
        Level.unitSpriteIds[0] = 0;
        Level.unitSpriteIds[1] = 1;
        Level.unitSpriteIds[2] = 2;
        Level.unitSpriteIds[3] = 0;
        Level.unitSpriteIds[4] = 3;
        Level.unitSpriteIds[5] = 4;
        Level.unitSpriteIds[6] = 5;
        Level.unitSpriteIds[7] = 6;
        Level.unitSpriteIds[8] = 7;
        Level.unitSpriteIds[9] = 8;
        Level.unitSpriteIds[10] = 9;
        Level.unitSpriteIds[11] = 10;
        Level.unitSpriteIds[12] = 11;
        Level.unitSpriteIds[13] = 12;
        Level.unitSpriteIds[14] = 13;
        Level.unitSpriteIds[15] = -1;
        Level.unitTiers[4] = 1;
        Level.unitTiers[5] = 1;
        Level.unitTiers[6] = 2;
        Level.unitTiers[7] = 2;
        Level.unitTiers[8] = 4;
        Level.unitTiers[9] = 3;
        Level.unitTiers[10] = 5;
        Level.unitTiers[11] = 4;
        Level.unitTiers[12] = 5;
        Level.unitTiers[13] = 4;
        Level.unitTiers[14] = 5;
        Level.unitTiers[15] = 5;
    }

    /**
     * Empties the level by marking every row unused and clearing hover, count and rally cell. It
     * then rebuilds the labels: each one is the decimal string of a stat passed to
     * GameDataLoader.encodeText, so a cost of 25 becomes the text "25". unitStats must already be
     * filled at this point.
     */
    public static final void resetEntities() {
        for (int i = 0; i < Level.entities.length; ++i) {
            // Only fieldType is reset; addEntity rewrites the fields it sets when a row is reused.
            Level.entities[i][Level.fieldType] = -1;
        }
        Level.hoveredIndex = -1;
        Level.entityCount = 0;
        for (int j = 0; j < Level.costTexts.length; ++j) {
            Level.costTexts[j] = GameDataLoader.encodeText("" + Level.unitStats[j][Level.statCost], true);
        }
        for (int k = 0; k < Level.rangeTexts.length; ++k) {
            Level.rangeTexts[k] = GameDataLoader.encodeText("" + Level.unitStats[k][Level.statRadius], true);
        }
        Level.rallyX = -1;
        Level.rallyY = -1;
    }

    /**
     * Runs one game tick for every live row in order: first the hover test against
     * GameState.cursorPos, then targeting and firing once the reload latency has passed. Shots and
     * effects start from the unit centre, which is the pixel position plus half the footprint. For
     * example, a large unit at pixel (64, 32) fires from (80, 48). When several rows match the
     * cursor, the last row checked wins.
     */
    public static final void updateEntities() {
        Level.hoveredIndex = -1;
        for (int i = 0; i < Level.entityCount; ++i) {
            int n;
            // n caches the type code; rows holding -1 are skipped entirely.
            if ((n = Level.entities[i][Level.fieldType]) >= 0) {
                // A large unit covers cells cellX..cellX+1 and cellY..cellY+1, so it is hovered
                // when both cursor offsets are 0 or 1. For example, a unit at (3, 4) with the
                // cursor at (4, 5) gives offsets (1, 1) and matches. Small units, and large units
                // with a negative offset, fall through to the exact-cell test.
                if (Level.unitSizes[Level.entities[i][Level.fieldType]
                        - 101] > Level.smallSize
                        && GameState.cursorPos[0] - Level.entities[i][Level.cellX] >= 0
                        && GameState.cursorPos[1] - Level.entities[i][Level.cellY] >= 0) {
                    if (GameState.cursorPos[0] - Level.entities[i][Level.cellX] < 2
                            && GameState.cursorPos[1] - Level.entities[i][Level.cellY] < 2) {
                        Level.hoveredIndex = i;
                    }
                } else if (GameState.cursorPos[0] == Level.entities[i][Level.cellX]
                        && GameState.cursorPos[1] == Level.entities[i][Level.cellY]) {
                    Level.hoveredIndex = i;
                }
                // Beam types look up their target every tick, even while reloading, so the check
                // below can see a lost or changed target; -1 means nothing is in range.
                int findTarget = -1;
                if (n == 115 || n == 114 || n == 107 || n == 105 || n == 106 || n == 111
                        || n == 110 || n == 102) {
                    findTarget = GameState.findTarget(
                            Level.entities[i][Level.pixelX]
                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                            - 101] >> 1),
                            Level.entities[i][Level.pixelY]
                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                            - 101] >> 1),
                            Level.entities[i][Level.radius]);
                }
                // addEntity sets timer to -100, so a new unit whose latency is at most tick + 100
                // acts at once. Types 104 and 116 match none of the branches below and never fire
                // here.
                if (GameState.tick - Level.entities[i][Level.timer] >= Level.entities[i][Level.latency]) {
                    // Single-shot types fire one projectile per reload and keep no slot. The timer
                    // resets only when a target is found, so an idle unit fires as soon as
                    // something enters range.
                    if (n == 101 || n == 108) {
                        final int findTarget2;
                        if ((findTarget2 = GameState.findTarget(Level.entities[i][Level.pixelX]
                                + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                        - 101] >> 1),
                                Level.entities[i][Level.pixelY]
                                        + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                - 101] >> 1),
                                Level.entities[i][Level.radius])) >= 0) {
                            // Power doubles when rallied is 1; for example, power 12 is sent as
                            // 24. The last argument i is the row index, which removeEntity later
                            // matches against the slot's ownerIndex.
                            ProjectileManager.addSlot(
                                    Level.unitSpriteIds[Level.entities[i][Level.fieldType]
                                            - 101],
                                    Level.entities[i][Level.pixelX]
                                            + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                    - 101] >> 1),
                                    Level.entities[i][Level.pixelY]
                                            + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                    - 101] >> 1),
                                    findTarget2,
                                    Level.entities[i][Level.power] * (Level.entities[i][Level.rallied] + 1),
                                    Level.entities[i][Level.shotKind], 5, 0, i);
                            Level.entities[i][Level.timer] = GameState.tick;
                        }
                    } else if (n == 102 || n == 105 || n == 106 || n == 107 || n == 114
                            || n == 110 || n == 111 || n == 115) {
                        // The held beam is dropped when the locked target differs from this tick's
                        // target, has died, or when nothing is in range.
                        if ((Level.entities[i][Level.targetIndex] != -1
                                && (findTarget != Level.entities[i][Level.targetIndex]
                                        || GameState.entities[Level.entities[i][Level.targetIndex]].dead))
                                || findTarget == -1) {
                            if (Level.entities[i][Level.bulletSlot] != -1) {
                                // Types 110 and 111 also own an effect linked through the slot,
                                // and unlinkEntity clears it while the slot index is still stored.
                                if (Level.entities[i][Level.fieldType] == 110
                                        || Level.entities[i][Level.fieldType] == 111) {
                                    unlinkEntity(i);
                                }
                                // A slot is freed by setting its type to -1; bulletSlot is then
                                // cleared so the open test below can succeed.
                                ProjectileManager.slots[Level.entities[i][Level.bulletSlot]][ProjectileManager.typeIndex] = -1;
                                Level.entities[i][Level.bulletSlot] = -1;
                            }
                        }
                        // A new beam opens only when no slot is held and a target exists, so an
                        // unchanged living target keeps its existing slot.
                        if (Level.entities[i][Level.bulletSlot] == -1 && findTarget != -1) {
                            if (n == 111) {
                                Level.entities[i][Level.bulletSlot] = ProjectileManager.addSlot(
                                        Level.unitSpriteIds[Level.entities[i][Level.fieldType]
                                                - 101],
                                        Level.entities[i][Level.pixelX]
                                                + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                        - 101] >> 1),
                                        Level.entities[i][Level.pixelY]
                                                + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                        - 101] >> 1),
                                        findTarget,
                                        Level.entities[i][Level.power] * (Level.entities[i][Level.rallied] + 1),
                                        Level.entities[i][Level.shotKind], 5, 34, i);
                            } else if (n == 110) {
                                Level.entities[i][Level.bulletSlot] = ProjectileManager.addSlot(
                                        Level.unitSpriteIds[Level.entities[i][Level.fieldType]
                                                - 101],
                                        Level.entities[i][Level.pixelX]
                                                + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                        - 101] >> 1),
                                        Level.entities[i][Level.pixelY]
                                                + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                        - 101] >> 1),
                                        findTarget,
                                        Level.entities[i][Level.power] * (Level.entities[i][Level.rallied] + 1),
                                        Level.entities[i][Level.shotKind], 5, 34, i);
                            } else {
                                Level.entities[i][Level.bulletSlot] = ProjectileManager.addSlot(
                                        Level.unitSpriteIds[Level.entities[i][Level.fieldType]
                                                - 101],
                                        Level.entities[i][Level.pixelX]
                                                + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                        - 101] >> 1),
                                        Level.entities[i][Level.pixelY]
                                                + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                        - 101] >> 1),
                                        findTarget,
                                        Level.entities[i][Level.power] * (Level.entities[i][Level.rallied] + 1),
                                        Level.entities[i][Level.shotKind], 5, 34, i);
                            }
                            // timer resets only when a beam opens; while a beam is held, the
                            // latency test keeps passing every tick and the checks above rerun.
                            Level.entities[i][Level.timer] = GameState.tick;
                        }
                        // Stored on every eligible tick, so the next comparison is made against
                        // this tick's target, including -1.
                        Level.entities[i][Level.targetIndex] = findTarget;
                    } else if (n == 103 || n == 112 || n == 109 || n == 113) {
                        final int findTarget3;
                        if ((findTarget3 = GameState.findTarget(Level.entities[i][Level.pixelX]
                                + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                        - 101] >> 1),
                                Level.entities[i][Level.pixelY]
                                        + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                - 101] >> 1),
                                Level.entities[i][Level.radius])) >= 0) {
                            // angleTo is given the vector from the unit centre to the target's
                            // centre.
                            Level.entities[i][Level.aimAngle] = GameState.angleTo(
                                    GameState.entities[findTarget3].centerX
                                            - (Level.entities[i][Level.pixelX]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1)),
                                    GameState.entities[findTarget3].centerY
                                            - (Level.entities[i][Level.pixelY]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1)));
                            // The final addSlot argument is 34 for types 109 and 113 and 17 for
                            // type 112; types 109 and 113 also add effects 16 and 17 at the unit
                            // centre.
                            switch (Level.entities[i][Level.fieldType]) {
                                case 109: {
                                    ProjectileManager.addSlot(
                                            Level.unitSpriteIds[Level.entities[i][Level.fieldType]
                                                    - 101],
                                            Level.entities[i][Level.pixelX]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            Level.entities[i][Level.pixelY]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            findTarget3,
                                            Level.entities[i][Level.power] * (Level.entities[i][Level.rallied] + 1),
                                            Level.entities[i][Level.shotKind], 5, 34, i);
                                    EffectManager.addEffect(16,
                                            Level.entities[i][Level.pixelX]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            Level.entities[i][Level.pixelY]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            0, false, -1, -1);
                                    break;
                                }
                                case 112: {
                                    ProjectileManager.addSlot(
                                            Level.unitSpriteIds[Level.entities[i][Level.fieldType]
                                                    - 101],
                                            Level.entities[i][Level.pixelX]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            Level.entities[i][Level.pixelY]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            findTarget3,
                                            Level.entities[i][Level.power] * (Level.entities[i][Level.rallied] + 1),
                                            Level.entities[i][Level.shotKind], 5, 17, i);
                                    break;
                                }
                                case 113: {
                                    ProjectileManager.addSlot(
                                            Level.unitSpriteIds[Level.entities[i][Level.fieldType]
                                                    - 101],
                                            Level.entities[i][Level.pixelX]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            Level.entities[i][Level.pixelY]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            findTarget3,
                                            Level.entities[i][Level.power] * (Level.entities[i][Level.rallied] + 1),
                                            Level.entities[i][Level.shotKind], 5, 34, i);
                                    EffectManager.addEffect(17,
                                            Level.entities[i][Level.pixelX]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            Level.entities[i][Level.pixelY]
                                                    + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                            - 101] >> 1),
                                            0, false, -1, -1);
                                    break;
                                }
                            }
                            // Reset whenever a target was found, including for type 103, which
                            // spawns nothing.
                            Level.entities[i][Level.timer] = GameState.tick;
                        }
                    }
                    // timer equals tick only when it was set during this tick, so a rallied unit
                    // shows effect 18 once per shot. The effect runs from the unit centre to the
                    // rally unit's centre, which adds half of unitSizes[15] (largeSize). For
                    // example, with zoomShift 4, rally cell (5, 2) gives (96, 48).
                    if (Level.entities[i][Level.rallied] > 0
                            && Level.entities[i][Level.timer] == GameState.tick) {
                        EffectManager.addEffect(18,
                                Level.entities[i][Level.pixelX]
                                        + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                - 101] >> 1),
                                Level.entities[i][Level.pixelY]
                                        + (Level.unitSizes[Level.entities[i][Level.fieldType]
                                                - 101] >> 1),
                                0, false, (Level.rallyX << GameState.zoomShift) + (Level.unitSizes[15] >> 1),
                                (Level.rallyY << GameState.zoomShift) + (Level.unitSizes[15] >> 1));
                    }
                }
            }
        }
    }

    /**
     * Clears the effect whose index sits in the row's beam slot by setting its type to -1. The row
     * must hold a slot (bulletSlot != -1), and the slot itself is left for the caller to free.
     */
    public static final void unlinkEntity(final int n) {
        EffectManager.effects[ProjectileManager.slots[Level.entities[n][Level.bulletSlot]][ProjectileManager.effectIndex]][EffectManager.typeIndex] = -1;
    }

    /**
     * Sets row n's rallied flag to b (1 or 0) when its cell passes the tests around the rally cell
     * (n2, n3); returns at once when n2 is -1. dx and dy are the unit cell minus the rally cell,
     * and both must be within 2. For small units, with rally cell (5, 5), a unit at (6, 5) gives
     * (1, 0) and passes the first test, and a unit at (7, 6) gives (2, 1) and passes the second.
     * Rows that fail keep their current flag.
     */
    public static final void checkInRange(final int n, final int n2, final int n3, final boolean b) {
        if (n2 == -1) {
            return;
        }
        final int n4 = Level.entities[n][Level.cellX] - n2;
        final int n5 = Level.entities[n][Level.cellY] - n3;
        if (Math.abs(n4) <= 2 && Math.abs(n5) <= 2) {
            if (Level.unitSizes[Level.entities[n][Level.fieldType] - 101] == Level.smallSize) {
                // dx != dy rejects every equal pair of offsets, including (0, 0).
                if (Math.abs(n4) <= 1 && Math.abs(n5) <= 1 && n4 != n5) {
                    Level.entities[n][Level.rallied] = (b ? 1 : 0);
                } else if (n4 <= 2 && n5 <= 2 && n4 >= 0 && n5 >= 0 && n4 != n5) {
                    Level.entities[n][Level.rallied] = (b ? 1 : 0);
                }
            } else if (Math.abs(n4) == 2 && (n5 == -1 || n5 == 0 || n5 == 1) && n4 != n5) {
                Level.entities[n][Level.rallied] = (b ? 1 : 0);
            } else if (Math.abs(n5) == 2 && (n4 == -1 || n4 == 0 || n4 == 1) && n4 != n5) {
                Level.entities[n][Level.rallied] = (b ? 1 : 0);
            }
        }
    }

    /**
     * Runs checkInRange with rally cell (n, n2) on every live row. removeEntity calls it with b
     * false to drop the bonus around a rally unit that is being removed.
     */
    public static final void checkAllInRange(final int n, final int n2, final boolean b) {
        for (int i = 0; i < Level.entityCount; ++i) {
            checkInRange(i, n, n2, b);
        }
    }

    /**
     * Appends a unit of type n (101..116) at top-left cell (n2, n3). It returns false and changes
     * nothing when all rows are used. Range, latency and power are copied from unitStats[n - 101].
     * No map cells are written here, though removeEntity clears them.
     */
    public static final boolean addEntity(final int n, final int n2, final int n3) {
        if (Level.entityCount >= Level.entities.length) {
            return false;
        }
        Level.entities[Level.entityCount][Level.fieldType] = n;
        Level.entities[Level.entityCount][Level.pixelX] = n2 << GameState.zoomShift;
        Level.entities[Level.entityCount][Level.pixelY] = n3 << GameState.zoomShift;
        Level.entities[Level.entityCount][Level.cellX] = n2;
        Level.entities[Level.entityCount][Level.cellY] = n3;
        Level.entities[Level.entityCount][Level.radius] = Level.unitStats[n - 101][Level.statRadius];
        // -100 lets the first shot happen without waiting a full latency from tick 0.
        Level.entities[Level.entityCount][Level.timer] = -100;
        Level.entities[Level.entityCount][Level.latency] = Level.unitStats[n - 101][Level.statLatency];
        Level.entities[Level.entityCount][Level.power] = Level.unitStats[n - 101][Level.statPower];
        Level.entities[Level.entityCount][Level.bulletSlot] = -1;
        Level.entities[Level.entityCount][Level.targetIndex] = -1;
        Level.entities[Level.entityCount][Level.rallied] = 0;
        Level.entities[Level.entityCount][Level.shotKind] = 0;
        switch (n) {
            case 105:
            case 106:
            case 107:
            case 108:
            case 109: {
                Level.entities[Level.entityCount][Level.shotKind] = 10;
                break;
            }
            case 110: {
                Level.entities[Level.entityCount][Level.shotKind] = 5;
                break;
            }
            case 111: {
                Level.entities[Level.entityCount][Level.shotKind] = 6;
                break;
            }
            case 112:
            case 113: {
                Level.entities[Level.entityCount][Level.shotKind] = 3;
                break;
            }
            case 114:
            case 115: {
                Level.entities[Level.entityCount][Level.shotKind] = 4;
                break;
            }
            // A type 116 unit becomes the rally point and replaces any previous one; only the new
            // row is checked against it below.
            case 116: {
                Level.rallyX = n2;
                Level.rallyY = n3;
                break;
            }
        }
        // The new row gets the rally bonus if it lies near the current rally cell. This must run
        // before the count increases, because the row being filled is at index entityCount.
        checkInRange(Level.entityCount, Level.rallyX, Level.rallyY, true);
        ++Level.entityCount;
        return true;
    }

    /**
     * Paints one unit. When n2 and n3 are both -1, the position and type come from row n;
     * otherwise the given pixel position and type n4 are drawn, and n may be negative. Coordinates
     * are used as given, with no camera offset. Types 101..104 and any negative type paint no
     * sprite.
     */
    public static final void drawEntity(final Graphics graphics, final int n, int n2, int n3, int n4) {
        if (n2 == -1 && n3 == -1) {
            n2 = Level.entities[n][Level.pixelX];
            n3 = Level.entities[n][Level.pixelY];
            n4 = Level.entities[n][Level.fieldType];
        }
        if (n4 >= 0) {
            // arrowSprite is shared across types, so its frame is set before each paint: frames 0
            // to 5 serve types 105, 106, 108, 110, 112 and 114.
            if (n4 == 105) {
                GameState.arrowSprite.frame = 0;
                GameState.arrowSprite.setPosition(n2, n3);
                GameState.arrowSprite.paint(graphics);
            } else if (n4 == 106) {
                GameState.arrowSprite.frame = 1;
                GameState.arrowSprite.setPosition(n2, n3);
                GameState.arrowSprite.paint(graphics);
            } else if (n4 == 107) {
                GameState.baseSprite.setPosition(n2, n3);
                GameState.baseSprite.paint(graphics);
                GameState.topSprite.setPosition(n2, n3);
                GameState.topSprite.paint(graphics);
            } else if (n4 == 108) {
                GameState.arrowSprite.frame = 2;
                GameState.arrowSprite.setPosition(n2, n3);
                GameState.arrowSprite.paint(graphics);
            } else if (n4 == 110) {
                GameState.arrowSprite.frame = 3;
                GameState.arrowSprite.setPosition(n2, n3);
                GameState.arrowSprite.paint(graphics);
            } else if (n4 == 112) {
                GameState.arrowSprite.frame = 4;
                GameState.arrowSprite.setPosition(n2, n3);
                GameState.arrowSprite.paint(graphics);
            } else if (n4 == 114) {
                GameState.arrowSprite.frame = 5;
                GameState.arrowSprite.setPosition(n2, n3);
                GameState.arrowSprite.paint(graphics);
            } else if (n4 == 109) {
                GameState.baseSprite.setPosition(n2, n3);
                GameState.baseSprite.paint(graphics);
                GameState.bombSprite.setPosition(n2, n3);
                GameState.bombSprite.paint(graphics);
            } else if (n4 == 115) {
                GameState.baseSprite.setPosition(n2, n3);
                GameState.baseSprite.paint(graphics);
                GameState.iceSprite.setPosition(n2, n3);
                GameState.iceSprite.paint(graphics);
            } else if (n4 == 113) {
                GameState.baseSprite.setPosition(n2, n3);
                GameState.baseSprite.paint(graphics);
                GameState.fireSprite.setPosition(n2, n3);
                GameState.fireSprite.paint(graphics);
            } else if (n4 == 111) {
                GameState.baseSprite.setPosition(n2, n3);
                GameState.baseSprite.paint(graphics);
                GameState.poisonSprite.setPosition(n2, n3);
                GameState.poisonSprite.paint(graphics);
            } else if (n4 == 116) {
                GameState.baseSprite.setPosition(n2, n3);
                GameState.baseSprite.paint(graphics);
                GameState.laserSprite.setPosition(n2, n3);
                GameState.laserSprite.paint(graphics);
            }
            // Rallied rows get a flashing outline whose grey level indexes GameEngine.palette at
            // tick * 32, wrapped by the palette length. The outline uses row n's own size, not the
            // size of n4.
            if (n >= 0 && Level.entities[n][Level.rallied] > 0) {
                final short n5 = GameEngine.palette[(GameState.tick << 5) % GameEngine.palette.length];
                graphics.setColor(n5, n5, n5);
                graphics.drawRect(n2, n3,
                        Level.unitSizes[Level.entities[n][Level.fieldType] - 101],
                        Level.unitSizes[Level.entities[n][Level.fieldType] - 101]);
            }
        }
    }

    /**
     * Draws a range circle in a grey level taken from GameEngine.palette, stepping 16 entries per
     * tick. With b false it rings the hovered row, so hoveredIndex must be 0 or more. With b true
     * it previews the selected type at the cursor cell. drawArc takes the top-left of the bounding
     * box: for example, centre (80, 48), radius 40 and camera (0, 0) give a box at (40, 8) of 80
     * by 80.
     */
    public static final void drawSelection(final Graphics graphics, final boolean b) {
        final short n = GameEngine.palette[(GameState.tick << 4) % GameEngine.palette.length];
        graphics.setColor(n, n, n);
        if (!b) {
            graphics.drawArc(Level.entities[Level.hoveredIndex][Level.pixelX]
                    + (Level.unitSizes[Level.entities[Level.hoveredIndex][Level.fieldType]
                            - 101] >> 1)
                    - Level.entities[Level.hoveredIndex][Level.radius] - GameState.cameraX,
                    Level.entities[Level.hoveredIndex][Level.pixelY]
                            + (Level.unitSizes[Level.entities[Level.hoveredIndex][Level.fieldType]
                                    - 101] >> 1)
                            - Level.entities[Level.hoveredIndex][Level.radius] - GameState.cameraY,
                    Level.entities[Level.hoveredIndex][Level.radius] << 1,
                    Level.entities[Level.hoveredIndex][Level.radius] << 1, 0, 360);
        } else {
            // n2 is a table index (type - 101), and the radius comes from unitStats because the
            // previewed unit has no row yet.
            final int n2 = GameState.selectedTypes[GameState.selectedIndex] - 101;
            graphics.drawArc(
                    (GameState.cursorPos[0] << GameState.zoomShift) + (Level.unitSizes[n2] >> 1)
                            - Level.unitStats[n2][Level.statRadius] - GameState.cameraX,
                    (GameState.cursorPos[1] << GameState.zoomShift) + (Level.unitSizes[n2] >> 1)
                            - Level.unitStats[n2][Level.statRadius] - GameState.cameraY,
                    Level.unitStats[n2][Level.statRadius] << 1,
                    Level.unitStats[n2][Level.statRadius] << 1, 0, 360);
        }
    }

    /**
     * Deletes the hovered row and returns its type code; hoveredIndex must be 0 or more. It clears
     * the unit from GameState.mapCells, frees its beam slot and any linked effect, and drops the
     * rally bonus if the unit was the rally point. It then fills the hole with the last row so
     * rows stay packed, and leaves hoveredIndex at -1.
     */
    public static final int removeEntity() {
        final int n = Level.entities[Level.hoveredIndex][Level.cellX];
        final int n2 = Level.entities[Level.hoveredIndex][Level.cellY];
        final int n3 = Level.entities[Level.hoveredIndex][Level.fieldType];
        final short n4 = Level.unitSizes[n3 - 101];
        // Each covered cell drops by type << 8; for example, type 107 subtracts 27392. Cells are
        // row-major with width GameState.mapWidth, and a large unit clears all four of its cells.
        GameState.mapCells[n2 * GameState.mapWidth + n] -= n3 << 8;
        if (n4 == Level.largeSize) {
            GameState.mapCells[n2 * GameState.mapWidth + n + 1] -= n3 << 8;
            GameState.mapCells[(n2 + 1) * GameState.mapWidth + n] -= n3 << 8;
            GameState.mapCells[(n2 + 1) * GameState.mapWidth + n + 1] -= n3 << 8;
            // Removing a large unit sets that type's largeAvailable entry back to true.
            GameState.largeAvailable[n3 - 101] = true;
        }
        if (Level.entities[Level.hoveredIndex][Level.bulletSlot] != -1) {
            final int n9;
            // Slots of type 8 or 9 carry a linked effect, which is cleared before the slot itself
            // is freed.
            if ((n9 = ProjectileManager.slots[Level.entities[Level.hoveredIndex][Level.bulletSlot]][ProjectileManager.typeIndex]) == 9
                    || n9 == 8) {
                EffectManager.effects[ProjectileManager.slots[Level.entities[Level.hoveredIndex][Level.bulletSlot]][ProjectileManager.effectIndex]][EffectManager.typeIndex] = -1;
            }
            ProjectileManager.slots[Level.entities[Level.hoveredIndex][Level.bulletSlot]][ProjectileManager.typeIndex] = -1;
        }
        // Runs before any row moves and before the count drops, so every live row near the old
        // rally cell is unflagged.
        if (Level.entities[Level.hoveredIndex][Level.fieldType] == 116) {
            checkAllInRange(Level.entities[Level.hoveredIndex][Level.cellX], Level.entities[Level.hoveredIndex][Level.cellY],
                    false);
            Level.rallyX = -1;
            Level.rallyY = -1;
        }
        Level.entities[Level.hoveredIndex][Level.fieldType] = -1;
        // The last row is copied into the hole. A moved beam unit's slot may still name the old
        // last index as its owner, so that owner is repointed. When the removed row was last, only
        // the count drops.
        if (Level.hoveredIndex != Level.entityCount - 1) {
            for (int i = 0; i < Level.entityFields; ++i) {
                Level.entities[Level.hoveredIndex][i] = Level.entities[Level.entityCount - 1][i];
            }
            Level.entities[Level.entityCount - 1][Level.fieldType] = -1;
            if (Level.entities[Level.hoveredIndex][Level.bulletSlot] != -1
                    && ProjectileManager.slots[Level.entities[Level.hoveredIndex][Level.bulletSlot]][ProjectileManager.ownerIndex] == Level.entityCount - 1) {
                ProjectileManager.slots[Level.entities[Level.hoveredIndex][Level.bulletSlot]][ProjectileManager.ownerIndex] = Level.hoveredIndex;
            }
        }
        --Level.entityCount;
        Level.hoveredIndex = -1;
        return n3;
    }
}
