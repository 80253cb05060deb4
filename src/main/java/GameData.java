/*
 * Holds state shared across the game: static settings kept in a record store, the current tile
 * map, sprite header banks, frame timing and a sequential resource reader. The map and sprite
 * banks feed the canvas drawing and the bounding-box collision checks. Resource data is read in
 * file order: openResource, then readBlock, readStringTable or readIntTable in the order the file
 * was written, then closeResource.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

 class GameData
 {
  static final boolean DEBUG_LOG = false;
  static final boolean PROFILING = false;
  static boolean musicOn = true;

  static boolean sfxOn = true;
  static boolean vibrationOn = false;
  static boolean soundSuppressed = false;
  static int score = 0;
  static byte level = 0;
  static boolean tutorialDone = true;
  static final int MODE_SINGLE = 1;
  static final int MODE_MULTI = 2;
  /**
   * One byte per map cell, row by row, mapWidth times mapHeight bytes.
   */
  byte tileIndices[];
  int mapWidth;
  int mapHeight;
  int pixelWidth;
  int pixelHeight;
  /**
   * The tile cell last drawn into the canvas buffer; readMap resets it to -1 so the next drawTiles
   * call refills the buffer.
   */
  int cellX;
  int cellY;
  /**
   * Indexed by sprite id, and slot 0 stays empty because id 0 means no sprite. Entry [0] holds
   * width, height, anchor x and anchor y, and entry [1][0] holds the bitmap index.
   */
  byte spriteBanks[][][] = new byte[1][][];
  static final int LAYER_BACK     = 0;
  static final int LAYER_MID      = 1;
  static final int LAYER_FRONT    = 2;
  static final int DIR_UP         = 0;
  static final int DIR_RIGHT      = 1;
  static final int DIR_DOWN       = 2;
  static final int DIR_LEFT       = 3;
  private long lastTick;
  private long frameStart;
  long frameDelta;
  private DataInputStream resourceStream;
  int streamPos;

  /**
   * Width and height are one unsigned byte each, and cells are 16 pixels, so a 20-cell-wide map is
   * 320 pixels wide.
   */
  final void readMap(DataInputStream stream)
                      throws Exception
  {
      cellX = -1;
      cellY = -1;
      mapWidth = stream.readUnsignedByte();
      mapHeight = stream.readUnsignedByte();
      pixelWidth = mapWidth << 4;
      pixelHeight = mapHeight << 4;
      tileIndices = new byte[mapWidth * mapHeight];
      stream.readFully(tileIndices);
  }

  /**
   * Bits are packed eight per byte, most significant bit first. For example, with width 10, cell
   * (3,2) gives i=23, which is byte 2, mask 1. Cells out of range are ignored.
   */
  static final void setBit(byte data[], int width, int height, int x, int y, boolean on)
  {
      if(x >= width || y >= height || x < 0 || y < 0)
	  return;
      int i = x + y * width;
      if(on)
	  data[i >> 3] |= 1 << (7 - (i & 7));
      else
	  data[i >> 3] &= ~(1 << (7 - (i & 7)));
  }

  static final boolean getBit(byte data[], int width, int height, int x, int y, boolean mirror)
  {
      if(x >= width || y >= height || x < 0 || y < 0)
	  return false;
      // Mirroring reads the column counted from the right edge.
      if(mirror)
	  x = width - x - 1;
      int i = x + y * width;
      return (data[i >> 3] >> (7 - (i & 7)) & 1) != 0;
  }

  /**
   * Compares bounding boxes only, mirroring anchors for negative ids. Both boxes are inset 2
   * pixels per side, and the overlap must be positive. For example, both 16 wide with b 10 right
   * of a: min(14,24)-max(12,2) = 2, so they overlap.
   */
  final boolean spritesOverlap(int sprite_id_a, int sxa, int sya,
              int sprite_id_b, int sxb, int syb)
  {
      if(sprite_id_a == 0 || sprite_id_b == 0)
	  return false;
      boolean flip_a = sprite_id_a < 0;
      int spriteId_a = Math.abs(sprite_id_a);
      byte w_a = spriteBanks[spriteId_a][0][0];
      byte h_a = spriteBanks[spriteId_a][0][1];
      boolean flip_b = sprite_id_b < 0;
      int spriteId_b = Math.abs(sprite_id_b);
      byte w_b = spriteBanks[spriteId_b][0][0];
      byte h_b = spriteBanks[spriteId_b][0][1];

      int firstX_a = spriteBanks[spriteId_a][0][2];
      int firstX_b = spriteBanks[spriteId_b][0][2];
      if (flip_a) firstX_a = w_a - firstX_a;
      if (flip_b) firstX_b = w_b - firstX_b;

      // position of sprite b relative to sprite a's top-left corner
      sxb-=firstX_b;
      sxb-=sxa;
      sxb+=firstX_a;
      syb-=spriteBanks[spriteId_b][0][3];
      syb-=sya;
      syb+=spriteBanks[spriteId_a][0][3];
   int w = Math.min(w_a-2,w_b+sxb-2) - Math.max(sxb+2,2);
   if(w<=0) return false;
   int h = Math.min(h_a-2,h_b+syb-2) - Math.max(syb+2,2);
   if(h<=0) return false;
   return true;
  }

    /**
     * Returns true only when one of the box's four corners lies inside the sprite's rectangle,
     * edges included. A box that covers the sprite with no corner inside it returns false.
     */
    final boolean spriteHitsBox(int bx1, int by1, int bx2, int by2, int sprite_id, int sx, int sy)
    {
	if(sprite_id == 0)
	    return false;
	byte w = spriteBanks[Math.abs(sprite_id)][0][0];
	byte h = spriteBanks[Math.abs(sprite_id)][0][1];
	int offX = spriteBanks[Math.abs(sprite_id)][0][2];
	if(sprite_id < 0)
	    offX = w - offX;
	if(
	    ((bx1 >= sx - offX) && (bx1 <= sx - offX+w) && (by1 >= sy - spriteBanks[Math.abs(sprite_id)][0][3]) && (by1 <= sy -spriteBanks[Math.abs(sprite_id)][0][3] + h))
	    ||	    ((bx2 >= sx - offX) && (bx2 <= sx - offX+w) && (by2 >= sy - spriteBanks[Math.abs(sprite_id)][0][3]) && (by2 <= sy - spriteBanks[Math.abs(sprite_id)][0][3] + h))
	    ||	    ((bx1 >= sx - offX) && (bx1 <= sx - offX+w) && (by2 >= sy - spriteBanks[Math.abs(sprite_id)][0][3]) && (by2 <= sy - spriteBanks[Math.abs(sprite_id)][0][3] + h))
	    ||	    ((bx2 >= sx - offX) && (bx2 <= sx - offX+w) && (by1 >= sy - spriteBanks[Math.abs(sprite_id)][0][3]) && (by1 <= sy - spriteBanks[Math.abs(sprite_id)][0][3] + h))){
	return true;
	}
	else
	return false;
    }

    /**
     * Call it with 0 at the start of a frame to stamp the time, and with any other value at the
     * end. For example, a frame that took 30 ms sleeps 70 ms. frameDelta is the time between
     * successive end calls.
     */
    final void throttleFrame(long phase)
    {
	long now = System.currentTimeMillis();
	if(phase == 0L){
	    frameStart=now;
	    return;
	}
	frameDelta = now - lastTick;
	lastTick = now;

	long sleepTime = 100L - (now-frameStart);
	if(sleepTime > 0L)
	{
	    try
	    {
		Thread.sleep(sleepTime);
	    }
	    catch(Exception exception) { }
	}
    }

    /**
     * Record 1 holds 8 bytes: sound, music and vibration flags, the score as a 24-bit big-endian
     * number, the tutorial flag and the level. For example, score 70000 is stored as 0x01 0x11
     * 0x70. Bits above 24 are lost.
     */
    static final void persistSettings(boolean write)
    {
	byte settingsArray[] = null;
	RecordStore rs2 = null;
	if(write)
	{
	    try
	    {
		byte settings[] = new byte[8];
		settings[0] = (byte)(sfxOn?0x1:0x0);
		settings[1] = (byte)(musicOn?0x1:0x0);
		settings[2] = (byte)(vibrationOn?0x1:0x0);
		settings[3] = (byte)(score>>16&0xff);
		settings[4] = (byte)(score>>8&0xff);
		settings[5] = (byte)(score&0xff);
		settings[6] = (byte)(tutorialDone?0x1:0x0);
		settings[7] = level;
		rs2 = RecordStore.openRecordStore("laker", true);
		rs2.setRecord(1, settings, 0, settings.length);
		rs2.closeRecordStore();
	    }
	    catch(Exception exception1) { }
	    return;
	}
	try
	{
	    rs2 = RecordStore.openRecordStore("laker", true);
	}
	catch(Exception exception2) { }
	// If the store failed to open, rs2 is null and the failure lands in the catch, which falls
	// back to defaults.
	try
	{
	    settingsArray = rs2.getRecord(1);
	}
	catch(Exception _ex)
	{
	    // No record yet: defaults are built and added as the first record, and are then decoded
	    // below like a stored record.
	    settingsArray = new byte[8];
	    settingsArray[0] = 1;
	    settingsArray[1] = 1;
	    settingsArray[2] = 1;
	    settingsArray[3] = (byte)(score>>16&0xff);
	    settingsArray[4] = (byte)(score>>8&0xff);
	    settingsArray[5] = (byte)(score&0xff);
	    settingsArray[6] = TileCanvas.isEnabled()?(byte)1:(byte)0;
	    settingsArray[7] = 0;
	    try {
	    rs2.addRecord(settingsArray, 0, settingsArray.length);}
	    catch(Exception ex) {}
	}
	try
	{
	    rs2.closeRecordStore();
	}
	catch(Exception _ex) { }
	try
	{
	    // Decodes whichever array was obtained, stored or default.
	    sfxOn = settingsArray[0]==1;
	    musicOn = settingsArray[1]==1;
	    vibrationOn = settingsArray[2]==1;
	    score = ((settingsArray[3]&0xff)<<16)|((settingsArray[4]&0xff)<<8)|(settingsArray[5]&0xff);
	    tutorialDone = settingsArray[6]==1;
	    level = settingsArray[7];
	}
	catch(Exception _ex) { }
    }

  final void closeResource()
  {
  try
  {
  if(resourceStream != null)
  {
  resourceStream.close();
  resourceStream = null;
  // -1 marks that no stream is open.
  streamPos = -1;
  }
  }
  catch(Exception exception) { }
  }

    final void openResource(String s)
    {
	try
	{
	    if(resourceStream != null)
	    {
		resourceStream.close();
		streamPos = -1;
	    }
	    // With null, the current stream is only closed and no other is opened.
	    if(s != null)
	    {
		resourceStream = new DataInputStream(getClass().getResourceAsStream(s));
		streamPos = 0;
	    }
	}
	catch(Exception exception) { }
    }

    /**
     * Reads a 4-byte length, then that many bytes. Returns null on any failure.
     */
    final byte[] readBlock()
    {
	try
	{
	    byte data[] = new byte[resourceStream.readInt()];
	    resourceStream.readFully(data);
	    return data;
	}
	catch(Exception exception) { }
	return null;
    }

    /**
     * Reads an unsigned 16-bit count, then that many modified-UTF strings. Returns null on
     * failure.
     */
    final String[] readStringTable()
    {
	try
	{
	    int i = resourceStream.readUnsignedShort();
	    String s[] = new String[i];
	    for(int j = 0; j < i; j++)
		s[j] = resourceStream.readUTF();

	    return s;
	}
	catch(Exception exception) { }
	return null;
    }

    /**
     * Reads an unsigned 16-bit count, then that many 32-bit ints.
     */
    final int[] readIntTable()
    {
	try
	{
	    int i = resourceStream.readUnsignedShort();
	    int ai[] = new int[i];
	    for(int j = 0; j < i; j++)
		ai[j] = resourceStream.readInt();

	    return ai;
	}
	catch(Exception exception) { }
	return null;
    }

    final DataInputStream getStream()
    {
    return resourceStream;
    }
}
