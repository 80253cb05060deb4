import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts City as the host does: MicroEmulator's Headless, in-process; later starts reuse the
// same emulator and so its record stores.
class Host
{
    static GameView start() throws Exception
    {
	if (MIDletBridge.getMicroEmulator() == null)
	    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "City"});
	else
	    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	for (int i = 0; i < 100; i++) {
	    Object m = MIDletBridge.getCurrentMIDlet();
	    Object c = m instanceof City ? Display.getDisplay((City) m).getCurrent() : null;
	    if (c instanceof GameView && !((GameView) c).loading) {
		// past the loop's first frame, whose frameDelta counts from 0
		frames(2);
		return (GameView) c;
	    }
	    Thread.sleep(100);
	}
	throw new AssertionError("City did not start");
    }

    // waits out n frames of the game loop and a little more
    static void frames(int n) throws InterruptedException
    {
	Thread.sleep(n * 100 + 300);
    }

    // a loaded GameView of a test's own, drawing on img
    static GameView offscreen(Image img)
    {
	GameView v = new GameView(null);
	v.loadResources();
	v.setViewSize(176, 208);
	v.graphics = img.getGraphics();
	v.directGraphics = DirectUtils.getDirectGraphics(v.graphics);
	return v;
    }
}
