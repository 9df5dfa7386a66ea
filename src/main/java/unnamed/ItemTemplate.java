/*
 * Parses records from "/s.dat" into templates cached by id in a static registry, and plays each
 * template's effect animation. openDataFile opens the reader, loadRecords looks up each positive
 * id in an actor's skills array, and register parses each record only once. get, getName and
 * getValueText then read from the registry. An effect plays by calling startAnimation to load its
 * sprite, nextFrame repeatedly to advance it, and stopAnimation to drop it; clearRegistry discards
 * every cached template.
 */
package unnamed;

import java.util.Hashtable;

/**
 * 技能模板 - 定义技能属性和效果 (/s.dat 的记录)
 */
public final class ItemTemplate {
    // === 基本信息 ===
    String name;
    private String description;
    byte id;
    /**
     * startAnimation builds the effect name from this, e.g. 3 gives "ef3".
     */
    byte effectId;
    Sprite animation;

    // === 技能属性 ===
    byte targetType;    // 0 = 单体, 1/2 = 一方全体
    byte healing;        // 1 = 治疗/辅助我方
    byte action;        // 施法者动作, 1 = 先移到目标身边
    byte effectMode;      // 1 = 播放独立效果动画 ef<effectId>, 按其命中帧结算
    /**
     * -1 means the last frame of the loaded animation, which startAnimation fills in.
     */
    private byte lastFrame;
    byte screenEffect;        // 1 = 地图变暗, 2 = 停顿闪烁, 3 = 明暗闪烁
    byte statusEffect;
    long statusMillis;  // 状态效果持续时间(ms)

    // === 数值属性 ===
    short mpCost;      // 消耗MP
    short power;       // 治疗量 / 每级伤害加成 / 中毒每次伤害
    byte casterSkin = 0;
    byte hitBonus;    // 命中率加成

    // === 运行时状态 ===
    private long lastTickMillis;
    
    // === 静态数据 ===
    private static Hashtable registry;
    private static Hashtable effectCache;
    
    // 临时引用
    private static ItemTemplate pending = null;

    /**
     * Fields are read by position from a 14-entry record; a short array or a non-numeric field
     * throws, and register catches the exception.
     */
    private ItemTemplate(byte id, String[] params) {
        this.id = id;
        this.name = params[0];
        this.description = params[1];
        this.targetType = Byte.parseByte(params[2]);
        this.healing = Byte.parseByte(params[3]);
        this.action = Byte.parseByte(params[4]);
        this.mpCost = Short.parseShort(params[5]);
        this.effectMode = Byte.parseByte(params[6]);
        this.lastFrame = Byte.parseByte(params[7]);
        this.screenEffect = Byte.parseByte(params[8]);
        // Field 9 is parsed only to check that it is numeric; its value is discarded.
        Byte.parseByte(params[9]);
        this.power = Short.parseShort(params[10]);
        this.statusEffect = Byte.parseByte(params[11]);
        // The record gives seconds, e.g. "5" becomes 5000 ms; byte parsing caps this at 127 s.
        this.statusMillis = Byte.parseByte(params[12]) * 1000;
        this.hitBonus = Byte.parseByte(params[13]);
    }

    final void nextFrame() {
        long now = System.currentTimeMillis();
        // The first call only records the time, so the first frame advance comes at least 90 ms
        // later.
        if (lastTickMillis == 0L) {
            lastTickMillis = now;
        }
        long delta = now - lastTickMillis;
        // At most one frame advances per call, however long it has been since the last tick.
        if (delta >= 90L) {
            lastTickMillis = now;
            animation.advanceFrame();
        }
    }

    final void startAnimation() {
        if (effectCache == null) {
            effectCache = new Hashtable();
        }
        
        // 确定效果名称
        String effectName = (new StringBuffer()).append("ef").append(effectId).toString();
        
        // 特殊效果映射
        if (statusEffect != 0 && healing == 1) {
            effectName = "ef14";
        }
        // These checks run in order, and a later match overrides an earlier one: statusEffect 2,
        // healing 0 and effectMode 0 give "ef101", while healing 1 always ends as "ef14".
        if (statusEffect == 2 && healing == 0 && effectMode == 0) {
            effectName = "ef101";
        }
        if (statusEffect == 1 && healing == 0 && effectMode == 0) {
            effectName = "ef100";
        }
        if (statusEffect == 0 && healing == 1) {
            effectName = "ef14";
        }
        
        // 加载效果
        if (effectMode == 1 || statusEffect != 0) {
            // The sprite is loaded only for standalone effects or status effects; otherwise
            // animation keeps whatever it already held.
            Sprite.load(effectName, effectCache, false, casterSkin);
            animation = (Sprite) effectCache.get(
                new StringBuffer().append(effectName).append("_0").toString()
            );
        }
        // Resolving the -1 sentinel needs a loaded animation, e.g. 12 frames give lastFrame 11.
        if (lastFrame == -1) {
            lastFrame = (byte) (animation.frameCount - 1);
        }
        // The cache only holds the sprites of this one load; the chosen sprite stays reachable
        // through animation.
        effectCache.clear();
    }

    final void stopAnimation() {
        animation = null;
    }

    final String getDescription() {
        return description;
    }

    static void clearRegistry() {
        if (registry != null) {
            registry.clear();
            registry = null;
        }
    }

    static DataReader openDataFile() {
        try {
            return new DataReader("/s.dat");
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null when the file cannot be opened, so callers must check before reading.
            return null;
        }
    }

    static void loadRecords(Actor actor, DataReader reader) {
        byte[] equipSlots = actor.skills;
        for (int i = 0; i < equipSlots.length; i++) {
            // Zero and negative ids are skipped; each other id is looked up by its decimal text,
            // e.g. 12 as "12".
            if (equipSlots[i] > 0) {
                String[] record = reader.lookup(
                    (new StringBuffer()).append("").append(equipSlots[i]).toString()
                );
                register(equipSlots[i], record);
            }
        }
    }

    static void register(byte id, String[] params) {
        try {
            if (registry == null) {
                registry = new Hashtable();
            }

            Byte key = new Byte(id);
            // Only the first record for an id is kept; later registrations of the same id are
            // ignored.
            if (!registry.containsKey(key)) {
                pending = new ItemTemplate(id, params);
                registry.put(key, pending);
                pending = null;
            }
        } catch (Exception e) {
            // A failed parse is printed, and that id stays unregistered.
            e.printStackTrace();
        }
    }

    static ItemTemplate get(byte id) {
        if (id == 0) {
            return null;
        }
        // Id 0 means none. Otherwise byteCache[id] must hold a Byte equal to id so the lookup
        // matches the key made in register, and register must already have created the registry.
        return (ItemTemplate) registry.get(GameCanvas2.byteCache[id]);
    }

    static String getName(byte id) {
        ItemTemplate template = (ItemTemplate) registry.get(GameCanvas2.byteCache[id]);

        // The id must be registered, because the result is used without a null check.
        return template.name;
    }

    static String getValueText(byte id) {
        ItemTemplate template = (ItemTemplate) registry.get(GameCanvas2.byteCache[id]);

        // Returns the MP cost as text, e.g. 15 becomes "15".
        return (new StringBuffer()).append(template.mpCost).append("").toString();
    }
}
