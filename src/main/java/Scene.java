/*
 * Builds a stage from its scene file and runs it. loadScene reads the map header, the layers, the
 * objects with their sheets, the player index and the event scripts, in that order. runLoop then
 * repeats act, move, animate, camera and draw every 80 ms until running turns false. runScript
 * interprets the bytecode scripts that runPhase picks, sharing the static callStack and the
 * objects, inputX and inputY fields with the rest of the game. halted cuts a frame's object loops
 * short.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/*
 * A stage of the game: its map and layers, its objects and its event scripts, read from
 * the scene file "/s" + stage, and the loop that runs it on GameEngine's 80 ms beat.
 */
public class Scene {
	public static Scene instance;
	// the scripts' call stack: [0] the top entry (-1 empty), then (script, return offset up to 255) pairs
	public static byte[] callStack = { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public boolean halted, running;
	public Sprite player;
	public Sprite[] objects;
	public int objectCount;
	public TileMap map;
	public Layer[] layers;
	public int mapWidth, mapHeight, cameraX, cameraY, screenWidth, screenHeight;
	public int inputX, inputY, score;
	private int music;
	private byte[] scriptPhase;
	private short[] scriptType;
	private byte[][] scripts;

	/**
	 * Sets instance before reading, so Scene.instance already names this scene while layers and
	 * objects load; an exception is printed and the scene is returned with whatever was read.
	 */
	public static Scene loadScene(int stage, int w, int h) {
		Scene scene = new Scene();
		instance = scene;
		scene.screenWidth = w;
		scene.screenHeight = h;
		GameEngine.showProgress(0);
		try {
			// read whole: Layer.load reads its palette with one read()
			scene.load(new DataInputStream(new ByteArrayInputStream(GameUtil.readResource("/s" + stage))));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		GameEngine.showProgress(100);
		return scene;
	}

	/**
	 * Reads fields in file order: four map shorts, a music byte, the layers, the objects, a player
	 * index, then the scripts, so any change here must match the file layout.
	 */
	private void load(DataInputStream in) throws Exception {
		map = new TileMap();
		map.tileWidth = in.readShort();
		map.tileHeight = in.readShort();
		map.cellsPerRow = in.readShort();
		map.cellsPerCol = in.readShort();
		map.viewWidth = screenWidth;
		map.viewHeight = screenHeight;
		// Pixel size of the map; e.g. 16-wide tiles in 20 cells give mapWidth 320, which bounds
		// the camera.
		mapWidth = map.tileWidth * map.cellsPerRow;
		mapHeight = map.tileHeight * map.cellsPerCol;
		music = in.readByte();
		layers = new Layer[in.readShort()];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new Layer(map);
			layers[i].load(in);
			layers[i].loadImage();
			// A type-3 layer becomes the map's tileLayer; if several are present, the last one
			// read wins.
			if (layers[i].type == 3) {
				map.tileLayer = layers[i];
			}
		}
		GameEngine.showProgress(40);
		objectCount = in.readShort();
		objects = new Sprite[objectCount];
		for (int i = 0; i < objectCount; i++) {
			// Each object record starts with its sheet name and image index, then the Sprite's own
			// data; kind is set to the object's index, which wander uses to stagger turns.
			String sheet = in.readUTF();
			int index = in.readShort();
			objects[i] = new Sprite(this);
			objects[i].load(in);
			objects[i].kind = (short) i;
			objects[i].sheet = new SoundPlayer(sheet, index, true);
			objects[i].setAnimation(objects[i].animation, true);
			objects[i].setup();
		}
		// A negative index leaves the scene without a player, so the camera is not moved and
		// render draws no separate player.
		int p = in.readShort();
		player = p >= 0 ? objects[p] : null;
		GameEngine.showProgress(80);
		int count = in.readShort();
		scriptPhase = new byte[count];
		scriptType = new short[count];
		scripts = new byte[count][];
		// Each script record is a phase byte, a type short (negative matches any), a length short,
		// then that many bytecode bytes.
		for (int i = 0; i < count; i++) {
			scriptPhase[i] = in.readByte();
			scriptType[i] = in.readShort();
			scripts[i] = new byte[in.readShort()];
			in.readFully(scripts[i]);
		}
		in.close();
	}

	public void runLoop() {
		running = true;
		halted = false;
		// Music starts only when this scene's track differs from the current one, so scenes that
		// share a track keep it playing.
		if (music != GameUtil.musicTrack) {
			GameUtil.playMusic(music, true);
		}
		Graphics g = GameEngine.graphics;
		render(g);
		// Phase 0 scripts run once, after the first draw and before the first frame.
		runPhase(0);
		while (running) {
			// The deadline is taken before the frame's work, so the delay covers only what is left
			// of the 80 ms; a frame that takes 60 ms waits about 20.
			long next = System.currentTimeMillis() + 80L;
			GameCanvas.updateKeyState();
			// Every active object acts before any object moves; halted, once set during a frame,
			// stops both object loops.
			for (int i = 0; i < objectCount && !halted; i++) {
				if (objects[i].active) {
					objects[i].act();
				}
			}
			for (int i = 0; i < objectCount && !halted; i++) {
				Sprite o = objects[i];
				if (o.active) {
					if ((o.flags & 16) != 0) {
						wander(o);
					}
					o.update();
					// isBlocked() is false where a wall tile lies under the object
					if ((o.flags & 16) != 0 && !o.isBlocked()) {
						o.restorePosition();
					}
					o.advanceFrame();
				}
			}
			for (int i = 0; i < layers.length; i++) {
				layers[i].animate();
			}
			// Advances the frame counter that wander reads.
			map.frameCount++;
			if (player != null) {
				// Centers the player, clamped to the map; e.g. mapWidth 320, screenWidth 176 and
				// posX 300 give 212, cut to 144. Math.max keeps the upper bound at 0 when the map
				// is narrower than the screen.
				cameraX = GameUtil.clamp(player.posX - screenWidth / 2, 0, Math.max(0, mapWidth - screenWidth));
				cameraY = GameUtil.clamp(player.posY - screenHeight / 2, 0, Math.max(0, mapHeight - screenHeight));
			}
			render(g);
			GameEngine.device.flushScreen();
			// Released keys are cleared only after the whole frame has read the key state.
			GameCanvas.clearReleasedKeys();
			GameEngine.delay(next - System.currentTimeMillis());
		}
	}

	// a wandering object turns to a random direction now and then
	private void wander(Sprite o) {
		// Each object re-rolls only on frames whose count matches its kind modulo 12, so objects
		// with different kinds turn on different frames, each about every 0.96 s at 80 ms a frame.
		if (map.frameCount % 12 == o.kind % 12) {
			// dir 0 is up, 1 down, 2 left, 3 right at speed 2, with animations 4 to 7; any other
			// value leaves both velocities 0 and the animation unchanged.
			int dir = GameUtil.random(0, 4);
			o.velX = dir == 2 ? -2 : dir == 3 ? 2 : 0;
			o.velY = dir == 0 ? -2 : dir == 1 ? 2 : 0;
			if (dir < 4) {
				o.setAnimation(4 + dir, false);
			}
		}
	}

	/**
	 * Clears to black, draws layers in array order, then objects by layer 0 to 3 so higher layers
	 * cover lower ones; objects with any other layer value are never drawn.
	 */
	public void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < layers.length; i++) {
			layers[i].draw(g, cameraX, cameraY);
		}
		for (int layer = 0; layer < 4; layer++) {
			for (int i = 0; i < objectCount; i++) {
				if (objects[i] != player && objects[i].layer == layer && objects[i].onScreen) {
					objects[i].draw(g, cameraX, cameraY);
				}
			}
			// the player over the rest of its layer, its follower among them
			if (player != null && player.layer == layer && player.onScreen) {
				player.draw(g, cameraX, cameraY);
			}
		}
	}

	// runs the scripts of phase p; the object phases (4, 5, 9) take those of the object's type
	public void runPhase(int p) {
		// A negative scriptType matches every call; otherwise it must equal inputX.
		for (int i = 0; i < scripts.length; i++) {
			if (scriptPhase[i] == p && (scriptType[i] < 0 || scriptType[i] == inputX)) {
				runScript(i, 0);
			}
		}
	}

	/**
	 * Interprets one script from byte offset start. Operands follow the opcode byte; a jump sets
	 * target, an absolute offset into the current script applied after the opcode. base is the
	 * call depth on entry, so a nested run returns only through frames it pushed itself.
	 */
	private void runScript(int script, int start) {
		Graphics g = GameEngine.graphics;
		int base = callStack[0];
		ByteArrayInputStream bin = new ByteArrayInputStream(scripts[script]);
		DataInputStream in = new DataInputStream(bin);
		bin.skip(start);
		try {
			while (true) {
				int target = -1;
				int op = in.readByte();
				if (op == 0) {
					if (callStack[0] <= base) {
						return;
					}
					// back to the caller
					script = callStack[callStack[0]];
					// The return offset was stored as a byte, so & 0xff reads back 0 to 255 before
					// the frame is popped.
					target = callStack[callStack[0] + 1] & 0xff;
					callStack[0] -= 2;
					bin = new ByteArrayInputStream(scripts[script]);
					in = new DataInputStream(bin);
				} else if (op == 1) {
					int head = in.readByte();
					Painter.drawHeadedText(g, in.readUTF(), head);
				} else if (op == 2) {
					Painter.showDialog(g, in.readUTF());
				} else if (op == 3) {
					// Layout: count, labels, one jump per label, then a cancel jump read only when
					// selectItem returns negative; every label jump is read so the cancel jump
					// comes next.
					String[] labels = new String[in.readByte()];
					for (int i = 0; i < labels.length; i++) {
						labels[i] = in.readUTF();
					}
					Painter.setCenteredArea(6, labels.length);
					int choice = Painter.selectItem(g, labels);
					for (int i = 0; i < labels.length; i++) {
						int jump = in.readShort();
						if (i == choice) {
							target = jump;
						}
					}
					if (choice < 0) {
						target = in.readShort();
					}
				} else if (op == 4) {
					GameEngine.startLevel(in.readShort(), in.readShort(), in.readShort(), in.readShort());
				} else if (op == 5) {
					short[] door = objects[inputY].points;
					GameEngine.startLevel(door[0], door[1], door[2], door[3]);
				} else if (op == 6) {
					GameEngine.resourceTable[in.readByte()] = in.readShort();
				} else if (op == 7) {
					GameEngine.resourceTable[in.readByte()] += in.readShort();
				} else if (op == 8) {
					int value = GameEngine.resourceTable[in.readByte()];
					int cmp = in.readByte();
					int other = in.readShort();
					int jump = in.readShort();
					// cmp 0 tests equality, 1 less than, any other value greater or equal; e.g.
					// value 3, cmp 1, other 5 takes the jump.
					if (cmp == 0 ? value == other : cmp == 1 ? value < other : value >= other) {
						target = jump;
					}
				} else if (op == 9) {
					Flags.bits[in.readByte()] = in.readByte() != 0;
				} else if (op == 10) {
					boolean set = Flags.bits[in.readByte()];
					int jump = in.readShort();
					if (set) {
						target = jump;
					}
				} else if (op == 11) {
					target = in.readShort();
				} else if (op == 12) {
					ItemStack.addItem(in.readShort(), in.readShort());
				} else if (op == 13) {
					Monster.addMonster(new Monster(in.readShort(), in.readShort()));
				} else if (op == 14) {
					// Clears the whole list to -1 before filling the first n entries, so entries
					// from an earlier list don't remain.
					for (int i = 0; i < Sprite.caughtFlags.length; i++) {
						Sprite.caughtFlags[i] = -1;
					}
					int n = in.readByte();
					for (int i = 0; i < n; i++) {
						Sprite.caughtFlags[i] = in.readShort();
					}
					Sprite.showShop();
				} else if (op == 15) {
					Monster.openFusion();
				} else if (op == 16) {
					Monster.manageStorage();
				} else if (op == 17) {
					releaseMonster();
				} else if (op == 18) {
					Monster.showBattleScore();
				} else if (op == 19) {
					Sprite.exitGame(in.readByte() != 0);
				} else if (op == 20) {
					Sprite.showQQScore(true);
				} else if (op == 21) {
					Sprite.showAbout();
				} else if (op == 22) {
					GameEngine.resetGame();
				} else if (op == 23) {
					GameEngine.loadGame();
					GameEngine.restartLevel();
				} else if (op == 24) {
					GameEngine.saveGame(1);
					GameEngine.saveGame(2);
				} else if (op == 25) {
					if (Battle.run() != 1) {
						objects[inputY].posX = -999;
					}
				} else if (op == 26) {
					int i = in.readShort();
					// A negative index means the object at inputY; this and op 25 set posX to -999
					// rather than take the object out of the array.
					objects[i < 0 ? inputY : i].posX = -999;
				} else if (op == 27) {
					objects[in.readShort()].setSource(player);
				} else if (op == 28) {
					Sprite.phase = in.readByte();
				} else if (op == 29) {
					int call = in.readByte();
					// Pushes the current script and the offset after the call operand, then starts
					// the callee at 0; e.g. a 40-byte script with 30 bytes unread stores 10. The
					// 17-byte stack, starting from a top of -1, holds 8 frames.
					callStack[0] += 2;
					callStack[callStack[0]] = (byte) script;
					callStack[callStack[0] + 1] = (byte) (scripts[script].length - bin.available());
					script = call;
					target = 0;
					bin = new ByteArrayInputStream(scripts[script]);
					in = new DataInputStream(bin);
				}
				// reset returns to offset 0, since no mark is set on these streams, so skip lands
				// on the absolute target.
				if (target >= 0) {
					bin.reset();
					bin.skip(target);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// the player picks one of the monsters with him, and releases one of its type
	private void releaseMonster() {
		// Collects the filled ones of the five slots into parallel name and typeId arrays in slot
		// order; the picked type goes to releaseByType, and the dialog shows only when that
		// returns true.
		int count = 0;
		for (int i = 0; i < 5; i++) {
			if (Monster.monsterSlots[i] != null) {
				count++;
			}
		}
		String[] names = new String[count];
		int[] types = new int[count];
		count = 0;
		for (int i = 0; i < 5; i++) {
			if (Monster.monsterSlots[i] != null) {
				names[count] = Monster.monsterSlots[i].getName();
				types[count++] = Monster.monsterSlots[i].typeId;
			}
		}
		Painter.setCenteredArea(6, 5);
		int type = Painter.selectIndexed(GameEngine.graphics, names, types);
		if (type >= 0 && Monster.releaseByType(type)) {
			Painter.showDialog(GameEngine.graphics, "\u602a\u517d\u5df2\u7ecf\u653e\u751f\u4e86\u3002");
		}
	}
}
