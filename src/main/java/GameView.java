import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

 class GameView extends TileCanvas implements Runnable
 {
    City city;
    boolean paused = false;
    boolean running = true;
    // -1 title, 0 play
    int state;
    int levelNumber;
    int levelTimer;
    String[] texts;
    // 12 ints a level: player x, y; goal box x1, y1, x2, y2; traffic car x, y, direction; tint r, g, b
    int[] levels;
    // set bits mark the building and park tiles that cars never enter
    byte[] grid;
    int playerX;
    int playerY;
    int carX;
    int carY;
    int carDir;
    int heldKey;
    long timeCount;
    int frame;

    GameView(City city) {
	this.city = city;
    }

    /**
     * city.dat holds the sprites, the texts, the level table, the sounds (an unsigned short count
     * of blocks) and the map, in that order.
     */
    void loadResources()
    {
	loadTiles();
	data.openResource("/city.dat");
	loadSprites();
	texts = data.readStringTable();
	levels = data.readIntTable();
	try {
	    DataInputStream stream = data.getStream();
	    for (int i = 0, n = stream.readUnsignedShort(); i < n; i++)
		addSound(i);
	    data.readMap(stream);
	}
	catch (Exception e) {}
	data.closeResource();
	grid = new byte[(data.mapWidth * data.mapHeight + 7) >> 3];
	for (int y = 0; y < data.mapHeight; y++)
	    for (int x = 0; x < data.mapWidth; x++)
		GameData.setBit(grid, data.mapWidth, data.mapHeight, x, y, data.tileIndices[y * data.mapWidth + x] != 0);
    }

    void initGame()
    {
	setViewSize(getWidth(), getHeight());
	levelNumber = GameData.level + 1;
	startLevel();
    }

    void startLevel()
    {
	int l = (levelNumber - 1) * 12;
	playerX = levels[l];
	playerY = levels[l + 1];
	carX = levels[l + 6];
	carY = levels[l + 7];
	carDir = levels[l + 8];
	timeCount = 0;
	// reloading the sprites undoes the last level's tint and the flag's blinking
	data.openResource("/city.dat");
	setCounts(0);
	loadSprites();
	data.closeResource();
	tintSprite(2, levels[l + 9], levels[l + 10], levels[l + 11]);
    }

    void setState(int s)
    {
	state = s;
	if (s == -1) {
	    if (GameData.musicOn) loopSound(0);
	    return;
	}
	stopSound(0);
	GameData.soundSuppressed = false;
	// the title's overview wrote over the buffer that drawTiles keeps
	data.cellX = -1;
	city.resetLevel();
	startLevel();
    }

    public void run()
    {
	while (running) {
	    data.throttleFrame(0);
	    if (!paused && state == 0)
		move();
	    repaint();
	    serviceRepaints();
	    data.throttleFrame(1);
	}
    }

    // true when a 16x16 car centred on x, y would cover a building or park tile
    final boolean blocked(int x, int y)
    {
	int w = data.mapWidth;
	int h = data.mapHeight;
	return GameData.getBit(grid, w, h, x - 8 >> 4, y - 8 >> 4, false) || GameData.getBit(grid, w, h, x + 7 >> 4, y - 8 >> 4, false)
	    || GameData.getBit(grid, w, h, x - 8 >> 4, y + 7 >> 4, false) || GameData.getBit(grid, w, h, x + 7 >> 4, y + 7 >> 4, false);
    }

    void move()
    {
	int dx = 0;
	int dy = 0;
	switch (heldKey) {
	    case KEY_UP: case KEY_2: dy = -4; break;
	    case KEY_DOWN: case KEY_8: dy = 4; break;
	    case KEY_LEFT: dx = -4; break;
	    case KEY_RIGHT: dx = 4; break;
	}
	if (!blocked(playerX + dx, playerY + dy)) {
	    playerX += dx;
	    playerY += dy;
	}
	dx = carDir == GameData.DIR_RIGHT ? 2 : carDir == GameData.DIR_LEFT ? -2 : 0;
	dy = carDir == GameData.DIR_DOWN ? 2 : carDir == GameData.DIR_UP ? -2 : 0;
	if (blocked(carX + dx, carY + dy)) {
	    carDir ^= 2;
	} else {
	    carX += dx;
	    carY += dy;
	}
	// the goal flag blinks
	if (++frame % 5 == 0)
	    for (int y = 0; y < data.spriteBanks[3][0][1]; y++)
		for (int x = 0; x < data.spriteBanks[3][0][0]; x++)
		    invertPixel(3, x, y, 15);
	timeCount += data.frameDelta;
	if (timeCount >= 1000) {
	    timeCount -= 1000;
	    levelTimer--;
	}
	int l = (levelNumber - 1) * 12;
	if (data.spritesOverlap(1, playerX, playerY, 2, carX, carY)) {
	    playSound(1);
	    if (GameData.vibrationOn) Display.getDisplay(city).vibrate(300);
	} else if (data.spriteHitsBox(levels[l + 2], levels[l + 3], levels[l + 4], levels[l + 5], 1, playerX, playerY)) {
	    GameData.score += levelTimer;
	    playSound(2);
	    levelNumber = levelNumber % (levels.length / 12) + 1;
	} else if (levelTimer > 0) {
	    return;
	}
	city.resetLevel();
	startLevel();
    }

    void gPaint(Graphics g)
    {
	int l = (levelNumber - 1) * 12;
	int w = getWidth();
	int line = Font.getDefaultFont().getHeight();
	g.setColor(0);
	g.fillRect(0, 0, w, getHeight());
	if (state == -1) {
	    drawTileRows(levels[l], levels[l + 1]);
	    g.drawString(texts[0], w >> 1, line, Graphics.TOP | Graphics.HCENTER);
	    g.drawString(texts[1], w >> 1, line * 3, Graphics.TOP | Graphics.HCENTER);
	    g.drawString(texts[2] + texts[GameData.sfxOn ? 5 : 6], w >> 1, line * 4, Graphics.TOP | Graphics.HCENTER);
	    g.drawString(texts[3] + texts[GameData.musicOn ? 5 : 6], w >> 1, line * 5, Graphics.TOP | Graphics.HCENTER);
	    g.drawString(texts[4] + texts[GameData.vibrationOn ? 5 : 6], w >> 1, line * 6, Graphics.TOP | Graphics.HCENTER);
	    g.drawString(texts[7] + levelNumber, w >> 1, line * 8, Graphics.TOP | Graphics.HCENTER);
	    g.drawString(texts[9] + GameData.score, w >> 1, line * 9, Graphics.TOP | Graphics.HCENTER);
	} else {
	    // the camera keeps the player's car centred and stays inside the map
	    int camX = Math.max(0, Math.min(playerX - (tilesWide << 3), data.pixelWidth - (tilesWide << 4)));
	    int camY = Math.max(0, Math.min(playerY - (tilesHigh << 3), data.pixelHeight - (tilesHigh << 4)));
	    drawTiles(camX, camY);
	    drawSprite(3, (levels[l + 2] + levels[l + 4] >> 1) - camX, (levels[l + 3] + levels[l + 5] >> 1) - camY, 0);
	    drawSprite(carDir == GameData.DIR_LEFT ? -2 : 2, carX - camX, carY - camY, 0);
	    drawSprite(heldKey == KEY_LEFT ? -1 : 1, playerX - camX, playerY - camY, 0);
	    g.drawString(texts[7] + levelNumber, 2, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawString(texts[8] + levelTimer, w >> 1, 0, Graphics.TOP | Graphics.HCENTER);
	    g.drawString(texts[9] + GameData.score, w - 2, 0, Graphics.TOP | Graphics.RIGHT);
	}
	if (paused)
	    g.drawString(texts[10], w >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode)
    {
	// a key press after a pause only resumes
	if (paused) {
	    paused = false;
	} else if (keyCode == KEY_SOFT_RIGHT) {
	    running = false;
	    city.exitGame();
	} else if (state == 0) {
	    if (keyCode == KEY_SOFT_LEFT) setState(-1);
	    else heldKey = keyCode;
	} else if (keyCode == KEY_FIRE || keyCode == KEY_5) {
	    setState(0);
	} else if (keyCode == KEY_1 || keyCode == KEY_9) {
	    // sfxOn also gates the music, so stop it before either changes
	    stopSound(0);
	    if (keyCode == KEY_1) GameData.sfxOn = !GameData.sfxOn;
	    else GameData.musicOn = !GameData.musicOn;
	    if (GameData.musicOn) loopSound(0);
	} else if (keyCode == KEY_0) {
	    GameData.vibrationOn = !GameData.vibrationOn;
	}
    }

    protected void keyReleased(int keyCode)
    {
	if (keyCode == heldKey) heldKey = 0;
    }
}
