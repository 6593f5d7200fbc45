/*
 * Shows a splash image chosen by screen size and hands any key press to game.showMainMenu; screens
 * below the scale 2 thresholds call game.notifyDestroyed from the constructor instead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StartCanvas extends Canvas {

	Image splashImage;
	Duel game;
	boolean colorMode;

	int width, height;
	int scale = 1;

	public StartCanvas(Duel duel) {
		width = getWidth();
		height = getHeight();

		game = duel;

		colorMode = game.colorDisplay;

		if (getWidth() > 100 && getHeight() > 63)
			scale = 2;

		if (getWidth() > 100 && getHeight() > 79)
			scale = 3;

		switch (scale) {
		case 1:
			game.notifyDestroyed();
			break;

		case 2:
			try {
				splashImage = Image.createImage("/duel_2.png");
			} catch (Exception e) {
			}

			break;

		case 3:
			try {
				if (colorMode)
					splashImage = Image.createImage("/duel_3_c.png");
				else
					splashImage = Image.createImage("/duel_3.png");
			} catch (Exception e) {
			}

			break;
		}
	}

	public void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());

		// The offsets centre a 100 by 80 image, so a 128 by 128 screen puts its corner at (14,
		// 24).
		g.drawImage(splashImage, getWidth() / 2 - 50, getHeight() / 2 - 40,
				Graphics.TOP | Graphics.LEFT);
	}

	public void keyPressed(int keyCode) {
		game.showMainMenu();
	}
}
