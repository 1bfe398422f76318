import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stages' missions, the two boss fights and the end, on one MIDlet started headless. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    /**
     * All tests share this one game and run in name order, each starting where the one before left
     * off.
     */
    @BeforeClass
    public static void start() {
        Phone.startAtMenu();
        Phone.newGame();
    }

    /** Brings a monster to the wizard and strikes until it is down, the wizard kept whole. */
    static void kill(Entity monster) {
        Wizard player = GameScreen.player;
        // At most 30 strikes. Each round resets the monster to 1 hp so one hit downs it, and
        // restores the wizard so he never falls first.
        for (int i = 0; i < 30 && monster.hp > 0; i++) {
            Phone.toWizard(monster);
            monster.restTimer = 100000;
            player.hp = player.maxHp;
            java.util.Arrays.fill(player.statusTimers, 0);
            monster.hp = 1;
            Phone.press(53);
        }
        // Fails if none of the 30 strikes landed.
        assertEquals(0, monster.hp);
    }

    /** Kills the cell's monsters of the mission (rank: -1 all, 2 elites, 4 guardians); the other cells' are let off. */
    static void clearMission(byte[][] weights, int rank) {
        // Cell i is weights[i / 3][i % 3], matching mapX * 3 + mapY. For example, mapX 1 and mapY
        // 2 give cell 5, which is [1][2].
        for (int i = 0; i < 9; i++) {
            if (i != GameScreen.mapX * 3 + GameScreen.mapY) {
                weights[i / 3][i % 3] = 0;
            }
        }
        Entity[] actors = GameScreen.actors;
        for (int i = 0; i < actors.length; i++) {
            // Actors in state -100 are skipped, and with rank -1 every other actor is killed.
            if (actors[i].state != -100 && (rank < 0 || actors[i].rank == rank)) {
                kill(actors[i]);
            }
        }
    }

    /** The done message, then the next stage's story page, then that stage, saved. */
    static void nextStage(String done, int stage) throws Exception {
        Phone.waitFor(3000, () -> GameScreen.msgShowing);
        assertEquals(done, GameScreen.msgText);
        // Stages 5 and 9 are not checked for track 4.
        if (stage != 5 && stage != 9) {
            assertEquals(4, MainCanvas.currentTrack);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3000, () -> GameScreen.screenState == 6);
        // After stage 8 the page is the ending, not a stage, so there is no stage text to check.
        if (stage == 9) {
            return;
        }
        assertTrue(GameScreen.msgText.startsWith("Stage " + stage + "."));
        Phone.startStage();
        assertEquals(stage, GameScreen.stage);
        // The saved stage is the first byte of record 1, and the store must already exist.
        assertEquals(stage, RecordStore.openRecordStore("anito_player", false).getRecord(1)[0]);
    }

    /** A boss on the wizard's tile hurts him. */
    static Entity bossHurts(int kind) {
        Wizard player = GameScreen.player;
        assertEquals(3, GameScreen.mapKind);
        Entity boss = GameScreen.actors[0];
        assertEquals(kind, boss.type);
        Phone.toWizard(boss);
        // The wizard starts at full hp, so any drop shows the boss hit him.
        int hp = player.hp = player.maxHp;
        Phone.waitFor(8000, () -> player.hp < hp);
        return boss;
    }

    @Test
    public void a_stageOneIsClearedWhenEveryMonsterFalls() throws Exception {
        assertEquals("Mission: Defeat every monster.", GameScreen.msgText);
        clearMission(GameScreen.monstersLeft, -1);
        nextStage("Every monster is defeated!", 2);
    }

    @Test
    public void b_stageTwoWhenTheGuardiansFall() throws Exception {
        assertEquals("Mission: Destroy the guardians.", GameScreen.msgText);
        clearMission(GameScreen.guardiansLeft, 4);
        nextStage("The guardians are destroyed!", 3);
    }

    @Test
    public void c_stageThreeWhenTheElitesFall() throws Exception {
        assertEquals("Mission: Defeat the elite monsters.", GameScreen.msgText);
        // one of two elites falls where the others are gone; coming back into the cell brings the other
        GameScreen.monstersLeft[GameScreen.mapX][GameScreen.mapY] = 0;
        GameScreen.elitesLeft[GameScreen.mapX][GameScreen.mapY] = 2;
        GameScreen.spawnActors();
        kill(GameScreen.actors[0]);
        GameScreen.spawnActors();
        // After the first elite falls, the cell brings back exactly one actor.
        assertEquals(1, GameScreen.actors.length);
        clearMission(GameScreen.elitesLeft, 2);
        nextStage("The elites are defeated!", 4);
    }

    @Test
    public void d_theBossOfStageFourHurtsAndFalls() throws Exception {
        assertEquals("Mission: Defeat the boss.", GameScreen.msgText);
        kill(bossHurts(10));
        nextStage("The tikbalang falls. The path is open.", 5);
        GameScreen.stage = 7; // on to the last stage, its mission let off
        for (int i = 0; i < 9; i++) {
            GameScreen.monstersLeft[i / 3][i % 3] = 0;
        }
        // With every cell at zero, the last stage's mission ends at once and the game moves on to
        // stage 8.
        nextStage("Every monster is defeated!", 8);
    }

    @Test
    public void e_theBossOfStageEightFallsAndTheGameEndsInTheCredits() throws Exception {
        kill(bossHurts(20));
        nextStage("The kapre falls. The curse weakens.", 9);
        assertEquals(9, MainCanvas.currentTrack);
        assertTrue(GameScreen.msgText.startsWith("The curse is broken."));
        // Two presses go through the ending pages back to the menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(5000, () -> MainCanvas.screenState == 2 && MenuScreen.state == 1);
    }
}
