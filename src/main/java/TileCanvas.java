/*
 * Renders the game on a full-screen Nokia canvas, with a subclass supplying gPaint. paint shows a
 * splash image once while loading; otherwise it stores the Graphics and DirectGraphics, centres
 * and clips, and calls gPaint. The drawing methods rely on those stored objects, so they work only
 * during that call. The map is drawn from 16-pixel tiles cached in a 4444 ARGB pixel buffer or as
 * a half-scale overview. Sprites and tone sounds are read in order from the GameData resource
 * stream.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 abstract class TileCanvas extends FullCanvas
 {
    static final int KEY_RIGHT = -4;
    static final int KEY_2 = 50;
    static final int KEY_CODE_NEG75 = -75;
    static final int KEY_LEFT = -3;
    static final int KEY_1 = 49;
    static final int KEY_CODE_NEG74 = -74;
    static final int KEY_UP = -1;
    static final int KEY_9 = 57;
    static final int KEY_5 = 53;
    static final int KEY_DOWN = -2;
    static final int KEY_8 = 56;
    static final int KEY_CODE_NEG78 = -78;

    static final int KEY_LEFT_ALT = -3;
    static final int KEY_RIGHT_ALT = -4;
    static final int KEY_UP_ALT = -1;
    static final int KEY_DOWN_ALT = -2;
    static final int KEY_SOFT_LEFT  = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_FIRE  = -5;
    static final int KEY_0 = 48;
    static final int KEY_UP_ALT2 = -1;
    static final int KEY_DOWN_ALT2 = -2;

    static final int KEY_HASH = 35;
    static final int KEY_STAR = 42;

    /**
     * Off-screen buffer of tilesWide*16 by tilesHigh*16 pixels in 4444 ARGB.
     */
    short[] pixels;
    int tilesWide;
    int tilesHigh;
    /**
     * One palette index per pixel, 256 bytes per 16x16 tile, so tile t starts at t<<8.
     */
    byte[] tileData;
    short[] palette = new short[256];
    int offsetX = 0;
    int offsetY = 0;
    GameData data = new GameData();
    DirectGraphics directGraphics;
    Graphics graphics;
    Vector sounds = new Vector();
    private int canvasWidth;
    private int canvasHeight;
    short[][] spriteImages = new short[0][];
    int spriteIndex = 0;
    /**
     * Bank ids start at 1 because id 0 means no sprite; bitmap indices start at 0.
     */
    int bankIndex = 0+1;
    boolean loading = false;
    boolean showSplash = true;

    TileCanvas() {
	canvasWidth = this.getWidth();
	canvasHeight = this.getHeight();
    }

    static boolean isEnabled() {
	return true;
    }

    public final void paint( Graphics g )
    {
	try {
        if(loading) {
            if(showSplash){
                Image img = Image.createImage("/start.png");
                g.drawImage(img,0,0,0);
                showSplash =false;
            }
	    return;
        }
	graphics = g;
	directGraphics = DirectUtils.getDirectGraphics(g);
	int w = canvasWidth;
	int h = canvasHeight;
	// Subtracting the current translation makes the translation absolute, so the area is centred
	// on the screen.
	g.translate((getWidth()-w>>1)-g.getTranslateX(),(getHeight()-h>>1)-g .getTranslateY());
	g.setClip(0,0,w,h);
	gPaint(g);
	} catch(Exception ex){
	}
}

    final void onEvent( int i, int j ){}

    final void playSound(int id)
    {
	try {
	    // play(1) plays once; loopSound uses play(0), which repeats, and it does not check
	    // soundSuppressed.
	    if(GameData.sfxOn&&!GameData.soundSuppressed) ((Sound)sounds.elementAt(id)).play(1);
	}
	catch (Exception exception) {}
    }

    final void loopSound(int id)
    {
	try {
	    if(GameData.sfxOn) ((Sound)sounds.elementAt(id)).play(0);
	}
	catch (Exception exception) {}
    }

    final void stopSound(int id)
    {
	try {
	    if(GameData.sfxOn) ((Sound)sounds.elementAt(id)).stop();
	}
	catch (Exception exception) {}
    }

    /**
     * The file holds width, height and palette count as unsigned shorts, then the palette entries,
     * then width*height index bytes. OR with 0xF000 makes every palette entry fully opaque. More
     * than 256 entries overflow the palette, and the load stops in the catch.
     */
    final void loadTiles()
    {
	try {
	    DataInputStream stream = new DataInputStream((getClass())
		.getResourceAsStream("/tiles.b8p"));
	    int width = stream.readUnsignedShort();
	    int height = stream.readUnsignedShort();
	    int paletteEntries = stream.readUnsignedShort();
	    tileData = new byte[width * height];
	    for (int i = 0; i < paletteEntries; i++)
		palette[i] = (short)(0xF000 | stream.readUnsignedShort() );

	    for (int i = 0; i < tileData.length; i++)
		tileData[i] = stream.readByte();

	    stream.close();
	    System.gc();
	}
	catch (Exception e) {
	}
    }

    /**
     * Rounds down to whole tiles; for example, 176x208 gives 11x13 tiles and a 176x208 buffer.
     */
    final void setViewSize(int width, int height)
    {
	tilesWide = width >> 4;
	tilesHigh = height >> 4;
	offsetX = 0;
	offsetY = 0;
	pixels = new short[(tilesWide << 4) * (tilesHigh << 4)];
    }

    final void drawTiles(int scrollX, int scrollY)
    {
	try {
	    int screenW = getWidth();
	    int screenH = getHeight();
	    // The top-left tile cell; for example, scrollX 37 is cell 2, with a 5-pixel shift applied
	    // when drawing.
	    int tileUpdateX = scrollX >> 4;
	    int tileUpdateY = scrollY >> 4;
	    int gfxByteOffset;

	    // rebuild the pixel buffer only when the visible tile cell changes
	    if (data.cellX != tileUpdateX || data.cellY != tileUpdateY) {
		data.cellX = tileUpdateX;
		data.cellY = tileUpdateY;
		int paintTilesWidth = tilesWide;
		int paintTilesHeight = tilesHigh;

		byte[] mapdata = data.tileIndices;
		int mapwidth = data.mapWidth;
		int dstpixelptr = 0;
		// After each 16-pixel tile row the pointer skips to the next buffer line. After 16 lines
		// it has moved 16 lines down, and subtracting endx (15 lines plus one line less 16) leaves
		// it 16 pixels right of where the tile began.
		int nextscanline = (tilesWide << 4) - 16;
		int endx = (tilesWide << 4) * 15 + nextscanline;
		int scanlineramainder = (tilesWide << 4) * 15;
		int nmaptiles = mapdata.length;
		for (int i = 0; i < paintTilesHeight; i++){
		  for (int j3 = 0; j3 < paintTilesWidth; j3++){
		    int mapPos = (i + tileUpdateY) * mapwidth + tileUpdateX + j3;
		    // Cells outside the tile array are skipped and keep the buffer's old pixels.
		    if (mapPos < 0 || mapPos >= nmaptiles) {
		      dstpixelptr += 16;
		    } else {
		      int tileid = mapdata[mapPos] & 0xff;
		      int curscanline = tileid << 8;
		      for (int row = 0; row < 16; row++){
			gfxByteOffset = curscanline;
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			pixels[dstpixelptr++] = palette[tileData[gfxByteOffset++] & 0xff];
			dstpixelptr += nextscanline;
			curscanline += 0x10;
		      }
		      dstpixelptr -= endx;
		    }
		  }
		  // A full row of tiles advances one buffer line, so adding 15 more lines reaches the next
		  // tile row.
		  dstpixelptr += scanlineramainder;
		}
	    }
	    int shiftX = scrollX & 0xf;
	    int shiftY = scrollY & 0xf;
	    // The clip is inset by the offsets on both sides.
	    graphics.setClip(offsetX, offsetY, screenW - (offsetX << 1), screenH - (offsetY << 1));
	    graphics.translate(offsetX,offsetY);
	    directGraphics.drawPixels(pixels, false, 0, tilesWide << 4, -shiftX, -shiftY, tilesWide << 4, tilesHigh << 4, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // draws the map scaled down, sampling a 2x2 block of pixels from each tile
    final void drawTileRows(int x, int y)
    {
	try {
	    int scrollX = x&1;
	    int screenW16 = tilesWide;
	    int scrollY = y&1;
	    int screenH16 = tilesHigh;
	    // Shift binds looser than addition, so this subtracts (tilesWide-1+offsetX/8)*64 pixels
	    // before converting to tiles. For example, tilesWide 11, offsetX 0 and x 1000 give a start
	    // of tile 22 across 88 columns, roughly centring the given point.
	    x-=screenW16-1+(offsetX>>3)<<6;
	    y-=screenH16-1+(offsetY>>3)<<6;
	    x>>=4;
	    y>>=4;
	    int columns = (tilesWide<<3) + offsetX;
	    int rows = (tilesHigh<<3)+ offsetY;
	    byte[] mapdata = data.tileIndices;
	    int mapwidth = data.mapWidth;
	    int nmaptiles = mapdata.length;
	    for(int i=0;i<rows;i++){
	      for(int j3=0;j3<columns;j3++){
		int mapPos = (i+y) * mapwidth + x + j3;
		// j3+x<0 and j3+x>=mapwidth catch positions that would otherwise wrap into the previous
		// or next map row.
		if (mapPos<0 || mapPos>=nmaptiles || j3+x<0 || j3+x>=mapwidth)
		{
		  pixels[j3<<1]=0x7fff;
		  pixels[(j3<<1) + 1]=0x7fff;
		  pixels[((tilesWide<<4) + (offsetX<<1))+(j3<<1)]=0x7fff;
		  pixels[((tilesWide<<4) + (offsetX<<1))+(j3<<1)+1]=0x7fff;
		} else
		{
		  int tileid = mapdata[mapPos]&0xff;
		  int gfxByteOffset = tileid<<8;
		  // Samples pixels (4,4) and (9,4) of the tile here, and (4,9) and (9,9) below, giving
		  // each tile a 2x2 block.
		  pixels[j3<<1] = palette[tileData[gfxByteOffset+4+64]&0xff];
		  pixels[(j3<<1)+1] = palette[tileData[gfxByteOffset+9+64]&0xff];
		  pixels[((tilesWide<<4) + (offsetX<<1))+(j3<<1)] = palette[tileData[gfxByteOffset+4+144]&0xff];
		  pixels[((tilesWide<<4) + (offsetX<<1))+(j3<<1)+1] = palette[tileData[gfxByteOffset+9+144]&0xff];
		}
	      }
	      // Each map row is drawn as its own two-line strip, shifted one pixel for odd
	      // coordinates.
	      directGraphics.drawPixels(pixels, false, 0, (tilesWide<<4) + (offsetX<<1), 0-scrollX, 0-scrollY + (i<<1), (tilesWide<<4) + (offsetX<<1),2, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * A negative id mirrors the sprite horizontally and mirrors its anchor. A flip of 1 or 2
     * overrides that with a horizontal or vertical flip.
     */
    final void drawSprite(int id, int sx, int sy, int flip){
	try {
	if(id==0)
	return;
	byte[][] ptr = data.spriteBanks[Math.abs(id)];
	int sx2 = ptr[0][2];
	if(id<0){
	  sx2 = ptr[0][0]-sx2;
	}
	sx-=sx2;
	sy-=ptr[0][3];
	byte readHeader_cur_w = ptr[0][0];
	byte readHeader_cur_h = ptr[0][1];
      // Drawn only when part of it can fall inside the canvas.
      if (sx > (-readHeader_cur_w) && sx <= (canvasWidth) &&
                sy > (-readHeader_cur_h) && sy <= (canvasHeight))
	{
	    int drawMode = id>0?0:DirectGraphics.FLIP_HORIZONTAL;
	    switch (flip)
	    {
		case 1:
		    drawMode = DirectGraphics.FLIP_HORIZONTAL;
		    break;
		case 2:
		    drawMode = DirectGraphics.FLIP_VERTICAL;
		    break;
	    }
	    directGraphics.drawPixels(spriteImages[ptr[1][0]], true, 0, readHeader_cur_w, sx, sy, readHeader_cur_w, readHeader_cur_h, drawMode, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	}
	catch (Exception exception) {}
    }

    final int addSound(int sounddata_id)
    {
	// Reads the next block from the data stream as a Nokia tone; the argument is unused. The
	// returned index is the id for playSound.
	sounds.addElement(new Sound(data.readBlock(),Sound.FORMAT_TONE));
	return sounds.size()-1;
    }

    /**
     * Reads an unsigned 16-bit count, then the sprites. On a read error it still returns the
     * header count, even if fewer sprites were read.
     */
    final int loadSprites()
    {
	DataInputStream datastream = data.getStream();
	int numimages = 0;
	try {
	    numimages = datastream.readUnsignedShort();
	    for(int i=0;i<numimages;i++){
		readSprite(datastream);
	    }
	}catch(Exception ex){}
	return numimages;
    }

    /**
     * Each sprite is stored as unsigned width and height bytes, signed anchor bytes, then
     * width*height 4444 pixels. Returns the new bank id.
     */
    final int readSprite(DataInputStream datastream) throws Exception{
	int w = datastream.readUnsignedByte();
	int h = datastream.readUnsignedByte();

	byte[][] sprite = new byte[3][];
	sprite[0] = new byte[4];
	sprite[0][0]=(byte)w;
	sprite[0][1]=(byte)h;
	sprite[0][2] = datastream.readByte();
	sprite[0][3] = datastream.readByte();

	int size = w*h;
	short[] sprite_bitmaps;
    sprite[1] = new byte[1];
    sprite[1][0]=(byte)spriteIndex;
    sprite_bitmaps = new short[size];
    for(int l = 0; l < size; l++)
    {
        sprite_bitmaps[l] = datastream.readShort();
    }
    // grow the bank and bitmap tables in steps of five
    if(bankIndex==data.spriteBanks.length){
	byte[][][] newspriteBanks = new byte[bankIndex+5][][];
	System.arraycopy(data.spriteBanks,0,newspriteBanks,0,bankIndex);
	data.spriteBanks=newspriteBanks;
    }
    if(spriteIndex==spriteImages.length){
	short[][] newSpriteImages = new short[spriteIndex+5][];
	System.arraycopy(spriteImages,0,newSpriteImages,0,spriteIndex);
	spriteImages=newSpriteImages;
    }
    data.spriteBanks[bankIndex]=sprite;
    spriteImages[spriteIndex++]=sprite_bitmaps;
    return bankIndex++;
    }
    /**
     * Keeps bank ids one above bitmap indices, matching the starting state.
     */
    void setCounts(int numbanks){
	bankIndex = numbanks+1;
	spriteIndex = numbanks;
    }

    /**
     * Pixels are recoloured only when red and blue exceed 7 and green is below both, or when the
     * colour is exactly 6,0,6. The new channel is the target's 4-bit value times the brightness
     * r+b+2g over 48, clamped to 15. For example, with target red 255 and pixel 12,2,12, the
     * brightness is 28 and red becomes 15*28/48 = 8.
     */
    void tintSprite(int spriteid, int r, int g, int b){
	byte w = data.spriteBanks[spriteid][0][0];
	byte h = data.spriteBanks[spriteid][0][1];
	byte bitmapId = data.spriteBanks[spriteid][1][0];
	r>>=4;
	g>>=4;
	b>>=4;
	for(int p=0;p<w*h;p++){
	    int a = (spriteImages[bitmapId][p]>>12)&0x0f;
	    int r_old = (spriteImages[bitmapId][p]>>8)&0x0f;
	    int g_old = (spriteImages[bitmapId][p]>>4)&0x0f;
	    int b_old = (spriteImages[bitmapId][p])&0x0f;
	    int midtone = r_old+b_old+g_old*2;
	    // recolour only pixels of the tintable (magenta-like) key colours
	    if(b_old>7&&r_old>7&&g_old<Math.min(b_old,r_old)||b_old==6&&g_old==0&&r_old==6){
		r_old=r*midtone/(12*4);
		g_old=g*midtone/(12*4);
		b_old=b*midtone/(12*4);
		if(r_old<0) r_old=0; else if(r_old>0x0f) r_old=0x0f;
		if(g_old<0) g_old=0; else if(g_old>0x0f) g_old=0x0f;
		if(b_old<0) b_old=0; else if(b_old>0x0f) b_old=0x0f;
		spriteImages[bitmapId][p]=(short)(b_old | (g_old << 4) | (r_old << 8) | (a << 12));
	    }
	}
    }

    /**
     * XORs red, green and blue with c and keeps alpha, so c=15 inverts each 4-bit channel. The
     * id's sign is ignored and x is not mirrored.
     */
    final void invertPixel(int spriteid, int x, int y, int c)
    {
	byte w = data.spriteBanks[Math.abs(spriteid)][0][0];
	byte spriteImageId = data.spriteBanks[Math.abs(spriteid)][1][0];
	int co = (spriteImages[spriteImageId][y*w+x]);
	int a = (co>>12)&0x0f;
	int r = (co>>8)&0x0f;
	int g = (co>>4)&0x0f;
	int b = (co)&0x0f;
	spriteImages[spriteImageId][y*w+x]=(short)((b ^ c) | (((g ^ c) << 4)) | ((r ^ c) << 8) | (a << 12));
    }
    abstract void gPaint(Graphics g);
}
