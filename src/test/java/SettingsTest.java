/*
 * Checks the sound, music and vibration switches, pausing, and the record store that keeps
 * settings, score and level, against a City started once per class by Host.start and against
 * offscreen views. Tests share the emulator's in-memory record stores and GameData's static
 * fields, so each test sets the fields it relies on before acting. A Host.start after an exit
 * reuses the same emulator, which lets the save test read back the record written at exit.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SettingsTest
{
    static GameView view;

    @BeforeClass
    public static void start() throws Exception
    {
	view = Host.start();
    }

    /**
     * Index 0 is the music that loopSound plays, 1 the crash and 2 the goal sound in move().
     */
    static int state(GameView v, int sound)
    {
	return ((Sound) v.sounds.elementAt(sound)).getState();
    }

    @Test
    public void titleKeysToggleSoundMusicAndVibration()
    {
	// Keys 1, 9 and 0 toggle settings only on the title; in play they would become heldKey.
	if (view.state == 0)
	    view.keyPressed(TileCanvas.KEY_SOFT_LEFT);
	GameData.sfxOn = true;
	GameData.musicOn = true;
	boolean vibration = GameData.vibrationOn;
	// Key 9 stops the music, flips musicOn and loops the music again only when musicOn is true.
	view.keyPressed(TileCanvas.KEY_9);
	assertFalse(GameData.musicOn);
	assertEquals(Sound.SOUND_STOPPED, state(view, 0));
	view.keyPressed(TileCanvas.KEY_9);
	assertEquals(Sound.SOUND_PLAYING, state(view, 0));
	// sound off silences the music too, and sound on brings it back
	view.keyPressed(TileCanvas.KEY_1);
	assertFalse(GameData.sfxOn);
	assertEquals(Sound.SOUND_STOPPED, state(view, 0));
	view.keyPressed(TileCanvas.KEY_1);
	assertEquals(Sound.SOUND_PLAYING, state(view, 0));
	view.keyPressed(TileCanvas.KEY_0);
	assertEquals(!vibration, GameData.vibrationOn);
	// play stops the music
	view.keyPressed(TileCanvas.KEY_5);
	assertEquals(Sound.SOUND_STOPPED, state(view, 0));
    }

    @Test
    public void pauseHoldsTheGameUntilAKeyWhichDoesNothingElse() throws Exception
    {
	// Play mode is needed so the traffic car would move if the game were not paused.
	if (view.state != 0)
	    view.keyPressed(TileCanvas.KEY_5);
	view.city.pauseApp();
	// the host calls startApp again to resume
	view.city.startApp();
	assertSame(view, Display.getDisplay(view.city).getCurrent());
	// After one frame the position is recorded; twelve more frames leave it unchanged because
	// run() skips move() while paused.
	Host.frames(1);
	int carX = view.carX;
	int carY = view.carY;
	int timer = view.levelTimer;
	Host.frames(12);
	assertEquals(carX, view.carX);
	assertEquals(carY, view.carY);
	assertEquals(timer, view.levelTimer);
	// The right soft key, which otherwise exits, here only clears paused, and keyPressed does not
	// store it as heldKey.
	view.keyPressed(TileCanvas.KEY_SOFT_RIGHT);
	assertFalse(view.paused);
	assertTrue(view.running);
	assertEquals(0, view.heldKey);
	Host.frames(2);
	assertTrue(carX != view.carX || carY != view.carY);
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartRestoresThem() throws Exception
    {
	if (view.state == 0)
	    view.keyPressed(TileCanvas.KEY_SOFT_LEFT);
	view.levelNumber = 2;
	// Starting level 2 before exiting gives the saved level a value other than the first.
	view.keyPressed(TileCanvas.KEY_5);
	GameData.sfxOn = false;
	GameData.musicOn = false;
	GameData.vibrationOn = true;
	GameData.score = 1234;
	view.keyPressed(TileCanvas.KEY_SOFT_RIGHT);
	assertFalse(view.running);
	// Overwriting every field after the exit means the checks below pass only if the values come
	// back from the record store.
	GameData.sfxOn = true;
	GameData.musicOn = true;
	GameData.vibrationOn = false;
	GameData.score = 0;
	view = Host.start();
	assertFalse(GameData.sfxOn);
	assertFalse(GameData.musicOn);
	assertTrue(GameData.vibrationOn);
	assertEquals(1234, GameData.score);
	assertEquals(2, view.levelNumber);
	assertEquals(-1, view.state);
    }

    @Test
    public void firstRunCreatesRecordOneWithDefaults() throws Exception
    {
	// With the store deleted, persistSettings(false) takes the path that creates record 1.
	RecordStore.deleteRecordStore("laker");
	GameData.score = 0x010203;
	GameData.persistSettings(false);
	RecordStore rs = RecordStore.openRecordStore("laker", false);
	// The score 0x010203 appears at bytes 3 to 5, most significant first, so a first run keeps the
	// score.
	assertArrayEquals(new byte[] {1, 1, 1, 1, 2, 3, 1, 0}, rs.getRecord(1));
	rs.closeRecordStore();
	assertTrue(GameData.vibrationOn);
	assertEquals(0, GameData.level);
    }

    @Test
    public void settingsRoundTripAndTheScoreKeeps24Bits()
    {
	GameData.sfxOn = false;
	GameData.musicOn = true;
	GameData.vibrationOn = false;
	// 0x1234567 needs 25 bits; the record keeps 24, so reading it back gives 0x234567.
	GameData.score = 0x1234567;
	GameData.tutorialDone = false;
	GameData.level = 1;
	GameData.persistSettings(true);
	GameData.sfxOn = true;
	GameData.musicOn = false;
	GameData.vibrationOn = true;
	GameData.tutorialDone = true;
	GameData.level = 0;
	GameData.persistSettings(false);
	assertFalse(GameData.sfxOn);
	assertTrue(GameData.musicOn);
	assertFalse(GameData.vibrationOn);
	assertEquals(0x234567, GameData.score);
	assertFalse(GameData.tutorialDone);
	assertEquals(1, GameData.level);
    }

    @Test
    public void effectsNeedSfxOnAndNoSuppressionWhileTheLoopNeedsOnlySfxOn()
    {
	// Suppression blocks effects but not the looping music; with sfxOn false, stopSound(1) leaves
	// sound 1 playing, so stopping is also gated by sfxOn.
	GameView v = Host.offscreen(Image.createImage(1, 1));
	GameData.sfxOn = true;
	GameData.soundSuppressed = true;
	v.playSound(1);
	assertEquals(Sound.SOUND_STOPPED, state(v, 1));
	v.loopSound(0);
	assertEquals(Sound.SOUND_PLAYING, state(v, 0));
	GameData.soundSuppressed = false;
	v.playSound(1);
	assertEquals(Sound.SOUND_PLAYING, state(v, 1));
	GameData.sfxOn = false;
	v.stopSound(1);
	v.playSound(2);
	v.loopSound(2);
	assertEquals(Sound.SOUND_PLAYING, state(v, 1));
	assertEquals(Sound.SOUND_STOPPED, state(v, 2));
	GameData.sfxOn = true;
	v.stopSound(1);
	assertEquals(Sound.SOUND_STOPPED, state(v, 1));
    }
}
