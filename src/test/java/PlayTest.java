/*
 * Drives one running City through the play screen in the headless emulator and checks steering,
 * traffic, crashes, goals and time-out, then tests sprite tinting and tile-buffer reuse on
 * offscreen views. The shared view is started once per class by Host.start, and before each test
 * play() puts it back at the start of its current level. Tests set fields such as playerX or
 * levelTimer directly and then wait with Host.frames, so the game loop's move() acts on them.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest
{
    static GameView view;
    /**
     * Offset of the current level's 12-int record in levels; level 2 gives 12.
     */
    int start;

    @BeforeClass
    public static void startCity() throws Exception
    {
	view = Host.start();
    }

    // each test plays its level from the start
    @Before
    public void play()
    {
	// Fire in play would only become heldKey, so the view is first sent to the title, where fire
	// calls setState(0) and restarts the level.
	if (view.state == 0)
	    view.keyPressed(TileCanvas.KEY_SOFT_LEFT);
	view.keyPressed(TileCanvas.KEY_FIRE);
	start = (view.levelNumber - 1) * 12;
    }

    void atStart()
    {
	assertEquals(view.levels[start], view.playerX);
	assertEquals(view.levels[start + 1], view.playerY);
	assertTrue(view.levelTimer >= 99);
    }

    @Test
    public void titleStartsPlayAndTheLeftSoftKeyGoesBack() throws Exception
    {
	assertEquals(0, view.state);
	assertFalse(GameData.soundSuppressed);
	assertEquals(view.levelNumber - 1, GameData.level);
	atStart();
	// the sprites were read again, not added, and the traffic car's magenta tinted
	assertEquals(3, view.spriteIndex);
	assertTrue(view.spriteImages[1][0] != (short) 0xFF0F);
	view.keyPressed(TileCanvas.KEY_SOFT_LEFT);
	assertEquals(-1, view.state);
	view.keyPressed(TileCanvas.KEY_5);
	assertEquals(0, view.state);
	// setState(0) clears the cell so that drawTiles rebuilds the buffer the title overview drew
	// over.
	assertEquals(-1, view.data.cellX);
    }

    @Test
    public void carDrivesOnRoadsAndNotIntoBuildings() throws Exception
    {
	// Centred at 24,24 the car's corners span 16 to 31, all in tile column 1 and row 1.
	view.playerX = 24;
	view.playerY = 24;
	// above is the city's edge
	view.keyPressed(TileCanvas.KEY_2);
	Host.frames(2);
	view.keyReleased(TileCanvas.KEY_2);
	// One step up puts the top corners at y 12, tile row 0, so blocked() refuses the move.
	assertEquals(24, view.playerY);
	view.keyPressed(TileCanvas.KEY_RIGHT);
	Host.frames(2);
	view.keyReleased(TileCanvas.KEY_RIGHT);
	// Each unblocked frame adds 4, so two frames reach at least 32 and x stays a multiple of 4.
	assertTrue(view.playerX >= 32);
	assertEquals(0, view.playerX % 4);
	assertEquals(24, view.playerY);
    }

    @Test
    public void trafficCarTurnsBackAtTheCitysEdge() throws Exception
    {
	// A step left to x 22 puts the left corners at x 14, tile column 0, so move() flips carDir
	// with ^2 instead of moving, and later frames drive right.
	view.carY = 40;
	view.carX = 24;
	view.carDir = GameData.DIR_LEFT;
	Host.frames(2);
	assertEquals(GameData.DIR_RIGHT, view.carDir);
	assertTrue(view.carX > 24);
	assertEquals(40, view.carY);
    }

    @Test
    public void crashSoundsAndRestartsTheLevel() throws Exception
    {
	// Index 1 is the sound move() plays on a crash; stopping it first means a playing state can
	// only come from this crash.
	Sound crash = (Sound) view.sounds.elementAt(1);
	crash.stop();
	view.playerX = view.carX;
	view.playerY = view.carY;
	Host.frames(2);
	atStart();
	assertEquals(Sound.SOUND_PLAYING, crash.getState());
    }

    @Test
    public void goalAddsTheTimeToTheScoreAndOpensTheNextLevel() throws Exception
    {
	int score = GameData.score;
	// With two 12-int levels, this matches move()'s wrap: level 1 gives 2 and level 2 gives 1.
	int next = view.levelNumber % 2 + 1;
	// With timeCount at 0 no second ticks off within two frames, so exactly 50 is added to the
	// score.
	view.timeCount = 0;
	view.levelTimer = 50;
	view.playerX = view.levels[start + 2] + 4;
	view.playerY = view.levels[start + 3] + 4;
	Host.frames(2);
	assertEquals(score + 50, GameData.score);
	assertEquals(next, view.levelNumber);
	assertEquals(next - 1, GameData.level);
	start = (next - 1) * 12;
	atStart();
    }

    @Test
    public void timeUpRestartsTheLevel() throws Exception
    {
	// Moving the player off the start means atStart can only pass if the level restarted.
	view.playerX += 4;
	view.levelTimer = 1;
	// Once the frames add 100 ms, timeCount reaches 1000, levelTimer drops to 0, and move()
	// restarts the level.
	view.timeCount = 900;
	Host.frames(2);
	atStart();
    }

    @Test
    public void tintRecoloursOnlyKeyColours()
    {
	// A 1x1 image is enough because nothing here is drawn.
	GameView v = Host.offscreen(Image.createImage(1, 1));
	short[] car = v.spriteImages[1];
	car[1] = (short) 0xF606;
	car[2] = (short) 0xF888;
	v.tintSprite(2, 255, 0, 0);
	assertEquals((short) 0xF900, car[0]);
	assertEquals((short) 0xF300, car[1]);
	assertEquals((short) 0xF888, car[2]);
	v.tintSprite(1, 255, 0, 0);
	assertEquals((short) 0xF22E, v.spriteImages[0][0]);
	// the flag's yellow inverts to blue and back, alpha kept
	v.invertPixel(3, 1, 0, 15);
	assertEquals((short) 0xF00F, v.spriteImages[2][1]);
	assertEquals((short) 0xFFF0, v.spriteImages[2][0]);
	v.invertPixel(-3, 1, 0, 15);
	assertEquals((short) 0xFFF0, v.spriteImages[2][1]);
    }

    @Test
    public void drawTilesRebuildsItsBufferOnlyWhenTheCellChanges()
    {
	Image img = Image.createImage(176, 208);
	GameView v = Host.offscreen(img);
	// pixels[0] is overwritten after the first build; at 15,15 the view is still in the same
	// 16-pixel cell, so the 0 survives, while 16,16 moves to the next cell and the buffer is
	// rebuilt.
	v.drawTiles(0, 0);
	assertEquals(v.palette[1], v.pixels[0]);
	v.pixels[0] = 0;
	v.drawTiles(15, 15);
	assertEquals(0, v.pixels[0]);
	v.drawTiles(16, 16);
	assertEquals(v.palette[0], v.pixels[0]);
	int[] rgb = new int[1];
	// Reads the drawn top-left pixel back to show the buffer reached the image.
	img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
	assertEquals(0xff777777, rgb[0]);
    }
}
