/*
 * Runs the map, battle and event scenes. update() takes each key state and hands it to one of
 * three paths: the battle turn logic, leaving an event, or leader movement. It then paints, and
 * only after that paint does it build a battle that startBattle has queued. Game progress lives in
 * shared tables: script variables, the quest log, the kill and bubble pair lists, item counts,
 * equipment and reward keys. saveSlot and loadSlot write and read these tables in one fixed order,
 * while the static config bytes and slot labels go to a separate settings record. Scripts call the
 * public helpers to read and change the tables, spawn and move actors, and open dialogs and menus;
 * menu picks come back as codes through onMenuSelect. Many helpers loop on paint and flushGraphics
 * themselves, so they block the caller until their animation or choice ends.
 */
package unnamed;

import talradex.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the listener for its own widgets (onConfirm, onBack, onAlt) and as the loading
 * backdrop that showLoading draws. start, release, update and paint are its scene entry points.
 * Game scripts call the other package-level methods to query and change state while a scene is
 * running.
 */
public final class GameCanvas2 implements WidgetListener, Runnable, Backdrop {
    private boolean ready;
    /**
     * Label table indexed by menu code. onMenuSelect receives the same code that chose the label,
     * so codes 4 to 7 form the system submenu, 14 and 15 the sound entry, 16 and 17 walk speed,
     * and 26 to 31 the battle commands. The empty strings keep later indices lined up with their
     * codes.
     */
    private String[] menuLabels;
    GameScreen display;
    private GameMIDlet midlet;
    private MapView map;
    private byte mode;
    int screenWidth;
    int screenHeight;
    /**
     * Scroll offset of the view in map pixels. The cursor and skill-effect drawing subtract it
     * from actor pixel positions, and panCamera starts its animation from the current value.
     */
    int cameraX;
    int cameraY;
    private ChatPanel dialog;
    private ForgeMenu menu;
    private ShopPanel shop;
    private Graphics graphics;
    /**
     * Party members by position, with index 0 as the leader: the camera follows it, it collects
     * rewards, and it is the only member loadMap registers on the map. The array is built in
     * loadMap and set back to null when a save is loaded from the menu, so the next loadMap builds
     * it again.
     */
    DefenseCard[] party;
    /**
     * Member id for each party position, -127 for an empty place. It is saved with the game, and
     * loadMap uses it to fetch each member's own record 2+id from the slot store.
     */
    private byte[] partyIds;
    byte partySize;
    /**
     * Script variables, one byte each and saved as a whole. Condition helpers such as variableIs
     * compare against them, and showChoice, checkGold and randomizeVariable write results into
     * them.
     */
    private byte[] variables;
    /**
     * Active quest ids packed from index 0, with a zero ending the list. saveSlot writes only the
     * entries before the first zero, so updateQuestLog keeps the ids contiguous.
     */
    byte[] questLog;
    /**
     * Byte 0 holds the number n of tracked monster types. Pairs follow at 2i-1 (monster type) and
     * 2i (kills so far) for i from 1 to n. trackKills caps the list at 60 pairs, which stays
     * inside the 128 bytes.
     */
    byte[] killCounts;
    /**
     * Same pair layout as killCounts: byte 0 is the count, then actor id and bubble value pairs.
     * setNpcBubble caps it at 30 pairs, within the 64 bytes.
     */
    private byte[] questFlags;
    /**
     * Reward keys packed into ints: map id in the top byte, the encoded column and row in the next
     * two, and a kind in the low byte. Kinds 1 and 2 stop grantReward from paying twice, and kind
     * 1 also swaps the tile. Kind 0x11 makes addNpcIfNew skip an NPC. The array stays null until
     * the first reward and grows by one per key.
     */
    private int[] rewardFlags;
    /**
     * One-entry memory of an NPC id taken away by talkToNearby. addNpcIfNew skips that id, and
     * loadMap resets the entry only when a different map is entered.
     */
    private byte[] removedNpc;
    /**
     * Inventory counts by item id. Index 0 is the gold total, which goldText mirrors for drawing.
     */
    int[] itemCounts;
    /**
     * Three slots per member id: id*3 for category 1, id*3+1 for category 2 and id*3+2 for
     * category 3 items. Zero means an empty slot. The 16 bytes fully cover member ids 0 to 4.
     */
    byte[] equipSlots;
    /**
     * Save slot last written or loaded, or -1 for none. It decides which store member records come
     * from, and whether saving creates, copies or reopens a store.
     */
    static byte savedSlot = -1;
    /**
     * Text shown for each of the three save slots. saveSlot replaces an entry with a timestamp,
     * and the labels are stored in the settings record after the config bytes.
     */
    static String[] saveLabels = {"\u65e0", "\u65e0", "\u65e0"};
    /**
     * Settings persisted by writeConfig. Bit 0 of byte 0 turns music on, and the default 17 has it
     * set. Bytes 1 to 3 are set to 1 once slots 0 to 2 hold saves. Byte 4 is the walk step (8 or
     * 4). Byte 5 raises victory experience to (byte5+1) times, and byte 6 at 1 doubles drop
     * chances.
     */
    static byte[] config = {17, 0, 0, 0, 4, 1, 1};
    /**
     * applySound restarts music only while this is set.
     */
    public static boolean musicPlaying = false;
    /**
     * Shared Byte objects for values 0 to 126, filled by the static block.
     */
    public static Byte[] byteCache;
    private static byte currentMusicId;
    private static byte currentMusicVariant;
    /**
     * Track path used by playMusicNamed. applySound replays it when sound is switched on during a
     * battle.
     */
    private static String currentMusicName;
    private String saveName;
    private Image moneyIcon;
    /**
     * Set by loadMap and reloadMap and cleared when a battle starts. viewHeight reads it, but
     * gives the same value either way.
     */
    private boolean mapLoaded;
    int stepCount;
    /**
     * Set by unloadScene after every sprite is dropped. The next loadMap then rebuilds the
     * leader's sprite set and clears the flag.
     */
    private boolean needsReload;
    /**
     * Map that loadMap enters first. loadSlot replaces it with the map saved in the slot.
     */
    private byte startMap;
    /**
     * Map currently shown. reloadMap and event exit rebuild this map, reward keys store it, and
     * saveSlot writes it.
     */
    private byte currentMap;
    /**
     * While set, paint draws the chat panel over the scene. paint clears it once the panel has no
     * items left.
     */
    private boolean dialogActive;
    /**
     * Names of skills learnt during the last gainExp call. showVictory adds them to the level-up
     * message and then clears it.
     */
    private String learnLog;
    /**
     * True only while chooseTarget runs. onPointerEvent ignores touches at other times.
     */
    private boolean selecting;
    /**
     * Index into battleSpots of the spot the target cursor is on.
     */
    private int selectedPoint;
    /**
     * Set when the already selected spot is touched again. chooseTarget treats it as confirmation.
     */
    private boolean selectionRepeat;
    /**
     * Battle actor whose turn is being handled. When it is null, update picks the next ready
     * actor, so every command path sets it back to null once the turn is over.
     */
    private Actor currentActor;
    /**
     * Skill animation shared with painting for effects placed on target actors. playAction clears
     * it when the animation reaches its last frame.
     */
    Sprite animation;
    /**
     * Start time of the current battle frame. The animation loops use it to pad each frame to 20
     * ms.
     */
    private long lastFrameTime;
    private long frameDuration;
    private String goldText;
    /**
     * Scratch reference to the actor whose panel column is being drawn in the battle panel.
     */
    private Actor paintActor;
    private String[] tipLines;
    /**
     * -1 until showLoading has chosen a tip, then 0. The chosen tip therefore stays for the life
     * of this object.
     */
    private byte tipPending;
    private long tipTime;
    private String[] tips;
    /**
     * -1 makes drawDigitString load the digit strip on its first call.
     */
    private int digitFontState;
    private Image digitFont;
    private int digitWidth;
    private int digitHeight;
    /**
     * Frame counter shared by fadeOut, fadeIn and drawFadeStep. It is reset to 0 when a fade ends
     * so the next fade starts from its first frame.
     */
    private static int animFrame;
    /**
     * Phase of the running fade. Both fades loop until it reaches 3 and then set it back to 0.
     */
    private int introPhase;
    /**
     * Cleared by loadMap. isLeaderAt reports a match only after it has been set again.
     */
    boolean leaderStepped;
    /**
     * Key built by talkToNearby and recordTalk with the same packing as rewardFlags and kind 0x11
     * in the low byte.
     */
    private int pendingSkill;
    /**
     * Facing passed to warpTo. It is applied to the leader before the new map loads.
     */
    private byte arrivalDir;
    /**
     * Ten battle ids for random encounters. startBattle(-1) rolls one index, and a zero entry
     * means no battle on that roll.
     */
    private byte[] encounters;
    /**
     * Item ids queued by addShopItem. openShop consumes the queue and sets it back to null.
     */
    private Vector shopItems;
    /**
     * Members who left the party, keyed by id. addMember restores them with their current stats,
     * and saveSlot writes their records too.
     */
    private Hashtable recruitable;
    boolean gameOver;
    /**
     * 0 lets paint draw the scene; any other value leaves only the dialog overlay drawing.
     * setTransition sets it to 0 or 2, and reloadMap and event exit set it to 0.
     */
    private byte transitionState;
    /**
     * Selects the battle branches of update, paint, start and useItem.
     */
    boolean inBattle;
    /**
     * Set by the first startBattle call. update makes the second call, which builds the battle
     * after the frame has been drawn.
     */
    private boolean battlePending;
    private byte battleId;
    /**
     * Living enemies in the current battle. Enemy target arrays are sized by it, and reaching 0
     * triggers showVictory.
     */
    int enemyCount;
    /**
     * Living party members in the battle, meaning those whose state is not 60. Ally target arrays
     * are sized by it, so it must stay equal to that count; reaching 0 triggers showGameOver.
     */
    private int battleAllyCount;
    /**
     * Leader cell and facing saved when a battle or event begins. reloadMap and event exit put the
     * leader back there.
     */
    private byte savedMapX;
    private byte savedMapY;
    private byte savedDir;
    /**
     * Copied from byte 4 of the battle record; tryEscape refuses to run when it is false.
     */
    private boolean escapable;
    Image numberImage1;
    Image numberImage2;
    Image missImage;
    /**
     * Sum of the experience of every monster placed in the battle. showVictory shares it among the
     * party and reloadMap resets it.
     */
    private int expPool;
    /**
     * Drop item ids gathered from each monster when the battle is built. rollLootText rolls
     * against this list.
     */
    private Vector lootList;
    /**
     * Cursor sprite drawn over the actor under selection in chooseTarget.
     */
    private Sprite cursorEffect;
    private Image[] frames;
    /**
     * Counts steps while startBattle builds a battle and is reset to 0 when it finishes.
     */
    byte battleStep;
    /**
     * Selects the event branches of update and paint. startEvent sets it, and key 25 in update
     * clears it.
     */
    private boolean inEvent;
    /**
     * Six battle cells as column and row pairs. Spots 0 to 2 hold enemies and 3 to 5 the party;
     * chooseTarget, onPointerEvent and the effect positions all index into it.
     */
    private byte[][] battleSpots;
    /**
     * Actors with queued scripted moves. runScriptedMoves plays them together and then discards
     * the list.
     */
    private Vector effectQueue;
    boolean runningScriptedMoves;
    /**
     * Guards pause and resume so each acts only once per change.
     */
    private boolean paused;

    static {
        // Caches Byte objects for 0 to 126; the byte loop ends once i reaches 127.
        int length = (byteCache = new Byte[127]).length;
        for (byte i = 0; i < length; i++) {
            byteCache[i] = new Byte(i);
        }
        currentMusicId = 0;
        currentMusicVariant = -1;
    }

    /**
     * Sets up empty progress tables and defaults. If a save slot was already chosen, that slot is
     * read immediately.
     */
    public GameCanvas2() {
        ready = false;
        menuLabels = new String[]{"\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u7cfb\u7edf", "\u4fdd\u5b58",
                "\u52a0\u8f7d", "\u9009\u9879", "\u9000\u51fa", "", "", "", "", "", "", "\u58f0\u97f3-\u5df2\u5f00",
                "\u58f0\u97f3-\u5df2\u5173", "\u79fb\u52a8\u901f\u5ea6-\u6162", "\u79fb\u52a8\u901f\u5ea6-\u5feb", "", "",
                "", "", "\u4f7f\u7528", "\u4e22\u5f03", "\u88c5\u5907", "\u8d2d\u4e70", "\u653b\u51fb", "\u6280\u80fd",
                "\u7269\u54c1", "\u72b6\u6001", "\u4f11\u606f", "\u9003\u8dd1", "", "", "", "",
                "\u5f00\u901a\u6c38\u4e45\u53cc\u500d\u7ecf\u9a8c", "\u5f00\u901a\u6c38\u4e45\u4e09\u500d\u7ecf\u9a8c",
                "\u8d2d\u4e7020000G\u6e38\u620f\u5e01", "\u8d2d\u4e70\u907f\u602a\u6212\u6307",
                "\u53d6\u6d88\u4eba\u7269\u7b49\u7ea7\u9650\u5236", "\u7269\u54c1\u6389\u843d\u6982\u7387\u7ffb\u500d",
                "\u8d2d\u4e70\u901f\u5ea6\u4e4b\u978b", "\u89d2\u8272\u8fde\u53475\u7ea7", "\u6218\u6597\u80dc\u5229",
                "\u5f00\u901a\u65e0\u9650\u5fc3\u5251\u6280\u80fd", "\u5e2e\u52a9\u8bf4\u660e"};
        map = null;
        mode = 0;
        dialog = null;
        graphics = null;
        partySize = 1;
        variables = new byte[128];
        questLog = new byte[128];
        killCounts = new byte[128];
        questFlags = new byte[64];
        itemCounts = new int[128];
        equipSlots = new byte[16];
        saveName = "dajian";
        moneyIcon = null;
        stepCount = 0;
        startMap = 1;
        goldText = "0G";
        paintActor = null;
        tipPending = -1;
        tips = new String[]{"\u4f7f\u7528\u6280\u80fd\u4e66\u4e0d\u4f46\u53ef\u4ee5\u5b66\u4e60\u5230\u65b0\u6280\u80fd\u800c\u4e14\u6280\u80fd\u8fd8\u53ef\u4ee5\u5347\u7ea7",
                "\u6751\u5e84\u91cc\u6709\u4e13\u95e8\u5356\u4efb\u52a1\u7269\u54c1\u7684\u5546\u4eba\u548c\u6e38\u620f\u4fdd\u5b58\u70b9",
                "\u5546\u5e97\u91cc\u9762\u6709\u6280\u80fd\u4e66\u51fa\u552e",
                "\u7269\u54c1\u662f\u6253\u4e94\u6298\u5356\u7ed9\u5546\u5e97\u7684",
                "\u4f7f\u7528\u91d1\u5c5e\u6750\u6599\u548c\u5347\u7ea7\u77f3\u5408\u6210\u7684\u6b66\u5668\u5177\u6709\u4e00\u5b9a\u7684\u5c5e\u6027\u6280\u80fd"};
        digitFontState = -1;
        digitWidth = 5;
        digitHeight = 8;
        pendingSkill = 0;
        encounters = new byte[10];
        shopItems = null;
        gameOver = false;
        transitionState = 0;
        battleStep = 0;
        inEvent = false;
        partyIds = new byte[4];
        // Only position 0 starts filled; the other places get the -127 empty marker.
        for (int i = 1; i < 4; ++i) {
            partyIds[i] = -127;
        }
        // A slot chosen before construction is loaded here. A new game instead sets config byte 5
        // to 0, so victories use a multiplier of 1.
        if (GameCanvas2.savedSlot != -1) {
            this.loadSlot(GameCanvas2.savedSlot);
        } else {
            GameCanvas2.config[5] = 0;
        }
        this.ready = false;
    }

    /**
     * Reads the settings record: a marker byte 15, a count, that many config bytes, then three UTF
     * slot labels. Any other marker makes writeConfig store the defaults now in memory. Errors are
     * printed and the current values are kept.
     */
    public static void readConfig(final DataInputStream dataInputStream) {
        try {
            if (dataInputStream.readByte() == 15) {
                // The count read here tells how many leading config bytes to overwrite; bytes
                // beyond it keep their defaults.
                byte count = dataInputStream.readByte();
                for (int i = 0; i < count; ++i) {
                    GameCanvas2.config[i] = dataInputStream.readByte();
                }
                GameCanvas2.saveLabels = new String[3];
                for (int j = 0; j < GameCanvas2.saveLabels.length; ++j) {
                    GameCanvas2.saveLabels[j] = dataInputStream.readUTF();
                }
                return;
            }
            // On a marker mismatch, the stored record is replaced with the in-memory defaults.
            writeConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes config and saveLabels in the layout readConfig expects, as record 1 of whichever
     * store is open. Callers open the settings store before calling and close it afterwards.
     */
    private static void writeConfig() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(15);
            dataOutputStream.writeByte(GameCanvas2.config.length);
            for (int i = 0; i < GameCanvas2.config.length; ++i) {
                dataOutputStream.writeByte(GameCanvas2.config[i]);
            }
            for (int j = 0; j < GameCanvas2.saveLabels.length; ++j) {
                dataOutputStream.writeUTF(GameCanvas2.saveLabels[j]);
            }
            RecordStorage.saveRecord(byteArrayOutputStream.toByteArray(), 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isMusicOn() {
        // Only bit 0 matters, so 17 and 1 both mean music on.
        return (GameCanvas2.config[0] & 0x1) != 0x0;
    }

    public static boolean isFastWalk() {
        // Reports the step set by menu code 16; code 17 sets 4, for which this returns false.
        return GameCanvas2.config[4] == 8;
    }

    /**
     * Stores the new sound byte, persists the settings and then starts or stops music. If music is
     * now on and a track was playing, the remembered track restarts: by path when named is true,
     * which onMenuSelect passes while in battle, and by number otherwise. Otherwise playback
     * stops.
     */
    public static void applySound(final byte value, final boolean named) {
        GameCanvas2.config[0] = value;
        // The settings live in their own fixed store, which is opened around each write and closed
        // right after.
        RecordStorage.openFixedStore("talradex01", 1, null);
        writeConfig();
        RecordStorage.closeStore();
        if ((GameCanvas2.config[0] & 0x1) != 0x0 && GameCanvas2.musicPlaying) {
            if (named) {
                playMusicNamed(GameCanvas2.currentMusicName, GameCanvas2.currentMusicVariant);
                return;
            }
            playMusicTrack(GameCanvas2.currentMusicId, GameCanvas2.currentMusicVariant);
            return;
        }
        MidiPlayer.stop();
    }

    /**
     * Persists the walk step and applies it to every registered actor except AttackCard instances,
     * which keep the step they were created with.
     */
    public static void setWalkSpeed(final byte speed) {
        GameCanvas2.config[4] = speed;
        RecordStorage.openFixedStore("talradex01", 1, null);
        writeConfig();
        RecordStorage.closeStore();
        // The actor table may not exist yet, for example when init calls this before the first map
        // loads.
        if (Actor.actors != null) {
            final Enumeration elements = Actor.actors.elements();
            while (elements.hasMoreElements()) {
                final Actor actor = (Actor) elements.nextElement();
                if (!(actor instanceof AttackCard)) {
                    actor.step = speed;
                }
            }
        }
    }

    /**
     * Records the track first, so it can be replayed later even while sound is off. The file name
     * is built from the number, so track 3 plays /3.mid.
     */
    public static void playMusicTrack(final byte trackId, final byte variant) {
        GameCanvas2.currentMusicId = trackId;
        GameCanvas2.currentMusicVariant = variant;
        if ((GameCanvas2.config[0] & 0x1) != 0x0) {
            MidiPlayer.play("/" + trackId + ".mid", variant);
        }
    }

    /**
     * Same as playMusicTrack but with a full resource path; it remembers the path for applySound.
     */
    private static void playMusicNamed(final String currentMusicName, final byte currentMusicVariant) {
        GameCanvas2.currentMusicName = currentMusicName;
        GameCanvas2.currentMusicVariant = currentMusicVariant;
        if ((GameCanvas2.config[0] & 0x1) != 0x0) {
            MidiPlayer.play(currentMusicName, currentMusicVariant);
        }
    }

    public static void stopMusic(final byte b) {
        MidiPlayer.stop();
    }

    /**
     * Reads record 1 of the slot store in exactly the order saveSlot writes it. A first byte other
     * than 1 sets savedSlot back to -1. Member records are not read here; loadMap reads them when
     * it builds the party. Errors are printed and leave the fields partly filled.
     */
    private void loadSlot(final int slot) {
        try {
            RecordStorage.openFixedStore(this.saveName + "_" + "slot" + slot, 5, null);
            final DataInputStream dataInputStream = RecordStorage.loadStream(1);
            // Version byte 1 marks a record written by saveSlot.
            if (dataInputStream.readByte() == 1) {
                // The saved map becomes startMap, which the caller then passes to loadMap.
                this.startMap = dataInputStream.readByte();
                final int length = this.variables.length;
                for (int i = 0; i < length; ++i) {
                    this.variables[i] = dataInputStream.readByte();
                }
                // Only the saved number of quest ids is read. The rest of questLog keeps what it
                // held, which the load path in onMenuSelect resets to zeros first.
                final byte slotCount = dataInputStream.readByte();
                for (int j = 0; j < slotCount; ++j) {
                    this.questLog[j] = dataInputStream.readByte();
                }
                // Pairs are read only at odd k, so a count of 2 reads bytes 1 and 2 and then 3 and
                // 4.
                this.killCounts[0] = dataInputStream.readByte();
                if (this.killCounts[0] > 0) {
                    for (int k = 1; k < this.killCounts[0] << 1; ++k) {
                        if (k % 2 == 1) {
                            this.killCounts[k] = dataInputStream.readByte();
                            this.killCounts[k + 1] = dataInputStream.readByte();
                        }
                    }
                }
                this.questFlags[0] = dataInputStream.readByte();
                if (this.questFlags[0] > 0) {
                    for (int l = 1; l < this.questFlags[0] << 1; ++l) {
                        if (l % 2 == 1) {
                            this.questFlags[l] = dataInputStream.readByte();
                            this.questFlags[l + 1] = dataInputStream.readByte();
                        }
                    }
                }
                // Item definitions are loaded before the inventory, in case this runs before init
                // has loaded them.
                if (ItemDef.count() == 0) {
                    ItemDef.loadAll();
                }
                // 128 four-byte counts, gold first, matching saveSlot.
                for (int n2 = 0; n2 < 128; ++n2) {
                    this.itemCounts[n2] = dataInputStream.readInt();
                }
                for (int n3 = 0; n3 < this.equipSlots.length; ++n3) {
                    this.equipSlots[n3] = dataInputStream.readByte();
                }
                // Party ids follow their count; the member records themselves are read later by
                // loadMap.
                this.partySize = dataInputStream.readByte();
                for (int n4 = 0; n4 < this.partySize; ++n4) {
                    this.partyIds[n4] = dataInputStream.readByte();
                }
                final int decode;
                // Reward keys come last: a count passed through DataReader.decode, then that many
                // ints. A count of zero leaves rewardFlags as it was.
                if ((decode = DataReader.decode(dataInputStream.readByte())) > 0) {
                    this.rewardFlags = new int[decode];
                    for (int n5 = 0; n5 < decode; ++n5) {
                        this.rewardFlags[n5] = dataInputStream.readInt();
                    }
                }
            } else {
                GameCanvas2.savedSlot = -1;
            }
            RecordStorage.closeStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the saved record of one member from the active slot, or null when no slot is active
     * or the record has at most one byte. The store can be closed before reading because the
     * record is already in a byte array.
     */
    private DataInputStream openSlotStream(final byte memberId) {
        if (GameCanvas2.savedSlot == -1) {
            return null;
        }
        RecordStorage.openFixedStore(this.saveName + "_" + "slot" + GameCanvas2.savedSlot, 5, null);
        // Member records sit at 2+id, after the main record 1.
        final byte[] loadRecord = RecordStorage.loadRecord(memberId + 2);
        RecordStorage.closeStore();
        if (loadRecord != null && loadRecord.length > 1) {
            return new DataInputStream(new ByteArrayInputStream(loadRecord));
        }
        return null;
    }

    /**
     * Saves the whole game into slot index's store, then marks the slot as used and stores a
     * timestamp label in the settings record. If the slot already holds a save, the player is
     * asked first, and answer 1 cancels before anything is written.
     */
    private void saveSlot(final int index) {
        if (GameCanvas2.config[index + 1] == 1 && this.askChoice("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte) 0, (byte) 1, true, true, true) == 1) {
            return;
        }
        try {
            // With no active slot a fresh store is created. A different active slot is copied into
            // the target first, so member records that are not rewritten below carry over. The
            // same slot is simply reopened.
            if (GameCanvas2.savedSlot == -1) {
                RecordStorage.createStore(this.saveName + "_" + "slot" + index, 5);
            } else if (GameCanvas2.savedSlot != index) {
                RecordStorage.copyStore(this.saveName + "_" + "slot" + GameCanvas2.savedSlot, this.saveName + "_" + "slot" + index);
            } else {
                RecordStorage.openFixedStore(this.saveName + "_" + "slot" + index, 5, null);
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Version byte that loadSlot checks before reading anything else.
            dataOutputStream.writeByte(1);
            // The current map is stored in the place loadSlot reads into startMap.
            dataOutputStream.writeByte(this.currentMap);
            for (int i = 0; i < this.variables.length; ++i) {
                dataOutputStream.writeByte(this.variables[i]);
            }
            // Counts quest ids up to the first zero: a log of 4, 9, 0 writes 2, then 4 and 9.
            byte b = 0;
            for (int j = 0; j < this.questLog.length && this.questLog[j] != 0; ++j) {
                ++b;
            }
            dataOutputStream.writeByte(b);
            for (int k = 0; k < this.questLog.length && this.questLog[k] != 0; ++k) {
                dataOutputStream.writeByte(this.questLog[k]);
            }
            // Kill pairs are written with the same odd-index walk that loadSlot uses to read them.
            dataOutputStream.writeByte(this.killCounts[0]);
            if (this.killCounts[0] > 0) {
                for (int l = 1; l < this.killCounts[0] << 1; ++l) {
                    if (l % 2 == 1) {
                        dataOutputStream.writeByte(this.killCounts[l]);
                        dataOutputStream.writeByte(this.killCounts[l + 1]);
                    }
                }
            }
            dataOutputStream.writeByte(this.questFlags[0]);
            if (this.questFlags[0] > 0) {
                for (int n = 1; n < this.questFlags[0] << 1; ++n) {
                    if (n % 2 == 1) {
                        dataOutputStream.writeByte(this.questFlags[n]);
                        dataOutputStream.writeByte(this.questFlags[n + 1]);
                    }
                }
            }
            for (int n2 = 0; n2 < 128; ++n2) {
                dataOutputStream.writeInt(this.itemCounts[n2]);
            }
            for (int n3 = 0; n3 < this.equipSlots.length; ++n3) {
                dataOutputStream.writeByte(this.equipSlots[n3]);
            }
            dataOutputStream.writeByte(this.partySize);
            for (int n4 = 0; n4 < this.partySize; ++n4) {
                dataOutputStream.writeByte(this.partyIds[n4]);
            }
            // Writes a zero count when there are no keys, and loadSlot then reads no ints.
            if (this.rewardFlags == null) {
                dataOutputStream.writeByte(0);
            } else {
                // The count goes through DataReader.encode, which loadSlot reverses with decode.
                dataOutputStream.writeByte(DataReader.encode(this.rewardFlags.length));
                for (int n5 = 0; n5 < this.rewardFlags.length; ++n5) {
                    dataOutputStream.writeInt(this.rewardFlags[n5]);
                }
            }
            RecordStorage.saveRecord(byteArrayOutputStream.toByteArray(), 1);
            // Each party member's own fields go to record 2+id, where loadMap and openSlotStream
            // look for them.
            for (int n6 = 0; n6 < this.partySize; ++n6) {
                final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
                this.party[n6].writeFields(dataOutputStream2);
                RecordStorage.saveRecord(byteArrayOutputStream2.toByteArray(), 2 + this.party[n6].id);
            }
            // Members who left the party are saved too, so a later addMember can rebuild them from
            // this slot.
            if (this.recruitable != null) {
                final Enumeration elements = this.recruitable.elements();
                while (elements.hasMoreElements()) {
                    final DefenseCard defenseCard = (DefenseCard) elements.nextElement();
                    final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                    defenseCard.writeFields(new DataOutputStream(byteArrayOutputStream2));
                    RecordStorage.saveRecord(byteArrayOutputStream2.toByteArray(), 2 + defenseCard.id);
                }
            }
            RecordStorage.closeStore();
            // Runs only after the slot store has been written and closed. An exception earlier
            // skips the used flag, the label and savedSlot.
            GameCanvas2.config[index + 1] = 1;
            // The settings store is opened here so writeConfig stores the used flag and the new
            // label.
            RecordStorage.openFixedStore("talradex01", 1, null);
            final String[] saveLabels = GameCanvas2.saveLabels;
            final TimeZone timeZone = TimeZone.getDefault();
            final Calendar instance = Calendar.getInstance(timeZone);
            final String year = String.valueOf(instance.get(Calendar.YEAR));
            final String month = String.valueOf(instance.get(Calendar.MONTH) + 1);
            final String day = String.valueOf(instance.get(Calendar.DAY_OF_MONTH));
            final String hour = String.valueOf(instance.get(Calendar.HOUR_OF_DAY));
            final String minute = String.valueOf(instance.get(Calendar.MINUTE));
            final String second = String.valueOf(instance.get(Calendar.SECOND));
            // The label reads hour:minute:second year-month-day without zero padding, so a minute
            // of 5 shows as 5.
            saveLabels[index] = hour + ":" + minute + ":" + second + " " + year + "-" + month + "-" + day;
            writeConfig();
            RecordStorage.closeStore();
            this.askChoice("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) (-1), true, true, true);
            // Later member records and loads now refer to this slot.
            GameCanvas2.savedSlot = (byte) index;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run before play starts. It stores the screen, its graphics and size, sizes list menus
     * to the screen, creates the chat panel, sets the fast walk step, loads item definitions and
     * enters startMap when no map is loaded.
     */
    public final void init(final GameScreen display) {
        this.display = display;
        this.graphics = display.getGraphics();
        this.midlet = (GameMIDlet) display.getMidlet();
        this.screenWidth = GameScreen.getScreenWidth();
        this.screenHeight = GameScreen.getScreenHeight();
        // List menus take their default width and height from the screen.
        ListMenu.menuWidth = this.screenWidth;
        ListMenu.menuHeight = this.screenHeight;
        this.dialog = new ChatPanel(display);
        setWalkSpeed((byte) 8);
        if (ItemDef.count() == 0) {
            ItemDef.loadAll();
        }
        // A map may already exist when init runs again on the same object; it is then kept.
        if (this.map == null) {
            this.loadMap(this.startMap, false);
        }
        // Loads the sprite pack only long enough to copy the money image, then removes the pack
        // from both sprite caches to free memory.
        Sprite.load("mny", null, false, (byte) 0);
        this.moneyIcon = Sprite.copyOrGet("money", false).createImage();
        Sprite.spriteStore.remove("mny");
        Sprite.spriteCache.remove("mny");
        // Icons are reset before the map icon set is shown.
        display.resetIcons();
        display.setIcons((byte) 3, (byte) (-1));
    }

    /**
     * Turns menu codes into their labels, keeping the same order.
     */
    private String[] labelsFor(final byte[] array) {
        final String[] array2 = new String[array.length];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = this.menuLabels[array[i]];
        }
        return array2;
    }

    /**
     * Reads one member's growth record for a 1-based level. The resource holds a count byte
     * followed by six-byte records, so level 3 skips 12 bytes and returns the third record.
     * Returns null when the level is above the count or reading fails. The last byte of the record
     * is a skill id; applyStatBonus uses the whole record.
     */
    private byte[] readLevelRecord(final int memberId, int level) {
        try {
            // The level is made 0-based so it can be compared with the record index.
            level--;
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/r" + memberId + ".dat"));
            final byte count = dataInputStream.readByte();
            for (int i = 0; i < count; ++i) {
                if (i == level) {
                    final byte[] array = new byte[6];
                    dataInputStream.readFully(array);
                    dataInputStream.close();
                    return array;
                }
                // Records before the wanted level are skipped six bytes at a time.
                dataInputStream.skip(6L);
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the eight-byte battle record whose first byte equals id, or returns null. startBattle
     * uses byte 3 as the enemy count, byte 4 as the escape flag (1 allows escape) and bytes 5 to 7
     * as up to three monster ids.
     */
    private byte[] findBattleRecord(final int id) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/w.dat"));
            final byte count = dataInputStream.readByte();
            // Reads records one by one and stops at the first match, so later records with the
            // same id are never reached.
            final byte[][] array = new byte[count][8];
            for (int i = 0; i < count; ++i) {
                dataInputStream.readFully(array[i]);
                if (id == array[i][0]) {
                    return array[i];
                }
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Both branches give screenHeight, so the view covers the full screen in every mode.
     */
    private int viewHeight() {
        if (this.mapLoaded) {
            return this.screenHeight;
        }
        return this.screenHeight;
    }

    /**
     * Builds a map scene. It stops music, resets the camera, loads the map data with this object
     * as the progress backdrop, creates the party on first use, places the leader and camera, and
     * then reapplies reward tile changes. Callers that move the leader set its cell before
     * calling.
     */
    private void loadMap(final byte mapId, final boolean b2) {
        // Only entering a different map clears the removed-NPC memory; reloading the same map
        // keeps it.
        if (mapId != this.currentMap) {
            this.removedNpc = new byte[1];
        }
        MidiPlayer.stop();
        this.cameraX = 0;
        this.cameraY = 0;
        this.currentMap = mapId;
        final String s = mapId + "";
        this.mapLoaded = true;
        this.display.resetIcons();
        // Loading draws progress through showLoading, and LoadProgress.setState(0) at the end
        // closes that phase.
        LoadProgress.load("/map/s" + mapId + ".dat", this);
        this.map = new MapView(s, this);
        System.gc();
        sleep(50L);
        // Actors need the world and the new map before the leader can be registered on it.
        Actor.setWorld(this);
        Actor.initMap(this.map);
        System.gc();
        sleep(50L);
        // The party is built once. A new game makes the leader from its level 1 record at cell
        // (5,3) facing 1. A loaded game reads each member's record 2+id from the active slot, and
        // only position 0 is created as the leader.
        if (this.party == null) {
            this.party = new DefenseCard[4];
            if (GameCanvas2.savedSlot == -1) {
                try {
                    final byte[] record = this.readLevelRecord(0, 1);
                    this.party[0] = new DefenseCard((byte) 0, "\u6731\u7531\u5fb7", (byte) 0, record, true);
                    this.party[0].col = 5;
                    this.party[0].row = 3;
                    this.party[0].dir = 1;
                    this.party[0].updatePosition();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    RecordStorage.openFixedStore(this.saveName + "_" + "slot" + GameCanvas2.savedSlot, 5, null);
                    for (int i = 0; i < this.partySize; ++i) {
                        final DataInputStream stream = RecordStorage.loadStream(2 + this.partyIds[i]);
                        this.party[i] = new DefenseCard(stream, i == 0);
                    }
                    RecordStorage.closeStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // unloadScene dropped every sprite, so the leader's sprite set is rebuilt and its facing
        // reapplied.
        if (this.needsReload) {
            this.party[0].refreshSprite();
            this.party[0].changeSprite(this.party[0].dir);
            this.needsReload = false;
        }
        this.map.setViewSize(this.screenWidth, this.screenHeight);
        Actor.register(this.party[0]);
        // Centres on the leader with no pan animation.
        this.focusActor(this.party[0], 0);
        this.applyMapEvents();
        LoadProgress.setState((byte) 0);
        this.leaderStepped = false;
        // Gold text is refreshed because a load may have changed the count.
        this.goldText = this.itemCounts[0] + "G";
        this.display.setIcons((byte) 3, (byte) (-1));
    }

    // reward flags pack map id, encoded x, encoded y and a kind byte into one int
    private void applyMapEvents() {
        // Only kind 1 keys for the current map change tiles. Each such cell gets the map's last
        // tile index, so an opened reward stays opened after every reload.
        if (this.rewardFlags != null && this.rewardFlags.length > 0) {
            for (int i = 0; i < this.rewardFlags.length; ++i) {
                // The unsigned shift reads the map byte without sign extension.
                if (this.rewardFlags[i] >>> 24 == this.currentMap && (this.rewardFlags[i] & 0xFF) == 0x1) {
                    final int decode = DataReader.decode(this.rewardFlags[i] >> 16 & 0xFF);
                    final int decode2 = DataReader.decode(this.rewardFlags[i] >> 8 & 0xFF);
                    this.map.setTile(decode, decode2, this.map.lastTileIndex);
                }
            }
        }
    }

    /**
     * Returns from a battle to the saved map. It clears member statuses, fades out, drops the
     * battle sprites, images and loot, rebuilds the map, and puts the leader back at the cell and
     * facing saved by startBattle. start() then restores the map icons.
     */
    private void reloadMap() {
        for (int i = 0; i < this.partySize; ++i) {
            this.party[i].clearStatus();
        }
        this.fadeOut(this.graphics);
        this.mapLoaded = true;
        this.inBattle = false;
        Actor.paused = false;
        // The battle map is disposed before the actor and sprite tables are cleared, so nothing
        // from the battle survives into the map.
        this.map.dispose();
        Actor.clearAll();
        Sprite.clearAll();
        Sprite.animationCache.clear();
        this.cursorEffect = null;
        this.lootList.removeAllElements();
        this.lootList = null;
        this.missImage = null;
        this.frames = null;
        // Experience was already handed out by showVictory, so the pool starts empty for the next
        // battle.
        this.expPool = 0;
        sleep(80L);
        this.map = new MapView(this.currentMap + "", this);
        Actor.initMap(this.map);
        this.map.setViewSize(this.screenWidth, this.screenHeight);
        this.party[0].refreshSprite();
        this.party[0].col = this.savedMapX;
        this.party[0].row = this.savedMapY;
        this.party[0].frozen = false;
        this.party[0].state = 0;
        this.party[0].changeSprite(this.savedDir);
        this.party[0].updatePosition();
        Actor.register(this.party[0]);
        this.applyMapEvents();
        this.focusActor(this.party[0], 0);
        this.transitionState = 0;
        LoadProgress.setState((byte) 0);
        // Restores gold text and icons the same way the screen does when the scene starts.
        this.start();
    }

    /**
     * Animates the scroll from one camera position to another in straight steps of step pixels per
     * frame. From (0,0) to (30,40) the distance is 50, so step 4 takes 13 frames; the last one, at
     * 52, would reach (31,41) and is clamped to (30,40). A distance of 0 draws nothing and avoids
     * a division by zero.
     */
    private void panCamera(final int fromX, final int fromY, final int toX, final int toY, final int step) {
        long remainder = (toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY);
        long root = 0L;
        // integer square root of the squared distance
        for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
            // Bit-by-bit square root: bit moves down by powers of four and root holds the result
            // after the last shift, so 2500 gives 50.
            if (remainder >= root + bit) {
                remainder -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        final int distance = (int) root;
        int travelled = 0;
        while (travelled < distance) {
            travelled += step;
            // Position along the line in proportion to the distance travelled, using integer
            // division.
            final int dx = (toX - fromX) * travelled / distance;
            final int dy = (toY - fromY) * travelled / distance;
            int x = fromX + dx;
            int y = fromY + dy;
            // The last step may overshoot, so each axis is clamped on the side it moves toward.
            if (fromX > toX) {
                if (x < toX) {
                    x = toX;
                }
            } else if (x > toX) {
                x = toX;
            }
            if (fromY > toY) {
                if (y < toY) {
                    y = toY;
                }
            } else if (y > toY) {
                y = toY;
            }
            this.map.scrollTo(x, y);
            // Each pan frame also updates and draws the actors.
            Actor.updateAll();
            this.paint(this.graphics);
            this.display.flushGraphics();
        }
    }

    /**
     * Centres the camera on an actor's cell. Near a map edge the camera is clamped instead and the
     * actor's screen position moves off centre, with accX and accY holding that offset. With n > 0
     * the camera first pans there at n pixels per frame.
     */
    final void focusActor(final Actor actor, final int n) {
        if (actor == null) {
            return;
        }
        final int n2 = actor.col * MapView.tileWidth;
        final int n3 = actor.row * MapView.tileHeight;
        // Camera x that would place the actor at the centre of the screen.
        final int n4 = n2 - (this.screenWidth / 2 - actor.width / 2);
        final int n5 = n3 - (this.viewHeight() / 2 - actor.height / 2);
        actor.accX = 0;
        actor.accY = 0;
        // The whole view fits inside the map, so the actor sits exactly at the centre and both
        // offsets stay 0.
        if (n4 >= 0 && n4 + this.screenWidth < this.map.mapWidth && n5 >= 0 && n5 + this.viewHeight() < this.map.mapHeight) {
            if (n > 0) {
                this.panCamera(this.cameraX, this.cameraY, n4, n5, n);
            }
            this.map.scrollTo(n4, n5);
            actor.setScreenX(this.screenWidth / 2 - actor.width / 2);
            actor.setScreenY(this.viewHeight() / 2 - actor.height / 2);
            return;
        }
        int n6;
        int n7;
        // At the left edge the camera stays at 0 and the actor is drawn at its map x. With a
        // 240-pixel screen, a 16-pixel actor and column 3 of 16-pixel tiles, the actor stays at x
        // 48 and accX is -64, its distance from the centre at 112.
        if (n4 < 0) {
            n6 = 0;
            n7 = n2;
            actor.accX = -(this.screenWidth / 2 - actor.width / 2 - n2);
        } else if (n4 + this.screenWidth >= this.map.mapWidth) {
            n6 = this.map.mapWidth - this.screenWidth;
            actor.accX = n2 - (n6 + (this.screenWidth / 2 - actor.width / 2));
            n7 = actor.accX + (this.screenWidth / 2 - actor.width / 2);
        } else {
            n6 = n4;
            n7 = this.screenWidth / 2 - actor.width / 2;
        }
        int n8;
        int n9;
        if (n5 < 0) {
            // A map shorter than the view gets a negative camera y that centres it: a map 160 high
            // in a 320 view gives -80.
            if (this.map.mapHeight < this.viewHeight()) {
                n8 = this.map.mapHeight - this.viewHeight() >> 1;
                n9 = n3 - n8;
            } else {
                n8 = 0;
                n9 = n3;
            }
            actor.accY = -(this.viewHeight() / 2 - actor.height / 2 - n9);
        } else if (n5 + this.viewHeight() >= this.map.mapHeight) {
            if (this.map.mapHeight < this.viewHeight()) {
                n8 = this.map.mapHeight - this.viewHeight() >> 1;
            } else {
                n8 = this.map.mapHeight - this.viewHeight();
            }
            actor.accY = n3 - (n8 + (this.viewHeight() / 2 - actor.height / 2));
            n9 = actor.accY + (this.viewHeight() / 2 - actor.height / 2);
        } else {
            n8 = n5;
            n9 = this.viewHeight() / 2 - actor.height / 2;
        }
        // Offsets are cut toward zero to a multiple of the actor's step so its movement stays on
        // its step grid; -63 with step 8 becomes -56.
        actor.accX -= actor.accX % actor.step;
        actor.accY -= actor.accY % actor.step;
        if (n > 0) {
            this.panCamera(this.cameraX, this.cameraY, n6, n8, n);
        }
        this.map.scrollTo(n6, n8);
        actor.setScreenX(n7);
        actor.setScreenY(n9);
    }

    /**
     * Looks up a party member by id rather than by position, and returns null when the id is not
     * in the party.
     */
    private DefenseCard findPartyMember(final byte b) {
        for (int i = 0; i < this.partySize; ++i) {
            if (this.party[i].id == b) {
                return this.party[i];
            }
        }
        return null;
    }

    /**
     * Closes every open menu and forgets the forge menu.
     */
    private void clearMenu() {
        this.display.closeMenus();
        this.menu = null;
    }

    private synchronized void showMessage(final String s) {
        this.askChoice(s, (byte) 0, (byte) (-1), true, true, true);
    }

    /**
     * Adds as given: there is no cap, and a negative amount lowers the count.
     */
    final void addItemCount(final int n, final int n2) {
        this.itemCounts[n] += n2;
    }

    /**
     * An amount of 0 empties the entry. Any other amount is subtracted, with the result floored at
     * zero.
     */
    private void removeItemCount(final int n, final int n2) {
        if (n2 == 0) {
            this.itemCounts[n] = 0;
            return;
        }
        this.itemCounts[n] -= n2;
        if (this.itemCounts[n] < 0) {
            this.itemCounts[n] = 0;
        }
    }

    /**
     * Equips item n2 on member id n. The item's category picks slot 0, 1 or 2 of that member,
     * unequipSlot returns the previous item to the bag, and the bag loses one of the new item.
     * Nothing happens when none are in stock.
     */
    final void equipItem(final int n, final int n2) {
        if (this.itemCounts[n2] <= 0) {
            return;
        }
        final ItemDef find;
        if ((find = ItemDef.find((byte) n2)).category == 1) {
            this.unequipSlot((byte) n, (byte) 1);
            this.equipSlots[n * 3] = (byte) n2;
            // Category 1 items with ids 13 to 30 also set the member's skin. Only the leader's
            // sprite is rebuilt, since only the leader is drawn on the map.
            if (n2 >= 13 && n2 <= 30) {
                final Actor member = this.findPartyMember((byte) n);
                member.skin = (byte) n2;
                if (member.id == this.party[0].id) {
                    member.refreshSprite();
                }
            }
        } else if (find.category == 2) {
            this.unequipSlot((byte) n, (byte) 2);
            this.equipSlots[n * 3 + 1] = (byte) n2;
        } else if (find.category == 3) {
            this.unequipSlot((byte) n, (byte) 3);
            this.equipSlots[n * 3 + 2] = (byte) n2;
        }
        this.itemCounts[n2]--;
    }

    /**
     * Clears slot b2 (1 to 3) of member id b and returns its item to the bag. Clearing slot 1
     * resets the skin even when the slot was already empty. When an item came off, HP and MP are
     * cut to the new maxima, which may be lower without it.
     */
    final void unequipSlot(final byte b, final byte b2) {
        byte b3 = 0;
        if (b2 == 1) {
            b3 = this.equipSlots[b * 3];
            this.equipSlots[b * 3] = 0;
            final Actor member = this.findPartyMember(b);
            member.skin = 0;
            if (member.id == this.party[0].id) {
                member.refreshSprite();
            }
        } else if (b2 == 2) {
            b3 = this.equipSlots[b * 3 + 1];
            this.equipSlots[b * 3 + 1] = 0;
        } else if (b2 == 3) {
            b3 = this.equipSlots[b * 3 + 2];
            this.equipSlots[b * 3 + 2] = 0;
        }
        // Slot value 0 means nothing was equipped, so no item is returned and no clamp is needed.
        if (b3 != 0) {
            this.addItemCount(b3, 1);
            final Actor member2 = this.findPartyMember(b);
            if (member2.hp > member2.getMaxHp()) {
                member2.hp = member2.getMaxHp();
            }
            if (member2.mp > member2.getMaxMp()) {
                member2.mp = member2.getMaxMp();
            }
        }
    }

    /**
     * Always returns four entries, with "-" for empty places.
     */
    final String[] partyNames() {
        final String[] array = new String[4];
        for (int i = 0; i < 4; ++i) {
            if (this.party[i] != null) {
                array[i] = this.party[i].name;
            } else {
                array[i] = "-";
            }
        }
        return array;
    }

    /**
     * Always returns four entries, with -127 for empty places, the same marker partyIds uses.
     */
    final byte[] partyClasses() {
        final byte[] array = new byte[4];
        for (int i = 0; i < 4; ++i) {
            if (this.party[i] != null) {
                array[i] = (byte) this.party[i].id;
            } else {
                array[i] = -127;
            }
        }
        return array;
    }

    /**
     * Central dispatch for menu codes; most codes equal menuLabels indices and a few are extra.
     * Submenus opened here pass their own pick back into this method, so nested menus are handled
     * by recursion.
     */
    final void onMenuSelect(final byte b) {
        switch (b) {
            case -3:
                this.showPaidService();
                return;
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                // The system submenu offers codes 4 to 7.
                this.showMenu(new byte[]{4, 5, 6, 7}, this.menuLabels[3]);
                return;
            case 4:
                this.showSaveMenu();
                return;
            case 5:
                this.showLoadMenu();
                return;
            case 6:
                this.showOptionsMenu();
                return;
            case 7:
                // Answer 0 confirms. The two closeTopMenu calls remove the menus opened on the way
                // here before the screen fades out.
                if (this.askChoice("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", (byte) 0, (byte) 1, true, true, true) == 0) {
                    this.display.closeTopMenu();
                    this.display.closeTopMenu();
                    this.fadeOut(this.graphics);
                    Actor.paused = false;
                    this.returnToTitle();
                    return;
                }
                break;
            case 8:
            case 9:
            case 10:
                // Codes 8 to 10 save to slots 0 to 2. Afterwards the recruit cache is dropped,
                // because its members now have records in the slot that addMember can read.
                this.saveSlot(b - 8);
                if (this.recruitable != null) {
                    this.recruitable.clear();
                    this.recruitable = null;
                    return;
                }
                break;
            case 11:
            case 12:
            case 13: {
                final byte slot = (byte) (b - 11);
                // Only a slot marked as used is loaded. The party, reward keys, quest log, scene
                // and bag are cleared first, so loadSlot and loadMap rebuild them from the save;
                // loadMap makes a new party because party is null.
                if (GameCanvas2.config[slot + 1] == 1) {
                    this.display.closeTopMenu();
                    this.display.closeTopMenu();
                    this.fadeOut(this.graphics);
                    this.party = null;
                    this.rewardFlags = null;
                    this.questLog = new byte[128];
                    this.unloadScene();
                    for (int i = 0; i < 128; ++i) {
                        this.itemCounts[i] = 0;
                    }
                    GameCanvas2.savedSlot = slot;
                    this.loadSlot(slot);
                    this.loadMap(this.startMap, false);
                    this.display.setIcons((byte) 3, (byte) (-1));
                    if (this.recruitable != null) {
                        this.recruitable.clear();
                        this.recruitable = null;
                        return;
                    }
                }
                break;
            }
            // The option shown while music is on writes 0 and so turns it off; code 15 writes 1
            // and turns it on.
            case 14:
                applySound((byte) 0, this.inBattle);
                return;
            case 15:
                applySound((byte) 1, this.inBattle);
                return;
            // 16 sets step 8, which isFastWalk reports; 17 sets step 4.
            case 16:
                setWalkSpeed((byte) 8);
                return;
            case 17:
                setWalkSpeed((byte) 4);
                return;
            // Skill list for the acting member. Skills 5, 15 and 29 and the array's last entry are
            // left out, and skills the member cannot pay for are disabled. A positive pick runs
            // useSkill; -2 reports low MP and leaves the turn open.
            case 26: {
                int count = 0;
                for (int n2 = 0; n2 < this.currentActor.skills.length - 1; ++n2) {
                    if (this.currentActor.skills[n2] != 5 && this.currentActor.skills[n2] != 15 && this.currentActor.skills[n2] != 29) {
                        ++count;
                    }
                }
                final byte[] array = new byte[count];
                int n3 = 0;
                for (int n5 = 0; n5 < this.currentActor.skills.length - 1; ++n5) {
                    if (this.currentActor.skills[n5] != 5 && this.currentActor.skills[n5] != 15 && this.currentActor.skills[n5] != 29) {
                        array[n3] = this.currentActor.skills[n5];
                        ++n3;
                    }
                }
                final String[] list4 = new String[array.length];
                for (int n6 = 0; n6 < list4.length; ++n6) {
                    if (array[n6] != 0) {
                        String string;
                        // Names are padded with spaces until the line measures over 150 pixels,
                        // which lines up the MP costs.
                        for (string = "    "; GameScreen.measureText(ItemTemplate.getName(array[n6]) + string + "MP" + ItemTemplate.getValueText(array[n6])) <= 150; string = string + " ") {
                        }
                        list4[n6] = ItemTemplate.getName(array[n6]) + string + "MP" + ItemTemplate.getValueText(array[n6]);
                    } else {
                        list4[n6] = "-";
                    }
                }
                final int menuWidth = ListMenu.menuWidth;
                int rows;
                // All rows are shown when the list is taller than 230 pixels; otherwise at most
                // six.
                if (list4.length * GameScreen.fontHeight > 230) {
                    rows = list4.length;
                } else if (list4.length >= 6) {
                    rows = 6;
                } else {
                    rows = list4.length;
                }
                final ListMenu listMenu = new ListMenu(menuWidth, rows, null, list4, null, array, this.display, this, null);
                listMenu.setPosition(ListMenu.startX, ListMenu.startY);
                listMenu.setDisabled(unaffordableSkills(array, this.currentActor));
                listMenu.setKeys((byte) 0, (byte) 1);
                final byte b2;
                if ((b2 = ListMenu.selectCode(true, listMenu, this.display)) > 0) {
                    this.useSkill(b2);
                    break;
                }
                if (b2 == -2) {
                    this.askChoice("MP\u4e0d\u8db3,\u4e0d\u53ef\u65bd\u653e\u6280\u80fd\uff01", (byte) 0, (byte) 1, true, true, false);
                }
                return;
            }
            // Queues item ids 1 to 10 as shop stock and opens the shop.
            case 27:
                this.addShopItem((byte) 1);
                this.addShopItem((byte) 2);
                this.addShopItem((byte) 3);
                this.addShopItem((byte) 4);
                this.addShopItem((byte) 5);
                this.addShopItem((byte) 6);
                this.addShopItem((byte) 7);
                this.addShopItem((byte) 8);
                this.addShopItem((byte) 9);
                this.addShopItem((byte) 10);
                this.openShop();
                return;
            case 28: {
                final Vector list5;
                String[] list7;
                String[] itemNames;
                byte[] itemIds;
                // Lists category 0 items. An empty bag shows a single placeholder entry whose id
                // is -1, so picking it does nothing.
                if ((list5 = this.collectItems(null, (byte) 0)).size() == 0) {
                    list7 = new String[]{"\u7a7a"};
                    itemNames = new String[]{"\u65e0\u7269\u54c1"};
                    itemIds = new byte[]{-1};
                } else {
                    list7 = this.itemLabels(list5);
                    itemNames = itemNames(list5);
                    itemIds = itemIds(list5);
                }
                // Two rows are used when four rows would exceed 70 pixels, four rows otherwise.
                final ListMenu listMenu2 = new ListMenu(ListMenu.menuWidth, (4 * GameScreen.fontHeight > 70) ? 2 : 4, null, list7, null, itemIds, this.display, null, null);
                listMenu2.setPosition(ListMenu.startX, ListMenu.startY);
                listMenu2.setKeys((byte) 0, (byte) 1);
                final byte b3;
                if ((b3 = ListMenu.selectWithPopup(true, listMenu2, itemNames, this.display, this)) != -1) {
                    // The acting member's position comes from its id; an unknown id falls back to
                    // position 0.
                    this.useItem(this.partyIndexOf((byte) this.currentActor.id), b3);
                }
                return;
            }
            case 29:
                this.showStatusPanel();
                return;
            // Rest restores a twentieth of base max HP and MP, at least 2 of each: a base of 30
            // gives 2 and a base of 400 gives 20. It then ends the turn.
            case 30: {
                final int hpHeal = this.currentActor.baseMaxHp / 20;
                this.currentActor.healHp(hpHeal < 2 ? 2 : hpHeal);
                final int mpHeal = this.currentActor.baseMaxMp / 20;
                this.currentActor.healMp(mpHeal < 2 ? 2 : mpHeal);
                this.currentActor.resetTurn();
                this.currentActor = null;
                return;
            }
            case 31:
                this.tryEscape();
                return;
            case 32:
            case 33:
            case 34:
            case 35:
                return;
            // Codes 36 and 38 always reopen the service list. 41 and 43 do the same outside battle
            // but show the paid entry in battle.
            case 36:
                this.showServiceMenu();
                return;
            case 38:
                this.showServiceMenu();
                return;
            case 41:
                if (this.inBattle) {
                    this.showPaidService();
                    return;
                }
                this.showServiceMenu();
                return;
            case 43:
                if (this.inBattle) {
                    this.showPaidService();
                    return;
                }
                this.showServiceMenu();
                break;
            case 44:
                this.showPaidService();
                return;
            // Opens the forge menu, the same one key 25 opens on the map.
            case 46:
                this.menu = new ForgeMenu(this, this.display);
                this.display.setMenu(this.menu);
                this.menu.openMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Shows a kind 3 dialog with the text, b2 and the last flag, sized like list menus. Returns 0
     * when the message box reports true and 1 otherwise, so callers treat 0 as the confirming
     * answer.
     */
    final int askChoice(final String s, final byte b, final byte b2, final boolean b3, final boolean b4, final boolean b5) {
        return this.openDialog(3, s, (byte) 0, b2, b5, ListMenu.menuWidth, ListMenu.menuHeight);
    }

    private int openDialog(final int n, final String s, final byte b, final byte b2, final boolean b3, final int n2, final int n3) {
        // Blocks until the message box is dismissed, then converts its boolean answer into 0 or 1.
        if (MessageBox.showMessageAt(s, n, b, b2, (byte) 0, this.display, b3, n2, n3, this, null)) {
            return 0;
        }
        return 1;
    }

    /**
     * Pauses the calling thread, printing an interruption instead of passing it on.
     */
    static void sleep(final long n) {
        try {
            Thread.sleep(n);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onConfirm(final Widget widget) {
        // Only the shop reacts to confirm, by completing its pending trade.
        if (widget != this.menu && widget == this.shop) {
            this.shop.confirmTrade();
        }
    }

    /**
     * Backing out of the forge menu closes it. Backing out of the shop also ends the NPC
     * conversation that opened it.
     */
    @Override
    public final void onBack(final Widget widget) {
        if (widget == this.menu) {
            this.menu = null;
            this.display.closeTopMenu();
            return;
        }
        if (widget == this.shop) {
            this.shop = null;
            this.display.closeTopMenu();
            this.endTalk();
        }
    }

    @Override
    public final void onAlt(final Widget widget) {
        // The alternate key acts as confirm for every widget except text boxes.
        if (!(widget instanceof TextBox)) {
            this.onConfirm(widget);
        }
    }

    @Override
    public final void start() {
        this.goldText = this.itemCounts[0] + "G";
        // Outside battle and away from map 100 the map icons are shown; otherwise the icons are
        // cleared.
        if (!this.inBattle && this.currentMap != 100) {
            this.display.setIcons((byte) 3, (byte) (-1));
            return;
        }
        this.display.resetIcons();
    }

    @Override
    public final void release() {
        // Frees the scene and drops the recruit cache when the scene is released.
        this.unloadScene();
        if (this.recruitable != null) {
            this.recruitable.clear();
            this.recruitable = null;
        }
    }

    /**
     * Frees the scene's memory. It stops music, empties the sprite caches, detaches sprites from
     * every actor, removes the actors, disposes the map and drops the digit and number images.
     * needsReload makes the next loadMap rebuild the leader's sprite. A map must exist, since it
     * is disposed without a check.
     */
    private void unloadScene() {
        MidiPlayer.stop();
        Sprite.clearAll();
        Sprite.animationCache.clear();
        this.needsReload = true;
        final Enumeration elements = Actor.actors.elements();
        while (elements.hasMoreElements()) {
            final Actor actor = (Actor) elements.nextElement();
            actor.sprite = null;
            if (actor.sprites != null) {
                for (int i = 0; i < actor.sprites.length; ++i) {
                    actor.sprites[i] = null;
                }
                actor.sprites = null;
            }
        }
        Actor.clearAll();
        LoadProgress.reset();
        ItemTemplate.clearRegistry();
        this.map.dispose();
        this.map = null;
        this.digitFont = null;
        this.numberImage1 = null;
        this.numberImage2 = null;
        System.gc();
    }

    private static boolean[] unaffordableSkills(final byte[] array, final Actor actor) {
        final boolean[] array2 = new boolean[array.length];
        for (int i = 0; i < array2.length; ++i) {
            final ItemTemplate value;
            // A skill with no loaded template is disabled as if it cost too much.
            if ((value = ItemTemplate.get(array[i])) == null || value.mpCost > actor.mp) {
                array2[i] = true;
            }
        }
        return array2;
    }

    /**
     * Adds every held item whose category is b, or every held item when b is -1. b equal to 123
     * instead selects held items outside categories 4 and 6; this is the sell list openShop uses.
     * Passing a vector appends to it.
     */
    final Vector collectItems(Vector elements, final byte b) {
        if (elements == null) {
            elements = new Vector();
        }
        for (int i = 0; i < 128; ++i) {
            if (this.itemCounts[i] != 0) {
                final ItemDef def = ItemDef.find((byte) i);
                if (def != null && (def.category == b || b == -1)) {
                    elements.addElement(def);
                }
                if (def != null && b == 123 && def.category != 4 && def.category != 6) {
                    elements.addElement(def);
                }
            }
        }
        return elements;
    }

    /**
     * Pads each name with spaces until name, padding and count measure over 150 pixels, which
     * lines the counts up in one column.
     */
    final String[] itemLabels(final Vector vector) {
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            final ItemDef itemDef = (ItemDef) vector.elementAt(i);
            String s;
            for (s = "    "; GameScreen.measureText(itemDef.name + s + "\u00d7 " + this.itemCounts[itemDef.id]) <= 150; s = s + " ") {
            }
            array[i] = itemDef.name + s + "\u00d7 " + this.itemCounts[itemDef.id];
        }
        return array;
    }

    /**
     * Returns each item's description, used as the popup text of the item menu.
     */
    private static String[] itemNames(final Vector vector) {
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((ItemDef) vector.elementAt(i)).getDescription();
        }
        return array;
    }

    static byte[] itemIds(final Vector vector) {
        final byte[] array = new byte[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((ItemDef) vector.elementAt(i)).id;
        }
        return array;
    }

    /**
     * Uses item b2 for the member at party position b, where -127 means no member. Category 0
     * items heal, revive or clear status; categories 1 to 3 are equipped; category 6 teaches a
     * skill. Other categories do nothing.
     */
    final void useItem(final byte b, final byte b2) {
        final ItemDef find = ItemDef.find(b2);
        if (b == -127) {
            return;
        }
        final Actor actor = this.party[b];
        if (find.category == 0) {
            Actor actor2 = null;
            // Target kind 5 in battle picks an ally at spots 3 to 5. A member in state 60, which
            // the battle counts leave out of living allies, is set idle and counted alive again.
            if (find.target == 5 && this.inBattle) {
                if ((actor2 = this.chooseTarget(3, 5)) == null) {
                    return;
                }
                if (actor2.state == 60) {
                    actor2.resetIdle();
                    ++this.battleAllyCount;
                }
            }
            // Target kind 1 clears the chosen ally's status unless that ally is in state 60.
            if (find.target == 1 && this.inBattle) {
                if ((actor2 = this.chooseTarget(3, 5)) == null) {
                    return;
                }
                if (actor2.state != 60) {
                    actor2.clearStatus();
                }
            }
            if (find.hpHeal != 0) {
                // In battle the heal goes to the chosen ally, and the loop keeps drawing until its
                // number popup ends. Outside battle it goes to member b, and a message shows the
                // amount actually restored.
                if (this.inBattle) {
                    if (find.target != 5 && find.target != 6) {
                        actor2 = this.chooseTarget(3, 5);
                    }
                    // Cancelling the target picker returns before the item is spent.
                    if (actor2 == null) {
                        return;
                    }
                    actor2.showHeal(actor2.healHp(find.hpHeal), true);
                    actor2.updateTexts();
                    while (actor2.showingPopup) {
                        Actor.updateAll();
                        this.paint(this.graphics);
                        this.display.flushGraphics();
                        sleep(18L);
                    }
                } else {
                    final int healed = actor.healHp(find.hpHeal);
                    final String amount = "" + healed;
                    this.askChoice(actor.name + "\u7684HP\u5df2\u6062\u590d#r" + amount + "#", (byte) 0, (byte) (-1), true, true, true);
                }
            }
            if (find.mpHeal != 0) {
                if (this.inBattle) {
                    // An item that already healed HP reuses that target for MP instead of asking
                    // again.
                    if (find.hpHeal == 0) {
                        actor2 = this.chooseTarget(3, 5);
                    }
                    if (actor2 == null) {
                        return;
                    }
                    actor2.showHeal(actor2.healMp(find.mpHeal), false);
                    actor2.updateTexts();
                    while (actor2.showingPopup) {
                        Actor.updateAll();
                        this.paint(this.graphics);
                        this.display.flushGraphics();
                        sleep(18L);
                    }
                } else {
                    final int restored = actor.healMp(find.mpHeal);
                    final String amount = "" + restored;
                    this.askChoice(actor.name + "\u7684MP\u5df2\u6062\u590d#b" + amount + "#", (byte) 0, (byte) (-1), true, true, true);
                }
            }
            // The item is spent only after every step above has gone through; cancelling a target
            // returns earlier and keeps it.
            this.removeItemCount(b2, 1);
            if (this.inBattle) {
                // In battle, using an item ends the acting member's turn.
                this.currentActor.resetTurn();
                this.currentActor = null;
            }
            return;
        }
        if (find.category != 1 && find.category != 3 && find.category != 2) {
            if (find.category == 6) {
                int ready = 0;
                String s = "";
                // Books below level 35 need 2 free skill points and others need 3; the failure
                // text names the shortfall.
                if (find.levelRequired < 35) {
                    if (actor.calcFreeSlots() >= 2) {
                        ready = 1;
                    } else {
                        s = "\u8fd8\u9700\u89812\u4e2a\u6280\u80fd\u70b9\u3002";
                    }
                } else if (actor.calcFreeSlots() >= 3) {
                    ready = 1;
                } else {
                    s = "\u8fd8\u9700\u89813\u4e2a\u6280\u80fd\u70b9\u3002";
                }
                // Both the book's own requirement and the point check must pass.
                if (find.canEquip(actor) && ready != 0) {
                    int known = 0;
                    // Book ids sit 80 above their skill ids. Skills fall into seven families
                    // matched to skillLevels indices 1 to 7, and a member with any level in a
                    // family cannot learn another book from it.
                    final byte skillId = (byte) (find.id - 80);
                    if (skillId == 2 || skillId == 9 || skillId == 20 || skillId == 27) {
                        if (actor.skillLevels[1] != 0) {
                            known = 1;
                        }
                    } else if (skillId == 4 || skillId == 14 || skillId == 22 || skillId == 29) {
                        if (actor.skillLevels[2] != 0) {
                            known = 1;
                        }
                    } else if (skillId == 6 || skillId == 16 || skillId == 24 || skillId == 31) {
                        if (actor.skillLevels[3] != 0) {
                            known = 1;
                        }
                    } else if (skillId == 8 || skillId == 18 || skillId == 26 || skillId == 33) {
                        if (actor.skillLevels[4] != 0) {
                            known = 1;
                        }
                    } else if (skillId == 7 || skillId == 17 || skillId == 25 || skillId == 32) {
                        if (actor.skillLevels[5] != 0) {
                            known = 1;
                        }
                    } else if (skillId == 5 || skillId == 15 || skillId == 23 || skillId == 30) {
                        if (actor.skillLevels[6] != 0) {
                            known = 1;
                        }
                    } else if ((skillId == 3 || skillId == 10 || skillId == 21 || skillId == 28) && actor.skillLevels[7] != 0) {
                        known = 1;
                    }
                    if (known != 0) {
                        this.askChoice(actor.name + "\u5df2\u7ecf\u9886\u609f\u4e86\u8be5\u6280\u80fd!", (byte) 0, (byte) (-1), true, true, true);
                        return;
                    }
                    // The member learns the skill and one copy of the book is spent.
                    this.setMemberSkill((byte) actor.id, (byte) (find.id - 80), (byte) 1);
                    this.itemCounts[find.id]--;
                    this.askChoice(actor.name + "\u5df2\u7ecf\u5b66\u4e60\u4e86" + find.name, (byte) 0, (byte) (-1), true, true, true);
                } else {
                    this.askChoice(actor.name + "\u6ca1\u6709\u8fbe\u5230\u5b66\u4e60" + find.name + "\u7684\u6761\u4ef6\uff01" + s, (byte) 0, (byte) (-1), false, false, true);
                }
            }
            return;
        }
        // Equipment is equipped only when the member meets its requirements; the count change
        // happens in equipItem.
        if (find.canEquip(actor)) {
            this.equipItem(actor.id, b2);
            this.askChoice(actor.name + "\u5df2\u7ecf\u88c5\u5907\u4e86" + find.name, (byte) 0, (byte) (-1), true, true, true);
            return;
        }
        this.askChoice(actor.name + "\u6ca1\u6709\u8fbe\u5230\u88c5\u5907" + find.name + "\u7684\u6761\u4ef6\uff01", (byte) 0, (byte) (-1), false, false, true);
    }

    /**
     * Raises the level while it is below 50 and exp reaches the next threshold, so one call can
     * gain several levels. Each level applies its growth record, and a nonzero last byte registers
     * and teaches that skill and adds its name to learnLog. Returns whether any level was gained.
     */
    private boolean gainExp(final Actor actor, final boolean b) {
        boolean b2 = false;
        final DataReader skillData = ItemTemplate.openDataFile();
        // Level 50 is the cap; exp beyond that threshold raises nothing.
        while (actor.level < 50 && actor.exp >= actor.getNextExp()) {
            b2 = true;
            ++actor.level;
            final byte[] record = this.readLevelRecord(actor.id, actor.level);
            actor.applyStatBonus(record);
            final byte b3;
            // The level record's last byte names a skill learnt at that level; 0 means none.
            if ((b3 = record[record.length - 1]) != 0) {
                // Registering the template here lets its name be read on the next line.
                ItemTemplate.register(b3, skillData.lookup("" + b3));
                final ItemTemplate value = ItemTemplate.get(b3);
                if (this.learnLog == null) {
                    this.learnLog = "\u5b66\u4f1a\u4e86#r" + value.name + "#";
                } else {
                    this.learnLog = this.learnLog + "\u3001#r" + value.name + "#";
                }
                actor.learnSkill(b3);
            }
        }
        return b2;
    }

    /**
     * Walks an actor along a list of cells, blocking until each step ends. The path comes from
     * findPath when none is given, and cells equal to the current one are skipped. With b3 the
     * actor is also advanced every frame. The actor ends idle.
     */
    private void moveActor(final byte[][] array, final Actor actor, final byte b, final byte b2, Vector vector, final boolean b3) {
        if (vector == null) {
            vector = this.map.findPath(actor.col, actor.row, b, b2);
        }
        final int size = vector.size();
        for (int i = 0; i < size; ++i) {
            final byte[] array2;
            if ((array2 = (byte[]) vector.elementAt(i))[0] != actor.col || array2[1] != actor.row) {
                actor.startWalking(directionTo((byte) actor.col, (byte) actor.row, array2[0], array2[1]));
                // State 0 means the step is finished; until then each frame updates and draws
                // everything.
                while (actor.state != 0) {
                    sleep(20L);
                    if (b3) {
                        actor.advance();
                    }
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.display.flushGraphics();
                }
            }
        }
        actor.state = 0;
        actor.updateIdle();
        sleep(17L);
    }

    /**
     * Gives 0 when the target row is smaller, 1 when it is larger, 2 when the target column is
     * smaller and 3 when it is larger. A diagonal or identical cell gives 0.
     */
    private static int directionTo(final int n, final int n2, final int n3, final int n4) {
        if (n == n3) {
            if (n2 > n4) {
                return 0;
            }
            return 1;
        }
        if (n2 == n4) {
            if (n > n3) {
                return 2;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Shows labels for the given codes, with an optional title row that adds one to the row count,
     * and sends the chosen code back to onMenuSelect.
     */
    private void showMenu(final byte[] array, final String s) {
        final String[] labels = this.labelsFor(array);
        final ListMenu listMenu = new ListMenu(ListMenu.menuWidth, labels.length + ((s != null) ? 1 : 0), s, labels, null, array, this.display, this, null);
        listMenu.setKeys((byte) 0, (byte) 1);
        this.onMenuSelect(ListMenu.selectCode(true, listMenu, this.display));
    }

    /**
     * Lists the three slot labels as codes 8 to 10 for saving.
     */
    final void showSaveMenu() {
        final String[] list = new String[]{GameCanvas2.saveLabels[0], GameCanvas2.saveLabels[1], GameCanvas2.saveLabels[2]};
        final byte[] array = {8, 9, 10};
        final ListMenu listMenu = new ListMenu(ListMenu.menuWidth, list.length + 1, this.menuLabels[4], list, null, array, this.display, this, null);
        listMenu.setKeys((byte) 0, (byte) 1);
        this.onMenuSelect(ListMenu.selectCode(true, listMenu, this.display));
    }

    /**
     * Lists the three slot labels as codes 11 to 13 for loading; only used slots load.
     */
    final void showLoadMenu() {
        final String[] list = new String[]{GameCanvas2.saveLabels[0], GameCanvas2.saveLabels[1], GameCanvas2.saveLabels[2]};
        final byte[] array = {11, 12, 13};
        final ListMenu listMenu = new ListMenu(ListMenu.menuWidth, list.length + 1, this.menuLabels[5], list, null, array, this.display, this, null);
        listMenu.setKeys((byte) 0, (byte) 1);
        this.onMenuSelect(ListMenu.selectCode(true, listMenu, this.display));
    }

    final void showOptionsMenu() {
        // Shows the single sound entry that matches the current state, so picking it toggles
        // sound.
        final byte[] array = {isMusicOn() ? (byte) 14 : (byte) 15};
        final String[] labels = this.labelsFor(array);
        final ListMenu listMenu = new ListMenu(ListMenu.menuWidth, labels.length + 1, this.menuLabels[6], labels, null, array, this.display, this, null);
        listMenu.setKeys((byte) 0, (byte) 1);
        this.onMenuSelect(ListMenu.selectCode(true, listMenu, this.display));
    }

    /**
     * Battle commands 26, 27, 28, 30 and 31. The chosen code goes through onMenuSelect like any
     * other menu pick.
     */
    private void showBattleMenu() {
        final byte[] array = {26, 27, 28, 30, 31};
        final String[] labels = this.labelsFor(array);
        final ImageMenu imageMenu = new ImageMenu(null, labels, array, this.display);
        imageMenu.setKeys((byte) 0, (byte) (-1));
        this.onMenuSelect(ImageMenu.selectWithKeys(imageMenu, this.display));
    }

    final byte partyIndexOf(final byte b) {
        for (byte b2 = 0; b2 < this.party.length; ++b2) {
            if (this.party[b2] != null && this.party[b2].id == b) {
                return b2;
            }
        }
        // An id that is not in the party maps to position 0, the leader.
        return 0;
    }

    /**
     * Shows the status panel and blocks, passing keys to it every 20 ms until key state 64 closes
     * it.
     */
    private void showStatusPanel() {
        CharacterPanel battleScreen = new CharacterPanel(null, this, this.display, this.screenWidth, this.viewHeight());
        battleScreen.setListener(this);
        battleScreen.setKeys((byte) (-1), (byte) 1);
        this.display.setMenu(battleScreen);
        while (battleScreen != null) {
            final int keyState;
            if ((keyState = GameScreen.getKeyState()) == 64) {
                GameScreen.clearKeyState();
                battleScreen = null;
                this.display.closeTopMenu();
            } else {
                battleScreen.onKey(keyState);
            }
            this.display.flushGraphics();
            sleep(20L);
        }
    }

    /**
     * The chance is 35 plus the actor's agility minus the highest base agility among enemies, and
     * the roll runs from 0 to 99: agility 20 against 15 gives 40, so rolls up to 40 escape. The
     * turn ends before the result is shown. On success, members in state 60 get 1 HP and the map
     * is restored.
     */
    private void tryEscape() {
        // A battle that forbids escape still uses up the turn.
        if (!this.escapable) {
            this.currentActor.resetTurn();
            this.currentActor = null;
            this.showMessage("\u8be5\u6218\u6597\u4e0d\u5141\u8bb8\u9003\u8dd1\uff01");
            return;
        }
        short fastest = 0;
        final Enumeration elements = Actor.actors.elements();
        while (elements.hasMoreElements()) {
            final Actor actor = (Actor) elements.nextElement();
            if (actor.team == 2) {
                fastest = fastest < actor.baseAgility ? actor.baseAgility : fastest;
            }
        }
        // Only team 2 actors count as enemies for the agility comparison.
        final int chance = 35 + this.currentActor.getAgility() - fastest;
        final int roll = Math.abs(Actor.rng.nextInt() % 100);
        this.currentActor.resetTurn();
        this.currentActor = null;
        if (roll > chance) {
            this.showMessage("\u9003\u8dd1\u5931\u8d25\uff01");
            return;
        }
        this.showMessage("\u9003\u8dd1\u6210\u529f\uff01");
        // Downed members start at 0 HP, so the increment leaves them with 1.
        for (int i = 0; i < this.partySize; ++i) {
            if (this.party[i].state == 60) {
                this.party[i].hp++;
                this.party[i].state = 0;
            }
        }
        this.reloadMap();
    }

    /**
     * Maps a touch onto enemy spots 0 to 2 while a target is being chosen. The box for a spot
     * spans 16 pixels on either side of its cell centre and from 32 above to 8 below, with cells
     * taken as 16 pixels. Returns whether the touch hit a spot.
     */
    public final boolean onPointerEvent(final int n, final int n2) {
        if (!this.selecting) {
            return false;
        }
        for (int i = 0; i < 3; ++i) {
            final int n3 = (this.battleSpots[i][0] << 4) + 8;
            final int n4 = (this.battleSpots[i][1] << 4) + 8;
            if (n >= n3 - 16 && n < n3 + 16 && n2 >= n4 - 32 && n2 < n4 + 8) {
                // Touching the spot that is already selected confirms it through selectionRepeat;
                // touching another spot only moves the selection.
                if (this.selectedPoint == i) {
                    this.selectionRepeat = true;
                } else {
                    this.selectedPoint = i;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking target picker over battleSpots first to last. On each frame with an actor at the
     * current spot it reads a key: 1 moves forward, 2 moves back, 16, 25 or a repeated touch
     * returns that actor, 64 returns null, and anything else redraws with the cursor. Empty spots
     * are passed over in the current direction, and the index wraps between last and first.
     */
    private Actor chooseTarget(final int first, final int last) {
        this.display.setIcons((byte) 0, (byte) 1);
        this.selectedPoint = first;
        int step = 1;
        this.selecting = true;
        this.selectionRepeat = false;
        while (true) {
            final Actor actor;
            // Keys are read only while the current spot holds an actor; an empty spot falls
            // through to the step below.
            if ((actor = Actor.findAt(this.battleSpots[this.selectedPoint][0], this.battleSpots[this.selectedPoint][1])) != null) {
                final int keyState = GameScreen.getKeyState();
                GameScreen.clearKeyState();
                if (keyState == 1) {
                    step = 1;
                } else if (keyState == 2) {
                    step = -1;
                } else {
                    if (this.selectionRepeat || keyState == 16 || keyState == 25) {
                        this.display.resetIcons();
                        this.selecting = false;
                        return actor;
                    }
                    if (keyState == 64) {
                        this.selecting = false;
                        this.display.resetIcons();
                        return null;
                    }
                    Actor.updateAll();
                    this.paint(this.graphics);
                    // The cursor is drawn over the actor half a tile left of its pixel position,
                    // in screen coordinates.
                    final int x = actor.pixelX - this.cameraX - MapView.halfTile;
                    final int y = actor.pixelY - this.cameraY;
                    this.cursorEffect.paintFrame(x, y, this.graphics);
                    this.cursorEffect.nextFrame();
                    this.graphics.setClip(0, 0, this.screenWidth, this.viewHeight());
                    GameScreen.drawColoredText(actor.name, 8, 3, 16777215, 0, 20, this.graphics);
                    this.display.flushGraphics();
                    sleep(20L);
                    continue;
                }
            }
            this.selectedPoint += step;
            if (this.selectedPoint > last) {
                this.selectedPoint = first;
                continue;
            }
            if (this.selectedPoint < first) {
                this.selectedPoint = last;
            }
        }
    }

    /**
     * Chooses targets for a skill and runs it. Non-healing single-target skills choose an enemy at
     * spots 0 to 2 and go to playAction. Healing skills, and kinds other than 1 and 2, run through
     * playSkill: on one chosen ally for kind 0, otherwise on every living ally. Non-healing kinds
     * 1 and 2 use the first occupied enemy spot as the anchor. An unknown skill does nothing.
     */
    private void useSkill(final byte b) {
        final ItemTemplate value;
        if ((value = ItemTemplate.get(b)) == null) {
            return;
        }
        Actor actor2 = null;
        if (value.healing == 0 && value.targetType == 0) {
            actor2 = this.chooseTarget(0, 2);
        } else {
            if (value.healing != 0 || value.targetType != 1 && value.targetType != 2) {
                if (value.targetType == 0) {
                    final Actor ally;
                    if ((ally = this.chooseTarget(3, 5)) != null) {
                        this.playSkill(ally, value);
                        this.currentActor.resetTurn();
                        // MP is paid and the turn ends only when an ally was chosen; cancelling
                        // keeps the turn open.
                        this.currentActor.mp -= value.mpCost;
                        this.currentActor.updateTexts();
                        this.currentActor = null;
                        Actor.updateAll();
                        this.paint(this.graphics);
                        this.display.flushGraphics();
                        sleep(10L);
                    }
                    return;
                }
                // Skills for the whole side need no picker and go straight to every living ally.
                this.playSkill(null, value);
                this.currentActor.resetTurn();
                this.currentActor.mp -= value.mpCost;
                this.currentActor.updateTexts();
                this.currentActor = null;
                Actor.updateAll();
                this.paint(this.graphics);
                this.display.flushGraphics();
                sleep(10L);
                return;
            }
            // Finds the first of spots 0 to 2 that holds an actor.
            for (int i = 0; i <= 2 && (actor2 = Actor.findAt(this.battleSpots[i][0], this.battleSpots[i][1])) == null; ++i) {
            }
        }
        if (actor2 != null) {
            // For playAction paths the MP is paid before the action plays.
            this.currentActor.mp -= value.mpCost;
            this.playAction(actor2, value);
        }
    }

    /**
     * Kinds other than 1 and 2 give just the chosen actor. For area kinds, a party caster using a
     * non-healing skill hits every enemy, in an array sized by enemyCount. Anything else, meaning
     * an enemy caster or party healing, covers every living party member, sized by
     * battleAllyCount.
     */
    private Actor[] selectTargets(final Actor actor, final ItemTemplate itemTemplate, final boolean b) {
        Actor[] array;
        if (itemTemplate.targetType != 1 && itemTemplate.targetType != 2) {
            array = new Actor[]{actor};
        } else if (b && (!b || itemTemplate.healing != 1)) {
            array = new Actor[this.enemyCount];
            int j = 0;
            final Enumeration elements = Actor.actors.elements();
            while (elements.hasMoreElements()) {
                final Actor actor2;
                if ((actor2 = (Actor) elements.nextElement()).team == 2) {
                    array[j++] = actor2;
                }
            }
        } else {
            array = new Actor[this.battleAllyCount];
            int n = 0;
            for (int n2 = 0; n2 < this.partySize; ++n2) {
                if (this.party[n2].state != 60) {
                    array[n++] = this.party[n2];
                }
            }
        }
        return array;
    }

    /**
     * True when no target still shows a popup or a miss and each is in state 0 or 60. null entries
     * count as done.
     */
    private static boolean allDone(final Actor[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null && (array[i].showingPopup || array[i].state != 0 && array[i].state != 60 || array[i].showingMiss)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays a support skill on allies. It waits for the caster's state 30 action to end, plays the
     * skill animation at ally spot 3 for kind 1 or on each target, then gives each living target
     * the buff or the heal. The caller pays the MP and ends the turn.
     */
    private void playSkill(final Actor actor, final ItemTemplate itemTemplate) {
        Actor[] array;
        if (itemTemplate.targetType == 0) {
            array = new Actor[]{actor};
        } else {
            array = new Actor[this.battleAllyCount];
            int n = 0;
            for (int n2 = 0; n2 < this.partySize; ++n2) {
                if (this.party[n2].state != 60) {
                    array[n++] = this.party[n2];
                }
            }
        }
        // Screen effect 1 darkens the map until the skill finishes.
        if (itemTemplate.screenEffect == 1) {
            this.map.dark = true;
        }
        this.currentActor.startAction(itemTemplate.action);
        while (this.currentActor.state == 30) {
            Actor.updateAll();
            this.paint(this.graphics);
            this.display.flushGraphics();
            sleep(20L);
        }
        itemTemplate.startAnimation();
        if (itemTemplate.animation != null) {
            while (itemTemplate.animation.currentFrame < itemTemplate.animation.frameCount) {
                this.paint(this.graphics);
                if (itemTemplate.targetType == 1) {
                    final int x = this.battleSpots[3][0] * MapView.tileWidth + MapView.halfTile + MapView.halfTile;
                    final int y = this.battleSpots[3][1] * MapView.tileHeight + MapView.tileHeight;
                    itemTemplate.animation.paintFrame(x, y, this.graphics);
                } else {
                    for (int i = 0; i < array.length; ++i) {
                        if (array[i] != null) {
                            final int x = array[i].pixelX + MapView.halfTile + MapView.halfTile;
                            final int y = array[i].pixelY + MapView.tileHeight;
                            itemTemplate.animation.paintFrame(x, y, this.graphics);
                        }
                    }
                }
                itemTemplate.nextFrame();
                this.display.flushGraphics();
                sleep(20L);
            }
            itemTemplate.stopAnimation();
        }
        // Targets in state 60 receive nothing from support skills.
        for (int j = 0; j < array.length; ++j) {
            if (array[j] != null && array[j].state != 60) {
                if (itemTemplate.statusEffect != 0) {
                    array[j].buff = itemTemplate;
                    array[j].applyStatus();
                } else {
                    int n3;
                    // Skills 14 and 18 heal more with family levels 2 and 4: power plus a tenth of
                    // power per level, so power 50 at level 3 heals 65.
                    if (itemTemplate.id == 14 && this.currentActor.skillLevels[2] != 0) {
                        n3 = array[j].healHp(itemTemplate.power + itemTemplate.power / 10 * this.currentActor.skillLevels[2]);
                    } else if (itemTemplate.id == 18 && this.currentActor.skillLevels[4] != 0) {
                        n3 = array[j].healHp(itemTemplate.power + itemTemplate.power / 10 * this.currentActor.skillLevels[4]);
                    } else {
                        n3 = array[j].healHp(itemTemplate.power);
                    }
                    array[j].showHeal(n3, true);
                }
                array[j].updateTexts();
            }
        }
        this.map.dark = false;
        this.currentActor.updateTexts();
    }

    /**
     * Plays one offensive action. A melee action (1) first moves the caster beside the target;
     * then effects, the animation and the damage loops run until every target has settled.
     * Defeated targets are counted and enemies removed, and the caster returns to its starting
     * cell with its turn ended.
     */
    private void playAction(final Actor actor, final ItemTemplate itemTemplate) {
        final int homeX = this.currentActor.col;
        final int homeY = this.currentActor.row;
        final Actor[] selectTargets = this.selectTargets(actor, itemTemplate, this.currentActor instanceof DefenseCard);
        // Party members step to the column right of their target and enemies to the column left,
        // then shift a further tile and a half in the same direction.
        if (itemTemplate.action == 1) {
            if (this.currentActor instanceof DefenseCard) {
                Actor.moveTo(this.currentActor, actor.col + 1, actor.row);
                this.currentActor.updatePosition();
                this.currentActor.pixelX += MapView.tileWidth + (MapView.tileWidth >> 1);
            } else {
                Actor.moveTo(this.currentActor, actor.col - 1, actor.row);
                this.currentActor.updatePosition();
                this.currentActor.pixelX -= MapView.tileWidth + (MapView.tileWidth >> 1);
            }
        }
        this.currentActor.resetTurn();
        int finished = 0;
        int hasAnimation = 0;
        int effectX = 0;
        int effectY = 0;
        // An effect animation plays in effect mode 1, or for a non-healing status skill in mode 0.
        // The caster's skin, and for team 0 the caster's id, choose its graphic.
        if (itemTemplate.effectMode == 1 || itemTemplate.statusEffect != 0 && itemTemplate.healing == 0 && itemTemplate.effectMode == 0) {
            itemTemplate.casterSkin = this.currentActor.skin;
            if (this.currentActor.team == 0) {
                itemTemplate.effectId = (byte) this.currentActor.id;
            } else {
                itemTemplate.effectId = itemTemplate.id;
            }
            itemTemplate.startAnimation();
            hasAnimation = 1;
            if (this.currentActor instanceof DefenseCard) {
                int lift = 0;
                // Status effects are drawn half a tile higher.
                if (itemTemplate.statusEffect > 0) {
                    lift = -MapView.halfTile;
                }
                // Kind 1 draws one effect at enemy spot 0, kind 0 on the chosen target, and kind 2
                // on each target, in screen coordinates.
                if (itemTemplate.targetType == 1) {
                    effectX = this.battleSpots[0][0] * MapView.tileWidth + MapView.halfTile - this.cameraX;
                    effectY = this.battleSpots[0][1] * MapView.tileHeight + MapView.tileHeight - this.cameraY + lift;
                } else if (itemTemplate.targetType == 0) {
                    effectX = actor.pixelX - this.cameraX + MapView.tileWidth + MapView.halfTile;
                    effectY = actor.pixelY - this.cameraY + MapView.tileHeight + lift;
                    actor.setEffectPos(effectX, effectY);
                    this.animation = itemTemplate.animation;
                } else if (itemTemplate.targetType == 2) {
                    for (int k = 0; k < selectTargets.length; ++k) {
                        if (selectTargets[k] != null) {
                            effectX = selectTargets[k].pixelX - this.cameraX + MapView.tileWidth + MapView.halfTile;
                            effectY = selectTargets[k].pixelY - this.cameraY + MapView.tileHeight + lift;
                            selectTargets[k].setEffectPos(effectX, effectY);
                        }
                    }
                    this.animation = itemTemplate.animation;
                }
            } else if (itemTemplate.targetType == 1) {
                effectX = (this.battleSpots[3][0] - 1) * MapView.tileWidth + MapView.halfTile - this.cameraX;
                effectY = this.battleSpots[3][1] * MapView.tileHeight + MapView.tileHeight - this.cameraY;
            } else if (itemTemplate.targetType == 0) {
                effectX = actor.pixelX - this.cameraX + MapView.tileWidth;
                effectY = actor.pixelY - this.cameraY + MapView.tileHeight;
                actor.setEffectPos(effectX, effectY);
                this.animation = itemTemplate.animation;
            } else if (itemTemplate.targetType == 2) {
                for (int n8 = 0; n8 < selectTargets.length; ++n8) {
                    if (selectTargets[n8] != null) {
                        effectX = selectTargets[n8].pixelX - this.cameraX + MapView.tileWidth + MapView.halfTile;
                        effectY = selectTargets[n8].pixelY - this.cameraY + MapView.tileHeight;
                        selectTargets[n8].setEffectPos(effectX, effectY);
                    }
                }
                this.animation = itemTemplate.animation;
            }
        }
        // Screen effect 2 redraws four double frames. Effect 3 flashes bright, highlight, then
        // bright.
        if (itemTemplate.screenEffect == 2) {
            for (int l = 1; l < 5; ++l) {
                Actor.updateAll();
                this.paint(this.graphics);
                this.display.flushGraphics();
                sleep(11L);
                Actor.updateAll();
                this.paint(this.graphics);
                this.display.flushGraphics();
            }
        } else if (itemTemplate.screenEffect == 3) {
            for (int n9 = 1; n9 <= 3; ++n9) {
                if (n9 == 2) {
                    this.map.highlight = true;
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.display.flushGraphics();
                    sleep(11L);
                    this.map.highlight = false;
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.display.flushGraphics();
                } else {
                    this.map.bright = true;
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.display.flushGraphics();
                    sleep(11L);
                    this.map.bright = false;
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.display.flushGraphics();
                }
            }
        }
        if (itemTemplate.screenEffect == 1) {
            this.map.dark = true;
        }
        final Vector defeated = new Vector();
        // Skills 1, 7, 17, 25 and 32 use caster action 5 instead of the template's action.
        switch (itemTemplate.id) {
            case 1:
                this.currentActor.startAction((byte) 5);
                break;
            case 7:
                this.currentActor.startAction((byte) 5);
                break;
            case 17:
                this.currentActor.startAction((byte) 5);
                break;
            case 25:
                this.currentActor.startAction((byte) 5);
                break;
            case 32:
                this.currentActor.startAction((byte) 5);
                break;
            default:
                this.currentActor.startAction(itemTemplate.action);
                break;
        }
        byte lastHitFrame = 0;
        // Plain attacks hit on caster sprite frames flagged 1, once per new frame, and only when
        // no effect animation plays. The loop lasts while the caster acts or any target is still
        // busy.
        if (itemTemplate.effectMode == 0 && itemTemplate.statusEffect == 0) {
            while (this.currentActor.state == 30 || !allDone(selectTargets)) {
                this.lastFrameTime = System.currentTimeMillis();
                Actor.updateAll();
                this.paint(this.graphics);
                this.display.flushGraphics();
                if (hasAnimation == 0 && lastHitFrame != this.currentActor.sprite.currentFrame && this.currentActor.state == 30 && this.currentActor.sprite.frameFlags[this.currentActor.sprite.currentFrame] == 1) {
                    for (int n10 = 0; n10 < selectTargets.length; ++n10) {
                        if (selectTargets[n10] != null) {
                            this.applyDamage(selectTargets[n10], itemTemplate);
                            selectTargets[n10].updateTexts();
                        }
                    }
                    lastHitFrame = this.currentActor.sprite.currentFrame;
                }
                // Each frame is padded to 20 ms.
                this.frameDuration = System.currentTimeMillis() - this.lastFrameTime;
                if (this.frameDuration < 20L) {
                    sleep(20L - this.frameDuration);
                }
            }
        } else if (itemTemplate.effectMode == 0 && itemTemplate.statusEffect != 0) {
            while (true) {
                this.lastFrameTime = System.currentTimeMillis();
                this.paint(this.graphics);
                if (hasAnimation == 0 || itemTemplate.animation.currentFrame >= itemTemplate.animation.frameCount) {
                    break;
                }
                if (itemTemplate.targetType == 1) {
                    itemTemplate.animation.paintFrame(effectX, effectY, this.graphics);
                    itemTemplate.nextFrame();
                } else {
                    itemTemplate.nextFrame();
                    if (itemTemplate.animation.currentFrame == itemTemplate.animation.frameCount) {
                        this.animation = null;
                    }
                }
                Actor.updateAll();
                this.display.flushGraphics();
                this.frameDuration = System.currentTimeMillis() - this.lastFrameTime;
                if (this.frameDuration < 20L) {
                    sleep(20L - this.frameDuration);
                }
            }
            for (int n11 = 0; n11 < selectTargets.length; ++n11) {
                if (selectTargets[n11] != null) {
                    selectTargets[n11].buff = itemTemplate;
                    selectTargets[n11].applyStatus();
                }
            }
        } else {
            // Effect mode 1 lands damage on animation frames flagged 1, once per new frame. After
            // the animation ends, the loop waits for the targets to settle.
            while (true) {
                this.lastFrameTime = System.currentTimeMillis();
                if (finished == 0 && (hasAnimation != 0 && itemTemplate.animation.frameFlags[itemTemplate.animation.currentFrame] == 1 && lastHitFrame != itemTemplate.animation.currentFrame || hasAnimation == 0)) {
                    for (int n12 = 0; n12 < selectTargets.length; ++n12) {
                        if (selectTargets[n12] != null) {
                            this.applyDamage(selectTargets[n12], itemTemplate);
                            selectTargets[n12].updateTexts();
                        }
                    }
                    lastHitFrame = itemTemplate.animation.currentFrame;
                }
                this.paint(this.graphics);
                if (hasAnimation != 0 && itemTemplate.animation.currentFrame < itemTemplate.animation.frameCount) {
                    if (itemTemplate.targetType == 1) {
                        itemTemplate.animation.paintFrame(effectX, effectY, this.graphics);
                        itemTemplate.nextFrame();
                        if (itemTemplate.animation.currentFrame == itemTemplate.animation.frameCount) {
                            finished = 1;
                        }
                    } else {
                        itemTemplate.nextFrame();
                        if (itemTemplate.animation.currentFrame == itemTemplate.animation.frameCount) {
                            this.animation = null;
                            finished = 1;
                        }
                    }
                } else if (allDone(selectTargets)) {
                    break;
                }
                Actor.updateAll();
                this.display.flushGraphics();
                this.frameDuration = System.currentTimeMillis() - this.lastFrameTime;
                if (this.frameDuration < 20L) {
                    sleep(20L - this.frameDuration);
                }
            }
        }
        // Targets at 0 HP or less are set to 0. Enemies add a kill to their tracked pair, are
        // removed after this loop and lower enemyCount; party members lower battleAllyCount.
        for (int n13 = 0; n13 < selectTargets.length; ++n13) {
            if (selectTargets[n13] != null && selectTargets[n13].hp <= 0) {
                selectTargets[n13].hp = 0;
                if (selectTargets[n13].team == 2) {
                    if (this.killCounts[0] > 0) {
                        for (int n14 = 1; n14 < 2 * this.killCounts[0]; ++n14) {
                            if (n14 % 2 == 1 && this.killCounts[n14] == selectTargets[n13].monsterType) {
                                // The kill counter stops at 126 so the byte stays positive.
                                if (this.killCounts[n14 + 1] < 126) {
                                    this.killCounts[n14 + 1]++;
                                }
                                break;
                            }
                        }
                    }
                    defeated.addElement(selectTargets[n13]);
                    --this.enemyCount;
                } else {
                    --this.battleAllyCount;
                }
            }
        }
        this.map.dark = false;
        for (int n16 = 0; n16 < defeated.size(); ++n16) {
            Actor.unregister((Actor) defeated.elementAt(n16));
        }
        defeated.removeAllElements();
        itemTemplate.stopAnimation();
        // The caster returns to the cell it held before any melee approach.
        Actor.moveTo(this.currentActor, homeX, homeY);
        this.currentActor.updatePosition();
        this.currentActor.updateTexts();
        this.currentActor = null;
    }

    /**
     * Resolves one hit from currentActor on actor and returns whether it landed. Damage is attack
     * minus defence plus -4 to 4, at least 1: attack 40, defence 25 and +2 give 17. The hit lands
     * when a roll of 1 to 100 is below the caster's agility plus the skill's hit bonus.
     */
    private boolean applyDamage(final Actor actor, final ItemTemplate itemTemplate) {
        int attackBonus = 0;
        int defenseBonus = 0;
        int skillBonus = 0;
        // Against enemies, a skill family adds power times the caster's level in that family;
        // skill 1 adds its power once.
        if (actor.team == 2) {
            if (itemTemplate.id == 1) {
                skillBonus = itemTemplate.power;
            } else if (itemTemplate.id == 2 || itemTemplate.id == 9 || itemTemplate.id == 20 || itemTemplate.id == 27) {
                skillBonus = itemTemplate.power * this.currentActor.skillLevels[1];
            } else if (itemTemplate.id == 14) {
                skillBonus = itemTemplate.power * this.currentActor.skillLevels[2];
            } else if (itemTemplate.id == 6 || itemTemplate.id == 16 || itemTemplate.id == 24 || itemTemplate.id == 31) {
                skillBonus = itemTemplate.power * this.currentActor.skillLevels[3];
            } else if (itemTemplate.id == 8 || itemTemplate.id == 18 || itemTemplate.id == 26 || itemTemplate.id == 33) {
                skillBonus = itemTemplate.power * this.currentActor.skillLevels[4];
            } else if (itemTemplate.id == 7 || itemTemplate.id == 17 || itemTemplate.id == 25 || itemTemplate.id == 32) {
                skillBonus = itemTemplate.power * this.currentActor.skillLevels[5];
            } else if (itemTemplate.id == 30) {
                skillBonus = itemTemplate.power * this.currentActor.skillLevels[6];
            } else if (itemTemplate.id == 3 || itemTemplate.id == 10 || itemTemplate.id == 21 || itemTemplate.id == 28) {
                skillBonus = itemTemplate.power * this.currentActor.skillLevels[7];
            }
        }
        int attack;
        int defense;
        // Rank 0 casters use attack and others use magic attack; defence is the same either way.
        if (this.currentActor.rank == 0) {
            attack = this.currentActor.getAttack() + skillBonus;
            defense = actor.getDefense();
        } else {
            attack = this.currentActor.getMagicAttack() + skillBonus;
            defense = actor.getDefense();
        }
        // A caster buff of kind 3 from skill 4 or 23 adds a tenth of attack per level in family 2
        // or 6.
        if (this.currentActor.buffType == 3) {
            if (this.currentActor.buff.id == 4) {
                attackBonus = attack / 10 * this.currentActor.skillLevels[2];
            }
            if (this.currentActor.buff.id == 23) {
                attackBonus = attack / 10 * this.currentActor.skillLevels[6];
            }
            attack += attackBonus;
        }
        // A target buff of kind 4 from skill 22 adds a tenth of defence per level in family 2.
        if (actor.buffType == 4) {
            if (actor.buff.id == 22) {
                defenseBonus = defense / 10 * actor.skillLevels[2];
            }
            defense += defenseBonus;
        }
        int damage;
        if ((damage = attack - defense + Actor.rng.nextInt() % 5) <= 0) {
            damage = 1;
        }
        final int hitChance = this.currentActor.getAgility() + itemTemplate.hitBonus;
        final int roll = Math.abs(Actor.rng.nextInt()) % 100 + 1;
        if (!(roll < hitChance)) {
            actor.showHit(0, itemTemplate, false);
            return false;
        }
        // A status skill misses a target that already carries a buff. Enemies still take damage,
        // while party members only show the hit.
        if (itemTemplate.statusEffect != 0) {
            if (actor.buffType != 0) {
                actor.showHit(0, itemTemplate, false);
                return false;
            }
            if (actor.team == 2) {
                actor.hp -= damage;
                actor.showHit(damage, itemTemplate, true);
            } else {
                actor.showHit(0, itemTemplate, true);
            }
            return true;
        }
        actor.hp -= damage;
        actor.showHit(damage, itemTemplate, true);
        return true;
    }

    /**
     * Entry 36 appears only while config byte 5 is 0, and entry 41 only while byte 6 is 0, so each
     * drops out once its option is set.
     */
    private void showServiceMenu() {
        final Vector vector = new Vector();
        if (GameCanvas2.config[5] == 0) {
            vector.addElement(new Byte((byte) 36));
        }
        vector.addElement(new Byte((byte) 38));
        vector.addElement(new Byte((byte) 43));
        if (GameCanvas2.config[6] == 0) {
            vector.addElement(new Byte((byte) 41));
        }
        final byte[] array = new byte[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (Byte) vector.elementAt(i);
        }
        this.showMenu(array, "\u589e\u503c\u670d\u52a1");
    }

    private void showPaidService() {
        final Vector vector = new Vector();
        vector.addElement(new Byte((byte) 44));
        final byte[] array = new byte[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (Byte) vector.elementAt(i);
        }
        this.showMenu(array, "\u589e\u503c\u670d\u52a1");
    }

    /**
     * Per-tick driver, called with the current key state. In battle it ends the fight when one
     * side is empty, and otherwise finds or continues the acting actor. In an event, key 25 leaves
     * and rebuilds the saved map. On the map, key 25 opens the forge menu, 64 is cleared, and
     * other keys move the leader. Painting comes last, followed by any queued battle.
     */
    @Override
    public final void update(final int n) {
        if (this.inBattle) {
            try {
                // A defeat is checked before a victory, so a battle where both sides fall counts
                // as lost.
                if (this.battleAllyCount <= 0) {
                    this.showGameOver();
                    return;
                }
                if (this.enemyCount <= 0) {
                    this.showVictory();
                    return;
                }
                // Picks the first registered actor in state 20 whose buff kind is not 2 and that
                // shows no popup; the order is the actor table's.
                if (this.currentActor == null) {
                    Actor.updateEffects();
                    final Enumeration elements = Actor.actors.elements();
                    Actor readyActor;
                    while (true) {
                        if (!elements.hasMoreElements()) {
                            readyActor = null;
                            break;
                        }
                        final Actor candidate;
                        if ((candidate = (Actor) elements.nextElement()).state == 20 && candidate.buffType != 2 && !candidate.showingPopup) {
                            readyActor = candidate;
                            break;
                        }
                    }
                    this.currentActor = readyActor;
                    if (this.currentActor != null) {
                        // Party members are DefenseCard instances and get the command menu; any
                        // other actor is an enemy and acts on its own.
                        if (this.currentActor instanceof DefenseCard) {
                            this.showBattleMenu();
                        } else {
                            // Enemy turn: gathers the ids of living party members and picks one at
                            // random as the target.
                            final Random random = new Random();
                            final byte[] array = new byte[this.battleAllyCount];
                            int n2 = 0;
                            for (int i = 0; i < this.partySize; ++i) {
                                if (this.party[i].state != 60) {
                                    array[n2++] = (byte) this.party[i].id;
                                }
                            }
                            // No living member left means the battle is lost.
                            if (n2 == 0) {
                                this.showGameOver();
                            } else {
                                final int n3 = Math.abs(random.nextInt() % array.length);
                                final byte[] skills = this.currentActor.skills;
                                int n4 = 0;
                                // Skills are counted up to the first zero. A roll is repeated
                                // while it lands on a healing skill and the enemy still has more
                                // than a third of its base max HP, so enemies heal only when weak.
                                for (int j = 0; j < skills.length && skills[j] != 0; ++j) {
                                    ++n4;
                                }
                                int n5;
                                ItemTemplate value;
                                do {
                                    n5 = Math.abs(random.nextInt() % n4);
                                } while ((value = ItemTemplate.get(this.currentActor.skills[n5])).healing == 1 && this.currentActor.hp > this.currentActor.baseMaxHp / 3);
                                if (value.healing == 1) {
                                    Actor[] array3;
                                    // Healing kind 0 heals the enemy itself; other kinds heal
                                    // every enemy.
                                    if (value.targetType == 0) {
                                        array3 = new Actor[]{this.currentActor};
                                    } else {
                                        array3 = new Actor[this.enemyCount];
                                        int n6 = 0;
                                        final Enumeration elements2 = Actor.actors.elements();
                                        while (elements2.hasMoreElements()) {
                                            final Actor actor;
                                            if ((actor = (Actor) elements2.nextElement()).team == 2) {
                                                array3[n6++] = actor;
                                            }
                                        }
                                    }
                                    value.startAnimation();
                                    while (value.animation.currentFrame < value.animation.frameCount) {
                                        this.lastFrameTime = System.currentTimeMillis();
                                        this.paint(this.graphics);
                                        if (value.targetType == 1) {
                                            final int x = this.battleSpots[3][0] * MapView.tileWidth + MapView.halfTile;
                                            final int y = this.battleSpots[3][1] * MapView.tileHeight - MapView.tileHeight - MapView.tileHeight;
                                            value.animation.paintFrame(x, y, this.graphics);
                                        } else {
                                            for (int k = 0; k < array3.length; ++k) {
                                                final int x = array3[k].pixelX + MapView.halfTile;
                                                final int y = array3[k].pixelY - MapView.tileHeight - MapView.tileHeight;
                                                value.animation.paintFrame(x, y, this.graphics);
                                            }
                                        }
                                        value.nextFrame();
                                        this.display.flushGraphics();
                                        this.frameDuration = System.currentTimeMillis() - this.lastFrameTime;
                                        if (this.frameDuration < 20L) {
                                            sleep(20L - this.frameDuration);
                                        }
                                    }
                                    for (int l = 0; l < array3.length; ++l) {
                                        if (array3[l] != null && array3[l].state != 60) {
                                            array3[l].healHp(value.power);
                                            array3[l].showHeal(value.power, true);
                                        }
                                    }
                                    this.currentActor.resetTurn();
                                    value.stopAnimation();
                                    this.currentActor.updatePosition();
                                    this.currentActor = null;
                                } else {
                                    // Attacks go through playAction with the chosen party member
                                    // as the target.
                                    this.playAction(Actor.findById(array[n3]), value);
                                }
                            }
                        }
                    }
                } else {
                    this.showBattleMenu();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.askChoice(ex.getMessage(), (byte) 0, (byte) (-1), true, true, true);
            }
            Actor.updateAll();
        } else if (this.inEvent) {
            // Leaving an event restores the map and the leader's cell saved by startEvent, like
            // reloadMap without the battle cleanup.
            if (n == 25) {
                this.inEvent = false;
                GameScreen.clearKeyState();
                this.dialog = null;
                this.dialogActive = false;
                this.map.dispose();
                this.map = new MapView(this.currentMap + "", this);
                Actor.initMap(this.map);
                this.map.setViewSize(this.screenWidth, this.screenHeight);
                this.party[0].refreshSprite();
                this.party[0].col = this.savedMapX;
                this.party[0].row = this.savedMapY;
                this.party[0].frozen = false;
                this.party[0].state = 0;
                this.party[0].changeSprite(this.savedDir);
                this.party[0].updatePosition();
                Actor.register(this.party[0]);
                this.focusActor(this.party[0], 0);
                this.transitionState = 0;
                this.applyMapEvents();
                LoadProgress.setState((byte) 0);
                this.start();
            }
        } else {
            if (n == 25) {
                this.menu = new ForgeMenu(this, this.display);
                this.display.setMenu(this.menu);
                this.menu.openMenu();
            } else if (n == 64) {
                GameScreen.clearKeyState();
            } else {
                final DefenseCard leader = this.party[0];
                // State 10 keeps the leader moving through advance without reading input.
                if (leader.state == 10) {
                    leader.advance();
                } else {
                    leader.handleInput(n);
                }
            }
            Actor.updateAll();
            // Marks the map phase for LoadProgress after each tick.
            LoadProgress.setState((byte) 2);
        }
        this.paint(this.graphics);
        // A battle queued during this tick starts only after the current frame has been drawn.
        if (this.battlePending) {
            this.startBattle(this.battleId);
        }
    }

    /**
     * Draws the scene for the current mode when transitionState is 0, then the chat panel overlay,
     * which switches itself off once it has no items left.
     */
    @Override
    public final void paint(final Graphics graphics) {
        if (this.transitionState == 0) {
            if (this.inBattle) {
                this.map.paintBackground(graphics);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                for (int i = 0; i < this.map.rows; ++i) {
                    for (int j = 0; j < this.map.cols; ++j) {
                        // Battle actors are drawn from the grid row by row, so lower rows cover
                        // upper ones.
                        if (Actor.grid[i][j] != null) {
                            Actor.grid[i][j].paint(graphics);
                        }
                    }
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The party panel is a 66-pixel strip at the bottom. Columns are 58 pixels wide,
                // or 68 on screens wider than 208, and three columns are centred.
                final int top = this.screenHeight - 66;
                Widget.drawFrame(0, top, this.screenWidth, this.screenHeight - top, graphics);
                int columnWidth = 58;
                if (this.screenWidth > 208) {
                    columnWidth = 68;
                }
                // actorIds[0] holds the number of registered ids, and entries 1 to that number key
                // the actor table.
                for (int n = 1; n <= Actor.actorIds[0].byteValue(); ++n) {
                    this.paintActor = (Actor) Actor.actors.get(Actor.actorIds[n]);
                    final int b = this.paintActor.id;
                    if (this.paintActor.team != 2) {
                        int index = b;
                        for (int l = 0; l <= this.party.length; ++l) {
                            if (this.party[l].id == b) {
                                index = l;
                                break;
                            }
                        }
                        // Column x comes from the party position: on a 240-wide screen with
                        // 68-pixel columns, the first column starts at 18.
                        final int x = (this.screenWidth - columnWidth * 3 >> 1) + index * columnWidth;
                        final DefenseCard defenseCard = this.party[index];
                        graphics.setColor(16711680);
                        GameScreen.drawColoredText(Actor.labels[defenseCard.id], x, top + 4, (defenseCard == this.currentActor) ? 16711680 : 16777215, 0, 20, graphics);
                        int y = top + (GameScreen.fontHeight + 6);
                        // Turn gauge bar: 55 pixels for 1001 gauge units, so the starting gauge of
                        // 500 fills 27.
                        drawBar(x, y, 55, 3, 55 * defenseCard.turnGauge / 1001, 6991165, 15793967, graphics);
                        y += 6;
                        this.drawDigitString(defenseCard.hpText, x, y, 0, 11);
                        y += 9;
                        drawBar(x, y, 55, 3, defenseCard.hpBarWidth, 16755714, 15539228, graphics);
                        y += 6;
                        this.drawDigitString(defenseCard.mpText, x, y, 0, 11);
                        y += 9;
                        drawBar(x, y, 55, 3, defenseCard.mpBarWidth, 6682099, 298983, graphics);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                }
            } else if (this.inEvent) {
                this.map.paintEvent(graphics);
                graphics.drawImage(GameScreen.buttonImages[0], 1, this.screenHeight - 1, 36);
            } else {
                // Map mode draws the map, then gold with its icon at the top left and the map name
                // right-aligned at the top.
                this.map.paint(graphics);
                if (this.moneyIcon != null) {
                    graphics.drawImage(this.moneyIcon, 3, 3, 20);
                    GameScreen.drawColoredText(this.goldText, 24, GameScreen.fontHeight + 3, 16312064, 10438694, 36, graphics);
                }
                if (this.map.name != null) {
                    GameScreen.drawColoredText(this.map.name, this.screenWidth - GameScreen.getTextWidth(this.map.name) - 3, 2, 0, 16777215, 20, graphics);
                }
            }
        }
        if (this.dialogActive) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.dialog.paint(graphics);
            // The overlay stays on only while the panel still has items.
            this.dialogActive = (this.dialog.items.size() > 0);
        }
    }

    /**
     * The outline and background are always 58 pixels wide whatever n3 is. n5 is the filled width
     * in pixels, color draws its border and color2 fills it.
     */
    private static void drawBar(final int n, final int n2, final int n3, final int n4, final int n5, final int color, final int color2, final Graphics graphics) {
        graphics.setColor(4066565);
        graphics.drawRect(n, n2 - 2, 58, 6);
        graphics.setColor(22565);
        graphics.fillRect(n + 1, n2 - 1, 57, 5);
        graphics.setColor(color);
        graphics.drawRect(n + 1, n2 - 1, n5 + 1, 4);
        graphics.setColor(color2);
        graphics.fillRect(n + 2, n2, n5, 3);
    }

    /**
     * Loading-screen callback. It picks a random tip once, clears the screen and, when total is
     * nonzero, draws the frame image with the filled image clipped to progress/total of its width,
     * plus the tip lines above the bottom margin. Progress 3 of 10 on a 100-pixel frame fills 30
     * pixels.
     */
    final void showLoading(final int n, final int progress, final int total, final Image[] array) {
        // tipTime starts at 0, so the first call always picks a tip.
        if (this.tipPending != 0 && System.currentTimeMillis() - this.tipTime >= 500L) {
            final Random random = new Random();
            final int index = Math.abs(random.nextInt()) % this.tips.length;
            final Vector vector = new Vector();
            GameScreen.wrapText(vector, this.tips[index], this.screenWidth - 4);
            this.tipLines = new String[vector.size()];
            for (int i = 0; i < this.tipLines.length; ++i) {
                this.tipLines[i] = (String) vector.elementAt(i);
            }
            this.tipPending = 0;
            this.tipTime = System.currentTimeMillis();
        }
        this.graphics.setColor(0);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        final int bottom = this.screenHeight - GameScreen.fontHeight;
        this.graphics.setColor(16777215);
        final int textBottom = bottom - 4;
        // With total 0 only the black clear is drawn and nothing is flushed.
        if (total != 0) {
            int n6 = textBottom - (GameScreen.fontHeight + 1);
            this.graphics.drawImage(array[0], (this.screenWidth >> 1) - (array[0].getWidth() >> 1), (this.screenHeight >> 1) - (array[0].getHeight() >> 1) - 50, 20);
            final int n8 = progress * array[0].getWidth() / total;
            GameScreen.drawClippedImage(this.graphics, array[1], (this.screenWidth >> 1) - (array[0].getWidth() >> 1), (this.screenHeight >> 1) - (array[0].getHeight() >> 1) - 50, 0, 0, n8, array[0].getHeight());
            // Lines are drawn upward from the last one so the tip ends just above the bottom
            // margin.
            for (int n5 = this.tipLines.length - 1; n5 >= 0; --n5) {
                this.graphics.drawString(this.tipLines[n5], 4, n6, 36);
                n6 -= GameScreen.fontHeight + 1;
            }
            this.display.flushGraphics();
        }
    }

    /**
     * Draws a number string with the digit strip, loading the strip on first use. The strip is cut
     * into 11 equal cells.
     */
    final int drawDigitString(final String s, final int n, final int n2, final int n3, final int n4) {
        if (this.digitFont == null || this.digitFontState != 0) {
            final int columns = 11;
            final int style = 0;
            this.digitFont = GameScreen.loadImage("/num" + style + ".png");
            this.digitWidth = this.digitFont.getWidth() / columns;
            this.digitHeight = this.digitFont.getHeight();
            this.digitFontState = style;
        }
        return this.drawDigits(s, this.digitFont, n, n2, this.digitWidth, this.digitHeight);
    }

    /**
     * Draws each character by clipping one cell at x and drawing the strip shifted left by that
     * character's offset. Digits use the cell of their value, '/' and '+' use cell 10, '-' uses
     * cell 11, and other characters repeat the previous offset. Returns the x after the last cell;
     * five characters 5 pixels wide advance 25.
     */
    final int drawDigits(final String s, final Image image, int n, final int clip, final int n2, final int n3) {
        final int length = s.length();
        int n5 = 0;
        for (int i = 0; i < length; ++i) {
            final char n4;
            if ((n4 = s.charAt(i)) >= '0' && n4 <= '9') {
                n5 = (n4 - 48) * n2;
            } else if (n4 != '/' && n4 != '+') {
                if (n4 == '-') {
                    n5 = n2 * 11;
                }
            } else {
                n5 = n2 * 10;
            }
            this.graphics.setClip(n, clip, n2, n3);
            this.graphics.drawImage(image, n - n5, clip, 20);
            n += n2;
        }
        // The full-screen clip is restored so later drawing is not cut to the last cell.
        this.graphics.setClip(0, 0, this.screenWidth, this.viewHeight());
        return n;
    }

    /**
     * Blocking close-to-black wipe. Phase 1 repeats drawFadeStep with growing black rectangles
     * until it reports done; then the screen is filled black and the shared phase and frame
     * counters are reset.
     */
    private void fadeOut(final Graphics graphics) {
        while (this.introPhase < 3) {
            this.paint(graphics);
            switch (this.introPhase) {
                case 0:
                    GameCanvas2.animFrame = 0;
                    this.introPhase = 1;
                    break;
                case 1:
                    // Each frame repaints the scene and then draws the black grid over it at the
                    // current size.
                    if (drawFadeStep(graphics, this.screenWidth, this.screenHeight, 10, 6, 0, 10, true)) {
                        this.introPhase = 3;
                        GameCanvas2.animFrame = 0;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    }
                    break;
                case 2:
                    this.introPhase = 3;
                    break;
                default:
                    break;
            }
            ++GameCanvas2.animFrame;
            this.display.flushGraphics();
            sleep(5L);
        }
        GameCanvas2.animFrame = 0;
        this.introPhase = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Blocking open from black. Phase 1 paints and blacks out the screen, then phase 2 repaints
     * each frame under shrinking black rectangles until none remain.
     */
    private void fadeIn(final Graphics graphics, final boolean b) {
        while (this.introPhase < 3) {
            switch (this.introPhase) {
                case 0:
                    GameCanvas2.animFrame = 0;
                    this.introPhase = 1;
                    break;
                case 1:
                    this.paint(graphics);
                    this.introPhase = 2;
                    GameCanvas2.animFrame = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    break;
                case 2:
                    this.paint(graphics);
                    if (drawFadeStep(graphics, this.screenWidth, this.screenHeight, 10, 6, 0, 10, false)) {
                        this.introPhase = 3;
                    }
                    break;
                default:
                    break;
            }
            ++GameCanvas2.animFrame;
            this.display.flushGraphics();
            sleep(5L);
        }
        GameCanvas2.animFrame = 0;
        this.introPhase = 0;
    }

    /**
     * Splits the screen into a 6 by 10 grid and draws one black rectangle per cell for the current
     * animFrame; the step per frame is a twentieth of the cell, at least 1. Closing grows a
     * rectangle from each cell centre and reports done once both offsets reach 0: on 240 by 320
     * the cells are 40 by 32 with steps 2 and 1, so it ends at frame 16. Opening shrinks an inset
     * rectangle until both sizes reach 0.
     */
    private static boolean drawFadeStep(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        graphics.setColor(0);
        final int n7 = n / 6;
        final int n9 = n2 / 10;
        int n11 = n7 / 20;
        int n12 = n9 / 20;
        // Small screens would give a step of 0 and never finish, so the step is at least 1.
        if (n11 <= 0) {
            n11 = 1;
        }
        if (n12 <= 0) {
            n12 = 1;
        }
        int n13;
        int n14;
        int n15;
        int n16;
        if (b) {
            n13 = (n7 >> 1) - GameCanvas2.animFrame * n11;
            n14 = (n9 >> 1) - GameCanvas2.animFrame * n12;
            n15 = 2 * GameCanvas2.animFrame * n11;
            n16 = 2 * GameCanvas2.animFrame * n12;
            if (n13 <= 0 && n14 <= 0) {
                return true;
            }
        } else {
            n13 = GameCanvas2.animFrame * n11;
            n14 = GameCanvas2.animFrame * n12;
            n15 = n7 - 2 * GameCanvas2.animFrame * n11;
            n16 = n9 - 2 * GameCanvas2.animFrame * n12;
            if (n15 <= 0 && n16 <= 0) {
                return true;
            }
        }
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 6; ++j) {
                graphics.fillRect(n13 + j * n7, n14 + i * n9, n15, n16);
            }
        }
        return false;
    }

    final boolean isLeaderAt(final byte b, final byte b2) {
        // True only after the leader has stepped since the map loaded and is standing idle on the
        // cell.
        return this.leaderStepped && this.party[0].state == 0 && this.party[0].col == b && this.party[0].row == b2;
    }

    /**
     * True when actor b exists and is the NPC the leader is talking to.
     */
    final boolean isLeaderTalkingTo(final byte b) {
        final AttackCard quest;
        if ((quest = (AttackCard) Actor.findById(b)) != null) {
            return this.party[0].talkTarget == quest;
        }
        return false;
    }

    /**
     * True when the player gives the confirming answer, 0.
     */
    final boolean confirm(final String s) {
        return this.askChoice(s, (byte) 0, (byte) 1, false, false, true) == 0;
    }

    final boolean variableIs(final byte variable, final byte value) {
        return this.variables[variable] == value;
    }

    final boolean isInParty(final byte b) {
        for (int i = 0; i < this.partySize; ++i) {
            if (this.partyIds[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * An absent actor counts as below the limit. A positive b2 is an HP value; a negative one is a
     * percentage of base max HP, so -25 with a base of 200 tests hp <= 50.
     */
    static boolean isActorBelowHp(final byte b, final byte b2) {
        final Actor byId;
        if ((byId = Actor.findById(b)) == null) {
            return true;
        }
        if (b2 > 0) {
            return byId.hp <= b2;
        }
        final byte percent = (byte) (-b2);
        final int threshold = percent * byId.baseMaxHp * 10000 / 100 / 10000;
        return byId.hp <= threshold;
    }

    static boolean isActorFacing(final byte actorId, final byte direction) {
        return Actor.findById(actorId).dir == direction;
    }

    final boolean isVariableBelow(final byte variable, final byte value) {
        return this.variables[variable] < value;
    }

    final boolean isVariableAbove(final byte variable, final byte value) {
        return this.variables[variable] > value;
    }

    /**
     * Pays a reward when the cell in front of the leader is (b, b2). The facing picks the
     * neighbour cell, and a neighbour outside the map returns early. The reward is keyed by map
     * and cell with kind b3, and an existing key of kind 1 or 2 for that cell blocks a second
     * payout. b4 0 gives n gold, otherwise n of item b4. Returns false in every case.
     */
    final boolean grantReward(final byte b, final byte b2, final byte b3, final byte b4, final short n) {
        int c = this.party[0].col;
        int e_2 = this.party[0].row;
        final int h;
        if ((h = this.party[0].dir) == 0) {
            if (--e_2 < 0) {
                return false;
            }
        } else if (h == 1) {
            e_2++;
            if (e_2 >= this.map.rows) {
                return false;
            }
        } else if (h == 2) {
            if (--c < 0) {
                return false;
            }
        } else if (h == 3) {
            c++;
            if (c >= this.map.cols) {
                return false;
            }
        }
        // Only the cell the leader faces can pay out.
        if (b == c && b2 == e_2) {
            // map id, encoded x and encoded y identify the reward; the low byte holds its kind
            final int n3 = this.currentMap << 24 | DataReader.encode(b) << 16 | DataReader.encode(b2) << 8;
            // The first key needs no duplicate check.
            if (this.rewardFlags == null) {
                this.rewardFlags = new int[1];
                this.rewardFlags[0] = n3 | b3;
            } else {
                final int opened = n3 | 1;
                final int removed = n3 | 2;
                for (int i = 0; i < this.rewardFlags.length; ++i) {
                    // Keys with other kinds for the same cell do not block the payout.
                    if (this.rewardFlags[i] == opened || this.rewardFlags[i] == removed) {
                        return false;
                    }
                }
                final int[] a = new int[this.rewardFlags.length + 1];
                System.arraycopy(this.rewardFlags, 0, a, 0, this.rewardFlags.length);
                a[a.length - 1] = n3 | b3;
                this.rewardFlags = a;
            }
            final String prefix = "\u4f60\u83b7\u5f97";
            final String suffix = "G\u91d1\u94b1";
            String s;
            if (b4 == 0) {
                this.itemCounts[0] += n;
                this.goldText = this.itemCounts[0] + "G";
                s = prefix + n + suffix;
            } else {
                final ItemDef find = ItemDef.find(b4);
                this.addItemCount(b4, n);
                s = prefix + find.name + n + "\u4e2a";
            }
            // Kind 1 swaps the tile now, matching what applyMapEvents does on later loads.
            if (b3 == 1) {
                this.map.setTile(b, b2, this.map.lastTileIndex);
            }
            this.askChoice(s, (byte) 0, (byte) (-1), false, false, true);
            // The camera re-centres on the leader with a 4-pixel pan after the message.
            this.focusActor(this.party[0], 4);
        }
        return false;
    }

    /**
     * Succeeds when actor b is within one cell of an idle leader, diagonals included; the NPC is
     * then made inactive. A nonzero b2 builds a kind 0x11 key for the NPC's target cell in
     * pendingSkill. Zero instead records the NPC in removedNpc, so addNpcIfNew skips it until
     * another map is entered.
     */
    final boolean talkToNearby(final byte b, final byte b2) {
        final Actor npc;
        if ((npc = Actor.findById(b)) != null) {
            final Actor leader = this.party[0];
            if (this.party[0].state == 0 && npc.col >= leader.col - 1 && npc.col <= leader.col + 1 && npc.row >= leader.row - 1
                    && npc.row <= leader.row + 1) {
                this.pendingSkill = 0;
                if (b2 != 0) {
                    this.pendingSkill = this.currentMap << 24;
                    this.pendingSkill |= DataReader.encode(npc.targetCol) << 16;
                    this.pendingSkill |= DataReader.encode(npc.targetRow) << 8;
                    this.pendingSkill |= 0x11;
                } else {
                    this.removedNpc[0] = b;
                }
                npc.active = false;
                npc.state = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least b2 of item b are held.
     */
    final boolean hasItemCount(final byte b, final byte b2) {
        return this.itemCounts[b] >= b2;
    }

    /**
     * Builds the same kind 0x11 key as talkToNearby, but only for the NPC the leader is talking
     * to, with no distance check.
     */
    final boolean recordTalk(final byte b) {
        final AttackCard quest;
        if ((quest = (AttackCard) Actor.findById(b)) != null && this.party[0].talkTarget == quest) {
            this.pendingSkill = this.currentMap << 24;
            this.pendingSkill |= DataReader.encode(quest.targetCol) << 16;
            this.pendingSkill |= DataReader.encode(quest.targetRow) << 8;
            this.pendingSkill |= 0x11;
            return true;
        }
        return false;
    }

    /**
     * Takes b2 of item b only when that many are held; otherwise the count is left unchanged and
     * false is returned.
     */
    final boolean consumeItem(final byte b, final byte b2) {
        if (this.itemCounts[b] >= b2) {
            this.itemCounts[b] -= b2;
            return true;
        }
        return false;
    }

    /**
     * Checks all three slots of member id b for item b2.
     */
    final boolean hasItemEquipped(final byte b, final byte b2) {
        return this.equipSlots[b * 3] == b2 || this.equipSlots[b * 3 + 1] == b2 || this.equipSlots[b * 3 + 2] == b2;
    }

    final boolean hasPartyOfSize(final byte b) {
        return this.partySize >= b;
    }

    final boolean isReady() {
        return true;
    }

    /**
     * An absent actor has no skills; otherwise the whole skill array is searched, including
     * trailing zeros.
     */
    static boolean actorHasSkill(final byte actorId, final byte skillId) {
        final Actor byId;
        if ((byId = Actor.findById(actorId)) == null) {
            return false;
        }
        final byte[] skills = byId.skills;
        final int length = skills.length;
        for (int i = 0; i < length; ++i) {
            if (skills[i] == skillId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true so scripts can use it as a condition that always passes.
     */
    final boolean assignVariable(final byte variable, final byte value) {
        this.variables[variable] = value;
        return true;
    }

    /**
     * Looks up the pair for monsterType and compares its counter; an untracked type gives false.
     */
    final boolean hasKillCount(final byte monsterType, final byte count) {
        for (int i = 1; i < 2 * this.killCounts[0]; ++i) {
            if (i % 2 == 1 && this.killCounts[i] == monsterType) {
                if (this.killCounts[i + 1] >= count) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    final void showInfoPanelText(final String s) {
        this.showMessage(s);
    }

    /**
     * Fades out, unloads the scene, and sets the leader's cell and facing before loadMap. Because
     * the party already exists, loadMap keeps it and registers the leader at that cell.
     */
    final void warpTo(final byte mapId, final int col, final int row, final byte facing) {
        this.arrivalDir = facing;
        GameScreen.clearKeyState();
        this.fadeOut(this.graphics);
        this.unloadScene();
        System.gc();
        sleep(80L);
        this.party[0].col = col;
        this.party[0].row = row;
        this.party[0].changeSprite(this.arrivalDir);
        this.loadMap(mapId, false);
        this.display.setIcons((byte) 3, (byte) (-1));
        this.clearMenu();
    }

    /**
     * Registers a scripted NPC; look -1 creates it disabled. If questFlags records a bubble for
     * its id, -1 or -2 restores the matching quest bubble sprite.
     */
    final void addNpc(final String name, final int id, final byte look, final byte x, final byte y, final byte facing, final boolean blocking, final byte speedLevel) {
        final AttackCard quest = new AttackCard(name, id, look, x, y, facing, blocking, true);
        quest.speedLevel = speedLevel;
        if (look == -1) {
            quest.enabled = false;
        }
        Actor.register(quest);
        if (this.questFlags[0] > 0) {
            for (int i = 1; i < this.questFlags[0] << 1; ++i) {
                if (i % 2 == 1 && this.questFlags[i] == quest.id) {
                    Sprite sprite = null;
                    // Other stored values leave the bubble empty.
                    if (this.questFlags[i + 1] == -1) {
                        Sprite.load("bqa", null, false, (byte) 0);
                        sprite = Sprite.copyOrGet("bqa_0", true);
                    } else if (this.questFlags[i + 1] == -2) {
                        Sprite.load("bqb", null, false, (byte) 0);
                        sprite = Sprite.copyOrGet("bqb_0", true);
                    }
                    quest.setBubble(sprite);
                    break;
                }
            }
        }
        System.gc();
    }

    /**
     * Skips the NPC when a kind 0x11 key for this map marks its spawn cell, or when its id is the
     * one removed on this map. Otherwise it registers the NPC, without restoring any bubble.
     */
    final void addNpcIfNew(final String name, final int id, final byte look, final byte x, final byte y, final byte facing, final boolean blocking, final byte speedLevel) {
        if (this.rewardFlags != null && this.rewardFlags.length > 0) {
            for (int i = 0; i < this.rewardFlags.length; ++i) {
                if (this.rewardFlags[i] >>> 24 == this.currentMap && (this.rewardFlags[i] & 0xFF) == 0x11) {
                    final int decode = DataReader.decode(this.rewardFlags[i] >> 16 & 0xFF);
                    final int decode2 = DataReader.decode(this.rewardFlags[i] >> 8 & 0xFF);
                    if (decode == x && decode2 == y) {
                        return;
                    }
                }
            }
        }
        if (id == this.removedNpc[0]) {
            return;
        }
        final AttackCard quest = new AttackCard(name, id, look, x, y, facing, blocking, true);
        quest.speedLevel = speedLevel;
        Actor.register(quest);
        System.gc();
    }

    /**
     * Fills one of the ten encounter entries that startBattle(-1) rolls from.
     */
    final void setEncounter(final byte slot, final byte battleId) {
        this.encounters[slot] = battleId;
    }

    /**
     * Blocking text box with the speaker's name above it, shown only when actor n exists. Key 16
     * closes it once the text is at its end. The name plate is as wide as a fixed three-character
     * sample plus 32 pixels.
     */
    final void showInfoPanel(final int n, final String text) {
        final Actor byId;
        if ((byId = Actor.findById(n)) != null) {
            final TextBox textBox = new TextBox(this.display);
            textBox.setListener(this);
            textBox.setText(text, 2);
            textBox.setPosition(0, this.screenHeight - textBox.getHeight2());
            this.display.setMenu(textBox);
            int i = 1;
            int n2 = 0;
            while (i != 0) {
                Actor.updateAll();
                this.paint(this.graphics);
                final int keyState;
                // Keys reach the box on frames where a key is reported, plus the first frame;
                // frames without a key skip onKey.
                if ((keyState = GameScreen.getKeyState()) != 0) {
                    n2 = 0;
                }
                if (keyState == 16 && textBox.isAtEnd()) {
                    this.display.closeTopMenu();
                    i = 0;
                } else if (n2 == 0) {
                    textBox.onKey(keyState);
                    n2 = 1;
                }
                Widget.drawFrameClipped(0, this.screenHeight - textBox.getHeight2() - GameScreen.fontHeight - 6, GameScreen.measureText("\u4e00\u4e8c\u4e09") + 32, GameScreen.fontHeight + 6, this.graphics);
                GameScreen.drawWhiteText(byId.name, GameScreen.measureText("\u4e00\u4e8c\u4e09") + 32 >> 1, textBox.getY() - 3, 16777215, 4066565, 33, this.graphics);
                this.display.flushGraphics();
                sleep(20L);
            }
        }
        this.clearMenu();
    }

    /**
     * If the NPC is enabled, restores the facing, frame, active flag and state it had before the
     * conversation. Then it clears the leader's talk target and closes menus.
     */
    final void endTalk() {
        if (this.party[0].talkTarget != null) {
            final AttackCard npc;
            if ((npc = (AttackCard) this.party[0].talkTarget).enabled) {
                npc.changeSprite(npc.dirBeforeTalk);
                npc.sprite.setFrame((byte) npc.frameBeforeTalk);
                npc.sprite.currentFrame = (byte) npc.currentFrameBeforeTalk;
                npc.active = npc.activeBeforeTalk;
                npc.state = npc.stateBeforeTalk;
            }
            this.party[0].talkTarget = null;
        }
        this.clearMenu();
    }

    /**
     * Queues one stock item for the next openShop.
     */
    final void addShopItem(final byte itemId) {
        if (this.shopItems == null) {
            this.shopItems = new Vector();
        }
        this.shopItems.addElement(new Byte(itemId));
    }

    /**
     * Builds the shop from the queued stock and the sellable bag items, passing null for an empty
     * side, then empties the queue. Stock must be queued first, since the queue is read directly.
     */
    final void openShop() {
        ItemDef[] array = new ItemDef[this.shopItems.size()];
        for (int i = 0; i < this.shopItems.size(); ++i) {
            array[i] = ItemDef.find(((Byte) this.shopItems.elementAt(i)).byteValue());
        }
        final Vector collectItems = this.collectItems(null, (byte) 123);
        ItemDef[] array2 = new ItemDef[collectItems.size()];
        collectItems.copyInto(array2);
        if (array.length == 0) {
            array = null;
        }
        if (array2.length == 0) {
            array2 = null;
        }
        this.shop = new ShopPanel(this, this.display);
        this.shop.setStock(array, array2);
        this.shop.setKeys((byte) 0, (byte) 1);
        this.shop.setListener(this);
        this.display.setMenu(this.shop);
        this.shopItems.removeAllElements();
        this.shopItems = null;
    }

    final void setVariable(final byte variable, final byte value) {
        this.variables[variable] = value;
    }

    final void addMember(final String text, final byte b) {
        try {
            byte partySize;
            // Id 0 is inserted at the front and the others shift back, so member 0 always leads;
            // any other id is appended.
            if (b == 0) {
                partySize = 0;
                for (int i = this.partySize; i > 0; --i) {
                    this.party[i] = this.party[i - 1];
                    this.partyIds[i] = this.partyIds[i - 1];
                }
            } else {
                partySize = this.partySize;
            }
            final DataInputStream openSlotStream = this.openSlotStream(b);
            // The member comes from the recruit cache if it left earlier, else from its saved
            // record in the active slot, else fresh at level 1 with a name from the four-entry
            // table, so ids run from 0 to 3.
            if (this.recruitable != null && this.recruitable.containsKey(new Byte(b))) {
                this.party[partySize] = (DefenseCard) this.recruitable.remove(new Byte(b));
            } else if (openSlotStream == null) {
                final String[] names = {"\u6731\u7531\u5fb7", "\u7941\u897f\u742a", "\u6797\u4e50\u51e4", "\u5251\u4ed9"};
                this.party[partySize] = new DefenseCard(b, names[b], b, this.readLevelRecord(b, 1), false);
            } else {
                this.party[partySize] = new DefenseCard(openSlotStream, false);
            }
            // A member who joins walks at its own default speed level.
            this.party[partySize].speedLevel = this.party[partySize].defaultSpeedLevel;
            this.partyIds[partySize] = b;
            ++this.partySize;
            // An empty text joins without a message.
            if (!"".equals(text)) {
                this.askChoice(text, (byte) 0, (byte) (-1), true, true, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Heals the last party position holding the id; unknown ids do nothing.
     */
    final void healMemberHp(final byte memberId, final short amount) {
        Actor actor = null;
        for (int i = 0; i < this.partySize; ++i) {
            if (this.partyIds[i] == memberId) {
                actor = this.party[i];
            }
        }
        if (actor != null) {
            actor.healHp(amount);
        }
    }

    final void healMemberMp(final byte memberId, final short amount) {
        Actor actor = null;
        for (int i = 0; i < this.partySize; ++i) {
            if (this.partyIds[i] == memberId) {
                actor = this.party[i];
            }
        }
        if (actor != null) {
            actor.healMp(amount);
        }
    }

    /**
     * Blocking defeat sequence. It plays the track and shows a message, then types the ending text
     * letter by letter under a curtain of black lines that grows 10 pixels a frame. Key 25 or 16
     * first shows all the text and a second press leaves. Finally it asks to reload and switches
     * the application to scene 1.
     */
    final void showGameOver() {
        this.gameOver = true;
        Actor.paused = false;
        this.sleepFrames(1000L);
        playMusicNamed("/0.mid", (byte) 1);
        this.askChoice("\u6218\u6597\u5931\u8d25", (byte) 0, (byte) (-1), true, true, true);
        this.paint(this.graphics);
        final String[] array = {"\u89d2\u8272\u5168\u90e8\u9635\u4ea1\uff0c\u6e38\u620f\u7ed3\u675f\u3002 "};
        final Random random = new Random();
        final int index = Math.abs(random.nextInt() % array.length);
        final Vector vector = new Vector();
        GameScreen.wrapText(vector, array[index], this.screenWidth - 8);
        final String[] list = new String[vector.size()];
        vector.copyInto(list);
        this.display.setIcons((byte) 0, (byte) (-1));
        int line = 0;
        int chars = 0;
        // Centres the text block using four font heights plus 24 pixels per extra line.
        final int top = (this.viewHeight() - ((GameScreen.fontHeight << 2) + 24 * (list.length - 1)) >> 1) + GameScreen.fontHalfHeight;
        GameScreen.clearKeyState();
        int curtain = 0;
        final int lastLine = list.length - 1;
        while (true) {
            int y = top;
            this.graphics.setColor(0);
            // Every second pixel row within the curtain is drawn black.
            for (int k = 0; k < curtain; k += 2) {
                this.graphics.drawLine(0, k, this.screenWidth, k);
            }
            if (curtain <= this.viewHeight() + 10) {
                curtain += 10;
            }
            this.graphics.setColor(16777215);
            for (int n = 0; n <= line; ++n) {
                if (n == line) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, y, this.screenWidth, GameScreen.fontHeight);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(list[n].substring(0, chars), this.screenWidth - GameScreen.font.stringWidth(list[n]) >> 1, y, 20);
                } else {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, y, this.screenWidth, GameScreen.fontHeight);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(list[n], this.screenWidth - GameScreen.font.stringWidth(list[n]) >> 1, y, 20);
                }
                y += 24;
            }
            final int keyState;
            // Each frame without a key adds one character, moving to the next line once a line is
            // complete; the last line stops at its full length.
            if ((keyState = GameScreen.getKeyState()) != 25 && keyState != 16) {
                if (line < lastLine) {
                    ++chars;
                    if (chars >= list[line].length()) {
                        ++line;
                        chars = 0;
                    }
                } else if (chars < list[line].length()) {
                    ++chars;
                }
                this.display.flushGraphics();
                sleep(50L);
                continue;
            }
            // With one line, or once all text is shown, the key leaves the loop.
            if (line >= lastLine) {
                break;
            }
            line = lastLine;
            chars = list[line].length();
            GameScreen.clearKeyState();
        }
        this.display.closeMenus();
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, curtain);
        this.askChoice("\u8bf7\u91cd\u65b0\u8bfb\u53d6\u8fdb\u5ea6", (byte) 0, (byte) (-1), true, true, false);
        this.midlet.setScene((byte) 1);
    }

    /**
     * Wraps up a won battle. Downed members return with 1 HP while the others celebrate; once none
     * is left in state 70, the experience share, kill progress and loot are shown. Experience is
     * then applied with level-up messages, and the map is restored.
     */
    final void showVictory() {
        playMusicNamed("/0.mid", (byte) 1);
        if (this.currentActor != null) {
            this.currentActor.resetTurn();
            this.currentActor = null;
        }
        for (int i = 0; i < this.partySize; ++i) {
            if (this.party[i].state != 60) {
                this.party[i].startCelebrating();
            } else {
                this.party[i].hp++;
                this.party[i].state = 0;
            }
        }
        while (true) {
            int celebrating = 0;
            for (int j = 0; j < this.partySize; ++j) {
                if (this.party[j].state == 70) {
                    celebrating = 1;
                    break;
                }
            }
            if (celebrating == 0) {
                this.askChoice("\u6218\u6597\u80dc\u5229", (byte) 0, (byte) (-1), true, true, true);
                int allMaxed = 1;
                for (int k = 0; k < this.partySize; ++k) {
                    if (this.party[k].level < 50) {
                        allMaxed = 0;
                        break;
                    }
                }
                // Each member gets expPool times (config byte 5 + 1) divided by party size: 90 exp
                // with byte 5 at 1 and three members gives 60 each.
                final int share = this.expPool * (GameCanvas2.config[5] + 1) / this.partySize;
                String s = "";
                // The experience line is left out when every member is already at level 50.
                if (allMaxed == 0) {
                    s = s + "\u6240\u6709\u89d2\u8272\u83b7\u5f97\u7ecf\u9a8c#r" + share + "#\u70b9";
                }
                // Only monster types 53 and 64 report progress, toward 10 and 30 kills.
                if (this.killCounts[0] > 0) {
                    MonsterTemplate.loadData();
                    for (int l = 1; l < this.killCounts[0] << 1; ++l) {
                        final String[] info;
                        if (l % 2 == 1 && (info = MonsterTemplate.lookup(this.killCounts[l]))[0] != "") {
                            if (this.killCounts[l] == 53) {
                                if (this.killCounts[l + 1] >= 10) {
                                    s = s + "\n \u6740" + info[0] + "\u6570\u76ee\u5df2\u8fbe10\u53ea,\u8be5\u4efb\u52a1\u5b8c\u6210";
                                } else {
                                    s = s + "\n\u5df2\u6740" + info[0] + "\u6570\u76ee" + this.killCounts[l + 1] + "/10";
                                }
                            } else if (this.killCounts[l] == 64) {
                                if (this.killCounts[l + 1] >= 30) {
                                    s = s + "\n \u6740" + info[0] + "\u6570\u76ee\u5df2\u8fbe30\u53ea,\u8be5\u4efb\u52a1\u5b8c\u6210";
                                } else {
                                    s = s + "\n\u5df2\u6740" + info[0] + "\u6570\u76ee" + this.killCounts[l + 1] + "/30";
                                }
                            }
                        }
                    }
                    MonsterTemplate.dataTable = null;
                }
                final String lootText;
                // Loot is rolled and added to the bag before the summary is shown.
                if ((lootText = this.rollLootText()) != null) {
                    s = s + "\n" + lootText;
                }
                this.openDialog(5, s, (byte) 0, (byte) (-1), true, ListMenu.menuWidth, ListMenu.menuHeight);
                for (int n3 = 0; n3 < this.partySize; ++n3) {
                    // Members at level 50 have exp pinned at the threshold instead of growing.
                    if (this.party[n3].level >= 50) {
                        this.party[n3].exp = (short) this.party[n3].getNextExp();
                    } else {
                        this.party[n3].exp += share;
                    }
                    if (this.gainExp(this.party[n3], true)) {
                        String s2 = this.party[n3].name + "\u7684\u7b49\u7ea7\u5347\u5230\u4e86#r" + this.party[n3].level + "\u7ea7#";
                        if (this.learnLog != null) {
                            s2 = s2 + "\n" + this.learnLog;
                            this.learnLog = null;
                        }
                        this.askChoice(s2, (byte) 0, (byte) (-1), true, true, true);
                    }
                }
                // Skill templates registered during levelling are dropped before the map reloads.
                ItemTemplate.clearRegistry();
                this.reloadMap();
                return;
            }
            this.paint(this.graphics);
            this.display.flushGraphics();
            sleep(33L);
            Actor.updateAll();
        }
    }

    final void setTransition(final boolean b) {
        final byte previous = this.transitionState;
        // b true shows the scene (0) and false hides it (2). Fading in happens only on a change
        // from hidden to shown, so repeated calls do not replay it.
        this.transitionState = (byte) (b ? 0 : 2);
        if (previous != 0 && this.transitionState == 0) {
            this.fadeIn(this.graphics, false);
        }
    }

    /**
     * Draws one frame and then sleeps the whole delay, so nothing animates during it.
     */
    final void sleepFrames(final long n) {
        try {
            Actor.updateAll();
            this.paint(this.graphics);
            this.display.flushGraphics();
            Thread.sleep(n);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * bubble -127 removes the NPC's bubble and its questFlags pair. A value of 0 or more shows an
     * emote loaded on demand and is not recorded. Any other value replaces the NPC's pair: -1 and
     * -2 load the two quest bubble sprites, other values clear the bubble, and the new pair is
     * added while fewer than 30 are stored.
     */
    final void setNpcBubble(final byte npcId, final byte bubble) {
        final Actor byId;
        if ((byId = Actor.findById(npcId)) != null && bubble == -127) {
            byId.setBubble((Sprite) null);
            if (this.questFlags[0] > 0) {
                for (int i = 1; i < 2 * this.questFlags[0]; ++i) {
                    if (i % 2 == 1 && this.questFlags[i] == byId.id) {
                        if (this.questFlags[0] > 1) {
                            // Removal copies bytes from two places later over the match, clears
                            // the final pair and lowers the count.
                            for (int j = i; j < (this.questFlags[0] << 1) - 2; ++j) {
                                this.questFlags[j] = this.questFlags[j + 2];
                            }
                        }
                        this.questFlags[this.questFlags[0] << 1] = 0;
                        this.questFlags[(this.questFlags[0] << 1) - 1] = 0;
                        this.questFlags[0]--;
                        return;
                    }
                }
            }
            return;
        }
        Sprite sprite = null;
        if (byId != null && bubble >= 0) {
            Sprite sprite2;
            // The emote sprite is loaded only when no copy is already cached.
            if ((sprite2 = Sprite.copyOrGet("bq" + bubble + "_0", false)) == null) {
                Sprite.load("bq" + bubble, null, false, (byte) 0);
                sprite2 = Sprite.copyOrGet("bq" + bubble + "_0", false);
            }
            byId.setEmote(sprite2);
            return;
        }
        if (byId != null && bubble == -1) {
            Sprite.load("bqa", null, false, (byte) 0);
            sprite = Sprite.copyOrGet("bqa_0", true);
        } else if (byId != null && bubble == -2) {
            Sprite.load("bqb", null, false, (byte) 0);
            sprite = Sprite.copyOrGet("bqb_0", true);
        }
        if (byId == null) {
            return;
        }
        byId.setBubble(sprite);
        if (this.questFlags[0] > 0) {
            for (int l = 1; l < 2 * this.questFlags[0]; ++l) {
                if (l % 2 == 1 && this.questFlags[l] == byId.id) {
                    if (this.questFlags[0] > 1) {
                        for (int n3 = l; n3 < (this.questFlags[0] << 1) - 2; ++n3) {
                            this.questFlags[n3] = this.questFlags[n3 + 2];
                        }
                    }
                    this.questFlags[this.questFlags[0] << 1] = 0;
                    this.questFlags[(this.questFlags[0] << 1) - 1] = 0;
                    this.questFlags[0]--;
                    break;
                }
            }
        }
        // The new pair goes after the last stored pair.
        if (this.questFlags[0] < 30) {
            this.questFlags[0]++;
            this.questFlags[2 * this.questFlags[0] - 1] = (byte) byId.id;
            this.questFlags[2 * this.questFlags[0]] = bubble;
        }
    }

    /**
     * Does nothing when the actor is absent.
     */
    static void setActorFacing(final byte actorId, final byte direction) {
        final Actor byId;
        if ((byId = Actor.findById(actorId)) != null) {
            byId.changeSprite(direction);
        }
    }

    static void setActorPose(final byte actorId, final byte variant, final boolean lock) {
        final Actor byId;
        if ((byId = Actor.findById(actorId)) != null) {
            byId.setSpriteVariant(variant, lock);
        }
    }

    /**
     * Builds a straight path of b4 cells in direction b3 and walks it with a temporary step,
     * restoring the actor's step afterwards. 0 lowers the row, 1 raises it, 2 lowers the column
     * and 3 raises it. The cells are not checked against the map.
     */
    final void moveActorBy(final byte b, final boolean b2, final byte b3, final byte b4, final byte speed) {
        final Actor byId = Actor.findById(b);
        final Vector vector = new Vector();
        byte b5 = (byte) byId.col;
        byte b6 = (byte) byId.row;
        switch (b3) {
            case 0:
                for (int i = 0; i < b4; ++i) {
                    --b6;
                    vector.addElement(new byte[]{b5, b6});
                }
                break;
            case 1:
                for (int j = 0; j < b4; ++j) {
                    ++b6;
                    vector.addElement(new byte[]{b5, b6});
                }
                break;
            case 2:
                for (int k = 0; k < b4; ++k) {
                    --b5;
                    vector.addElement(new byte[]{b5, b6});
                }
                break;
            case 3:
                for (int l = 0; l < b4; ++l) {
                    ++b5;
                    vector.addElement(new byte[]{b5, b6});
                }
                break;
            default:
                break;
        }
        final int savedSpeed = byId.step;
        byId.step = speed;
        this.moveActor(null, byId, b5, b6, vector, b2);
        byId.step = savedSpeed;
    }

    /**
     * Walks the actor along a found path to (b3, b4) with a temporary step. Movement progress is
     * reset first so the walk starts cleanly on a cell.
     */
    final void moveActorTo(final byte b, final boolean b2, final byte b3, final byte b4, final byte speed) {
        final Actor byId = Actor.findById(b);
        final Vector path = this.map.findPath(byId.col, byId.row, b3, b4);
        final int savedSpeed = byId.step;
        byId.step = speed;
        byId.moveProgress = 0;
        this.moveActor(null, byId, b3, b4, path, b2);
        byId.step = savedSpeed;
    }

    static void removeActor(final byte b) {
        Actor.removeById(b);
    }

    /**
     * Works in two phases. The first call only queues a battle: encounterId -1 rolls one of the
     * ten encounter entries, and a zero entry means no battle. update calls again after painting
     * to build it: the leader's cell and facing are saved, the map is replaced by a battle map,
     * the party goes to spots 3 to 5 and up to three monsters to spots 0 to 2, and their
     * experience and drops are totalled.
     */
    final void startBattle(final short encounterId) {
        if (!this.battlePending) {
            if (encounterId == -1) {
                final Random random = new Random();
                final int index = Math.abs(random.nextInt() % 10);
                if (this.encounters[index] == 0) {
                    return;
                }
                this.battleId = this.encounters[index];
            } else {
                this.battleId = (byte) encounterId;
            }
            this.battlePending = true;
            return;
        }
        this.mapLoaded = false;
        this.savedMapX = (byte) this.party[0].col;
        this.savedMapY = (byte) this.party[0].row;
        this.savedDir = (byte) this.party[0].dir;
        this.display.resetIcons();
        this.fadeOut(this.graphics);
        this.battleStep++;
        this.battlePending = false;
        this.inBattle = true;
        this.lootList = new Vector();
        // The field map, actors and sprites are freed before the battle data loads.
        this.map.dispose();
        Actor.clearAll();
        Sprite.clearAll();
        Sprite.animationCache.clear();
        this.map = null;
        sleep(80L);
        System.gc();
        final byte[] encounter = this.findBattleRecord(this.battleId);
        System.gc();
        sleep(100L);
        final byte[][] wideSpots = {{2, 11}, {3, 8}, {3, 14}, {12, 11}, {11, 8}, {11, 14}};
        final byte[][] narrowSpots = {{1, 5}, {2, 3}, {2, 7}, {9, 5}, {8, 3}, {8, 7}};
        // Screens up to 320 high and from 209 to 240 wide use the spread-out spot layout; others
        // use the compact one.
        if (this.screenHeight <= 320 && this.screenWidth > 208 && this.screenWidth <= 240) {
            this.battleSpots = wideSpots;
        } else {
            this.battleSpots = narrowSpots;
        }
        Actor.paused = true;
        this.map = new MapView(this);
        this.cameraX = 0;
        this.cameraY = 0;
        Actor.initMap(this.map);
        playMusicNamed("/0.mid", (byte) (-1));
        System.gc();
        sleep(100L);
        this.enemyCount = encounter[3];
        this.battleStep++;
        this.escapable = encounter[4] == 1;
        // Party members take battle spots 3, 4 and 5 in order.
        final byte[] partySpots = this.partySize == 0 ? new byte[]{3} : this.partySize == 1 ? new byte[]{3, 4} : new byte[]{3, 4, 5};
        final DataReader skillData = ItemTemplate.openDataFile();
        this.battleStep++;
        this.battleAllyCount = this.partySize;
        for (int i = 0; i < this.battleAllyCount; ++i) {
            this.party[i].enterBattle();
            final byte spot = partySpots[i];
            this.party[i].col = this.battleSpots[spot][0];
            this.party[i].row = this.battleSpots[spot][1];
            this.party[i].updatePosition();
            this.party[i].updateIdle();
            this.party[i].next = null;
            Actor.register(this.party[i]);
            // Every side starts with a half-full turn gauge.
            this.party[i].turnGauge = 500;
            ItemTemplate.loadRecords(this.party[i], skillData);
            this.party[i].updateTexts();
            System.gc();
            sleep(10L);
            this.battleStep++;
        }
        this.battleStep++;
        MonsterTemplate.loadData();
        for (int i = 0; i < 3; ++i) {
            int monsterId;
            if ((monsterId = encounter[i + 5]) != 0) {
                final String[] info = MonsterTemplate.lookup(monsterId);
                final byte typeId = (byte) monsterId;
                // A monster id that is already registered is shifted by 2, at most twice, so three
                // copies of one monster get distinct ids; typeId keeps the first id for kill
                // tracking.
                if (Actor.actors.containsKey(new Integer(monsterId))) {
                    monsterId += 2;
                }
                if (Actor.actors.containsKey(new Integer(monsterId))) {
                    monsterId += 2;
                }
                final MonsterTemplate monster = new MonsterTemplate((byte) monsterId, typeId, info, this.battleSpots[i][0], this.battleSpots[i][1], false);
                monster.enterBattle();
                monster.updatePosition();
                monster.updateIdle();
                Actor.register(monster);
                monster.turnGauge = 500;
                // Enemy gauges are staggered by 32 per spot: 500, 468 and 436.
                monster.turnGauge -= i << 5;
                ItemTemplate.loadRecords(monster, skillData);
                this.expPool += monster.exp;
                this.addLoot(monster.drops);
                // Drops are copied into lootList, so the monster's own array is released.
                monster.drops = null;
                sleep(10L);
                this.battleStep++;
            }
        }
        MonsterTemplate.dataTable = null;
        this.battleStep++;
        this.numberImage1 = GameScreen.loadImage("/num3.png");
        this.numberImage2 = GameScreen.loadImage("/num4.png");
        this.missImage = GameScreen.loadImage("/miss.png");
        this.battleStep++;
        Sprite.load("cursor", null, false, (byte) 0);
        this.cursorEffect = Sprite.copyOrGet("cursor", false);
        GameScreen.drawColoredText("12k ", (this.screenWidth >> 2) + 40, 0, 16711680, 16777215, 20, this.graphics);
        // The build counter is reset before the fade in.
        this.battleStep = 0;
        this.fadeIn(this.graphics, false);
    }

    /**
     * Saves the leader's cell and facing, queues the text in the chat panel, swaps the scene for
     * an event map and turns the dialog overlay on. update restores the map when key 25 is
     * pressed.
     */
    final void startEvent(final short mapId, final String text) {
        playMusicNamed("/6.mid", (byte) (-1));
        this.savedMapX = (byte) this.party[0].col;
        this.savedMapY = (byte) this.party[0].row;
        this.savedDir = (byte) this.party[0].dir;
        this.display.resetIcons();
        this.dialog.addMessage(text, "11");
        this.fadeOut(this.graphics);
        this.inEvent = true;
        this.map.dispose();
        Actor.clearAll();
        Sprite.clearAll();
        this.map = null;
        sleep(80L);
        System.gc();
        this.map = new MapView(mapId, this);
        this.fadeIn(this.graphics, false);
        this.dialogActive = true;
    }

    /**
     * Adds a positive quest id at the first zero, or removes it by moving later ids down one,
     * which keeps the list packed for saveSlot. A full log ignores additions, and zero or negative
     * ids are ignored.
     */
    final void updateQuestLog(final boolean add, final byte questId) {
        if (questId <= 0) {
            return;
        }
        if (add) {
            for (int i = 0; i < this.questLog.length; ++i) {
                if (this.questLog[i] == 0) {
                    this.questLog[i] = questId;
                    return;
                }
            }
            return;
        }
        for (int i = 0; i < this.questLog.length; ++i) {
            if (this.questLog[i] == questId) {
                for (int j = i; j < this.questLog.length - 1; ++j) {
                    this.questLog[j] = this.questLog[j + 1];
                }
                this.questLog[this.questLog.length - 1] = 0;
                return;
            }
        }
    }

    /**
     * Adding appends a pair for the type while fewer than 60 are stored; its counter byte is left
     * as stored, and an existing pair for the same type is not checked. Removing deletes the
     * type's pair and lowers the count. Zero or negative types are ignored.
     */
    final void trackKills(final boolean add, final byte monsterType) {
        if (monsterType <= 0) {
            return;
        }
        if (add) {
            if (this.killCounts[0] < 60) {
                this.killCounts[0]++;
                this.killCounts[2 * this.killCounts[0] - 1] = monsterType;
                return;
            }
        } else {
            for (int i = 1; i < 2 * this.killCounts[0]; ++i) {
                if (i % 2 == 1 && this.killCounts[i] == monsterType) {
                    if (this.killCounts[0] > 1) {
                        for (int j = i; j < (this.killCounts[0] << 1) - 2; ++j) {
                            this.killCounts[j] = this.killCounts[j + 2];
                        }
                    }
                    this.killCounts[this.killCounts[0] << 1] = 0;
                    this.killCounts[(this.killCounts[0] << 1) - 1] = 0;
                    this.killCounts[0]--;
                    return;
                }
            }
        }
    }

    /**
     * Copies drop ids up to the first zero.
     */
    private void addLoot(final byte[] drops) {
        for (int i = 0; i < drops.length && drops[i] != 0; ++i) {
            this.lootList.addElement(new Byte(drops[i]));
        }
    }

    /**
     * Counts drops per item id, then rolls once per distinct item. The chance in percent is drop
     * rate times copies, times 2 when config byte 6 is 1, so a rate of 10 with two copies doubled
     * gives 40. A success adds one item and a text line; null means nothing dropped.
     */
    private String rollLootText() {
        String s = null;
        final byte[] counts = new byte[128];
        for (int i = 0; i < this.lootList.size(); ++i) {
            counts[((Byte) this.lootList.elementAt(i)).byteValue()]++;
        }
        for (int i = 0; i < counts.length; ++i) {
            if (counts[i] != 0) {
                final ItemDef item = ItemDef.find((byte) i);
                final int roll = Math.abs(Actor.rng.nextInt() % 100);
                final int multiplier = GameCanvas2.config[6] == 1 ? 2 : 1;
                if (roll < item.dropRate * counts[i] * multiplier) {
                    this.addItemCount((byte) i, 1);
                    if (s == null) {
                        s = "\u83b7\u5f97#r" + item.name + "1\u4e2a#";
                    } else {
                        s = s + "\n\u83b7\u5f97#r" + item.name + "1\u4e2a#";
                    }
                }
            }
        }
        return s;
    }

    @Override
    public final void run() {
    }

    /**
     * slot 0 to 2 follows the equipSlots layout of three bytes per member id.
     */
    final ItemDef equippedItem(final int member, final int slot) {
        return ItemDef.find(this.equipSlots[member * 3 + slot]);
    }

    /**
     * A negative amount removes with a floor at zero. Zero or a positive amount adds, so 0 leaves
     * the count as it is instead of emptying it.
     */
    final void changeItemCount(final byte b, final byte b2) {
        if (b2 < 0) {
            this.removeItemCount(b, -b2);
            return;
        }
        this.addItemCount(b, b2);
    }

    /**
     * -999 halves the gold, giving 0 when half is under 2: 3 becomes 0 and 100 becomes 50. Other
     * amounts are added. The total is never left negative, and the gold text follows.
     */
    final void addGold(final int amount) {
        if (amount == -999) {
            this.itemCounts[0] = this.itemCounts[0] >> 1 < 2 ? 0 : this.itemCounts[0] >> 1;
            this.goldText = this.itemCounts[0] + "G";
        } else {
            this.itemCounts[0] += amount;
            this.goldText = this.itemCounts[0] + "G";
        }
        if (this.itemCounts[0] < 0) {
            this.itemCounts[0] = 0;
            this.goldText = this.itemCounts[0] + "G";
        }
    }

    final void setMapName(final String name) {
        this.map.name = name;
    }

    static void setActorName(final byte b, final String name) {
        final Actor byId;
        if ((byId = Actor.findById(b)) != null) {
            byId.name = name;
        }
    }

    /**
     * Moves the member to the recruit cache with its sprites dropped, clears its place and slides
     * later members forward so positions stay packed. A message then reports the leaving member by
     * name.
     */
    final void removeMember(final byte b) {
        for (int i = 0; i < this.partySize; ++i) {
            if (this.partyIds[i] == b) {
                this.party[i].sprites = null;
                this.party[i].sprite = null;
                if (this.recruitable == null) {
                    this.recruitable = new Hashtable();
                }
                this.recruitable.put(new Byte(b), this.party[i]);
                final String name = this.party[i].name;
                this.party[i] = null;
                this.partyIds[i] = -127;
                this.partySize--;
                int target = i;
                for (int j = i + 1; j < this.partySize + 1 && this.party[j] != null; ++j) {
                    this.party[target] = this.party[j];
                    this.partyIds[target] = this.partyIds[j];
                    this.party[j] = null;
                    this.partyIds[j] = -127;
                    target++;
                }
                this.askChoice(name + "\u79bb\u5f00\u4e86\u961f\u4f0d!", (byte) 0, (byte) (-1), true, true, true);
            }
        }
    }

    /**
     * Splits options on '#' into menu entries with ids from base+1 upward, shows the prompt as
     * each entry's hint, and stores the chosen id in the variable. Two options separated by one
     * '#' with base 10 give ids 11 and 12.
     */
    final void showChoice(final byte variable, final byte base, final String prompt, final String options) {
        int count = 1;
        final Vector vector = new Vector();
        int start = 0;
        for (int i = 0; i < options.length(); ++i) {
            if (options.charAt(i) == '#') {
                count++;
                vector.addElement(options.substring(start, i));
                start = i + 1;
            }
        }
        if (count == 1) {
            vector.addElement(options);
        } else {
            vector.addElement(options.substring(start, options.length()));
        }
        final String[] labels = new String[count];
        final byte[] ids = new byte[count];
        for (int i = 0; i < count; ++i) {
            labels[i] = (String) vector.elementAt(i);
            ids[i] = (byte) (base + 1 + i);
        }
        final ListMenu listMenu = new ListMenu(this.screenWidth, count, null, labels, null, ids, this.display, null, null);
        listMenu.setKeys((byte) 0, (byte) (-1));
        listMenu.setPosition(ListMenu.startX, ListMenu.startY);
        listMenu.setSize(ListMenu.menuWidth, listMenu.getHeight2());
        final String[] hints = new String[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            hints[i] = prompt;
        }
        this.variables[variable] = ListMenu.selectWithPopup(true, listMenu, hints, this.display, this);
    }

    /**
     * Stores base+2 when the gold covers the cost and base+1 otherwise.
     */
    final void checkGold(final short cost, final byte variable, final byte base) {
        if (this.itemCounts[0] >= cost) {
            this.variables[variable] = (byte) (base + 2);
            return;
        }
        this.variables[variable] = (byte) (base + 1);
    }

    /**
     * Shows the end message, then restores the saved map through reloadMap.
     */
    final void endBattle() {
        this.askChoice("\u6218\u6597\u7ed3\u675f", (byte) 0, (byte) (-1), true, true, true);
        this.reloadMap();
    }

    /**
     * change 1 teaches and -1 removes the skill for the party member with that id. Other values,
     * or an id not in the party, do nothing.
     */
    final void setMemberSkill(final byte memberId, final byte skillId, final byte change) {
        DefenseCard member = null;
        for (int i = 0; i < this.partySize; ++i) {
            if (this.party[i].id == memberId) {
                member = this.party[i];
                break;
            }
        }
        if (member == null) {
            return;
        }
        if (change == 1) {
            member.learnSkill(skillId);
            return;
        }
        if (change == -1) {
            member.forgetSkill(skillId);
        }
    }

    /**
     * Stores a value from 1 to range: range 6 gives 1 to 6.
     */
    final void randomizeVariable(final byte variable, final byte range) {
        final Random random = new Random();
        final int value = Math.abs(random.nextInt() % range) + 1;
        this.variables[variable] = (byte) value;
    }

    /**
     * Opens the save slot list through the same code the system menu uses.
     */
    public final void openSaveMenu() {
        this.onMenuSelect((byte) 4);
    }

    /**
     * The finished flag is raised only for the duration of showText and lowered afterwards.
     */
    public final void showTip(final String s) {
        GameScreen.textFinished = true;
        this.display.showText(s, 40L);
        GameScreen.textFinished = false;
    }

    /**
     * Hides the scene before queuing scene 1, so only the overlay draws until the switch.
     */
    public final void returnToTitle() {
        this.setTransition(false);
        this.display.queueScene((byte) 1);
    }

    /**
     * Grants up to levels levels without battle, stopping at 50. Exp is set to the current
     * threshold first, then each level applies its growth record and teaches its skill.
     */
    public final void levelUpMember(final byte b, final byte levels) {
        final Actor member;
        if ((member = this.findPartyMember(b)) != null) {
            for (int i = 0; i < levels; ++i) {
                if (member.level < 50) {
                    member.exp = (short) member.getNextExp();
                    member.level++;
                    final byte[] record = this.readLevelRecord(b, member.level);
                    member.applyStatBonus(record);
                    final byte skill;
                    if ((skill = record[record.length - 1]) != 0) {
                        member.learnSkill(skill);
                    }
                }
            }
        }
    }

    /**
     * Turns a found path to (x, y) into a queue of direction steps on the actor, sets its step and
     * final facing, marks it scripted and adds it to effectQueue. runScriptedMoves then plays
     * every queued move together.
     */
    final void queueScriptedMove(final byte actorId, final byte x, final byte y, final byte finalDir, final byte speed) {
        final Actor actor;
        if ((actor = Actor.findById(actorId)) == null) {
            return;
        }
        final Vector path = this.map.findPath(actor.col, actor.row, x, y);
        final int size = path.size();
        int stepX = actor.col;
        int stepY = actor.row;
        actor.scripted = true;
        actor.step = speed;
        actor.pendingDir = finalDir;
        for (int i = 0; i < size; ++i) {
            final byte[] step;
            // Path entries equal to the previous cell add no step.
            if ((step = (byte[]) path.elementAt(i))[0] != stepX || step[1] != stepY) {
                final int direction = directionTo((byte) stepX, (byte) stepY, step[0], step[1]);
                actor.moveQueue.push(new Byte((byte) direction));
                stepX = step[0];
                stepY = step[1];
            }
        }
        if (this.effectQueue == null) {
            this.effectQueue = new Vector();
        }
        this.effectQueue.addElement(actor);
    }

    /**
     * Runs frames until no queued actor is still scripted, then resets their steps to the
     * configured walk step and empties the queue. It expects at least one queued actor, since the
     * cleanup reads the queue.
     */
    final void runScriptedMoves() {
        this.runningScriptedMoves = true;
        while (true) {
            boolean done = true;
            if (this.effectQueue != null) {
                for (int i = 0; i < this.effectQueue.size(); ++i) {
                    if (((Actor) this.effectQueue.elementAt(i)).scripted) {
                        done = false;
                        break;
                    }
                }
            }
            if (done) {
                break;
            }
            sleep(17L);
            ((Actor) this.effectQueue.elementAt(0)).advance();
            Actor.updateAll();
            this.paint(this.graphics);
            this.display.flushGraphics();
        }
        for (int i = 0; i < this.effectQueue.size(); ++i) {
            ((Actor) this.effectQueue.elementAt(i)).step = GameCanvas2.config[4];
        }
        this.effectQueue.removeAllElements();
        this.effectQueue = null;
        this.runningScriptedMoves = false;
    }

    /**
     * Moves a registered actor to a cell and updates its pixel position; an absent actor is
     * ignored.
     */
    static void placeActor(final byte b, final byte x, final byte y) {
        final Actor actor;
        if ((actor = Actor.findById(b)) != null) {
            Actor.moveTo(actor, x, y);
            actor.updatePosition();
        }
    }

    /**
     * Takes the graphics context again and sets the screen to wait for a key; it acts only after
     * pause.
     */
    public final void resume() {
        if (!this.paused) {
            return;
        }
        this.graphics = this.display.getGraphics();
        GameScreen.waitingForKey = true;
        this.paused = false;
    }

    /**
     * Stops music without error reporting and remembers the paused state.
     */
    public final void pause() {
        if (this.paused) {
            return;
        }
        MidiPlayer.stopQuietly();
        this.paused = true;
    }

    /**
     * Clears the key wait and replays music when the sound bit is set.
     */
    public final void onShow() {
        GameScreen.waitingForKey = false;
        if ((GameCanvas2.config[0] & 0x1) != 0x0) {
            MidiPlayer.replay();
        }
    }
}
