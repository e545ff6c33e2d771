/*
 * Runs the game's main thread and holds its shared state in static fields: canvas and back-buffer
 * graphics, a numeric table loaded from /e, progress, settings and an image cache. run shows two
 * splash screens and a sound prompt, then calls updateFrame over and over. Each call loads the
 * Scene for stageIndex, applies any pending player position and animation once, and hands control
 * to that scene's runLoop. Progress persists in the p29save store: record 1 holds game state,
 * record 2 holds score, settings and name, each written and read field by field in a fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor is private, so instances come from getInstance, which creates one on first call
 * and then returns the same object.
 */
public class GameEngine implements Runnable {
	private static GameEngine instance;
	public static GameCanvas device;
	/**
	 * Every screen drawn in this class goes through this back buffer and ends with
	 * device.flushScreen.
	 */
	public static Graphics graphics;
	/**
	 * Sized from the leading short of /e; writeState and readState serialize exactly this many
	 * ints, so the table must be loaded before any save or load. Entries 37 to 41 feed totalScore.
	 */
	public static int[] resourceTable;
	private static int mode = 0;
	/**
	 * Loop condition of run; once it is false, run leaves the loop and destroys the MIDlet.
	 */
	private static boolean running = true;
	/**
	 * Counts passes of the run loop since the last setMode call.
	 */
	private static int frameCount;
	public static String playerName = "NULL";
	public static String regionName = "\u672a\u77e5\u533a\u57df";
	public static int totalScore = 0;
	public static int stamina = 10;
	public static byte maxValue = 10;
	public static byte slots = 5;
	public static byte rows = 4;
	public static byte difficulty = 0;
	public static byte soundLevel = 1;
	/**
	 * Three per-slot markers written byte by byte into the profile record; resetGame sets them to
	 * 0, -1, -1 before possibly reading saved values back from record 2.
	 */
	public static byte[] slotStates = { 0, -2, -2 };
	public static long seed = -1L;
	public static byte selectedIndex = 0;
	/**
	 * -1 means no tip; startLevel picks an index into tips, and showProgress draws that tip while
	 * it is not -1.
	 */
	private static int hintIndex = -1;
	/*
	 * 加载时随机显示的提示语 */
	public static final String[] tips = { "\u4e94\u7cfb\u602a\u517d\u4e92\u6709\u751f\u514b",
			"\u9636\u6570\u8d8a\u9ad8\u5b9e\u529b\u8d8a\u5f3a", "\u6f5c\u80fd\u77f3\u80fd\u6fc0\u53d1\u6280\u80fd",
			"\u9632\u5fa1\u53ef\u4ee5\u51cf\u5c11\u4f24\u5bb3", "\u9b54\u653b\u5f71\u54cd\u6cd5\u672f\u6280\u80fd",
			"\u653b\u51fb\u5f71\u54cd\u7269\u7406\u6280\u80fd", "\u901f\u5ea6\u5f71\u54cd\u51fa\u624b\u987a\u5e8f",
			"\u79bb\u5f00\u8ff7\u5bab\u5b9d\u7bb1\u6d88\u5931", "\u5de6\u952e\u5f00\u542f\u6d88\u8d39\u5217\u8868",
			"\u4e0a\u4f20\u6210\u5c31\u67e5\u770b\u6392\u540d", "\u591a\u4e0a\u8bba\u575b\u4e0e\u4eba\u4ea4\u6d41",
			"\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\u4ed9\u638c", "\u5341\u9636\u795e\u517d\u6210\u5c31\u83b7\u5f97" };
	public static int stageIndex = 0; //current player at stage this , stored in record
	/**
	 * -1 means nothing pending. readState fills these three from the save and startLevel from its
	 * arguments; updateFrame applies each one to the newly loaded player and resets it to -1, so a
	 * value is used for one scene load only.
	 */
	public static int pendingX = -1;
	public static int pendingY = -1;
	private static int pendingAction = -1;
	public static Scene stage;
	/**
	 * Maps a key to a loaded Image: the path for getImage, path plus index for getImageIndexed,
	 * and path plus GameUtil.keyOf of the last four bytes for getImageWithKey; the remove methods
	 * build the same keys.
	 */
	public static Hashtable imageCache = new Hashtable();
	public static GameEngine getInstance() {
		if (GameEngine.instance == null) {
			GameEngine.instance = new GameEngine();
		}
		return GameEngine.instance;
	}

	/**
	 * Order matters: graphics comes from the canvas just created, and the table is loaded before
	 * any save or load sizes its loops from it.
	 */
	private GameEngine() {
		GameEngine.device = new GameCanvas();
		GameEngine.graphics = GameEngine.device.getBufferGraphics();
		GameEngine.loadTable();
	}

	/*
	 * 从"/e"文件中读取系数表。
	 * */
	private static void loadTable() {
	
		try {
			// Format of /e: a short count followed by that many shorts, each widened to int with
			// its sign kept.
			final DataInputStream dataInputStream = new DataInputStream(
					"/e".getClass().getResourceAsStream("/e"));
			GameEngine.resourceTable = new int[dataInputStream.readShort()];
			for (int i = 0; i < GameEngine.resourceTable.length; ++i) {
				GameEngine.resourceTable[i] = dataInputStream.readShort();
			}
			dataInputStream.close();
		} catch (IOException ex) {
			// Read failures are only printed; entries not yet read keep the 0 that new int[] gives
			// them.
			ex.printStackTrace();
		}
	}

	public static void setMode(final int i) {
		// frameCount restarts from 0 so counting begins with the new mode.
		GameEngine.frameCount = 0;
		GameEngine.mode = i;
	}

	public void run() {
		try {
			GameEngine.showSplash();
			GameEngine.showSoundPrompt();
			while (GameEngine.running) {
				// Each pass sets a deadline 80 ms ahead, runs updateFrame, then yields until the
				// deadline. Shorter passes are padded to 80 ms and longer ones are not; an
				// updateFrame taking 30 ms leaves about 50 ms of yielding.
				final long n = System.currentTimeMillis() + 80L;
				GameEngine.updateFrame();
				while (n > System.currentTimeMillis()) {
					Thread.yield();
				}
				++GameEngine.frameCount;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// An exception also ends the loop; both paths reach destroyApp and clear
		// GameMIDlet.instance.
		GameMIDlet.instance.destroyApp(true);
		GameMIDlet.instance = null;
	}

	/**
	 * Busy-waits with Thread.yield instead of sleeping until n milliseconds have passed; n of 0 or
	 * less returns at once.
	 */
	public static void delay(final long n) {
		for (long n2 = n + System.currentTimeMillis(); n2 > System
				.currentTimeMillis();) {
			Thread.yield();
		}
	}

	/**
	 * Returns only once GameCanvas.isAnyKeyPressed is true, refreshing key state and pausing about
	 * 80 ms between checks.
	 */
	public static void waitForInput() {
		GameCanvas.clearReleasedKeys();
		GameCanvas.updateKeyState();
		while (!GameCanvas.isAnyKeyPressed()) {
			GameCanvas.updateKeyState();
			Thread.yield();
			GameCanvas.clearReleasedKeys();
			delay(80L);
		}
	}

	/*
	 * 游戏启动时运行的代码
	 * */
	public static void showSplash() {
		try {
			// Two timed screens of 1.5 s each; anchor 3 (HCENTER|VCENTER) centres each image on
			// the given point.
			final Image png = Image.createImage("/sp.png");
			GameEngine.graphics.setColor(16420864);
			GameEngine.graphics.fillRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			GameEngine.graphics.drawImage(png,
					GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, 3);
			GameEngine.device.flushScreen();
			delay(1500L);
			final Image png2 = Image.createImage("/x6.png");
			final Image image = Image.createImage("/x6_2008.png");
			GameEngine.graphics.setColor(0);
			GameEngine.graphics.fillRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			GameEngine.graphics.drawImage(png2,
					GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, 3);
			// Because anchor 3 also centres vertically, this y is the image's centre. A 20-pixel
			// image on a 320-pixel screen is centred at 299 and spans 289 to 309.
			GameEngine.graphics.drawImage(image,
					GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight - image.getHeight() - 1, 3);
			GameEngine.device.flushScreen();
			delay(1500L);
		} catch (IOException ex) {
			// A missing image is printed and the rest of the splash is skipped.
			ex.printStackTrace();
		}
	}

	/*
	 * 游戏启动时的软按键选择是否开声音
	 * */
	public static void showSoundPrompt() {
		// Sound stays off until a choice is made. Each pass redraws the prompt and soft-key
		// buttons and then checks keys: cancel turns sound on, menu leaves it off, and either one
		// ends the loop.
		GameUtil.soundEnabled = false;
		boolean b = false;
		while (!b) {
			GameCanvas.updateKeyState();
			GameEngine.graphics.setColor(0);
			GameEngine.graphics
					.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameEngine.graphics.setColor(16777215);
			GameEngine.graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f",
					GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, 17);
			Painter.drawButtons(GameEngine.graphics, 0, 0,
					GameCanvas.screenWidth, GameCanvas.screenHeight, true,
					true);
			if (GameCanvas.isCancelPressed()) {
				GameUtil.soundEnabled = true;
				b = true;
			} else if (GameCanvas.isMenuPressed()) {
				b = true;
				GameUtil.soundEnabled = false;
			}
			// Released keys are cleared and the frame flushed on every pass, with a 60 ms pause
			// between polls.
			GameCanvas.clearReleasedKeys();
			GameEngine.device.flushScreen();
			delay(60L);
		}
	}

	public static void showProgress(final int n) {
		GameEngine.graphics.setColor(0);
		GameEngine.graphics
				.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameEngine.graphics.setColor(16777215);
		GameEngine.graphics.setColor(60, 60, 60);
		GameEngine.graphics.drawLine(0, GameCanvas.screenHeight - 27,
				GameCanvas.screenWidth,
				GameCanvas.screenHeight - 27);
		GameEngine.graphics.setColor(255, 255, 255);
		GameEngine.graphics.drawLine(0, GameCanvas.screenHeight - 27, n
				* GameCanvas.screenWidth / 100, GameCanvas.screenHeight - 27);
		// The box is as wide as one concatenated string and four font lines tall, centred on
		// screen; the four text lines are drawn at successive fontHeight steps from its top.
		final int n2 = GameCanvas.font.stringWidth("\u620f\u79ef"
				+ "\u5206\uff0c\u5e76\u514d\u8d39" + "\u4e0a");
		final int n3 = GameCanvas.fontHeight * 4;
		final int x = (GameCanvas.screenWidth - n2) / 2;
		final int y = (GameCanvas.screenHeight - n3) / 2;
		Painter.drawBorder(GameEngine.graphics, x, y, n2, n3);
		Painter.drawText(GameEngine.graphics, "\u8fc7\u5173\u540e\u53ef"
				+ "\u67e5\u770bQQ", x, y);
		final int n4 = y + GameCanvas.fontHeight;
		Painter.drawText(GameEngine.graphics, "\u6e38\u620f\u79ef"
				+ "\u5206\uff0c\u5e76\u514d\u8d39", x, n4);
		final int n5 = n4 + GameCanvas.fontHeight;
		Painter.drawText(GameEngine.graphics, "\u4e0a\u4f20\uff08"
				+ "\u4e0d\u542b\u901a\u4fe1\u8d39", x, n5);
		final int n6 = n5 + GameCanvas.fontHeight;
		Painter.drawText(GameEngine.graphics, "\uff09\u6700"
				+ "\u9ad8\u79ef\u5206\uff01", x, n6);
		if (GameEngine.hintIndex != -1) {
			GameEngine.graphics.setColor(16777215);
			GameEngine.graphics.drawString(GameEngine.tips[GameEngine.hintIndex],
					GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight - 25, 17);
		}
		GameEngine.device.flushScreen();
		delay(50L);
		// After the flush the buffer is cleared to black, so whatever draws next starts from an
		// empty frame.
		GameEngine.graphics.setColor(0);
		GameEngine.graphics
				.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static void startLevel(final int stageIndex,
			final int pendingX, final int pendingY, final int pendingAction) {
		// Sets the current scene's halted and running fields, picks a tip for the loading screen,
		// and stores the target stage with an optional player position and animation (-1 for none)
		// for the next updateFrame call.
		GameEngine.stage.halted = true;
		GameEngine.stage.running = false;
		GameEngine.hintIndex = GameUtil.randomInt(0,
				GameEngine.tips.length - 1);
		GameEngine.stageIndex  = stageIndex;
		GameEngine.pendingX  = pendingX;
		GameEngine.pendingY  = pendingY;
		GameEngine.pendingAction = pendingAction;
		setMode(0);
	}

	public static void restartLevel() {
		// Reloads the current stage with the pending values as they stand; once updateFrame has
		// consumed them they are -1, so no position or animation is forced.
		startLevel(GameEngine.stageIndex,
				GameEngine.pendingX, GameEngine.pendingY, GameEngine.pendingAction);
	}

	//每次游戏开始立场的时候，都会运行到里。
	public static void updateFrame() {
		// A new Scene is built on every call from stageIndex and the screen size.
		GameEngine.stage = Scene.loadScene(GameEngine.stageIndex, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		if (GameEngine.stage.player != null) {
			if (GameEngine.pendingX != -1) {
				GameEngine.stage.player.posX = GameEngine.pendingX;
				GameEngine.pendingX = -1;
			}
			if (GameEngine.pendingY != -1) {
				GameEngine.stage.player.posY = GameEngine.pendingY;
				GameEngine.pendingY = -1;
			}
			if (GameEngine.pendingAction != -1) {
				GameEngine.stage.player.setAnimation(GameEngine.pendingAction, true);
				GameEngine.pendingAction = -1;
			}
			// When Sprite.phase is 2 the player is put in state 8 on layer 2 instead of receiving
			// applyTerrainEffect.
			if (Sprite.phase == 2) {
				GameEngine.stage.player.state = 8;
				GameEngine.stage.player.layer = 2;
			} else {
				GameEngine.stage.player.applyTerrainEffect();
			}
		}
		try {
			// runLoop holds control until it returns. An exception is printed and the thread waits
			// for a key press; run's loop then calls updateFrame again, which reloads the same
			// stageIndex.
			GameEngine.stage.runLoop();
		} catch (Exception ex) {
			ex.printStackTrace();
			waitForInput();
		}
	}

	/**
	 * Returns the cached image for path s or loads it. A failed load is printed, returns null and
	 * is not cached, so a later call tries again.
	 */
	public static Image getImage(final String s) {
		Image image;
		if (GameEngine.imageCache.containsKey(s)) {
			image = (Image) GameEngine.imageCache.get(s);
		} else {
			Image image2 = null;
			try {
				image2 = Image.createImage(s);
				GameEngine.imageCache.put(s, image2);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			image = image2;
		}
		return image;
	}

	/**
	 * Same scheme keyed by s + n, e.g. "mon" and 3 give key "mon3", with loading done by
	 * GameUtil.loadIndexedImage.
	 */
	public static Image getImageIndexed(final String s, final int n) {
		final String string = s + n;
		Image image;
		if (GameEngine.imageCache.containsKey(string)) {
			image = (Image) GameEngine.imageCache.get(string);
		} else {
			Image indexedImage = null;
			try {
				indexedImage = GameUtil.loadIndexedImage(n, s);
				GameEngine.imageCache.put(string, indexedImage);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			image = indexedImage;
		}
		return image;
	}

	public static Image getImageWithKey(final String s, final int n,
			final byte[] array) {
		// The key uses the array's last four bytes, so arrays must hold at least four; a 10-byte
		// array uses indexes 6 to 9.
		final int n2 = array.length - 4;
		final String string = s
				+ GameUtil.keyOf(array[n2], array[n2 + 1], array[n2 + 2], array[n2 + 3]);
		Image image;
		if (GameEngine.imageCache.containsKey(string)) {
			image = (Image) GameEngine.imageCache.get(string);
		} else {
			Image imageWithKey = null;
			try {
				imageWithKey = GameUtil.loadImageWithKey(s, n, array);
				GameEngine.imageCache.put(string, imageWithKey);
			} catch (Exception ex) {
				System.err.println("Error on open " + s);
				ex.printStackTrace();
			}
			image = imageWithKey;
		}
		return image;
	}

	/**
	 * Dropping the entry and requesting collection frees the image only if nothing else still
	 * references it; null is ignored.
	 */
	public static void removeImage(final String s) {
		if (s == null) {
			return;
		}
		//删除hash表中贴图引用，
		GameEngine.imageCache.remove(s);
		System.gc();
	}

	public static void removeImageIndexed(final String s, final int n) {
		removeImage(s + n);
	}

	public static void removeImageWithKey(final String s, final int n,
			final byte[] array) {
		// Builds the same key as getImageWithKey from the last four bytes.
		removeImage(s
				+ GameUtil.keyOf(array[array.length - 4], array[array.length - 3],
						array[array.length - 2], array[array.length - 1]));
	}

	/*
	 * 存档记录 p29save
	 * 重置游戏状态，若已有第二条记录则重新读入其中的数据
	 * */
	public static void resetGame() {
		// Reloading /e restores the table's starting values before items, monsters and flags are
		// cleared.
		GameEngine.loadTable();
		GameEngine.stamina = 10;
		GameEngine.slotStates[0] = 0;
		GameEngine.slotStates[1] = -1;
		GameEngine.slotStates[2] = -1;
		GameEngine.selectedIndex = 0;
		//清除物品信息
		for (int i = 0; i < ItemStack.slots.length; ++i) {
			ItemStack.slots[i] = null;
		}
		for (int j = 0; j < Monster.monsterSlots.length; ++j) {
			if (Monster.monsterSlots[j] != null) {
				// A monster's images are released before its slot is cleared.
				Monster.monsterSlots[j].releaseImages();
			}
			//清除怪物信息
			Monster.monsterSlots[j] = null;
		}
		//清除剧情与图鉴标记
		for (int f = 0; f < Flags.bits.length; ++f) {
			Flags.bits[f] = false;
		}
		for (int f = 0; f < Flags.extraBits.length; ++f) {
			Flags.extraBits[f] = false;
		}
		for (int k = 0; k < GameEngine.slotStates.length; ++k) {
			if (GameEngine.slotStates[k] != -2) {
				GameEngine.slotStates[k] = -1;
			}
		}
		GameEngine.slotStates[0] = 0;
		// If record 2 exists, its score, settings and name are read back, so they outlive a reset;
		// a missing or unreadable store is ignored.
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(
					"p29save", true);
			if (recordStore.getNumRecords() > 1) {
				readRecord(2, recordStore);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
		// Stamina is set to 10 again after that read, overriding the saved value.
		GameEngine.stamina = 10;
		if (GameEngine.playerName == null) {
			GameEngine.playerName = GameUtil.defaultPlayerName();
		}
	}

	/*
	 * 第一条记录存放游戏状态，第二条存放总分与设置；
	 * 只写第二条时先补一个单字节的占位记录
	 * */
	public static void saveGame(final int i) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("p29save", true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// i selects the record: 1 writes the state, 2 the profile; other values write nothing
			// to the store.
			switch (i) {
			case 1:
				writeState(dataOutputStream);
				break;
			case 2:
				writeProfile(dataOutputStream);
				break;
			default:
				break;
			}
			dataOutputStream.flush();
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (i ==1) {
				// In an empty store the first addRecord receives record ID 1; otherwise record 1
				// is overwritten in place.
				if (recordStore.getNumRecords() < 1) {
					recordStore.addRecord(byteArray, 0, byteArray.length);
				} else {
					recordStore.setRecord(1, byteArray, 0,
							byteArray.length);
				}
			} else if (i == 2) {
				// Record IDs are handed out in order, so a one-byte placeholder is added first to
				// put the profile at ID 2; readRecord treats a one-byte record as no saved state.
				if (recordStore.getNumRecords() < 1) {
					recordStore.addRecord(new byte[1], 0, 1);
					recordStore.addRecord(byteArray, 0, byteArray.length);
				} else if (recordStore.getNumRecords() < 2) {
					recordStore.addRecord(byteArray, 0, byteArray.length);
				} else {
					recordStore.setRecord(2, byteArray, 0,
							byteArray.length);
				}
			}
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception e) {
			// Failures are only printed; the store is closed in finally either way.
			e.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	private static void writeState(final DataOutputStream dataOutputStream)
			throws Exception {
		// Field order must match readState exactly, since the record carries no tags: table ints,
		// three position/animation shorts, stage and selection bytes, callStack bytes, seed,
		// items, monsters, flags, region name.
		for (int i = 0; i < GameEngine.resourceTable.length; ++i) {
			dataOutputStream.writeInt(GameEngine.resourceTable[i]);
		}
		// totalScore is recomputed here from entries 37 to 41 but stored only by writeProfile, so
		// it reaches the store when saveGame(2) runs afterwards.
		GameEngine.totalScore = GameEngine.resourceTable[41]
				+ GameEngine.resourceTable[37]
				+ GameEngine.resourceTable[38]
				+ GameEngine.resourceTable[39]
				+ GameEngine.resourceTable[40];
			// Without a player, all three shorts are -1, so readState leaves the pending values
			// empty.
			if (GameEngine.stage.player != null) {
				dataOutputStream.writeShort(GameEngine.stage.player.posX);
				dataOutputStream.writeShort(GameEngine.stage.player.posY);
				dataOutputStream.writeShort(GameEngine.stage.player.animation);
			} else {
				dataOutputStream.writeShort(-1);
				dataOutputStream.writeShort(-1);
				dataOutputStream.writeShort(-1);
			}
		// writeByte keeps the low 8 bits and readByte sign-extends, so indexes 0 to 127
		// round-trip; 200 would read back as -56.
		dataOutputStream.writeByte(GameEngine.stageIndex);
		dataOutputStream.writeByte(GameEngine.selectedIndex);
		// Written raw with no length prefix; readState fills an array of the same length, so
		// Scene.callStack's size must not change between save and load.
		dataOutputStream.write(Scene.callStack);
		dataOutputStream.writeLong(GameEngine.seed);
		// Each item slot is a short id then a short amount, or a single -1 when empty; readState
		// treats any negative first short as empty.
		for (int j = 0; j < ItemStack.slots.length; ++j) {
			if (ItemStack.slots[j] != null) {
				dataOutputStream.writeShort(ItemStack.slots[j].itemId);
				dataOutputStream.writeShort(ItemStack.slots[j].amount);
			} else {
				dataOutputStream.writeShort(-1);
			}
		}
		Monster leInstance = null;
		// Each monster is a short type, byte level, raw skills bytes, short hp and mp, then two
		// int experience values; an empty slot is a single -1 short.
		for (int k = 0; k < Monster.monsterSlots.length; ++k) {
			if (Monster.monsterSlots[k] != null) {
				leInstance = Monster.monsterSlots[k];

				dataOutputStream.writeShort(leInstance.typeId);
				dataOutputStream.writeByte(leInstance.level);
				dataOutputStream.write(leInstance.skills);
				dataOutputStream.writeShort(Monster.monsterSlots[k].hp);
				dataOutputStream.writeShort(Monster.monsterSlots[k].mp);
				dataOutputStream.writeInt(leInstance.expGained);
				dataOutputStream.writeInt(leInstance.expToNext);
				leInstance = null;
			} else {
				dataOutputStream.writeShort(-1);
			}
		}
		for (int l = 0; l < Flags.bits.length; ++l) {
			dataOutputStream.writeBoolean(Flags.bits[l]);
		}
		for (int n = 0; n < Flags.extraBits.length; ++n) {
			dataOutputStream.writeBoolean(Flags.extraBits[n]);
		}
		dataOutputStream.writeUTF(GameEngine.regionName);
	}

	private static void writeProfile(final DataOutputStream dataOutputStream)
			throws Exception {
		dataOutputStream.writeInt(GameEngine.totalScore);
		dataOutputStream.writeInt(GameEngine.stamina);
		dataOutputStream.writeByte(GameEngine.maxValue);
		dataOutputStream.writeByte(GameEngine.slots);
		dataOutputStream.writeByte(GameEngine.rows);
		dataOutputStream.writeByte(GameEngine.difficulty);
		dataOutputStream.writeByte(GameEngine.soundLevel);
		dataOutputStream.writeByte(GameEngine.slotStates[0]);
		dataOutputStream.writeByte(GameEngine.slotStates[1]);
		dataOutputStream.writeByte(GameEngine.slotStates[2]);
		dataOutputStream.writeUTF(GameEngine.playerName);
	}

	public static void loadGame() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(
					"p29save", true);
			// An empty store starts a new game through resetGame; otherwise record 1 is read and
			// then record 2 if present. Exceptions are printed and leave fields read so far in
			// place.
			if (recordStore.getNumRecords() > 0) {
				readRecord(1, recordStore);
				if (recordStore.getNumRecords() > 1) {
					readRecord(2, recordStore);
				}
			} else {
				resetGame();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	private static void readRecord(final int i, final RecordStore recordStore)
			throws Exception {
		final byte[] record = recordStore.getRecord(i);
		// A one-byte record is the placeholder from saveGame(2), meaning no state was saved, so a
		// fresh game is set up instead.
		if (record.length == 1) {
			resetGame();
			return;
		}
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				record);
		final DataInputStream dataInputStream = new DataInputStream(
				byteArrayInputStream);
		switch (i) {
		case 1:
			readState(dataInputStream);
			break;
		case 2:
			readProfile(dataInputStream);
			break;
		default:
			break;
		}
		dataInputStream.close();
		byteArrayInputStream.close();
	}

	private static void readState(final DataInputStream dataInputStream)
			throws Exception {
		for (int i = 0; i < GameEngine.resourceTable.length; ++i) {
			GameEngine.resourceTable[i] = dataInputStream.readInt();
		}
		// These become the pending values that updateFrame applies once the stage loads.
		GameEngine.pendingX = dataInputStream.readShort();
		GameEngine.pendingY = dataInputStream.readShort();
		GameEngine.pendingAction = dataInputStream.readShort();
		GameEngine.stageIndex = dataInputStream.readByte();
		GameEngine.selectedIndex = dataInputStream.readByte();
		
		dataInputStream.read(Scene.callStack);
		GameEngine.seed = dataInputStream.readLong();
		for (int i = 0; i < ItemStack.slots.length; ++i) {
			final short j = dataInputStream.readShort();
			if (j >= 0) {
				ItemStack.slots[i] = new ItemStack();
				ItemStack.slots[i].itemId = j;
				ItemStack.slots[i].amount = dataInputStream.readShort();
			} else {
				ItemStack.slots[i] = null;
			}
		}
		for (int i = 0; i < Monster.monsterSlots.length; ++i) {
			final short j = dataInputStream.readShort();
			if (j >= 0) {
				final byte n2 = dataInputStream.readByte();
				// The Monster is built from type and level and its skills array is filled.
				// initStats runs before hp, mp and experience are restored, so the saved values
				// replace what initStats set.
				Monster.monsterSlots[i] = new Monster(j, n2);
				dataInputStream.read(Monster.monsterSlots[i].skills);
				Monster.monsterSlots[i].initStats();
				Monster.monsterSlots[i].hp = dataInputStream.readShort();
				Monster.monsterSlots[i].mp = dataInputStream.readShort();
				Monster.monsterSlots[i].expGained = dataInputStream.readInt();
				Monster.monsterSlots[i].expToNext = dataInputStream.readInt();
			} else {
				// A monster being replaced by an empty slot has its images released first.
				if (Monster.monsterSlots[i] != null) {
					Monster.monsterSlots[i].releaseImages();
				}
				Monster.monsterSlots[i] = null;
			}
		}
		for (int i = 0; i < Flags.bits.length; ++i) {
			Flags.bits[i] = dataInputStream.readBoolean();
		}
		for (int i = 0; i < Flags.extraBits.length; ++i) {
			Flags.extraBits[i] = dataInputStream.readBoolean();
		}
		GameEngine.regionName = dataInputStream.readUTF();
	}

	/*
	 * 读取第二条记录：总分、体力、各项设置与玩家名
	 * */
	private static void readProfile(final DataInputStream dataInputStream)
			throws Exception {
		// Order mirrors writeProfile byte for byte.
		GameEngine.totalScore = dataInputStream.readInt();
		GameEngine.stamina = dataInputStream.readInt();
		GameEngine.maxValue = dataInputStream.readByte();
		GameEngine.slots = dataInputStream.readByte();
		GameEngine.rows = dataInputStream.readByte();
		GameEngine.difficulty = dataInputStream.readByte();
		GameEngine.soundLevel = dataInputStream.readByte();
		GameEngine.slotStates[0] = dataInputStream.readByte();
		GameEngine.slotStates[1] = dataInputStream.readByte();
		GameEngine.slotStates[2] = dataInputStream.readByte();
		GameEngine.playerName = dataInputStream.readUTF();
	}
}
