/*
 * Actor is the shared base for every character on the tile map and in battle. Static state links
 * them all: a Hashtable maps ids to actors, actorIds keeps a packed id list with its count in slot
 * 0, and grid holds, for each tile, a chain of the actors standing there, joined through next.
 * Each tick, updateAll dispatches on the state byte. Walking (state 10) moves pixels and relinks
 * the grid through moveTo, and wandering actors take directions from moveQueue. In battle,
 * enterBattle swaps in the battle frame set and updateEffects fills turnGauge by agility and
 * applies damage-over-time. setWorld and initMap must run before any actor is registered, moved or
 * painted, because those paths read the static world, map, grid and walkable tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {
    static final String[] labels = { "朱由德", "祁西琪", "林乐凤", "剑仙" };

    /**
     * Remaining lifetime in ms of the current status overlay. applyStatus copies it from the buff,
     * updateEffects subtracts 1000 for each elapsed second, and paint or updateAll calls
     * clearStatus once it reaches 0 or below.
     */
    private long statusMillis = 20000L;
    /**
     * Pixels moved per tick while walking, read from GameCanvas2.config[4] when the actor is
     * built; up and left moves reach MapView.tileWidth exactly only if the tile width is a
     * multiple of it.
     */
    int step = GameCanvas2.config[4];

    /**
     * Maps Integer(id) to Actor; created by initMap and set to null by clearAll, so nothing may be
     * registered between clearAll and the next initMap.
     */
    static Hashtable actors = null;
    /**
     * Slot 0 holds the registered count and slots 1..count hold ids in registration order. With 60
     * slots, at most 59 actors fit. updateAll, updateEffects, findById and unregister all walk
     * this list instead of the Hashtable.
     */
    static Integer[] actorIds = new Integer[60];
    private static GameCanvas2 world = null;
    /**
     * The MapView tile table indexed [row][col]; canMoveTo treats any negative entry as blocked.
     */
    private static byte[][] walkable;
    private static int mapCols;
    private static int mapRows;
    /**
     * Indexed [row][col]; each non-null cell is the head of a singly linked chain of the actors on
     * that tile, extended with appendToChain and trimmed with removeFromChain.
     */
    static Actor[][] grid = null;
    private static MapView map = null;

    String name;
    int id;
    int col;
    /**
     * targetCol/targetRow record the spawn tile (or the tile loaded by readFields) and anchor the
     * 5-tile wandering radius in updateAll.
     */
    int targetCol;
    int row;
    int targetRow;
    /**
     * Pixels travelled toward the next tile; updateMove returns the actor to state 0 and zeroes
     * this once it reaches MapView.tileWidth.
     */
    int moveProgress;
    /**
     * Codes used here: 0 standing, 10 walking, 20 turn ready, 30 action frames, 40 after action,
     * 50 hit frames, 60 down, 70 celebrating; updateAll also checks 1 to 4 against status expiry.
     */
    byte state;
    /**
     * 0 up, 1 down, 2 left, 3 right, judged by the row and column changes in handleInput. Values
     * above 3 come only from setSpriteVariant, and paint reverts them after the last frame unless
     * lockedDir is set.
     */
    int dir;
    private int savedDir;
    /**
     * Team 0 gets equipment bonuses, HUD texts, the "r" battle frames and the face-before-walking
     * rule. Team 1 actors can be talked to and wander while active.
     */
    byte team;
    /**
     * Next actor on the same grid tile; it is set to null whenever an actor is relinked, so it
     * never drags the rest of an old chain along.
     */
    Actor next = null;
    /**
     * Queue of Byte entries: 0..3 is one tile step in that direction, and -1 means the following
     * entry is a wait count for waitTicks.
     */
    ObjectQueue moveQueue = null;
    int width;
    int height;
    /**
     * accX/accY hold how far the actor has drifted from the camera centre on each axis, in pixels.
     * They grow when the map cannot scroll further, and handleInput must bring them back to 0
     * before the camera scrolls that way again.
     */
    int accX;
    int accY;
    /**
     * On the map: entries 4..7 hold "r<id>_0..3" (shown when facing or standing) and entries 0..3
     * hold "r<id>_4..7" (shown when walking). In battle, enterBattle replaces the array with 3 or
     * 2 entries.
     */
    Sprite[] sprites = null;
    Sprite sprite = null;
    /**
     * -1 means no sprites are loaded at construction. -2 leaves the sprite array empty, lets
     * others walk onto the tile (canMoveTo) and hides the actor from talking.
     */
    byte spriteId;
    byte speedLevel;
    /**
     * For team 1, gates random wandering in updateAll; talking saves this value and clears it so
     * the NPC stops while spoken to.
     */
    boolean active = true;
    byte rank;
    byte level;
    short baseMaxHp;
    short hp;
    short baseMaxMp;
    short mp;
    short baseAttack;
    short baseDefense;
    short baseMagicAttack;
    short baseLuck;
    private short baseStrength;
    private short baseConstitution;
    short baseAgility;
    private short baseIntellect;
    short exp;
    /**
     * Up to 10 learned skill codes packed from index 0, with 0 meaning an empty slot; readFields
     * always allocates 10.
     */
    byte[] skills;
    /**
     * Eight per-group flags (0 or 1) indexed by skill group; learnSkill and forgetSkill write
     * entries 1..7, and the stat getters and calcFreeSlots read them.
     */
    byte[] skillLevels;
    /**
     * Compared with the type entries of world.killCounts when a damage-over-time tick knocks this
     * actor out.
     */
    byte monsterType;

    private Sprite emote = null;
    private Sprite effect = null;
    private Sprite bubble = null;
    /**
     * Shared clock for the emote lifetime and the status overlay: setEmote and applyStatus both
     * reset it, and updateEffects uses it to count whole seconds of statusMillis.
     */
    private long lastTickMillis;
    private long bubbleMillis;
    /**
     * Active status code, 0 for none. Codes 1..4 load the built-in overlays ef100..ef103, and
     * other codes use the buff's own animation. Only code 1 deals tickDamage each time the gauge
     * fills.
     */
    byte buffType;
    boolean enabled = true;
    int pixelX;
    int pixelY;
    /**
     * Battle turn meter: it grows by gaugeStep per updateEffects pass and is pinned at 1001 once
     * full.
     */
    short turnGauge;
    /**
     * Battle damage tally for team 0: showHit adds half of each hit, at least 20, and being
     * knocked out clears it.
     */
    private short pendingDamage;
    String hpText;
    String mpText;
    static boolean paused;
    byte skin = 0;
    private byte lastSkin = 0;
    /**
     * Damage per status-1 tick; it starts at 10 and is replaced by buff.power when that is
     * nonzero.
     */
    private short tickDamage = 10;
    Actor talkTarget = null;
    private static int idSeed = 0;
    /**
     * hpBarWidth/mpBarWidth are bar lengths in pixels on a 55-pixel scale, set by updateTexts.
     */
    short hpBarWidth;
    short mpBarWidth;
    /**
     * The agility used for gauge filling, cached on the first pass. A damage-over-time tick resets
     * it to 0 so the next fill reads getAgility again.
     */
    private short gaugeStep = 0;
    private int waitTicks;
    /**
     * Set while paused; frozen actors skip updateIdle in state 0 and only cycle frames through
     * advanceAnim.
     */
    boolean frozen;
    /**
     * Scripted actors follow moveQueue without collision checks. When the queue empties they turn
     * to pendingDir and drop this flag.
     */
    boolean scripted;
    int pendingDir;
    static Random rng = new Random();
    /**
     * Frame clocks: 90 ms steps for walking and one-shot animations (advanceFrame), 260 ms steps
     * for looping ones (advanceAnim).
     */
    private long lastFrameTime;
    private long lastRepeatTime;
    private boolean lockedDir = false;
    ItemTemplate buff;
    private boolean showingImpact;
    /**
     * Pixels the damage, heal or miss text has risen; paint adds 5 per frame.
     */
    private int popupOffset;
    private String popupText;
    boolean showingPopup;
    boolean showingMiss;
    private Image popupImage = null;
    private int drawOffsetX;
    private int drawOffsetY;
    /**
     * The actor currently being processed by updateAll or updateEffects.
     */
    private static Actor current = null;

    protected Actor(DataInputStream ds, byte spriteId, boolean preloaded) throws IOException {
        // Defaults for dir and team are set before loadExtra, so the subclass reader can override
        // them. Because loadExtra runs inside this super constructor, any subclass field
        // initializers run afterwards and would overwrite values it assigned.
        this.moveQueue = new ObjectQueue();
        this.dir = 1;
        this.team = 0;
        this.loadExtra(ds);
        if (this.spriteId != -1) {
            this.initSprites(preloaded);
        }
    }

    protected Actor(int id, String name, byte spriteId, byte col, byte row, byte dir, byte team, boolean preloaded) {
        this.moveQueue = new ObjectQueue();
        this.id = id;
        this.name = name;
        this.spriteId = spriteId;
        this.col = col;
        this.row = row;
        this.dir = dir;
        this.team = team;
        // The spawn tile becomes the wandering anchor.
        this.targetCol = col;
        this.targetRow = row;
        if (spriteId != -1) {
            this.initSprites(preloaded);
        }
    }

    /**
     * Subclasses read their serialized fields here, spriteId included, before the base constructor
     * decides whether to load sprites.
     */
    abstract void loadExtra(DataInputStream ds) throws IOException;

    final void setEmote(Sprite sprite) {
        this.emote = sprite;
        // Resets the clock shared with status ticking; paint drops the emote 2 s after this.
        this.lastTickMillis = System.currentTimeMillis();
    }

    final void setBubble(Sprite sprite) {
        this.bubble = sprite;
        this.bubbleMillis = System.currentTimeMillis();
    }

    /**
     * Loads the eight map frame sets only when preloaded is true and no sprite is set yet;
     * otherwise sprites keep their current value and applySpriteState works with whatever is
     * there. Frames "r<id>_0..3" go to entries 4..7 and "_4..7" go to entries 0..3, so
     * changeSprite (which prefers dir+4) shows the first group and startWalking shows the second.
     */
    private void initSprites(boolean preloaded) {
        if (preloaded && this.sprite == null) {
            this.sprites = new Sprite[8];
            if (this.spriteId != -2) {
                Sprite.load("r" + this.spriteId, null, true, this.skin);
                this.sprites[4] = Sprite.copyOrGet("r" + this.spriteId + "_" + 0, true);
                this.sprites[5] = Sprite.copyOrGet("r" + this.spriteId + "_" + 1, true);
                this.sprites[6] = Sprite.copyOrGet("r" + this.spriteId + "_" + 2, true);
                this.sprites[7] = Sprite.copyOrGet("r" + this.spriteId + "_" + 3, true);
                this.sprites[0] = Sprite.copyOrGet("r" + this.spriteId + "_" + 4, true);
                this.sprites[1] = Sprite.copyOrGet("r" + this.spriteId + "_" + 5, true);
                this.sprites[2] = Sprite.copyOrGet("r" + this.spriteId + "_" + 6, true);
                this.sprites[3] = Sprite.copyOrGet("r" + this.spriteId + "_" + 7, true);
            }
        }
        this.applySpriteState();
    }

    /**
     * Rebuilds the map frames unconditionally. When skin differs from the skin last applied, both
     * cache entries for "r<id>" are evicted so Sprite.load decodes the sheet again with the new
     * skin instead of returning the cached one.
     */
    final void refreshSprite() {
        this.sprites = new Sprite[8];
        if (this.spriteId != -2) {
            if (this.lastSkin != this.skin) {
                Sprite.spriteCache.remove("r" + this.spriteId);
                Sprite.spriteStore.remove("r" + this.spriteId);
            }
            Sprite.load("r" + this.spriteId, null, true, this.skin);
            this.sprites[4] = Sprite.copyOrGet("r" + this.spriteId + "_" + 0, true);
            this.sprites[5] = Sprite.copyOrGet("r" + this.spriteId + "_" + 1, true);
            this.sprites[6] = Sprite.copyOrGet("r" + this.spriteId + "_" + 2, true);
            this.sprites[7] = Sprite.copyOrGet("r" + this.spriteId + "_" + 3, true);
            this.sprites[0] = Sprite.copyOrGet("r" + this.spriteId + "_" + 4, true);
            this.sprites[1] = Sprite.copyOrGet("r" + this.spriteId + "_" + 5, true);
            this.sprites[2] = Sprite.copyOrGet("r" + this.spriteId + "_" + 6, true);
            this.sprites[3] = Sprite.copyOrGet("r" + this.spriteId + "_" + 7, true);
        }
        this.applySpriteState();
        // Recorded after loading so the next call evicts the cache only if the skin changes again.
        this.lastSkin = this.skin;
    }

    /**
     * Switches to the battle frame set. Team 0 takes frames 8, 9 and 11 of its "r" sheet; other
     * teams take frames 0 and 4 of an "m" sheet with skin 0. Index 0 is then the idle frame and
     * index 1 the action frame used by startAction.
     */
    final void enterBattle() {
        if (this.team == 0) {
            Sprite.load("r" + this.spriteId, null, false, this.skin);
            this.sprites = new Sprite[3];
            this.sprites[0] = Sprite.copyOrGet("r" + this.spriteId + "_" + 8, true);
            this.sprites[1] = Sprite.copyOrGet("r" + this.spriteId + "_" + 9, true);
            this.sprites[2] = Sprite.copyOrGet("r" + this.spriteId + "_" + 11, true);
        } else {
            Sprite.load("m" + this.spriteId, null, false, (byte) 0);
            this.sprites = new Sprite[2];
            this.sprites[0] = Sprite.copyOrGet("m" + this.spriteId + "_" + 0, true);
            this.sprites[1] = Sprite.copyOrGet("m" + this.spriteId + "_" + 4, true);
        }
    }

    /**
     * Level-up growth, applied only while level is 50 or less; stats[0] is ignored. Each point of
     * stats[2] adds 8 max HP and 1 defence, each point of stats[3] adds 6 max MP, 3 magic attack
     * and 1 luck, and each point of stats[1] adds 3 attack. For example, {0,2,1,3,0} gives +8 HP,
     * +18 MP, +6 attack, +1 defence, +9 magic and +3 luck. HP and MP are then refilled to the new
     * maxima, equipment included.
     */
    final void applyStatBonus(byte[] stats) {
        if (this.level <= 50) {
            this.baseStrength += stats[1];
            this.baseConstitution += stats[2];
            this.baseIntellect += stats[3];
            this.baseAgility += (short) stats[4];
            this.baseMaxHp += (short) (stats[2] << 3);
            this.hp = this.getMaxHp();
            this.baseMaxMp += (short) (stats[3] * 6);
            this.mp = this.getMaxMp();
            this.baseAttack += (short) (stats[1] * 3);
            this.baseDefense += (short) stats[2];
            this.baseMagicAttack += stats[3] * 3;
            this.baseLuck += (short) stats[3];
        }
    }

    /**
     * Equals 3*level^2 + 12*level: level 1 needs 15, and level 10 needs (30+7)*10 + 50 = 420.
     */
    final int getNextExp() {
        return (3 * this.level + 7) * this.level + 5 * this.level;
    }

    /**
     * Starts from level, subtracts 2 for each flag set in groups 1, 2, 6 and 7 and 3 for each flag
     * set in groups 3, 4 and 5, and floors the result at 0. For example, level 10 with groups 1
     * and 3 set gives 10 - 2 - 3 = 5.
     */
    final int calcFreeSlots() {
        int i = 0;
        i += this.skillLevels[1];
        i += this.skillLevels[7];
        i += this.skillLevels[2];
        i += this.skillLevels[6];
        int i2 = 0;
        i2 += this.skillLevels[3];
        i2 += this.skillLevels[4];
        i2 += this.skillLevels[5];
        return this.level - (i << 1) - i2 * 3 > 0 ? this.level - (i << 1) - i2 * 3 : 0;
    }

    /**
     * Points sprite at the walking set for dir, then lets changeSprite switch to the standing set
     * dir+4 when it exists. It also resets size to one tile, state to 0 and next to null, so it
     * must run before the actor is linked into a grid chain.
     */
    private void applySpriteState() {
        if (this.sprites != null) {
            this.sprite = this.sprites[this.dir];
            this.sprite.active = false;
            this.changeSprite(this.dir);
            this.sprite.setFrame((byte) 0);
        }
        if (this.sprite != null) {
            this.updatePosition();
        }
        this.state = 0;
        this.width = MapView.tileWidth;
        this.height = MapView.tileHeight;
        this.next = null;
    }

    /**
     * Stores the code in the first empty slot and raises the flag of that code's group; each group
     * is matched by four codes, for example 2, 9, 20 and 27 for group 1. Codes of 0 or below are
     * ignored, a full list leaves everything unchanged, and a code already present is stored
     * again.
     */
    final void learnSkill(byte itemCode) {
        if (itemCode <= 0) return;
        for (int i = 0; i < this.skills.length; i++) {
            if (this.skills[i] == 0) {
                this.skills[i] = itemCode;
                if (itemCode != 2 && itemCode != 9 && itemCode != 20 && itemCode != 27) {
                    if (itemCode == 4 || itemCode == 14 || itemCode == 22 || itemCode == 29) {
                        this.skillLevels[2] = 1; return;
                    }
                    if (itemCode == 6 || itemCode == 16 || itemCode == 24 || itemCode == 31) {
                        this.skillLevels[3] = 1; return;
                    }
                    if (itemCode == 8 || itemCode == 18 || itemCode == 26 || itemCode == 33) {
                        this.skillLevels[4] = 1; return;
                    }
                    if (itemCode == 7 || itemCode == 17 || itemCode == 25 || itemCode == 32) {
                        this.skillLevels[5] = 1; return;
                    }
                    if (itemCode == 5 || itemCode == 15 || itemCode == 23 || itemCode == 30) {
                        this.skillLevels[6] = 1; return;
                    }
                    if (itemCode == 3 || itemCode == 10 || itemCode == 21 || itemCode == 28) {
                        this.skillLevels[7] = 1; return;
                    }
                    return;
                }
                this.skillLevels[1] = 1;
                return;
            }
        }
    }

    /**
     * Removes the first slot holding the code by shifting later slots left and zeroing the last,
     * then lowers the flag of that code's group; if the code is not found, nothing changes.
     */
    final void forgetSkill(byte itemCode) {
        for (int i = 0; i < this.skills.length; i++) {
            if (this.skills[i] == itemCode) {
                for (int j = i; j < this.skills.length - 1; j++) {
                    this.skills[j] = this.skills[j + 1];
                }
                this.skills[this.skills.length - 1] = 0;
                if (itemCode != 2 && itemCode != 9 && itemCode != 20 && itemCode != 27) {
                    if (itemCode == 4 || itemCode == 14 || itemCode == 22 || itemCode == 29) {
                        this.skillLevels[2] = 0; return;
                    }
                    if (itemCode == 6 || itemCode == 16 || itemCode == 24 || itemCode == 31) {
                        this.skillLevels[3] = 0; return;
                    }
                    if (itemCode == 8 || itemCode == 18 || itemCode == 26 || itemCode == 33) {
                        this.skillLevels[4] = 0; return;
                    }
                    if (itemCode == 7 || itemCode == 17 || itemCode == 25 || itemCode == 32) {
                        this.skillLevels[5] = 0; return;
                    }
                    if (itemCode == 5 || itemCode == 15 || itemCode == 23 || itemCode == 30) {
                        this.skillLevels[6] = 0; return;
                    }
                    if (itemCode == 3 || itemCode == 10 || itemCode == 21 || itemCode == 28) {
                        this.skillLevels[7] = 0;
                    }
                    return;
                }
                this.skillLevels[1] = 0;
                return;
            }
        }
    }

    final void updatePosition() {
        // Rebuilds the world pixel position from the tile, for example col 3 with 16-pixel tiles
        // gives x = 48; this discards any part-way walking offset.
        this.pixelX = this.col * MapView.tileWidth;
        this.pixelY = this.row * MapView.tileHeight;
    }

    /**
     * Recurses to the tail of the chain so that earlier occupants keep being drawn first.
     */
    private void appendToChain(Actor a) {
        if (this.next != null) {
            this.next.appendToChain(a);
        } else {
            this.next = a;
        }
    }

    /**
     * Returns the head of the chain starting at a once b is cut out: if a is b, b's successor
     * becomes the new head; otherwise a stays and its tail is rebuilt. The receiver is only a host
     * for the recursion.
     */
    private Actor removeFromChain(Actor a, Actor b) {
        if (a != b) {
            a.next = this.removeFromChain(a.next, b);
            return a;
        }
        return b.next;
    }

    final void resetTurn() {
        this.turnGauge = 0;
        this.state = 0;
    }

    /**
     * Keys are bit values: 1 up, 2 down, 4 left, 8 right, 16 act. Team 0 must already face a
     * direction before a press walks that way, so the first press in a new direction only turns
     * the actor; other teams walk immediately. The camera scrolls only when the map allows it and
     * the drift on that axis is not on the opposite side. Otherwise the actor drifts from centre.
     * For example, at the top edge each up step makes accY 1 step more negative, and down presses
     * must return accY to 0 before scrolling resumes.
     */
    final void handleInput(int key) {
        if (key == 1) {
            if ((this.team != 0 && this.canMoveTo(0)) || (this.dir == 0 && this.canMoveTo(0))) {
                this.startWalking(0);
                int ny = world.cameraY - this.step;
                if (map.canMoveY(ny) && this.accY <= 0) {
                    map.scrollTo(world.cameraX, ny);
                } else {
                    this.accY -= this.step;
                }
            } else {
                this.changeSprite(0);
            }
        } else if (key == 2) {
            if ((this.team != 0 && this.canMoveTo(1)) || (this.dir == 1 && this.canMoveTo(1))) {
                this.startWalking(1);
                int ny = world.cameraY + this.step;
                if (map.canMoveY(ny) && this.accY >= 0) {
                    map.scrollTo(world.cameraX, ny);
                } else {
                    this.accY += this.step;
                }
            } else {
                this.changeSprite(1);
            }
        } else if (key == 4) {
            if ((this.team != 0 && this.canMoveTo(2)) || (this.dir == 2 && this.canMoveTo(2))) {
                this.startWalking(2);
                int nx = world.cameraX - this.step;
                if (map.canMoveX(nx) && this.accX <= 0) {
                    map.scrollTo(nx, world.cameraY);
                } else {
                    this.accX -= this.step;
                }
            } else {
                this.changeSprite(2);
            }
        } else if (key == 8) {
            if ((this.team != 0 && this.canMoveTo(3)) || (this.dir == 3 && this.canMoveTo(3))) {
                this.startWalking(3);
                int nx = world.cameraX + this.step;
                if (map.canMoveX(nx) && this.accX >= 0) {
                    map.scrollTo(nx, world.cameraY);
                } else {
                    this.accX += this.step;
                }
            } else {
                this.changeSprite(3);
            }
        } else if (key == 16) {
            // The act key looks at the neighbouring tile in the facing direction; the up and left
            // cases stop at -1 and the down and right cases stop at map.rows or map.cols.
            int col = this.col;
            int row = this.row;
            Actor target = null;
            switch (this.dir) {
                case 0:
                    row--;
                    if (row >= 0) {
                        target = grid[row][col];
                    }
                    break;
                case 1:
                    row++;
                    if (row != map.rows) {
                        target = grid[row][col];
                    }
                    break;
                case 2:
                    col--;
                    if (col >= 0) {
                        target = grid[row][col];
                    }
                    break;
                case 3:
                    col++;
                    if (col != map.cols) {
                        target = grid[row][col];
                    }
                    break;
            }
            if (target != null) {
                Actor npc = null;
                // Takes the first team-1 occupant of that tile that has sprites, skipping hidden
                // (-2) ones.
                for (; target != null && npc == null; target = target.next) {
                    if (target.team == 1 && target.spriteId != -2) {
                        npc = target;
                    }
                }
                if (npc != null) {
                    this.talkTarget = npc;
                    AttackCard c = (AttackCard) this.talkTarget;
                    int cardDir = this.dir;
                    // An enabled NPC has its facing, frame, active flag and state saved, is turned
                    // to face the player (the opposite direction) and is stopped so it cannot
                    // wander away during the conversation.
                    if (c.enabled) {
                        int newDir = 0;
                        switch (cardDir) {
                            case 0:
                                newDir = 1;
                                break;
                            case 1:
                                newDir = 0;
                                break;
                            case 2:
                                newDir = 3;
                                break;
                            case 3:
                                newDir = 2;
                                break;
                        }
                        c.dirBeforeTalk = c.dir;
                        c.frameBeforeTalk = c.sprite.getFrame();
                        c.currentFrameBeforeTalk = c.sprite.currentFrame;
                        c.activeBeforeTalk = c.active;
                        c.stateBeforeTalk = c.state;
                        c.changeSprite(newDir);
                        c.active = false;
                        c.state = 0;
                    }
                    // LoadProgress.setState(1) is reached both after finding an NPC and when the
                    // tile is empty; a tile with occupants but no eligible NPC skips it.
                    LoadProgress.setState((byte) 1);
                }
            } else {
                LoadProgress.setState((byte) 1);
            }
            // Clearing the key state stops the same action press from being handled again on the
            // next tick.
            GameScreen.clearKeyState();
        }
    }

    /**
     * Applies the same camera-or-drift step as handleInput for the current facing without starting
     * a walk, for moves driven elsewhere.
     */
    final void advance() {
        int oldStep = this.step;
        if (this.dir == 0) {
            int ny = world.cameraY - this.step;
            if (map.canMoveY(ny) && this.accY <= 0) {
                map.scrollTo(world.cameraX, ny);
            } else {
                this.accY -= this.step;
            }
        } else if (this.dir == 1) {
            int ny = world.cameraY + this.step;
            if (map.canMoveY(ny) && this.accY >= 0) {
                map.scrollTo(world.cameraX, ny);
            } else {
                this.accY += this.step;
            }
        } else if (this.dir == 2) {
            int nx = world.cameraX - this.step;
            if (map.canMoveX(nx) && this.accX <= 0) {
                map.scrollTo(nx, world.cameraY);
            } else {
                this.accX -= this.step;
            }
        } else if (this.dir == 3) {
            int nx = world.cameraX + this.step;
            if (map.canMoveX(nx) && this.accX >= 0) {
                map.scrollTo(nx, world.cameraY);
            } else {
                this.accX += this.step;
            }
        }
        this.step = oldStep;
    }

    /**
     * Only team 0 gets HUD strings. The bar width is hp*55/maxHp in integer steps, for example hp
     * 30 and max 120 give 1650000/120/1000 = 13 pixels. Max HP and max MP must be nonzero or the
     * division throws.
     */
    final void updateTexts() {
        if (this.team == 0) {
            short maxHp = this.getMaxHp();
            short maxMp = this.getMaxMp();
            this.hpText = new StringBuffer().append(this.hp).append("/").append(maxHp).toString();
            this.mpText = new StringBuffer().append(this.mp).append("/").append(maxMp).toString();
            this.hpBarWidth = (short) (55 * this.hp * 1000 / maxHp / 1000);
            this.mpBarWidth = (short) (55 * this.mp * 1000 / maxMp / 1000);
        }
    }

    /**
     * Base max HP plus the HP bonus of the three equipment slots 0..2 (team 0 only). For id 1 it
     * adds baseMaxHp/20 per flag in group 6, dividing first, so a base of 250 adds 12. The sum is
     * narrowed to short.
     */
    final short getMaxHp() {
        short total = this.baseMaxHp;
        short hpBonus = 0;
        if (this.id == 1) {
            hpBonus = (short) (this.baseMaxHp / 20 * this.skillLevels[6]);
        }
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.getHpBonus();
            if (a != null) total += a.getHpBonus();
            if (b != null) total += b.getHpBonus();
        }
        return (short) (total + hpBonus);
    }

    /**
     * Same slot summing as getMaxHp, with no skill bonus.
     */
    final short getMaxMp() {
        short total = this.baseMaxMp;
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.getMpBonus();
            if (a != null) total += a.getMpBonus();
            if (b != null) total += b.getMpBonus();
        }
        return total;
    }

    /**
     * Base attack plus the attack bonus of equipment slots 0..2, for team 0 only.
     */
    final short getAttack() {
        short total = this.baseAttack;
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.getAttackBonus();
            if (a != null) total += a.getAttackBonus();
            if (b != null) total += b.getAttackBonus();
        }
        return total;
    }

    /**
     * Base magic attack plus the magic bonus of equipment slots 0..2, for team 0 only.
     */
    final short getMagicAttack() {
        short total = this.baseMagicAttack;
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.getMagicAttackBonus();
            if (a != null) total += a.getMagicAttackBonus();
            if (b != null) total += b.getMagicAttackBonus();
        }
        return total;
    }

    /**
     * Id 0 gains baseDefense/20 per flag in group 6 and id 3 gains the same per flag in group 2,
     * for example 60/20*1 = 3, before equipment bonuses are added for team 0.
     */
    final short getDefense() {
        short total = this.baseDefense;
        short bonus = 0;
        if (this.id == 0) {
            bonus = (short) (this.baseDefense / 20 * this.skillLevels[6]);
        } else if (this.id == 3) {
            bonus = (short) (this.baseDefense / 20 * this.skillLevels[2]);
        }
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.getDefenseBonus();
            if (a != null) total += a.getDefenseBonus();
            if (b != null) total += b.getDefenseBonus();
        }
        return (short) (total + bonus);
    }

    /**
     * The attribute getters below read the item's raw fields instead of bonus methods, summing the
     * same three equipment slots.
     */
    final short getIntellect() {
        short total = this.baseIntellect;
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.intellect;
            if (a != null) total += a.intellect;
            if (b != null) total += b.intellect;
        }
        return total;
    }

    final short getStrength() {
        short total = this.baseStrength;
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.strength;
            if (a != null) total += a.strength;
            if (b != null) total += b.strength;
        }
        return total;
    }

    final short getConstitution() {
        short total = this.baseConstitution;
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.constitution;
            if (a != null) total += a.constitution;
            if (b != null) total += b.constitution;
        }
        return total;
    }

    final short getAgility() {
        short total = this.baseAgility;
        if (this.team == 0) {
            ItemDef w = world.equippedItem(this.id, 0);
            ItemDef a = world.equippedItem(this.id, 1);
            ItemDef b = world.equippedItem(this.id, 2);
            if (w != null) total += w.getAgilityBonus();
            if (a != null) total += a.getAgilityBonus();
            if (b != null) total += b.getAgilityBonus();
        }
        return total;
    }

    /**
     * A step is allowed only inside the map, onto a tile whose walkable value is 0 or more, and
     * when the tile is empty or the head of its chain is a hidden (-2) actor; only the head of the
     * chain is checked. For a direction outside 0..3 the actor's own tile is tested.
     */
    private boolean canMoveTo(int dir) {
        int nx = this.col;
        int ny = this.row;
        if (dir == 0) {
            ny--;
            if (ny < 0) return false;
        } else if (dir == 1) {
            ny++;
            if (ny >= mapRows) return false;
        } else if (dir == 2) {
            nx--;
            if (nx < 0) return false;
        } else if (dir == 3) {
            nx++;
            if (nx >= mapCols) return false;
        }
        return walkable[ny][nx] >= 0 && (grid[ny][nx] == null || grid[ny][nx].spriteId == -2);
    }

    /**
     * State 70 plays sprites[0] once; updateAll returns the actor to state 0 after the last frame.
     */
    final void startCelebrating() {
        this.sprite = this.sprites[0];
        this.state = 70;
    }

    /**
     * Does nothing while already walking, so a held key does not restart the frames. Otherwise it
     * turns if needed, shows the walking set sprites[dir] and leaves frozen mode.
     */
    final void startWalking(int dir) {
        if (this.state != 10) {
            this.state = 10;
            if (this.dir != dir) {
                this.changeSprite(dir);
            }
            this.sprite = this.sprites[this.dir];
            this.sprite.active = false;
            this.frozen = false;
        }
    }

    /**
     * Has no effect on a downed actor (state 60). The result is capped at max HP and floored at 1,
     * so a negative amount can never knock the actor out, and the actual change is returned. For
     * example, hp 90 of 100 healed by 30 gives 100 and returns 10, while hp 50 with -200 gives 1
     * and returns -49.
     */
    final int healHp(int amount) {
        if (this.state == 60) return 0;
        short old = this.hp;
        this.hp += amount;
        short maxHp = this.getMaxHp();
        if (this.hp > maxHp) {
            this.hp = maxHp;
        }
        if (this.hp <= 0) {
            this.hp = 1;
        }
        return this.hp - old;
    }

    /**
     * Unlike healHp there is no lower floor, so a negative amount can leave MP below zero.
     */
    final int healMp(int amount) {
        if (this.state == 60) return 0;
        short old = this.mp;
        this.mp += amount;
        short maxMp = this.getMaxMp();
        if (this.mp > maxMp) {
            this.mp = maxMp;
        }
        return this.mp - old;
    }

    /**
     * Advances step pixels each tick and relinks the grid through moveTo. Up and left moves switch
     * tiles when the full tile width is reached; down and right moves switch on the first tick
     * (progress == step), so the destination tile is already claimed while walking into it. When a
     * DefenseCard finishes a tile it sets world.leaderStepped.
     */
    private void updateMove() {
        this.moveProgress += this.step;
        if (this.dir == 0) {
            this.pixelY -= this.step;
            if (this.moveProgress == MapView.tileWidth) {
                moveTo(this, this.col, this.row - 1);
            }
        } else if (this.dir == 1) {
            this.pixelY += this.step;
            if (this.moveProgress == this.step) {
                moveTo(this, this.col, this.row + 1);
            }
        } else if (this.dir == 2) {
            this.pixelX -= this.step;
            if (this.moveProgress == MapView.tileWidth) {
                moveTo(this, this.col - 1, this.row);
            }
        } else if (this.dir == 3) {
            this.pixelX += this.step;
            if (this.moveProgress == this.step) {
                moveTo(this, this.col + 1, this.row);
            }
        }
        this.advanceFrame();
        // Walking frames loop, so the frame index wraps back to 0 once it passes the last frame.
        if (this.sprite.currentFrame >= this.sprite.frameCount) {
            this.sprite.currentFrame = 0;
        }
        if (this.moveProgress >= MapView.tileWidth) {
            if (this instanceof DefenseCard) {
                world.leaderStepped = true;
            }
            this.state = 0;
            this.moveProgress = 0;
        }
    }

    private void advanceFrame() {
        long now;
        // Advances one frame at most every 90 ms, whatever the tick rate.
        if ((now = System.currentTimeMillis()) - this.lastFrameTime >= 90L) {
            this.lastFrameTime = now;
            this.sprite.currentFrame++;
        }
    }

    private void advanceAnim() {
        long now;
        // Used for looping animations; nextFrame is called at most every 260 ms.
        if ((now = System.currentTimeMillis()) - this.lastRepeatTime >= 260L) {
            this.lastRepeatTime = now;
            this.sprite.nextFrame();
        }
    }

    /**
     * While paused, the actor shows sprites[0] and keeps its direction. Otherwise the direction is
     * stored, and if a sprite is already shown it switches to the standing set dir+4, falling back
     * to the walking set dir, always restarting from frame 0.
     */
    final void changeSprite(int dir) {
        if (paused) {
            this.sprite = this.sprites[0];
        } else {
            this.dir = dir;
            if (this.sprite != null) {
                if (this.sprites[this.dir + 4] != null) {
                    this.sprite = this.sprites[this.dir + 4];
                    this.sprite.active = false;
                    this.sprite.setFrame((byte) 0);
                } else {
                    this.sprite = this.sprites[this.dir];
                    this.sprite.active = false;
                    this.sprite.setFrame((byte) 0);
                }
            }
        }
    }

    /**
     * Plays "r<id>_<variant>" straight from the sprite cache. Without lock, dir stays at the
     * variant and paint restores savedDir once the last frame shows. With lock, dir is restored at
     * once and the variant stays on screen until something else changes the sprite.
     */
    final void setSpriteVariant(int variant, boolean lock) {
        this.lockedDir = lock;
        if (paused) {
            this.sprite = this.sprites[0];
        } else {
            this.savedDir = this.dir;
            this.dir = variant;
            this.sprite = Sprite.copyOrGet("r" + this.spriteId + "_" + this.dir, true);
            if (lock) {
                this.dir = this.savedDir;
            }
        }
    }

    final void startAction(byte type) {
        if (this.team != 0 || type != 5) {
            if (this.team != 0 || type != 2) {
                if (this.team != 2) {
                }
            }
        }
        // State 30 plays sprites[1] once; updateAll then moves to sprites[0] and state 40.
        this.sprite = this.sprites[1];
        this.sprite.setFrame((byte) 0);
        this.state = 30;
    }

    /**
     * Number popups are drawn from world.numberImage1 for HP and numberImage2 for MP, rising from
     * the actor.
     */
    final void showHeal(int amount, boolean isHp) {
        this.popupOffset = 0;
        this.popupText = new StringBuffer().append("").append(amount).toString();
        if (isHp) {
            this.popupImage = world.numberImage1;
        } else {
            this.popupImage = world.numberImage2;
        }
        this.showingPopup = true;
    }

    /**
     * Starts the hit reaction (state 50) from frame 0. On a hit, nonzero damage shows a number
     * and, for team 0, adds max(damage/2, 20) to pendingDamage: 30 damage adds 20 and 100 adds 50.
     * A status-bearing effect is stored as buff and is only applied by applyStatus once the hit
     * frames end. A miss shows the miss marker instead, and effect is not read.
     */
    final void showHit(int damage, ItemTemplate effect, boolean hit) {
        this.sprite = this.sprites[0];
        this.sprite.setFrame((byte) 0);
        this.state = 50;
        if (hit) {
            if (damage != 0) {
                this.popupOffset = 0;
                this.popupText = new StringBuffer().append("").append(damage).toString();
                this.popupImage = world.numberImage1;
                this.showingPopup = true;
                if (this.team == 0) {
                    this.pendingDamage += (damage >> 1 < 20 ? 20 : damage >> 1);
                }
            }
            if (effect.statusEffect != 0) {
                this.buff = effect;
            }
        } else {
            this.sprite = this.sprites[0];
            this.showingMiss = true;
            this.popupOffset = 0;
            this.sprite.setFrame((byte) 0);
        }
    }

    /**
     * Runs when the hit frames end. At 0 HP or below it clears any status, zeroes HP, gauge and
     * pendingDamage and enters state 60; otherwise it returns to state 0. A stored buff takes
     * effect only if the actor is still up and has no current status, so a second buff arriving
     * during a status stays stored but is not applied.
     */
    final void applyStatus() {
        if (this.hp <= 0) {
            if (this.buffType != 0) {
                this.clearStatus();
            }
            this.hp = 0;
            this.turnGauge = 0;
            this.pendingDamage = 0;
            this.updateTexts();
            this.state = 60;
            this.sprite = this.sprites[0];
            this.sprite.setFrame((byte) 0);
        } else {
            if (this.team == 0 && (this.buffType == 2 || this.buffType == 1)) {
                this.sprite = this.sprites[0];
            } else if (this.team == 0 && (this.buffType == 3 || this.buffType == 4)) {
                this.sprite = this.sprites[0];
            } else if (this.team == 0) {
                this.sprite = this.sprites[0];
            } else {
                this.sprite = this.sprites[0];
            }
            this.sprite.setFrame((byte) 0);
            this.state = 0;
        }
        if (this.buff != null && this.buff.statusEffect != 0 && this.state != 60) {
            byte debuffType = this.buff.statusEffect;
            Actor actor = this;
            if (actor.buffType == 0) {
                Hashtable loadedSprites;
                if (debuffType != 60) {
                    actor.buffType = debuffType;
                    // The temporary table only receives the frames unpacked by Sprite.load; the
                    // overlay keeps its own reference, so clearing the table afterwards does not
                    // remove it.
                    loadedSprites = new Hashtable();
                    if (actor.buffType == 1) {
                        Sprite.load("ef100", loadedSprites, false, (byte) 0);
                        actor.effect = (Sprite) loadedSprites.get("ef100_0");
                        if (actor.team == 0) {
                            actor.sprite = actor.sprites[0];
                            actor.sprite.setFrame((byte) 0);
                        }
                        if (actor.buff.power != 0) {
                            actor.tickDamage = actor.buff.power;
                        }
                    } else if (actor.buffType == 2) {
                        Sprite.load("ef101", loadedSprites, false, (byte) 0);
                        actor.effect = (Sprite) loadedSprites.get("ef101_0");
                        if (actor.team == 0) {
                            actor.sprite = actor.sprites[0];
                            actor.sprite.setFrame((byte) 0);
                        }
                    } else if (actor.buffType == 3) {
                        Sprite.load("ef102", loadedSprites, false, (byte) 0);
                        actor.effect = (Sprite) loadedSprites.get("ef102_0");
                        if (actor.team == 0) {
                            actor.sprite = actor.sprites[0];
                            actor.sprite.setFrame((byte) 0);
                        }
                    } else if (actor.buffType == 4) {
                        Sprite.load("ef103", loadedSprites, false, (byte) 0);
                        actor.effect = (Sprite) loadedSprites.get("ef103_0");
                        if (actor.team == 0) {
                            actor.sprite = actor.sprites[0];
                            actor.sprite.setFrame((byte) 0);
                        }
                    } else {
                        actor.buff.startAnimation();
                        actor.effect = actor.buff.animation;
                    }
                    loadedSprites.clear();
                    // Restarts the once-per-second countdown that updateEffects uses and gives the
                    // overlay the buff's duration.
                    actor.lastTickMillis = System.currentTimeMillis();
                    actor.statusMillis = actor.buff.statusMillis;
                }
            }
        }
    }

    /**
     * Returns to idle frames from frame 0 and state 0, leaving any status as it is.
     */
    final void resetIdle() {
        this.sprite = this.sprites[0];
        this.sprite.setFrame((byte) 0);
        this.state = 0;
    }

    /**
     * Stops the buff's own animation before dropping it, and returns team 0 to the idle frame.
     */
    final void clearStatus() {
        this.buffType = 0;
        this.effect = null;
        if (this.buff != null) {
            this.buff.stopAnimation();
            this.buff = null;
        }
        if (this.team == 0) {
            this.sprite = this.sprites[0];
            this.sprite.setFrame((byte) 0);
        }
    }

    /**
     * While paused, the actor freezes on sprites[0] in state 0. Otherwise the standing frame for
     * dir is shown, but only when sprites has an entry at dir+4, so the short battle arrays are
     * left alone.
     */
    final void updateIdle() {
        if (paused) {
            this.sprite = this.sprites[0];
            this.frozen = true;
            this.state = 0;
        } else if (this.sprite != null && this.sprites.length > this.dir + 4) {
            this.sprite = this.sprites[this.dir + 4];
            this.sprite.active = false;
            this.sprite.setFrame((byte) 0);
        }
    }

    /**
     * setScreenX/setScreenY take screen coordinates and store them as world positions by adding
     * the camera offset.
     */
    final void setScreenX(int x) {
        this.pixelX = world.cameraX + x;
    }

    final void setScreenY(int y) {
        this.pixelY = world.cameraY + y;
    }

    /**
     * Field order must stay in step with readFields byte for byte. Position, direction and ids are
     * written as single bytes, so values outside -128..127 come back changed, and the skill arrays
     * must be 10 and 8 long to match the reader.
     */
    final void writeFields(DataOutputStream ds) throws IOException {
        ds.writeByte(this.id);
        ds.writeByte(this.spriteId);
        ds.writeUTF(this.name);
        ds.writeByte(this.level);
        ds.writeByte(this.rank);
        ds.writeShort(this.baseMaxHp);
        ds.writeShort(this.hp);
        ds.writeShort(this.baseMaxMp);
        ds.writeShort(this.mp);
        ds.writeShort(this.baseAttack);
        ds.writeShort(this.baseDefense);
        ds.writeShort(this.baseMagicAttack);
        ds.writeShort(this.baseLuck);
        ds.writeShort(this.baseStrength);
        ds.writeShort(this.baseConstitution);
        ds.writeShort(this.baseAgility);
        ds.writeShort(this.baseIntellect);
        ds.writeShort(this.exp);
        ds.writeByte(this.skin);
        ds.writeByte(this.col);
        ds.writeByte(this.row);
        ds.writeByte(this.dir);
        ds.writeByte(this.speedLevel);
        for (int i = 0; i < this.skills.length; i++) {
            ds.writeByte(this.skills[i]);
        }
        for (int i = 0; i < this.skillLevels.length; i++) {
            ds.writeByte(this.skillLevels[i]);
        }
    }

    final void readFields(DataInputStream ds) throws IOException {
        this.id = ds.readByte();
        this.spriteId = ds.readByte();
        this.name = ds.readUTF();
        this.level = ds.readByte();
        this.rank = ds.readByte();
        this.baseMaxHp = ds.readShort();
        this.hp = ds.readShort();
        this.baseMaxMp = ds.readShort();
        this.mp = ds.readShort();
        this.baseAttack = ds.readShort();
        this.baseDefense = ds.readShort();
        this.baseMagicAttack = ds.readShort();
        this.baseLuck = ds.readShort();
        this.baseStrength = ds.readShort();
        this.baseConstitution = ds.readShort();
        this.baseAgility = ds.readShort();
        this.baseIntellect = ds.readShort();
        this.exp = ds.readShort();
        this.skin = ds.readByte();
        this.col = ds.readByte();
        this.row = ds.readByte();
        this.dir = ds.readByte();
        this.speedLevel = ds.readByte();
        // A loaded position also becomes the wandering anchor.
        this.targetCol = this.col;
        this.targetRow = this.row;
        this.skills = new byte[10];
        for (int i = 0; i < this.skills.length; i++) {
            this.skills[i] = ds.readByte();
        }
        this.skillLevels = new byte[8];
        for (int i = 0; i < this.skillLevels.length; i++) {
            this.skillLevels[i] = ds.readByte();
        }
    }

    /**
     * Marks the actor to draw the shared world.animation at the given screen point until that
     * animation reaches its last frame.
     */
    final void setEffectPos(int x, int y) {
        this.drawOffsetX = x;
        this.drawOffsetY = y;
        this.showingImpact = true;
    }

    /**
     * Paints every actor in this tile's chain, from this one to the tail, converting world pixels
     * to screen by subtracting the camera. The sprite is anchored half a tile right and one
     * tile-width down, and spriteId 30 uses paintFrameCopy. Overlays follow in a fixed order:
     * impact, status, damage, miss, emote and bubble.
     */
    final void paint(Graphics g) {
        Actor a = this;
        while (true) {
            int cx = a.pixelX - world.cameraX;
            int cy = a.pixelY - world.cameraY;
            if (!world.inBattle) {
            }
            if (a.spriteId == 30) {
                a.sprite.paintFrameCopy(cx + MapView.halfTile, cy + MapView.tileWidth, g);
            } else {
                a.sprite.paintFrame(cx + MapView.halfTile, cy + MapView.tileWidth, g);
            }
            // Ends a one-shot variant from setSpriteVariant: on its last frame the saved facing
            // and standing frames return, unless lockedDir was set.
            if (a.dir > 3 && !a.lockedDir && a.sprite.currentFrame == a.sprite.frameCount - 1) {
                a.state = 0;
                a.dir = a.savedDir;
                a.changeSprite(a.dir);
            }
            if (a.showingImpact) {
                world.animation.paintFrame(a.drawOffsetX, a.drawOffsetY, g);
                if (world.animation.currentFrame == world.animation.frameCount - 1) {
                    a.showingImpact = false;
                }
            }
            if (a.effect != null) {
                a.effect.paintFrame(cx + MapView.tileWidth, cy - MapView.tileHeight - MapView.tileHeight, g);
                // An expired status is cleared here during painting. Otherwise the overlay
                // advances only on paints whose elapsed milliseconds since lastTickMillis are a
                // multiple of 10, so its speed depends on paint timing.
                if (a.statusMillis <= 0L) {
                    a.clearStatus();
                } else if ((System.currentTimeMillis() - a.lastTickMillis) % 10L == 0L) {
                    a.effect.nextFrame();
                }
            }
            if (a.showingPopup && !world.gameOver) {
                // Text may lie outside the actor's tile, so the clip is widened to the whole
                // screen first.
                g.setClip(0, 0, world.screenWidth, world.screenHeight);
                if (a.popupImage != null) {
                    world.drawDigits(a.popupText, a.popupImage, cx, cy - a.popupOffset, 12, 16);
                } else {
                    GameScreen.drawColoredText(a.popupText, cx, cy - a.popupOffset, 0xFFFFFF, 0xFF0000, 20, g);
                }
                // The popup rises 5 pixels per paint and stops once above two tile heights; with
                // 16-pixel tiles that is after 7 paints (offset 35 > 32).
                a.popupOffset += 5;
                if (a.popupOffset > MapView.tileHeight << 1) {
                    a.showingPopup = false;
                    a.popupImage = null;
                }
            }
            if (a.showingMiss) {
                g.setClip(0, 0, world.screenWidth, world.screenHeight);
                if (world.missImage != null) {
                    g.drawImage(world.missImage, cx, cy - a.popupOffset, 20);
                } else {
                    GameScreen.drawColoredText("失效", cx, cy - a.popupOffset, 0xFFFFFF, 0, 20, g);
                }
                a.popupOffset += 5;
                if (a.popupOffset > MapView.tileHeight << 1) {
                    a.showingMiss = false;
                }
            }
            if (a.emote != null) {
                a.emote.paintFrame(cx - (20 - MapView.tileWidth >> 1), cy - (MapView.tileHeight << 1) - 12, g);
                // Emotes live for 2000 ms from setEmote and step a frame on paints at an even
                // number of elapsed milliseconds.
                if (System.currentTimeMillis() - a.lastTickMillis >= 2000L) {
                    a.emote = null;
                } else if ((System.currentTimeMillis() - a.lastTickMillis) % 2L == 0L) {
                    a.emote.nextFrame();
                }
            }
            // Speech bubbles are hidden in battle and step a frame every 80 ms.
            if (a.bubble != null && !world.inBattle) {
                g.setClip(0, 0, world.screenWidth, world.screenHeight);
                a.bubble.paintFrame(cx + (MapView.tileWidth >> 1), cy - MapView.tileHeight - 6, g);
                if (System.currentTimeMillis() - a.bubbleMillis > 80L) {
                    a.bubbleMillis = System.currentTimeMillis();
                    a.bubble.nextFrame();
                }
            }
            if (a.next == null) break;
            a = a.next;
        }
    }

    /**
     * Must be called before any instance method, since stats, camera and popups all read world.
     */
    static void setWorld(GameCanvas2 w) {
        world = w;
    }

    /**
     * Drops every actor's sprite references and all registry tables, then asks for collection.
     * actors must be non-null, so this belongs after initMap, and initMap must run again before
     * anything is registered.
     */
    static void clearAll() {
        Enumeration e = actors.elements();
        while (e.hasMoreElements()) {
            Actor a = (Actor) e.nextElement();
            a.sprite = null;
            if (a.sprites != null) {
                for (int i = 0; i < a.sprites.length; i++) {
                    a.sprites[i] = null;
                }
                a.sprites = null;
            }
        }
        walkable = null;
        actors = null;
        actorIds = new Integer[60];
        grid = null;
        System.gc();
    }

    /**
     * Sizes the occupancy grid from the map and starts an empty registry; any actors registered
     * earlier are forgotten.
     */
    static void initMap(MapView mv) {
        map = mv;
        mapCols = mv.cols;
        mapRows = map.rows;
        walkable = map.tiles;
        actors = new Hashtable();
        grid = new Actor[mapRows][mapCols];
    }

    /**
     * Adds the actor to the table, rewrites the count in slot 0 and puts the id at slot count. Ids
     * are narrowed to byte in the list, so findById matches only ids within -128..127.
     * Re-registering an existing id leaves the count unchanged and overwrites the last slot. The
     * actor is appended to the tail of its tile's chain.
     */
    static void register(Actor a) {
        Actor.actors.put(new Integer(a.id), a);
        Actor.actorIds[0] = new Integer((byte) Actor.actors.size());
        Actor.actorIds[Actor.actors.size()] = new Integer((byte) a.id);
        int col = a.col;
        int row = a.row;
        if (grid[row][col] != null) {
            grid[row][col].appendToChain(a);
        } else {
            grid[row][col] = a;
        }
    }

    /**
     * Linear scan of the packed id list, so only ids kept there (not just in the table) are found.
     */
    static Actor findById(int id) {
        for (int i = 1; i <= Actor.actorIds[0].byteValue(); i++) {
            if (Actor.actorIds[i].intValue() == id) {
                return (Actor) Actor.actors.get(Actor.actorIds[i]);
            }
        }
        return null;
    }

    /**
     * Returns only the head of the tile's chain; the other occupants are reached through next.
     */
    static Actor findAt(int col, int row) {
        return grid[row][col];
    }

    /**
     * Removes the id from the table and closes the gap in the packed list by shifting later ids
     * left. The count is then read again from the table size, and the actor is cut out of its
     * tile's chain.
     */
    static void unregister(Actor a) {
        Actor.actors.remove(new Integer(a.id));
        for (int i = 1; i <= Actor.actorIds[0].byteValue(); i++) {
            if (Actor.actorIds[i].byteValue() == a.id) {
                for (int j = i; j <= Actor.actorIds[0].byteValue(); j++) {
                    Actor.actorIds[j] = Actor.actorIds[j + 1];
                }
                Actor.actorIds[Actor.actorIds[0].byteValue()] = null;
                Actor.actorIds[0] = new Integer((byte) Actor.actors.size());
                break;
            }
        }
        int col = a.col;
        int row = a.row;
        Actor head = grid[row][col];
        Actor updated = head.removeFromChain(head, a);
        grid[row][col] = updated;
    }

    static void removeById(int id) {
        Actor a;
        if ((a = findById(id)) != null) {
            unregister(a);
        }
    }

    /**
     * Unlinks the actor from its old tile and appends it to the new tile's tail, clearing next
     * first so the old followers stay behind. Only the tile coordinates change; pixel position is
     * handled by the caller.
     */
    static void moveTo(Actor a, int col, int row) {
        if (a.col == col && a.row == row) return;
        int oldCol = a.col;
        int oldRow = a.row;
        Actor head = grid[oldRow][oldCol];
        Actor updated = head.removeFromChain(head, a);
        grid[oldRow][oldCol] = updated;
        a.next = null;
        if (grid[row][col] != null) {
            grid[row][col].appendToChain(a);
        } else {
            grid[row][col] = a;
        }
        a.col = col;
        a.row = row;
    }

    /**
     * Called once per tick; it advances each registered actor according to its state. In state 0 a
     * scripted or active team-1 actor counts down waitTicks, then either plans a wander or takes
     * the next queue entry. Other actors keep refreshing the standing frame unless they are
     * frozen.
     */
    static void updateAll() {
        for (int i = 1; i <= actorIds[0].byteValue(); i++) {
            if ((current = (Actor) actors.get(actorIds[i])) != null) {
                Actor a;
                if ((a = current).state == 10) {
                    a.updateMove();
                } else if (a.state == 0) {
                    decide: {
                        if (a.scripted || (a.team == 1 && a.active)) {
                            if (a.waitTicks > 0) {
                                a.waitTicks--;
                            } else {
                                if (a.moveQueue.size == 0) {
                                    if (a.scripted) {
                                        a.scripted = false;
                                        a.changeSprite(a.pendingDir);
                                        a.updateIdle();
                                    } else {
                                        a.updateIdle();
                                        Actor enemy = a;
                                        if (!world.runningScriptedMoves) {
                                            // 在出生点附近5格内随机游走, 否则原地停留
                                            int roll;
                                            // A roll of 9 (one in ten) skips walking. Otherwise
                                            // the roll itself is tried as the first direction, and
                                            // a new direction 0..3 is drawn whenever the
                                            // neighbouring tile leaves the 5-tile box around the
                                            // anchor.
                                            if ((roll = Math.abs(rng.nextInt() % 10)) < 9) {
                                                byte dir = (byte) roll;
                                                while (true) {
                                                    int ex = enemy.col;
                                                    int ey = enemy.row;
                                                    if (dir == 0) {
                                                        ey--;
                                                    } else if (dir == 1) {
                                                        ey++;
                                                    } else if (dir == 2) {
                                                        ex--;
                                                    } else if (dir == 3) {
                                                        ex++;
                                                    }
                                                    if (Math.abs(ex - enemy.targetCol) <= 5 && Math.abs(ey - enemy.targetRow) <= 5) {
                                                        // A distance of 0..4 is redrawn until the end tile
                                                        // is inside both the anchor box and the map. The
                                                        // steps are queued, and break decide skips the wait
                                                        // marker below; with distance 0 nothing is queued
                                                        // and the next tick plans again.
                                                        int dist = Math.abs(rng.nextInt() % 5);
                                                        while (true) {
                                                            int rx = enemy.col;
                                                            int ry = enemy.row;
                                                            if (dir == 0) {
                                                                ry -= dist;
                                                            } else if (dir == 1) {
                                                                ry += dist;
                                                            } else if (dir == 2) {
                                                                rx -= dist;
                                                            } else if (dir == 3) {
                                                                rx += dist;
                                                            }
                                                            if (Math.abs(rx - enemy.targetCol) <= 5 && Math.abs(ry - enemy.targetRow) <= 5
                                                                    && rx >= 0 && rx < mapCols && ry >= 0 && ry < mapRows) {
                                                                for (int s = 0; s < dist; s++) {
                                                                    enemy.moveQueue.push(new Byte(dir));
                                                                }
                                                                break decide;
                                                            }
                                                            dist = Math.abs(rng.nextInt() % 5);
                                                        }
                                                    }
                                                    dir = (byte) Math.abs(rng.nextInt() % 4);
                                                }
                                            }
                                            // When no walk is planned, a -1 marker followed by 100
                                            // makes the actor wait 100 ticks.
                                            enemy.moveQueue.push(new Byte((byte) -1));
                                            enemy.moveQueue.push(new Byte((byte) 100));
                                        }
                                    }
                                } else {
                                    int nextDir;
                                    if ((nextDir = ((Byte) a.moveQueue.pop()).byteValue()) != -1) {
                                        // Blocked steps are dropped for unscripted actors. The
                                        // first updateMove runs in the same tick, so a walk moves
                                        // as soon as it is popped.
                                        if (a.scripted || a.canMoveTo(nextDir)) {
                                            a.startWalking(nextDir);
                                            a.updateMove();
                                        }
                                    } else {
                                        a.waitTicks = ((Byte) a.moveQueue.pop()).byteValue();
                                    }
                                }
                            }
                        } else if (!a.frozen) {
                            a.updateIdle();
                        }
                    }
                    if (a.frozen) {
                        a.advanceAnim();
                    }
                } else if (a.state == 30) {
                    a.advanceFrame();
                    // advanceFrame moves one past the last frame, so equality with frameCount
                    // means the one-shot animation has just ended.
                    if (a.sprite.currentFrame == a.sprite.frameCount) {
                        Actor att = a;
                        if (att.team == 0 && (att.buffType == 2 || att.buffType == 1)) {
                            att.sprite = att.sprites[0];
                        } else if (att.team == 0 && (att.buffType == 3 || att.buffType == 4)) {
                            att.sprite = att.sprites[0];
                        } else if (att.team == 0) {
                            att.sprite = att.sprites[0];
                        } else {
                            att.sprite = att.sprites[0];
                        }
                        att.sprite.setFrame((byte) 0);
                        att.state = 40;
                    }
                } else if (a.state == 40) {
                    // State 40 loops the idle frames at the slow rate until other code changes the
                    // state.
                    a.advanceAnim();
                } else if (a.state == 50) {
                    a.advanceFrame();
                    // The hit animation has finished; HP and any stored buff are settled now.
                    if (a.sprite.currentFrame == a.sprite.frameCount) {
                        a.applyStatus();
                    }
                } else if (a.state == 70) {
                    a.advanceFrame();
                    if (a.sprite.currentFrame == a.sprite.frameCount) {
                        a.sprite = a.sprites[0];
                        a.state = 0;
                        a.sprite.setFrame((byte) 0);
                    }
                } else if ((a.state == 1 || a.state == 2 || a.state == 3 || a.state == 4) && a.statusMillis <= 0L) {
                    a.clearStatus();
                }
            }
        }
    }

    /**
     * Battle tick. If any actor is still showing a damage, heal or miss popup, the whole pass is
     * skipped, so gauges and status timers pause while numbers float. Every id in the packed list
     * must be present in the table.
     */
    static void updateEffects() {
        for (int i = 1; i <= actorIds[0].byteValue(); i++) {
            if ((current = (Actor) actors.get(actorIds[i])).showingMiss || current.showingPopup) {
                return;
            }
        }
        for (int i = 1; i <= actorIds[0].byteValue(); i++) {
            current = (Actor) actors.get(actorIds[i]);
            Actor a = current;
            if (a.state != 60) {
                // Counts status duration down in whole seconds, measured from lastTickMillis.
                if (a.effect != null && System.currentTimeMillis() - a.lastTickMillis >= 1000L) {
                    a.statusMillis -= 1000L;
                    a.lastTickMillis = System.currentTimeMillis();
                }
                // The gauge grows by cached agility and may overshoot; for example 990 + 30 gives
                // 1020, and the next pass pins it at 1001.
                if (a.turnGauge < 1001 && a.gaugeStep > 0) {
                    a.turnGauge = (short) (a.turnGauge + a.gaugeStep);
                } else if (a.turnGauge < 1001 && a.gaugeStep == 0) {
                    a.gaugeStep = a.getAgility();
                    a.turnGauge = (short) (a.turnGauge + a.gaugeStep);
                } else {
                    a.turnGauge = 1001;
                    // Damage-over-time is applied once per fill: gaugeStep is zeroed afterwards,
                    // so later passes with a full gauge skip it until the gauge restarts.
                    if (a.buffType == 1 && a.gaugeStep != 0) {
                        if (a.hp - a.tickDamage <= 0) {
                            a.clearStatus();
                            a.hp = 0;
                            a.turnGauge = 0;
                            a.pendingDamage = 0;
                            a.updateTexts();
                            a.state = 60;
                            if (a.team != 0) {
                                // killCounts[0] holds the number of pairs; the odd index stores a
                                // monster type and the next index its kill count, which stops
                                // rising at 126.
                                if (world.killCounts[0] > 0) {
                                    for (int j = 1; j < 2 * world.killCounts[0]; j++) {
                                        if (j % 2 == 1 && world.killCounts[j] == a.monsterType) {
                                            if (world.killCounts[j + 1] < 126) {
                                                world.killCounts[j + 1]++;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // A defeated non-party actor leaves the registry and the enemy
                                // count at once, and the rest of its update is skipped.
                                unregister(a);
                                world.enemyCount--;
                                continue;
                            }
                            a.sprite = a.sprites[0];
                            a.sprite.setFrame((byte) 0);
                        } else {
                            a.hp = (short) (a.hp - a.tickDamage);
                        }
                        a.showingPopup = true;
                        a.popupText = new StringBuffer().append("").append(a.tickDamage).toString();
                        a.popupImage = world.numberImage1;
                        a.popupOffset = 0;
                        a.updateTexts();
                        a.gaugeStep = 0;
                    }
                    // Because the tick popup was just raised, state 20 is set on a later pass,
                    // after the popup has finished and the pause above has ended.
                    if (!a.showingPopup) {
                        a.state = 20;
                    }
                }
            }
        }
    }
}
