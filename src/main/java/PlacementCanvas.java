/*
 * Lets the player lay out ships on game.ownBoard before battle. In mode 1 keys 2 and 8 choose a
 * length and 5 takes one ship of that length from sc. In mode 2 the keypad moves the ship, key 1
 * rotates it, and 5 writes it to ownBoard if isPlacementValid allows, returning to mode 1.
 * game.mapReady turns true on the press that places the last ship.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlacementCanvas extends Canvas {

	// startup stuff
	Duel game;
	int scale = 1;
	boolean colorMode;

	// Images
	Image[] imgNumbers = new Image[5];
	Image imgMap;
	Image imgGrey;

	// Graphic parameters
	int offsetX, offsetY, cell, boxWidth, boxHeight;

	// control stuff
	int mode, ship, rotation, cursorX, cursorY, ox, oy, npx, npy, oc;
	boolean valid;

	/**
	 * Ships left to place, indexed by length: four of 1, three of 2, two of 3, one of 4. paint
	 * lists the counters top-down from length 4 to 1, with c = 1 showing sc[4] at npy.
	 */
	public int[] sc = { 0, 4, 3, 2, 1 };

	public void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0, 0, 0);
		g.drawImage(imgMap, 0, 0, Graphics.LEFT | Graphics.TOP);

		// display the ships placed so far
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++) {
				if (game.ownBoard[x][y] == 1)
					g.drawImage(imgGrey, x * cell + offsetX, y * cell + offsetY,
							Graphics.LEFT | Graphics.TOP);
			}

		// display the counters while the grid is being setup
		for (int c = 1; c < 5; c++)
			g.drawImage(imgNumbers[sc[5 - c]], npx, npy + ((c - 1) * oc),
					Graphics.LEFT | Graphics.TOP);

		switch (mode) {

		// selection box around the chosen ship size
		case 1:
			// The box starts round the length-4 counter at oy 24, and each step toward length 1
			// moves it down oc = 7, so length 1 puts it at 45, one pixel above its counter at npy
			// + 21 = 46.
			g.drawRect(ox, oy, boxWidth, boxHeight);
			break;

		case 2:

			// The ship in hand is drawn as black squares one pixel smaller than a cell, stepping
			// along x for rotation 1 and along y for rotation 2.
			for (int c = 0; c < ship; c++) {
				switch (rotation) {
				case 1:
					g.setColor(0, 0, 0);
					g.fillRect((cursorX + c) * cell + offsetX, cursorY * cell
							+ offsetY, cell - 1, cell - 1);
					break;

				case 2:
					g.setColor(0, 0, 0);
					g.fillRect(cursorX * cell + offsetX, (cursorY + c) * cell
							+ offsetY, cell - 1, cell - 1);
					break;
				}
			}

			break;
		}
	}

	public PlacementCanvas(Duel duel) {

		game = duel;
		colorMode = game.colorDisplay;

		ship = 4;
		rotation = 1;
		mode = 1;

		if (getWidth() > 100 && getHeight() > 63)
			scale = 2;

		if (getWidth() > 100 && getHeight() > 79)
			scale = 3;

		switch (scale) {
		case 1:
			break;

		case 2:

			try {
				imgMap = Image.createImage("/img/map_2.png");
				imgGrey = Image.createImage("/img/grey_3.png");
				for (int count = 0; count < 5; count++) {
					imgNumbers[count] = Image.createImage("/img/num_" + count
							+ "_3.png");
				}
			} catch (Exception e) {
			}

			boxWidth = 18;
			boxHeight = 6;
			offsetX = 6;
			offsetY = 3;
			ox = 70;
			oy = 24;
			oc = 7;
			cell = 6;
			cursorX = 0;
			cursorY = 0;
			npx = 91;
			npy = 25;
			break;

		case 3:

			try {
				if (game.colorDisplay) {
					imgMap = Image.createImage("/img/map_3_c.png");
					for (int count = 0; count < 5; count++) {
						imgNumbers[count] = Image.createImage("/img/num_"
								+ count + "_3_c.png");
					}

				} else {
					imgMap = Image.createImage("/img/map_3.png");
					for (int count = 0; count < 5; count++) {
						imgNumbers[count] = Image.createImage("/img/num_"
								+ count + "_3.png");
					}
				}
				imgGrey = Image.createImage("/img/grey_3.png");
			} catch (Exception e) {
			}

			boxWidth = 18;
			boxHeight = 6;
			offsetX = 6;
			offsetY = 6;
			ox = 70;
			oy = 24;
			oc = 7;
			cell = 6;
			cursorX = 0;
			cursorY = 0;
			npx = 91;
			npy = 25;
			break;
		}
	}

	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:

			switch (mode) {

			// selecting ships

			case 1:

				if (ship < 4) {
					oy = oy - oc;
					ship++;
					repaint();
				}

				break;

			// moving ship

			case 2:

				if (cursorY > 0) {
					cursorY--;
					repaint();
				}

				break;
			}

			break;

		case KEY_NUM4:

			switch (rotation) {

			// horizontal

			case 1:
			case 2:

				if ((cursorX > 0) && (mode == 2)) {
					cursorX--;
					repaint();
				}

				break;
			}

			break;

		case KEY_NUM6:

			switch (rotation) {

			// horizontal

			case 1:

				// Keeps the ship's far end on the board: length 3 moves right until cursorX is 7,
				// covering columns 7 to 9.
				if ((cursorX + ship < 10) && (mode == 2)) {
					cursorX++;
					repaint();
				}

				break;

			// vertical

			case 2:

				if ((cursorX < 9) && (mode == 2)) {
					cursorX++;
					repaint();
				}

				break;
			}

			break;

		case KEY_NUM8:

			switch (mode) {

			// selecting ships

			case 1:

				if (ship > 1) {
					oy = oy + oc;
					ship--;
					repaint();
				}

				break;

			// moving ship

			case 2:

				switch (rotation) {

				// horizontal

				case 1:

					if (cursorY < 9) {
						cursorY++;
						repaint();
					}

					break;

				// vertical

				case 2:

					if ((cursorY + ship < 10)) {
						cursorY++;
						repaint();
					}

					break;
				}

			}

			break;

		case KEY_NUM5:

			if (mode == 1) {
				// The count drops when a length is picked, not when it is placed, so the ship
				// stays in hand until a valid spot is found.
				if ( sc[ ship ] > 0 ) {
					sc[ ship ]--;
					mode = 2;
					repaint();
				}

			} else {
				valid = isPlacementValid();

				if (valid) {

					switch (rotation) {
					case 1:

						for (int c = 0; c < ship; c++)
							game.ownBoard[cursorX + c][cursorY] = 1;

						break;

					case 2:
						for (int c = 0; c < ship; c++)
							game.ownBoard[cursorX][cursorY + c] = 1;

						break;
					}

					cursorX = 0;
					cursorY = 0;
					mode = 1;
					repaint();
				}

				// trigger starts as whether this press placed a ship and any nonzero count clears
				// it; the value left after the last pass is what mapReady keeps.
				boolean trigger = valid;
				
				for( int c=0; c<5; c++ ) {
				if( sc[c] > 0 )
					trigger = false;
				game.mapReady = trigger;
				}
			}

			break;

		case KEY_NUM1:

			// Turning vertical needs the ship to fit below cursorY, so length 4 at cursorY 7 gives
			// 11 and stays horizontal; otherwise the key makes it horizontal when it fits across.
			// Works in either mode.
			if ((rotation == 1) && ((cursorY + ship < 11))) {
				rotation = 2;
				repaint();
			} else if (cursorX + ship < 11) {
				rotation = 1;
				repaint();
			}

			break;
		}
	}

	/**
	 * Rejects a spot that overlaps a placed cell or touches one across an edge, including the
	 * cells just past both ends; diagonal neighbours are not checked. Example: length 3 horizontal
	 * at (2, 5) checks (1, 5), (5, 5) and columns 2 to 4 in rows 4 to 6.
	 */
	public boolean isPlacementValid() {
		boolean ok = true;
		int x = cursorX;
		int y = cursorY;

		switch (rotation) {

		// horiz

		case 1:

			// check edges
			if ((x > 0) && (game.ownBoard[x - 1][y] == 1)
					|| (x + ship < 10) && (game.ownBoard[x + ship][y] == 1)) {
				ok = false;
			}

			// check surroundings for ship
			for (int c = 0; c < ship; c++) {

				if ((y > 0) && (game.ownBoard[x + c][y - 1] == 1))
					ok = false;

				if (game.ownBoard[x + c][y] == 1)
					ok = false;

				if ((y < 9) && (game.ownBoard[x + c][y + 1] == 1)) {
					ok = false;
				}
			}

			break;

		// vert

		case 2:

			// check edges
			if ((y > 0) && (game.ownBoard[x][y - 1] == 1)
					|| (y + ship < 10) && (game.ownBoard[x][y + ship] == 1)) {
				ok = false;
			}

			// check surroundings for ship
			for (int c = 0; c < ship; c++) {

				if ((x > 0) && (game.ownBoard[x - 1][y + c] == 1))
					ok = false;

				if (game.ownBoard[x][y + c] == 1)
					ok = false;

				if ((x < 9) && (game.ownBoard[x + 1][y + c] == 1)) {
					ok = false;
				}
			}

			break;

		}

		return ok;

	}
}
