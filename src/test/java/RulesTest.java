/*
 * Unit checks of GameData's sprite collision tests and its packed bit grid on a bare GameData,
 * with no emulator. The instance initializer gives each test its own sprite banks: spritesOverlap
 * and spriteHitsBox take width, height and anchor from spriteBanks[id][0]. Bank 0 is null, and id
 * 0 is expected to report no hit.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest
{
    GameData d = new GameData();

    {
	// bank 1 anchored at its centre, bank 2 at x 4; both 16x16
	d.spriteBanks = new byte[][][] {null, {{16, 16, 8, 8}, {0}, null}, {{16, 16, 4, 8}, {1}, null}};
    }

    @Test
    public void spritesOverlapInsetsBothBoxesWhicheverComesFirst()
    {
	// Centres 10 apart overlap but 12 apart do not, so both boxes count as narrower than their 16
	// pixels.
	assertTrue(d.spritesOverlap(1, 0, 0, 1, 10, 0));
	assertTrue(d.spritesOverlap(1, 10, 0, 1, 0, 0));
	assertFalse(d.spritesOverlap(1, 0, 0, 1, 12, 0));
	assertFalse(d.spritesOverlap(1, 14, 0, 1, 0, 0));
	assertFalse(d.spritesOverlap(1, 0, 14, 1, 0, 0));
	assertFalse(d.spritesOverlap(0, 0, 0, 1, 0, 0));
	// a negative id mirrors the anchor: 4 becomes 12
	assertTrue(d.spritesOverlap(2, 0, 0, 1, 14, 0));
	assertFalse(d.spritesOverlap(-2, 0, 0, 1, 14, 0));
    }

    @Test
    public void spriteHitsBoxTestsEachCornerEdgesIncluded()
    {
	// sprite 1 at 8,8 covers 0..16 both ways
	assertTrue(d.spriteHitsBox(16, 16, 20, 20, 1, 8, 8));
	assertTrue(d.spriteHitsBox(10, -5, 20, 5, 1, 8, 8));
	assertTrue(d.spriteHitsBox(-5, 10, 5, 20, 1, 8, 8));
	assertFalse(d.spriteHitsBox(17, 0, 20, 4, 1, 8, 8));
	// A box larger than the sprite on every side has no corner inside it, so it is not a hit.
	assertFalse(d.spriteHitsBox(-1, -1, 17, 17, 1, 8, 8));
	assertFalse(d.spriteHitsBox(4, 4, 5, 5, 0, 8, 8));
	assertTrue(d.spriteHitsBox(8, 0, 9, 1, 2, 0, 8));
	assertFalse(d.spriteHitsBox(8, 0, 9, 1, -2, 0, 8));
    }

    @Test
    public void bitsPackRowByRowAndIgnoreOutsideCoordinates()
    {
	byte[] grid = new byte[4];
	// Index 10 on row 0 lands in byte 1; 0x20 shows bits fill from the most significant end, so x
	// 10 is the third bit from the top.
	GameData.setBit(grid, 16, 2, 10, 0, true);
	assertEquals(0x20, grid[1]);
	assertTrue(GameData.getBit(grid, 16, 2, 10, 0, false));
	assertTrue(GameData.getBit(grid, 16, 2, 5, 0, true));
	// x 16, x -1 and y 2 fall outside the 16x2 grid and must change nothing rather than wrap onto
	// a neighbouring row.
	GameData.setBit(grid, 16, 2, 16, 0, true);
	GameData.setBit(grid, 16, 2, -1, 1, true);
	GameData.setBit(grid, 16, 2, 0, 2, true);
	assertArrayEquals(new byte[] {0, 0x20, 0, 0}, grid);
	assertFalse(GameData.getBit(grid, 16, 2, 10, -1, false));
	GameData.setBit(grid, 16, 2, 10, 0, false);
	assertEquals(0, grid[1]);
    }
}
