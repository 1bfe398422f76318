/*
 * Plays one headless MIDlet through stage 1 by pressing keys and polling shared statics: walking,
 * cell changes, strikes and spells, monster attacks, items, the game menu, pausing and game over.
 * JUnit runs the tests in name order against a single game started once, so each test inherits the
 * state the previous one left behind. The order matters: b2 saves level 2, which f4 and j read
 * back, and f1 needs the four-item inventory that e3 leaves. The helpers work out pixel positions,
 * find open floor and pull one monster of a chosen kind onto the wizard while killing the rest.
 */
import static org.junit.Assert.*;

import java.util.ArrayDeque;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's jobs in stage 1, driven through the keys of one MIDlet started headless. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Re-read from GameScreen before every test, so the helpers always use the object the game
     * currently holds.
     */
    static Wizard player;

    @BeforeClass
    public static void start() {
        // Runs once for the whole class, so every test plays in this same new game.
        Phone.startAtMenu();
        Phone.newGame();
    }

    @Before
    public void fullHealth() {
        // Every test starts at full hp and mp, so its own damage and mana checks start from the
        // maxima.
        player = GameScreen.player;
        player.hp = player.maxHp;
        player.mp = player.maxMp;
    }

    static int x() {
        // Gives the wizard's position in pixels: 16 per tile plus the offset inside the tile. For
        // example, tile 5 with offset 8 gives 88. This lets a move inside one tile still show a
        // direction.
        return player.tileX * 16 + player.offsetX;
    }

    static int y() {
        return player.tileY * 16 + player.offsetY;
    }

    static int targetsLeft() throws Exception {
        // The field is private and static, so it is read by reflection, with null as the instance.
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("targetsLeft");
        field.setAccessible(true);
        return field.getInt(null);
    }

    static boolean floor(int x, int y) {
        // The tests treat tile codes above 2 as walkable and 0 to 2 as blocking; mapTiles is
        // indexed [x][y] on a 30 by 30 grid.
        return GameScreen.mapTiles[x][y] > 2;
    }

    /** Puts the wizard in the middle of a floor tile with floor all around it. */
    static void placeInTheOpen() {
        // The scan covers 3 to 26, so the checked neighbours stay within 2 to 27 and never reach
        // the edge tiles that lead to the next cell.
        for (int x = 3; x < 27; x++) {
            for (int y = 3; y < 27; y++) {
                boolean open = true;
                for (int d = 0; d < 9; d++) {
                    // d runs over a 3 by 3 block around (x, y): d%3-1 and d/3-1 each give -1, 0 or
                    // 1. For example, d=5 checks (x+1, y).
                    open &= floor(x + d % 3 - 1, y + d / 3 - 1);
                }
                if (open) {
                    place(x, y);
                    return;
                }
            }
        }
        fail("no open floor");
    }

    static void place(int x, int y) {
        player.tileX = x;
        player.tileY = y;
        // An offset of 8 is half of a 16-pixel tile, which puts him at the tile's centre; the
        // pause lets the game loop run on the new position.
        player.offsetX = 8;
        player.offsetY = 8;
        Phone.pause(100);
    }

    /** A living monster of the cell of the given kind (1 melee, 2 whisp, 3 shooter), put on the wizard's tile, the others gone. */
    static Entity meet(int kind) {
        // Makes up to 100 rounds, each scanning the actors for a living one of the kind; b2 shows
        // that state -100 marks a dead monster.
        for (int tries = 0; tries < 100; tries++) {
            for (int i = 0; i < GameScreen.actors.length; i++) {
                Entity monster = GameScreen.actors[i];
                if (monster.type == kind && monster.state != -100) {
                    Phone.toWizard(monster);
                    for (int j = 0; j < GameScreen.actors.length; j++) {
                        if (j != i) {
                            // Every other actor is set to 0 hp, so only the returned monster can
                            // act on the wizard.
                            GameScreen.actors[j].hp = 0;
                        }
                    }
                    Phone.pause(200);
                    return monster;
                }
            }
            // When no monster of the kind is found, the current cell is told it has 3 monsters
            // left and is respawned before the next round.
            GameScreen.monstersLeft[GameScreen.mapX][GameScreen.mapY] = 3;
            GameScreen.spawnActors();
            Phone.pause(100);
        }
        throw new AssertionError("no monster of kind " + kind);
    }

    static void strike(Entity monster) {
        int hp = monster.hp;
        // 53 is the MIDP code of key 5, the strike. The wait ends once the monster has lost hp and
        // the wizard is back in state 0.
        Phone.press(53);
        Phone.waitFor(2000, () -> monster.hp < hp && player.state == 0);
    }

    @Test
    public void a1_theEightDirectionsWalk() {
        // Each row holds a key code, then the expected sign of the change in x and in y. The digit
        // keys 1 to 9 are codes 49 to 57; for example, key 2 (50) must lower both x and y.
        int[][] keys = {{49, -1, 0}, {50, -1, -1}, {51, 0, -1}, {52, -1, 1}, {54, 1, -1}, {55, 0, 1}, {56, 1, 1}, {57, 1, 0},
            {MainCanvas.upKey, -1, -1}, {MainCanvas.leftKey, -1, 1}, {MainCanvas.rightKey, 1, -1}, {MainCanvas.downKey, 1, 1}};
        for (int[] key : keys) {
            placeInTheOpen();
            int x = x(), y = y();
            Phone.hold(key[0], 100);
            // Only the sign of each change is compared, so the test does not depend on walking
            // speed.
            assertEquals("key " + key[0], key[1], Integer.signum(x() - x));
            assertEquals("key " + key[0], key[2], Integer.signum(y() - y));
        }
    }

    @Test
    public void a2_aWallStopsHim() {
        for (int x = 3; x < 27; x++) {
            for (int y = 3; y < 27; y++) {
                // This looks for a floor tile with a wall to its east; a1 shows that key 9 (57)
                // moves toward +x.
                if (floor(x, y) && !floor(x + 1, y)) {
                    place(x, y);
                    Phone.hold(57, 400);
                    assertEquals(x, player.tileX);
                    // He must stay in the same tile and not reach the tile's far edge.
                    assertTrue(player.offsetX < 16);
                    return;
                }
            }
        }
        fail("no wall");
    }

    @Test
    public void a3_throughADoorTheNextCellLoads() throws Exception {
        // A key of 0 means no exit has been found yet, and the loop stops once one is set. An exit
        // is a floor tile on an edge (column or row 1 or 28) next to floor; he is put just inside
        // and walks out with the key for that direction.
        int key = 0;
        for (int r = 3; r < 27 && key == 0; r++) {
            if (floor(28, r) && floor(27, r)) {
                place(27, r);
                key = 57;
            } else if (floor(1, r) && floor(2, r)) {
                place(2, r);
                key = 49;
            } else if (floor(r, 28) && floor(r, 27)) {
                place(r, 27);
                key = 55;
            } else if (floor(r, 1) && floor(r, 2)) {
                place(r, 2);
                key = 51;
            }
        }
        // The cell index mapX*3+mapY runs 0 to 8, so a change in it shows that another cell
        // loaded; the array identity check shows the actors were rebuilt.
        int cell = GameScreen.mapX * 3 + GameScreen.mapY;
        Entity[] actors = GameScreen.actors;
        Phone.hold(key, 600);
        assertTrue(GameScreen.mapX * 3 + GameScreen.mapY != cell);
        assertNotSame(actors, GameScreen.actors);
        // The cell's record holds 900 tile bytes, with i = x*30 + y. For example, i=61 is x=2,
        // y=1. Each byte's floor test must match the loaded mapTiles.
        byte[] record = RecordStore.openRecordStore("map" + GameScreen.mapX + GameScreen.mapY, false).getRecord(1);
        for (int i = 0; i < 900; i++) {
            assertEquals(record[i] > 2, floor(i / 30, i % 30));
        }
        assertTrue(floor(player.tileX, player.tileY));
    }

    @Test
    public void b1_strikesAlternateTheWeaponsAndStun() {
        placeInTheOpen();
        Entity monster = meet(1);
        // The huge rest time keeps the monster from acting, and 500 hp lets it survive both
        // strikes.
        monster.restTimer = monster.restTime = 100000;
        monster.hp = monster.maxHp = 500;
        Phone.waitFor(2000, () -> monster.state != 1);
        for (int i = 0; i < 2; i++) {
            // Each strike must flip Wizard.alternate, which switches between the two weapons, and
            // leave the monster in state -1.
            boolean second = Wizard.alternate;
            strike(monster);
            assertTrue(second != Wizard.alternate);
            assertEquals("stunned", -1, monster.state);
            Phone.pause(400);
        }
    }

    @Test
    public void b2_aKillGivesExperienceAndTheThresholdALevel() throws Exception {
        placeInTheOpen();
        Entity monster = meet(1);
        // With 1 hp, one strike kills it. At level 1 a kill gives 100 - 11 = 89 experience,
        // matching the formula used in h5.
        monster.hp = 1;
        int exp = player.experience;
        strike(monster);
        Phone.pause(150);
        assertEquals(-100, monster.state);
        assertEquals(5, MainCanvas.currentTrack);
        assertEquals(exp + 100 - 11, player.experience);
        Entity next = meet(1);
        next.hp = 1;
        // Starting from 999, the 89 points cross the threshold of 1000. Level 2 then starts
        // experience again from 0 and brings 125 max hp, 40 max mp and 2 spell points.
        player.experience = 999;
        strike(next);
        assertEquals(2, player.level);
        assertEquals(0, player.experience);
        assertEquals("Level up!", player.message);
        assertEquals(125, player.maxHp);
        assertEquals(40, player.maxMp);
        assertEquals(2, Wizard.spellPoints);
        assertEquals(7, MainCanvas.currentTrack);
        // The saved player record must hold the new level in byte 4, which f4 and j rely on later.
        assertEquals("saved", 2, RecordStore.openRecordStore("anito_player", false).getRecord(1)[4]);
    }

    @Test
    public void c1_tooLittleManaCastsNothing() {
        // One mana point is too little for the area spell on key * (42); the wizard stays idle and
        // track 6 plays.
        player.mp = 1;
        Phone.press(42);
        assertEquals("Not enough mana", player.message);
        assertTrue(player.mp >= 1);
        assertEquals(0, player.state);
        assertEquals(6, MainCanvas.currentTrack);
    }

    /** Casts a spell on a monster on the wizard's tile; returns the monster's loss. */
    static int cast(int key, int state, int cost) {
        placeInTheOpen();
        Entity monster = meet(1);
        monster.restTimer = 100000;
        // 900 hp keeps the target alive, so the returned loss is the spell's damage alone.
        monster.hp = monster.maxHp = 900;
        int mp = player.mp;
        Phone.press(key);
        Phone.waitFor(1000, () -> player.state == state);
        // The mana must have dropped by at least the cost, with one point of slack.
        assertTrue(player.mp <= mp - cost + 1);
        Phone.waitFor(3000, () -> player.state == 0);
        return 900 - monster.hp;
    }

    @Test
    public void c2_theThreeSpellsCostStartCooldownsAndHurt() {
        // Key * (42) is the area spell, key 0 (48) the bolt and key # (35) the channel; they put
        // the wizard in states 3, 4 and 5.
        assertTrue(cast(42, 3, Wizard.areaCost) > 0);
        assertTrue(Wizard.areaCooldownTimer > 0);
        assertTrue(cast(48, 4, Wizard.boltCost) > 0);
        assertTrue(Wizard.boltCooldownTimer > 0);
        assertTrue(cast(35, 5, Wizard.channelCost) > 0);
        assertTrue(Wizard.channelCooldownTimer > 0);
    }

    static int hurtBy(int kind) {
        placeInTheOpen();
        Entity monster = meet(kind);
        // A rest timer of 0 lets the monster act at once; after the first hp loss it is killed, so
        // it can hurt no later check.
        monster.restTimer = 0;
        int hp = player.hp;
        Phone.waitFor(8000, () -> player.hp < hp);
        monster.hp = 0;
        return hp - player.hp;
    }

    @Test
    public void d1_theMeleeMonsterTheShooterAndTheWhispHurt() {
        int melee = hurtBy(1);
        // Each kind's loss must fall in its range: melee 5 to 10, the shooter 2 to 6, and the
        // whisp exactly 1.
        assertTrue(melee >= 5 && melee <= 10);
        int shot = hurtBy(3);
        assertTrue(shot >= 2 && shot <= 6);
        assertEquals(1, hurtBy(2));
    }

    @Test
    public void d2_aWhispExplodesNextToTheWizard() {
        placeInTheOpen();
        Entity whisp = meet(2);
        whisp.hp = 1;
        // Setting alternate to false fixes which weapon the next strike uses.
        Wizard.alternate = false;
        int hp = player.hp;
        Phone.press(53);
        Phone.waitFor(2000, () -> whisp.hp == 0);
        // Killing a whisp standing on the wizard's tile must cost him at least 25 hp.
        assertTrue(hp - player.hp >= 25);
    }

    @Test
    public void d3_aStatusEffectTakesHoldAndWearsOff() {
        placeInTheOpen();
        Entity monster = meet(1);
        // A chance of 100 makes the monster's hits apply status 3; once it takes hold, the monster
        // is killed.
        monster.statusChances[3] = 100;
        Phone.waitFor(8000, () -> player.statusTimers[3] > 0);
        monster.hp = 0;
        assertTrue(player.statusTimers[3] <= GameScreen.statusDurations[3]);
        placeInTheOpen();
        int x = x();
        Phone.hold(57, 200);
        // While status 3 lasts, holding key 9 must not move him; once its timer reaches 0, the
        // same key moves him again.
        assertEquals("frozen", x, x());
        Phone.waitFor(4000, () -> player.statusTimers[3] == 0);
        Phone.hold(57, 100);
        assertTrue(x() > x);
        // a resistance of 15 from an accessory keeps the boss's status off now and then
        Wizard.resistances[1] = 15;
        int resisted = 0;
        for (int i = 0; i < 200; i++) {
            // Each try starts from a cleared timer, so a timer still at 0 after applyStatus counts
            // as resisted.
            player.statusTimers[0] = 0;
            GameScreen.applyStatus(0, player);
            resisted += player.statusTimers[0] == 0 ? 1 : 0;
        }
        Wizard.resistances[1] = 0;
        player.statusTimers[0] = 0;
        // With resistance 15, some tries must be resisted and some must not.
        assertTrue(resisted > 0 && resisted < 200);
    }

    @Test
    public void e1_aDeadMonsterMayDropAnItem() {
        placeInTheOpen();
        Entity monster = meet(1);
        monster.hp = 1;
        // The drop chance of 100 forces a drop, and clearing items first makes the new item the
        // only entry, at index 0 in itemGrid.
        monster.dropChance = 100;
        GameScreen.items = null;
        strike(monster);
        assertEquals(1, GameScreen.items.length);
        assertEquals(0, GameScreen.itemGrid[monster.tileX][monster.tileY]);
        GameScreen.items = null;
        // -1 marks a tile in itemGrid with no item; the cleanup keeps this item from affecting
        // later tests.
        GameScreen.itemGrid[monster.tileX][monster.tileY] = -1;
    }

    /** Lays an item on the tile beside the wizard and walks onto it. */
    static int walkOnto(int kind) {
        placeInTheOpen();
        int x = player.tileX + 1;
        GameScreen.items = StatusEffect.append(GameScreen.items, new StatusEffect((byte) kind, (byte) 1, (byte) -1, 2, 0));
        // itemGrid holds the index in items of the item on each tile, here the entry just
        // appended, one tile east of the wizard.
        GameScreen.itemGrid[x][player.tileY] = (byte) (GameScreen.items.length - 1);
        // Key 9 (57) walks him east onto the item; the returned x lets the caller clean up that
        // tile.
        Phone.hold(57, 200);
        return x;
    }

    @Test
    public void e2_walkingOntoAnItemPicksItUp() {
        // Killing the one monster left by meet leaves the cell empty while items are tested, and
        // the inventory is trimmed to the two weapons.
        meet(1).hp = 0;
        Wizard.inventory = new StatusEffect[] {Wizard.inventory[0], Wizard.inventory[1]};
        walkOnto(0);
        // Kind 0 is a weapon, picked up into the bag as the "Wand"; kind 2 must restore at least a
        // fifth of max hp, and kind 3 at least a quarter of max mp.
        assertEquals(3, Wizard.inventory.length);
        assertEquals("Wand", player.message);
        assertEquals(2, MainCanvas.currentTrack);
        assertEquals(0, GameScreen.items.length);
        player.hp = 10;
        walkOnto(2);
        assertTrue(player.hp >= 10 + player.maxHp / 5);
        player.mp = 0;
        walkOnto(3);
        assertTrue(player.mp >= player.maxMp / 4);
        walkOnto(1);
        // The accessory is the fourth item, index 3, and picking it up equips it in slot 3.
        assertEquals("an accessory is put on", 3, Wizard.slots[3]);
    }

    @Test
    public void e3_aFullBagLeavesTheItem() {
        // The bag holds at most 10 items; when it is full, the item stays on the floor at grid
        // index 0.
        while (Wizard.inventory.length < 10) {
            Wizard.inventory = StatusEffect.append(Wizard.inventory, new StatusEffect());
        }
        int x = walkOnto(0);
        assertEquals(10, Wizard.inventory.length);
        assertEquals("Inventory full", player.message);
        assertEquals(0, GameScreen.itemGrid[x][player.tileY]);
        GameScreen.itemGrid[x][player.tileY] = -1;
        GameScreen.items = null;
        // The inventory is cut back to the four items from e2, which f1 expects.
        Wizard.inventory = new StatusEffect[] {Wizard.inventory[0], Wizard.inventory[1], Wizard.inventory[2], Wizard.inventory[3]};
    }

    @Test
    public void f1_inventoryEquipsAndDropsButTwoWeaponsStay() {
        // The right soft key opens the game menu (state 2); keys 4 and 5 choose the inventory
        // (state 3), and the left soft key opens the item popup.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(2000, () -> GameScreen.screenState == 2);
        Phone.press(52);
        Phone.press(53);
        assertEquals(3, GameScreen.screenState);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScreen.popupOpen);
        // Key 6 moves to the third weapon, index 2, and equips it in slot 0.
        Phone.press(54);
        assertEquals("the third weapon is equipped", 2, Wizard.slots[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Drop this item?", GameScreen.msgText);
        // The right soft key answers the drop question with no, so nothing is dropped.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MainCanvas.confirmShowing);
        assertEquals(4, Wizard.inventory.length);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        // Two left soft presses ask and confirm the drop of index 2; slot 0 falls back to weapon
        // 0, and the accessory's index moves down from 3 to 2.
        assertEquals(3, Wizard.inventory.length);
        assertEquals(0, Wizard.slots[0]);
        assertEquals("the accessory's slot follows", 2, Wizard.slots[3]);
        Phone.press(Phone.LEFT_SOFT);
        // With only two weapons left, no drop question appears.
        assertFalse("the last two weapons stay", MainCanvas.confirmShowing);
        assertEquals(3, Wizard.inventory.length);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.popupOpen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void f2_skillPointsRaiseTheSpellsToSixAtMost() {
        // Keys 6 and 5 open the spell screen (state 1); the left soft key spends one point to
        // raise the selected spell.
        Phone.press(54);
        Phone.press(53);
        assertEquals(1, GameScreen.screenState);
        int points = Wizard.spellPoints;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Wizard.spellLevels[0]);
        assertEquals(points - 1, Wizard.spellPoints);
        Phone.press(56);
        // Level 6 is the top, so raising spell 1 further must neither change it nor spend a point;
        // the level is reset afterwards.
        Wizard.spellLevels[1] = 6;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, Wizard.spellLevels[1]);
        assertEquals(points - 1, Wizard.spellPoints);
        Wizard.spellLevels[1] = 0;
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void f3_statusShowsAndReturns() {
        // Keys 2 and 5 open the status screen (state 4), and the right soft key returns to the
        // game menu.
        Phone.press(50);
        Phone.press(53);
        assertEquals(4, GameScreen.screenState);
        Phone.pause(500);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, GameScreen.screenState);
        assertTrue(MainCanvas.running);
    }

    @Test
    public void f4_saveWritesTheGameAndTheRightSoftKeyPlays() throws Exception {
        // Keys 8 and 5 choose Save. Byte 4 of the record holds the level saved in b2, and byte 11
        // holds the item count, 3 after f1's drop.
        Phone.press(56);
        Phone.press(53);
        byte[] record = RecordStore.openRecordStore("anito_player", false).getRecord(1);
        assertEquals(1, record[0]);
        assertEquals(2, record[4]);
        assertEquals("three items", 3, record[11]);
        assertEquals("Game saved. Go on playing?", GameScreen.msgText);
        // The left soft key answers yes, keeping the game menu open; the right soft key then goes
        // back to play (state 0).
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(MainCanvas.confirmShowing);
        assertEquals(2, GameScreen.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void g_theMapShowsTheMonstersLeft() throws Exception {
        // In play, the left soft key opens the map (state 7). The total of monstersLeft over the 3
        // by 3 cells must equal the private targetsLeft.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, GameScreen.screenState);
        int left = 0;
        for (int i = 0; i < 9; i++) {
            left += GameScreen.monstersLeft[i / 3][i % 3];
        }
        assertEquals(left, targetsLeft());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void h1_rollGivesPotionsOrItemsWithinTheirBounds() {
        for (int i = 0; i < 300; i++) {
            // With these arguments, roll must give only potions, kind 2 or 3.
            StatusEffect potion = StatusEffect.roll(5000, 0, 3);
            assertTrue(potion.kind == 2 || potion.kind == 3);
            StatusEffect item = StatusEffect.roll(5000, 100, 3);
            assertTrue(item.kind == 0 ? item.nameIndex < GameScreen.weaponNames.length : item.nameIndex < 3);
            // A statusId of -1 means the item has no bonus, so its level must be 0.
            if (item.statusId == -1) {
                assertEquals(0, item.level);
                continue;
            }
            assertTrue(item.amount >= 1 && item.amount <= 4);
            // The top level depends on the bonus: above 4 it is 80 for weapons and 100 otherwise;
            // for an accessory with a bonus below 2 it is 10; otherwise 15.
            int most = item.statusId > 4 ? (item.kind == 0 ? 80 : 100) : (item.statusId < 2 && item.kind == 1 ? 10 : 15);
            assertTrue(item.level >= 1 && item.level <= most);
        }
    }

    @Test
    public void h2_append2AndRemoveAtKeepTheOrder() {
        StatusEffect a = new StatusEffect(), b = new StatusEffect(), c = new StatusEffect();
        // append must grow an array starting from null, one element at a time.
        StatusEffect[] list = StatusEffect.append(StatusEffect.append(StatusEffect.append(null, a), b), c);
        assertArrayEquals(new StatusEffect[] {a, b, c}, list);
        // Each removal works on a fresh clone, so each one starts from the full three-element
        // list.
        assertArrayEquals(new StatusEffect[] {b, c}, StatusEffect.removeAt(list.clone(), 0));
        assertArrayEquals(new StatusEffect[] {a, c}, StatusEffect.removeAt(list.clone(), 1));
        assertArrayEquals(new StatusEffect[] {a, b}, StatusEffect.removeAt(list.clone(), 2));
    }

    @Test
    public void h3_everyCellIsReachableFromTheStartThroughDoors() throws Exception {
        // This is a breadth-first search over all 9 cells' saved tiles. Each position is stored as
        // (cx*3+cy)*900 + x*30 + y. For example, 2761 is cell 3 (cx 1, cy 0) at x 2, y 1.
        byte[][] cells = new byte[9][];
        for (int i = 0; i < 9; i++) {
            cells[i] = RecordStore.openRecordStore("map" + i / 3 + i % 3, false).getRecord(1);
        }
        boolean[] seen = new boolean[9 * 900];
        boolean[] cellSeen = new boolean[9];
        ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        // The search starts from the spawn tile in the start cell.
        todo.add((GameScreen.startRow * 3 + GameScreen.startCol) * 900 + GameScreen.spawnX * 30 + GameScreen.spawnY);
        while (!todo.isEmpty()) {
            int at = todo.poll();
            if (seen[at]) {
                continue;
            }
            seen[at] = cellSeen[at / 900] = true;
            for (int d = 0; d < 4; d++) {
                int cx = at / 2700, cy = at / 900 % 3;
                int x = at % 900 / 30 + (d == 0 ? 1 : d == 1 ? -1 : 0), y = at % 30 + (d == 2 ? 1 : d == 3 ? -1 : 0);
                // A neighbour that is not floor cannot be walked into and is skipped.
                if (cells[at / 900][x * 30 + y] <= 2) {
                    continue;
                }
                // past tile 27 or before tile 2 the wizard walks into the next cell, as in Entity.moveAndInteract
                if (x > 27 || x < 2) {
                    cx += x > 27 ? 1 : -1;
                    x = x > 27 ? 2 : 27;
                } else if (y > 27 || y < 2) {
                    cy += y > 27 ? 1 : -1;
                    y = y > 27 ? 2 : 27;
                }
                // A tile past the outer edge of the 3 by 3 map must not be floor.
                assertTrue("a door leads off the map", cx >= 0 && cx < 3 && cy >= 0 && cy < 3);
                todo.add((cx * 3 + cy) * 900 + x * 30 + y);
            }
        }
        for (int i = 0; i < 9; i++) {
            assertTrue("cell " + i, cellSeen[i]);
        }
    }

    @Test
    public void h4_monstersArePlacedOnFloor() {
        // Twenty respawns give many random placements; every actor must land on floor.
        for (int i = 0; i < 20; i++) {
            GameScreen.spawnActors();
            for (int j = 0; j < GameScreen.actors.length; j++) {
                assertTrue(floor(GameScreen.actors[j].tileX, GameScreen.actors[j].tileY));
            }
        }
    }

    @Test
    public void h5_damageIsBoundedAndTheLevelWaitsForTheThreshold() {
        Entity monster = meet(1);
        monster.hp = monster.maxHp = 5000;
        // The assertions pin each hit's damage between 1 and 999: 5000 leaves 4001 hp, and -3
        // still takes 1.
        GameScreen.applyDamage(5000, monster, null);
        assertEquals(4001, monster.hp);
        GameScreen.applyDamage(-3, monster, null);
        assertEquals(4000, monster.hp);
        int level = player.level;
        // Experience is set to one point below the threshold minus the kill's gain. At level 2
        // that is 2000 - 78 - 1 = 1921, and the kill brings it to 1999 without a level-up.
        player.experience = level * 1000 - (100 - level * 11) - 1;
        monster.hp = 1;
        GameScreen.applyDamage(5, monster, null);
        assertEquals(level, player.level);
        assertEquals(level * 1000 - 1, player.experience);
    }

    @Test
    public void h6_theInventoryCursorFillsEachSlotWithWhatFitsIt() {
        // The bag holds the two weapons, a ring, an amulet and a third weapon. Slots 0 and 1 take
        // weapons, and 2 to 4 take accessories.
        StatusEffect[] bag = {Wizard.inventory[0], Wizard.inventory[1], new StatusEffect((byte) 1, (byte) 0, (byte) 0, 1, 1),
            new StatusEffect((byte) 1, (byte) 1, (byte) 0, 1, 1), new StatusEffect((byte) 0, (byte) 2, (byte) 0, 1, 1)};
        Wizard.inventory = bag;
        Wizard.slots = new byte[] {0, 1, -1, -1, -1};
        GameScreen.equipNext(true, 2);
        assertEquals("the ring", 2, Wizard.slots[2]);
        GameScreen.equipNext(true, 3);
        assertEquals("the amulet", 3, Wizard.slots[3]);
        GameScreen.popupOpen = true;
        // Nothing in the bag fits slot 4, so the slot stays empty and the popup closes.
        GameScreen.equipNext(true, 4);
        assertEquals("no charm", -1, Wizard.slots[4]);
        assertFalse(GameScreen.popupOpen);
        // Going forward from slot 0 skips the weapon in slot 1 and both accessories, lands on
        // index 4, and clears the old weapon's equipped flag.
        GameScreen.equipNext(true, 0);
        assertEquals("the free weapon, past the equipped one and the accessories", 4, Wizard.slots[0]);
        assertFalse(bag[0].equipped);
        // Going backward from slot 1 reaches index 0 and moves the equipped flag from bag[1] to
        // bag[0].
        GameScreen.equipNext(false, 1);
        assertEquals(0, Wizard.slots[1]);
        assertTrue(bag[0].equipped);
        assertFalse(bag[1].equipped);
    }

    @Test
    public void i_pauseStopsTheLoopAndHidingOpensTheGameMenu() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // While the MIDlet is paused, lastFrameMs must not change; after startApp, frames must
        // resume.
        access.pauseApp();
        Phone.pause(200);
        long frame = GameScreen.lastFrameMs;
        Phone.pause(400);
        assertEquals(frame, GameScreen.lastFrameMs);
        access.startApp();
        Phone.pause(300);
        assertTrue(GameScreen.lastFrameMs > frame);
        // Showing another Displayable hides the canvas, and the game must respond by opening the
        // game menu (state 2).
        Display.getDisplay(access.midlet).setCurrent(new Form("call"));
        Phone.waitFor(2000, () -> GameScreen.screenState == 2);
        access.startApp();
        Phone.pause(200);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenState);
    }

    static void dieTo(int kind) {
        placeInTheOpen();
        meet(kind).restTimer = 0;
        // With 1 hp and a monster free to act, he dies, and the game must reach game over (state
        // 5) with track 1.
        player.hp = 1;
        Phone.waitFor(8000, () -> GameScreen.screenState == 5);
        assertEquals(1, MainCanvas.currentTrack);
    }

    @Test
    public void j_gameOverReloadsTheSaveOrLeavesForTheMenu() {
        // Level 5 is never saved, so reloading must bring back the saved level 2 at full hp.
        player.level = 5;
        dieTo(1);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameScreen.screenState);
        assertEquals("the saved level", 2, player.level);
        assertEquals(player.maxHp, player.hp);
        Phone.readMessages();
        dieTo(3);
        // After the second death, the right soft key leaves to the main menu instead of reloading.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5000, () -> MainCanvas.screenState == 2 && MenuScreen.state == 0);
    }
}
