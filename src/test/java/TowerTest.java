/*
 * Tests of towers built on level 0 with hand-made creeps: building, refusals, selling, the rally
 * boost, damage factors per kind of shot, area hits and beam effects. Most tests run the level
 * frame by frame through updateLevel.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class TowerTest {

    /**
     * Every test starts from a freshly loaded level 0 with the spawn timer pushed far out, so only
     * the creeps a test adds appear.
     */
    @Before
    public void level1WithoutWaves() {
        GameState.loadLevel(0);
        GameState.spawnTimer = 100000;
    }

    /**
     * Moves the cursor to a cell and updates the entities, which is how the tests pick the tower
     * sellTower then sells.
     */
    static void hover(int x, int y) {
        GameState.cursorPos[0] = x;
        GameState.cursorPos[1] = y;
        Level.updateEntities();
    }

    @Test
    public void builtTowerKillsACreepAndItsValueIsPaid() {
        // Type 108 costs 60 of the 300 starting credits, and the kill pays 5.
        assertTrue(GameState.buildTower(108, 5, 3));
        assertEquals(300 - 60, GameState.credits);
        GameState.addCreep(0);
        Creep creep = GameState.entities[0];
        for (int i = 0; i < 400 && !creep.dead; i++) {
            GameState.updateLevel();
        }
        assertTrue(creep.dead);
        assertTrue("killed, not through", creep.hitpoints <= 0);
        assertEquals(300 - 60 + 5, GameState.credits);
    }

    @Test
    public void buildIsRefusedWithoutCreditsOnATakenCellAndOffTheMap() {
        GameState.credits = 10;
        assertFalse("credits", GameState.buildTower(105, 5, 3));
        GameState.credits = 1000;
        // Cell (4, 3) lies on path 0.
        assertFalse("path", GameState.buildTower(105, 4, 3));
        assertTrue(GameState.buildTower(105, 5, 3));
        assertFalse("tower", GameState.buildTower(106, 5, 3));
        // Type 107 covers more than one cell, so at (4, 2) it would overlap the tower at (5, 3).
        assertFalse("large on a tower", GameState.buildTower(107, 4, 2));
        assertFalse("off the map", GameState.buildTower(107, 19, 10));
        assertTrue(GameState.buildTower(107, 6, 5));
        // A second 107 is refused even on a free spot.
        assertFalse("large once", GameState.buildTower(107, 9, 5));
        // Type 105 costs 50 and type 107 costs 150.
        assertEquals(1000 - 50 - 150, GameState.credits);
        assertEquals(2, Level.entityCount);
    }

    @Test
    public void sellingRefundsHalfAndFreesTheCells() {
        GameState.buildTower(107, 6, 5);
        // The large tower at (6, 5) also covers (7, 6), so hovering there picks it.
        hover(7, 6);
        GameState.sellTower();
        // Selling refunds half of 150, which is 75.
        assertEquals(300 - 150 + 75, GameState.credits);
        assertEquals(0, Level.entityCount);
        assertTrue(GameState.isFree(6, 5) && GameState.isFree(7, 6));
        assertTrue("large one again", GameState.buildTower(107, 6, 5));
    }

    @Test
    public void rallyTowerBoostsItsNeighboursUntilSold() {
        GameState.credits = 1000;
        GameState.buildTower(105, 5, 5);
        GameState.buildTower(116, 6, 5);
        GameState.buildTower(106, 8, 6);
        GameState.buildTower(114, 5, 9);
        // The rally tower at (6, 5) boosts towers 0 and 2, while tower 3 at (5, 9) lies out of its
        // reach.
        assertEquals(1, Level.entities[0][Level.rallied]);
        assertEquals(1, Level.entities[2][Level.rallied]);
        assertEquals("too far", 0, Level.entities[3][Level.rallied]);

        hover(6, 5);
        GameState.sellTower();
        for (int i = 0; i < Level.entityCount; i++) {
            assertEquals(0, Level.entities[i][Level.rallied]);
        }
    }

    @Test
    public void creepTypeDamageFactorsApplyByKindOfShot() {
        GameState.addCreep(1);
        Creep creep = GameState.entities[0];
        // A type 1 creep starts with 40 hitpoints; the second argument is the kind of shot, and
        // the creep type's factor scales the damage.
        creep.hit(10, 3);
        assertEquals("area, aDamage 50", 40 - 5, creep.hitpoints);
        creep.hit(10, 4);
        assertEquals("ice, iDamage 150", 35 - 15, creep.hitpoints);
        creep.hit(10, 10);
        assertEquals("ground, gDamage 100", 20 - 10, creep.hitpoints);
        creep.hit(10, 6);
        // 10 left after three hits, so the full 10 from lightning kills it and pays 5.
        assertTrue("lightning, lDamage 100", creep.dead);
        assertEquals(300 + 5, GameState.credits);
    }

    @Test
    public void areaShotHitsTheCreepsAroundItsTarget() {
        GameState.buildTower(112, 5, 3);
        GameState.addCreep(0);
        GameState.addCreep(0);
        GameState.addCreep(0);
        for (int i = 0; i < 100 && GameState.entities[0].hitpoints == 60; i++) {
            GameState.updateLevel();
        }
        // The target takes 15, the next creep on the same path takes 7, and creep 1 on the other
        // path takes nothing.
        assertEquals(60 - 15, GameState.entities[0].hitpoints);
        assertEquals(60 - 7, GameState.entities[2].hitpoints);
        assertEquals("on the other path", 60, GameState.entities[1].hitpoints);
    }

    @Test
    public void towerOfType102FiresOnACreepInRange() {
        // Replaces the stats of type 102 with a five-value row before building it.
        Level.unitStats[102 - 101] = new int[] { 64, 10, 1, 0, 0 };
        assertTrue(GameState.buildTower(102, 6, 5));
        GameState.addCreep(0);
        for (int i = 0; i < 400 && GameState.entities[0].hitpoints == 60; i++) {
            GameState.updateLevel();
        }
        assertTrue(GameState.entities[0].hitpoints < 60);
    }

    @Test
    public void towerBuiltWhereOneWasSoldShootsItsOwnKind() {
        GameState.buildTower(112, 5, 3);
        hover(5, 3);
        GameState.sellTower();
        Level.unitStats[101 - 101] = new int[] { 48, 10, 4, 0, 0 };
        assertTrue(GameState.buildTower(101, 5, 3));
        GameState.addCreep(1);
        for (int i = 0; i < 400 && GameState.entities[0].hitpoints == 40; i++) {
            GameState.updateLevel();
        }
        // The new tower hits for 4 as a ground shot, not with the sold area tower's kind.
        assertEquals("ground, not area", 40 - 4, GameState.entities[0].hitpoints);
    }

    @Test
    public void beamStaysOnItsTowerWhenAnotherIsSold() {
        GameState.credits = 1000;
        GameState.buildTower(105, 5, 3);
        GameState.buildTower(111, 6, 5);
        GameState.addCreep(0);
        // Waits until tower 1 has a bullet slot in use.
        for (int i = 0; i < 400 && Level.entities[1][Level.bulletSlot] == -1; i++) {
            GameState.updateLevel();
        }
        hover(5, 3);
        GameState.sellTower();
        GameState.buildTower(106, 5, 3);
        GameState.updateLevel();
        int link = ProjectileManager.slots[Level.entities[0][Level.bulletSlot]][ProjectileManager.effectIndex];
        // The beam's origin, shifted down by 8, stays at the x of tower 1 in column 6, that is 6 ×
        // 16 + 16 = 112.
        assertEquals((6 << 4) + 16, EffectManager.effects[link][EffectManager.originXIndex] >> 8);
    }
}
