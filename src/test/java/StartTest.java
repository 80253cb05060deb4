/*
 * Checks startup and resource loading: the running City's title state and loaded tables, then
 * offscreen views for the title overview and palette lookups. Bare GameView and GameData instances
 * test loadTiles, loadSprites, the table readers on a truncated resource, and readMap. Resources
 * come from /city.dat and /short.dat.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
    static GameView view;

    @BeforeClass
    public static void start() throws Exception
    {
	view = Host.start();
    }

    @Test
    public void startsOnTheTitleWithAllResourcesLoaded() throws Exception
    {
	assertEquals(-1, view.state);
	// Three tiles of 16x16 palette bytes each.
	assertEquals(3 * 256, view.tileData.length);
	assertEquals(3, view.spriteIndex);
	assertEquals("5 Start", view.texts[1]);
	// Two levels of 12 ints each.
	assertEquals(24, view.levels.length);
	assertEquals(3, view.sounds.size());
	assertEquals(24, view.data.mapWidth);
	// the grid marks the edge's building, not the road inside it
	assertTrue(GameData.getBit(view.grid, 24, 24, 0, 1, false));
	assertFalse(GameData.getBit(view.grid, 24, 24, 1, 1, false));
	Host.frames(2);
	// After two frames, throttleFrame has measured a positive frame time.
	assertTrue(view.data.frameDelta > 0);
    }

    @Test
    public void titleOverviewDrawsTheMapOnceAroundTheStart()
    {
	Image img = Image.createImage(176, 208);
	GameView v = Host.offscreen(img);
	// two pixels a tile, the map's corner 39 tiles right of and 47 below the view's
	v.drawTileRows(24, 24);
	int[] rgb = new int[176];
	img.getRGB(rgb, 0, 176, 0, 100, 176, 1);
	// The map spans 78 to 125 across and starts at y 94, so row 100 is inside it: x 76 lies left
	// of the map, x 80 on it, and x 130 past its right edge.
	assertEquals(0xffffffff, rgb[76]);
	assertEquals(0xff777777, rgb[80]);
	assertEquals(0xffffffff, rgb[130]);
    }

    @Test
    public void tilesAndOverviewDrawPaletteIndicesAbove127()
    {
	Image img = Image.createImage(176, 208);
	GameView v = Host.offscreen(img);
	// Byte 200 is negative as a Java byte, so drawing reaches palette[200] only if the index is
	// masked to 0 to 255.
	for (int i = 0; i < v.tileData.length; i++)
	    v.tileData[i] = (byte) 200;
	v.palette[200] = (short) 0xF00F;
	int[] rgb = new int[1];
	v.drawTileRows(24, 24);
	img.getRGB(rgb, 0, 1, 80, 100, 1, 1);
	assertEquals(0xff0000ff, rgb[0]);
	v.drawTiles(0, 0);
	img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
	assertEquals(0xff0000ff, rgb[0]);
    }

    @Test
    public void loadTilesReadsAnOpaquePaletteAndTileBytes()
    {
	GameView v = new GameView(null);
	v.loadTiles();
	assertEquals((short) 0xF777, v.palette[0]);
	assertEquals(0, v.tileData[255]);
	assertEquals(2, v.tileData[512]);
    }

    @Test
    public void loadSpritesFillsBanksFromOneAndGrowsTablesByFive()
    {
	GameView v = new GameView(null);
	v.data.openResource("/city.dat");
	// The first load fills banks from index 1; the tables start at 5 slots and a second load
	// appends, growing them to 10 and moving bankIndex to 7, until setCounts(0) rewinds both
	// counters.
	assertEquals(3, v.loadSprites());
	assertEquals(6, v.data.spriteBanks.length);
	assertEquals(5, v.spriteImages.length);
	assertArrayEquals(new byte[] {16, 16, 8, 8}, v.data.spriteBanks[3][0]);
	assertEquals(2, v.data.spriteBanks[3][1][0]);
	v.data.openResource("/city.dat");
	v.loadSprites();
	assertEquals(11, v.data.spriteBanks.length);
	assertEquals(10, v.spriteImages.length);
	assertEquals(7, v.bankIndex);
	v.setCounts(0);
	assertEquals(1, v.bankIndex);
	assertEquals(0, v.spriteIndex);
    }

    @Test
    public void tableReadersGiveNullOnAShortStream()
    {
	GameData d = new GameData();
	// Each reader is given a fresh stream, because a failed read leaves the stream unusable;
	// closeResource then marks streamPos as -1.
	d.openResource("/short.dat");
	assertNull(d.readStringTable());
	d.openResource("/short.dat");
	assertNull(d.readIntTable());
	d.openResource("/short.dat");
	assertNull(d.readBlock());
	d.closeResource();
	assertEquals(-1, d.streamPos);
    }

    @Test
    public void readMapSetsSizesAndResetsTheCell() throws Exception
    {
	GameData d = new GameData();
	d.cellX = 3;
	// Bytes are width 3, height 1 and three tile indices; at 16 pixels a tile that gives 48 by 16,
	// and cellX returns to -1 so drawTiles rebuilds.
	d.readMap(new DataInputStream(new ByteArrayInputStream(new byte[] {3, 1, 0, 1, 2})));
	assertEquals(48, d.pixelWidth);
	assertEquals(16, d.pixelHeight);
	assertArrayEquals(new byte[] {0, 1, 2}, d.tileIndices);
	assertEquals(-1, d.cellX);
    }
}
