/*
 * Holds a read-only summary of one RGSS database record and a few derived queries over it. The
 * constructor normalizes every input: null strings become empty, most ints are clamped to zero or
 * above, and each list is copied into an unmodifiable list, so accessors never return null. The
 * occasion code decides menu and battle usability. The recovery, parameter, state and common-event
 * fields feed both hasImmediateEffect and the text from effectSummary. Animation frames and
 * timings are looked up by index or by frame number, and the nested value classes clamp their own
 * fields when built.
 */
package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable summary of one RGSS database entry. */
public final class RgssDatabaseEntrySummary {
    private final int id;
    private final String className;
    private final String name;
    private final String description;
    private final String iconName;
    private final String battlerName;
    private final int battlerHue;
    private final int price;
    /**
     * Kept as the raw int; consumable() turns it into a boolean by testing for nonzero.
     */
    private final int consumable;
    private final int commonEventId;
    /**
     * Clamped to zero or above. Only codes 0, 1 and 2 make usableFromMenu or usableFromBattle
     * true.
     */
    private final int scope;
    private final int occasion;
    private final int parameterType;
    private final int parameterPoints;
    /**
     * The recovery fields and parameterPoints are not clamped, so a negative value survives and is
     * printed with its minus sign by effectSummary.
     */
    private final int recoverHpRate;
    private final int recoverHp;
    private final int recoverSpRate;
    private final int recoverSp;
    private final int hit;
    private final int spCost;
    private final int power;
    private final int variance;
    private final int attackFactor;
    private final int strengthFactor;
    private final int dexterityFactor;
    private final int agilityFactor;
    private final int intelligenceFactor;
    private final int physicalDefenseFactor;
    private final int magicDefenseFactor;
    private final int maxHp;
    private final int maxSp;
    private final int exp;
    private final int gold;
    private final int dropItemId;
    private final int dropWeaponId;
    private final int dropArmorId;
    private final int treasureProbability;
    /**
     * This list and the other list fields are never null after construction and reject
     * modification through their accessors.
     */
    private final List<Integer> plusStateSet;
    private final List<Integer> minusStateSet;
    private final int strength;
    private final int dexterity;
    private final int agility;
    private final int intelligence;
    private final int attack;
    private final int physicalDefense;
    private final int magicDefense;
    private final int evasion;
    private final int animation1Id;
    private final int animation2Id;
    private final String animationName;
    private final int animationHue;
    private final int frameMax;
    /**
     * Both the outer list and every inner cell list are unmodifiable. A null inner list in the
     * input becomes an empty frame, so frame positions are kept.
     */
    private final List<List<AnimationCell>> animationFrames;
    private final List<AnimationTiming> animationTimings;
    private final List<TroopMember> troopMembers;
    private final List<EnemyAction> enemyActions;
    private final List<Integer> weaponSet;
    private final List<Integer> armorSet;
    private final List<ClassLearning> classLearnings;

    /**
     * Never rejects input; bad values are normalized instead. Fields that keep their sign are
     * consumable, parameterPoints, the four recovery values, hit and power. All other ints are
     * floored at zero.
     */
    public RgssDatabaseEntrySummary(int id, String className, String name, String description,
                                    String iconName, String battlerName, int battlerHue, int price,
                                    int consumable, int commonEventId,
                                    int scope, int occasion, int parameterType, int parameterPoints,
                                    int recoverHpRate, int recoverHp, int recoverSpRate, int recoverSp,
                                    int hit, int spCost, int power, int variance,
                                    int attackFactor, int strengthFactor, int dexterityFactor,
                                    int agilityFactor, int intelligenceFactor,
                                    int physicalDefenseFactor, int magicDefenseFactor,
                                    int maxHp, int maxSp, int exp, int gold,
                                    int dropItemId, int dropWeaponId, int dropArmorId,
                                    int treasureProbability, List<Integer> plusStateSet,
                                    List<Integer> minusStateSet, int strength, int dexterity,
                                    int agility, int intelligence, int attack, int physicalDefense,
                                    int magicDefense, int evasion, int animation1Id, int animation2Id,
                                    String animationName, int animationHue, int frameMax,
                                    List<List<AnimationCell>> animationFrames,
                                    List<AnimationTiming> animationTimings,
                                    List<TroopMember> troopMembers, List<EnemyAction> enemyActions,
                                    List<Integer> weaponSet, List<Integer> armorSet,
                                    List<ClassLearning> classLearnings) {
        this.id = id;
        // Substituting "" here lets callers concatenate or compare names without null checks.
        this.className = className != null ? className : "";
        this.name = name != null ? name : "";
        this.description = description != null ? description : "";
        this.iconName = iconName != null ? iconName : "";
        this.battlerName = battlerName != null ? battlerName : "";
        // Each Math.max(0, …) floors a negative at zero, so a battlerHue of -20 is stored as 0 and
        // a value of 40 is kept.
        this.battlerHue = Math.max(0, battlerHue);
        this.price = Math.max(0, price);
        this.consumable = consumable;
        this.commonEventId = Math.max(0, commonEventId);
        this.scope = Math.max(0, scope);
        this.occasion = Math.max(0, occasion);
        this.parameterType = Math.max(0, parameterType);
        this.parameterPoints = parameterPoints;
        this.recoverHpRate = recoverHpRate;
        this.recoverHp = recoverHp;
        this.recoverSpRate = recoverSpRate;
        this.recoverSp = recoverSp;
        this.hit = hit;
        this.spCost = Math.max(0, spCost);
        this.power = power;
        this.variance = Math.max(0, variance);
        this.attackFactor = Math.max(0, attackFactor);
        this.strengthFactor = Math.max(0, strengthFactor);
        this.dexterityFactor = Math.max(0, dexterityFactor);
        this.agilityFactor = Math.max(0, agilityFactor);
        this.intelligenceFactor = Math.max(0, intelligenceFactor);
        this.physicalDefenseFactor = Math.max(0, physicalDefenseFactor);
        this.magicDefenseFactor = Math.max(0, magicDefenseFactor);
        this.maxHp = Math.max(0, maxHp);
        this.maxSp = Math.max(0, maxSp);
        this.exp = Math.max(0, exp);
        this.gold = Math.max(0, gold);
        this.dropItemId = Math.max(0, dropItemId);
        this.dropWeaponId = Math.max(0, dropWeaponId);
        this.dropArmorId = Math.max(0, dropArmorId);
        this.treasureProbability = Math.max(0, treasureProbability);
        // Copying the caller's list means later changes to that list do not show up in this
        // summary.
        this.plusStateSet = immutableIntegers(plusStateSet);
        this.minusStateSet = immutableIntegers(minusStateSet);
        this.strength = Math.max(0, strength);
        this.dexterity = Math.max(0, dexterity);
        this.agility = Math.max(0, agility);
        this.intelligence = Math.max(0, intelligence);
        this.attack = Math.max(0, attack);
        this.physicalDefense = Math.max(0, physicalDefense);
        this.magicDefense = Math.max(0, magicDefense);
        this.evasion = Math.max(0, evasion);
        this.animation1Id = Math.max(0, animation1Id);
        this.animation2Id = Math.max(0, animation2Id);
        this.animationName = animationName != null ? animationName : "";
        this.animationHue = Math.max(0, animationHue);
        this.frameMax = Math.max(0, frameMax);
        // Delegates to immutableFrames because the nested lists need copying at both levels.
        this.animationFrames = immutableFrames(animationFrames);
        // Inline version of the same copy pattern for the typed lists. The copy is shallow, so the
        // element objects are shared with the caller's list.
        this.animationTimings = Collections.<AnimationTiming>unmodifiableList(new ArrayList<AnimationTiming>(animationTimings != null ? animationTimings : Collections.<AnimationTiming>emptyList()));
        this.troopMembers = Collections.<TroopMember>unmodifiableList(new ArrayList<TroopMember>(troopMembers != null ? troopMembers : Collections.<TroopMember>emptyList()));
        this.enemyActions = Collections.<EnemyAction>unmodifiableList(new ArrayList<EnemyAction>(enemyActions != null ? enemyActions : Collections.<EnemyAction>emptyList()));
        this.weaponSet = immutableIntegers(weaponSet);
        this.armorSet = immutableIntegers(armorSet);
        this.classLearnings = Collections.<ClassLearning>unmodifiableList(
                new ArrayList<ClassLearning>(classLearnings != null ? classLearnings : Collections.<ClassLearning>emptyList()));
    }

    public int id() { return id; }
    public String className() { return className; }
    public String name() { return name; }
    public String description() { return description; }
    public String iconName() { return iconName; }
    public String battlerName() { return battlerName; }
    public int battlerHue() { return battlerHue; }
    public int price() { return price; }
    /**
     * Any nonzero value counts as true, so both 1 and 2 give true.
     */
    public boolean consumable() { return consumable != 0; }
    public int commonEventId() { return commonEventId; }
    public int scope() { return scope; }
    public int occasion() { return occasion; }
    public int parameterType() { return parameterType; }
    public int parameterPoints() { return parameterPoints; }
    public int recoverHpRate() { return recoverHpRate; }
    public int recoverHp() { return recoverHp; }
    public int recoverSpRate() { return recoverSpRate; }
    public int recoverSp() { return recoverSp; }
    public int hit() { return hit; }
    public int spCost() { return spCost; }
    public int power() { return power; }
    public int variance() { return variance; }
    public int attackFactor() { return attackFactor; }
    public int strengthFactor() { return strengthFactor; }
    public int dexterityFactor() { return dexterityFactor; }
    public int agilityFactor() { return agilityFactor; }
    public int intelligenceFactor() { return intelligenceFactor; }
    public int physicalDefenseFactor() { return physicalDefenseFactor; }
    public int magicDefenseFactor() { return magicDefenseFactor; }
    public int maxHp() { return maxHp; }
    public int maxSp() { return maxSp; }
    public int exp() { return exp; }
    public int gold() { return gold; }
    public int dropItemId() { return dropItemId; }
    public int dropWeaponId() { return dropWeaponId; }
    public int dropArmorId() { return dropArmorId; }
    public int treasureProbability() { return treasureProbability; }
    public List<Integer> plusStateSet() { return plusStateSet; }
    public List<Integer> minusStateSet() { return minusStateSet; }
    public int strength() { return strength; }
    public int dexterity() { return dexterity; }
    public int agility() { return agility; }
    public int intelligence() { return intelligence; }
    public int attack() { return attack; }
    public int physicalDefense() { return physicalDefense; }
    public int magicDefense() { return magicDefense; }
    public int evasion() { return evasion; }
    public int animation1Id() { return animation1Id; }
    public int animation2Id() { return animation2Id; }
    public String animationName() { return animationName; }
    public int animationHue() { return animationHue; }
    public int frameMax() { return frameMax; }
    /**
     * An out-of-range index, such as 5 when three frames are stored, or -1, returns an empty list
     * instead of throwing.
     */
    public List<AnimationCell> animationFrame(int index) {
        return index >= 0 && index < animationFrames.size() ? animationFrames.get(index) : Collections.<AnimationCell>emptyList();
    }
    /**
     * Counts the stored frame lists and does not read frameMax, so the two values can differ.
     */
    public int animationFrameCount() { return animationFrames.size(); }
    /**
     * Scans every timing on each call and returns a new unmodifiable list of the matches in their
     * stored order. Stored frames are clamped to zero or above, so a negative argument always
     * gives an empty list.
     */
    public List<AnimationTiming> animationTimingsForFrame(int frame) {
        // Returns early so an entry with no timings does not allocate a result list.
        if (animationTimings.isEmpty()) return Collections.emptyList();
        List<AnimationTiming> matching = new ArrayList<AnimationTiming>();
        for (AnimationTiming timing : animationTimings) {
            if (timing.frame() == frame) {
                matching.add(timing);
            }
        }
        return Collections.<AnimationTiming>unmodifiableList(matching);
    }
    public List<TroopMember> troopMembers() { return troopMembers; }
    public List<EnemyAction> enemyActions() { return enemyActions; }
    public List<Integer> weaponSet() { return weaponSet; }
    public List<Integer> armorSet() { return armorSet; }
    public List<ClassLearning> classLearnings() { return classLearnings; }

    /**
     * Occasion 0 passes both checks, 2 passes only the menu check and 1 passes only the battle
     * check. Any other value, such as 3, passes neither.
     */
    public boolean usableFromMenu() { return occasion == 0 || occasion == 2; }
    public boolean usableFromBattle() { return occasion == 0 || occasion == 1; }
    /**
     * A common event counts only when its id is positive. Recovery and parameter values count if
     * nonzero in either direction, so a negative recoverHp still makes this true.
     */
    public boolean hasImmediateEffect() {
        return commonEventId > 0
                || recoverHpRate != 0 || recoverHp != 0
                || recoverSpRate != 0 || recoverSp != 0
                || parameterPoints != 0
                || hasStateEffect();
    }
    /**
     * Checks only that the state lists are non-empty, not what the ids are.
     */
    public boolean hasStateEffect() { return !plusStateSet.isEmpty() || !minusStateSet.isEmpty(); }

    /** Compact text listing the entry's recovery, state, parameter and common event effects. */
    public String effectSummary() {
        // Effects are appended in a fixed order: HP, SP, State+, State-, Parameter, then Common
        // Event. The ", " separator goes only between parts, and an entry with none of these
        // effects yields "". For example, recoverHpRate 10, recoverHp 50 and minusStateSet [3]
        // give "HP +10%/+50, State- [3]".
        StringBuilder result = new StringBuilder();
        appendEffect(result, "HP", recoverHpRate, recoverHp);
        appendEffect(result, "SP", recoverSpRate, recoverSp);
        appendStateEffect(result, "State+", plusStateSet);
        appendStateEffect(result, "State-", minusStateSet);
        // Prints the parameter type and then the signed points. Type 2 with -5 points gives
        // "Parameter 2 -5", because a negative number carries its own minus sign and only
        // positives get a "+".
        if (parameterPoints != 0) {
            if (result.length() > 0) result.append(", ");
            result.append("Parameter ").append(parameterType).append(' ')
                    .append(parameterPoints > 0 ? "+" : "").append(parameterPoints);
        }
        // A zero common event id is skipped, which matches the positive-id test in
        // hasImmediateEffect.
        if (commonEventId > 0) {
            if (result.length() > 0) result.append(", ");
            result.append("Common Event ").append(commonEventId);
        }
        return result.toString();
    }

    /**
     * Writes the rate with a percent sign and the flat points after a slash, each with an explicit
     * sign. Only the nonzero parts appear: rate 0 with points -30 gives "SP -30", and rate 25 with
     * points 0 gives "SP +25%".
     */
    private static void appendEffect(StringBuilder result, String label, int rate, int points) {
        if (rate == 0 && points == 0) return;
        if (result.length() > 0) result.append(", ");
        result.append(label).append(' ');
        // Tracks whether the rate was written, so the slash appears only when both parts are
        // present.
        boolean wrote = false;
        if (rate != 0) {
            wrote = true;
            result.append(rate > 0 ? "+" : "").append(rate).append('%');
        }
        if (points != 0) {
            if (wrote) result.append('/');
            result.append(points > 0 ? "+" : "").append(points);
        }
    }

    /**
     * Relies on List.toString for formatting, so states 1 and 4 appear as "State+ [1, 4]".
     */
    private static void appendStateEffect(StringBuilder result, String label, List<Integer> states) {
        if (states == null || states.isEmpty()) return;
        if (result.length() > 0) result.append(", ");
        result.append(label).append(' ').append(states);
    }

    /**
     * Treats a null source as empty and wraps a fresh copy, giving every list field the same
     * never-null, unmodifiable form.
     */
    private static List<Integer> immutableIntegers(List<Integer> source) {
        return Collections.<Integer>unmodifiableList(new ArrayList<Integer>(source != null ? source : Collections.<Integer>emptyList()));
    }

    /**
     * A null or empty source returns the shared empty list. Otherwise each inner list is copied
     * and wrapped in turn, so a frame's index in the input is its index here.
     */
    private static List<List<AnimationCell>> immutableFrames(List<List<AnimationCell>> source) {
        if (source == null || source.isEmpty()) return Collections.<List<AnimationCell>>emptyList();
        List<List<AnimationCell>> frames = new ArrayList<List<AnimationCell>>(source.size());
        for (List<AnimationCell> cells : source) {
            frames.add(Collections.<AnimationCell>unmodifiableList(
                    new ArrayList<AnimationCell>(cells != null ? cells : Collections.<AnimationCell>emptyList())));
        }
        return Collections.<List<AnimationCell>>unmodifiableList(frames);
    }

    /**
     * One timed cue of an animation, holding a sound, a flash and a condition.
     * animationTimingsForFrame filters these by frame.
     */
    public static final class AnimationTiming {
        private final int frame;
        private final RgssAudioFileSummary se;
        private final int flashScope;
        private final RgssColorToneSummary flashColor;
        private final int flashDuration;
        private final int condition;

        public AnimationTiming(int frame, RgssAudioFileSummary se, int flashScope,
                               RgssColorToneSummary flashColor, int flashDuration, int condition) {
            // Clamping the frame to zero or above means a negative input frame is matched by a
            // query for frame 0.
            this.frame = Math.max(0, frame);
            // A missing sound becomes a summary with an empty name and the arguments 100 and 100,
            // so se() is never null.
            this.se = se != null ? se : new RgssAudioFileSummary("", 100, 100);
            this.flashScope = Math.max(0, flashScope);
            // A missing flash color becomes an all-zero color rather than null.
            this.flashColor = flashColor != null ? flashColor : new RgssColorToneSummary(0, 0, 0, 0);
            this.flashDuration = Math.max(0, flashDuration);
            this.condition = Math.max(0, condition);
        }

        public int frame() { return frame; }
        public RgssAudioFileSummary se() { return se; }
        public int flashScope() { return flashScope; }
        public RgssColorToneSummary flashColor() { return flashColor; }
        public int flashDuration() { return flashDuration; }
        public int condition() { return condition; }
    }

    /**
     * Pairs a level with a skill id. The level is forced to at least 1, so an input level of 0 or
     * -3 is stored as 1, and a negative skill id becomes 0.
     */
    public static final class ClassLearning {
        private final int level;
        private final int skillId;

        public ClassLearning(int level, int skillId) {
            this.level = Math.max(1, level);
            this.skillId = Math.max(0, skillId);
        }

        public int level() { return level; }
        public int skillId() { return skillId; }
    }

    /**
     * One enemy action entry. Every field is floored at zero, so a negative condition or rating
     * from the source is stored as 0.
     */
    public static final class EnemyAction {
        private final int kind;
        private final int basic;
        private final int skillId;
        private final int conditionTurnA;
        private final int conditionTurnB;
        private final int conditionHp;
        private final int conditionLevel;
        private final int conditionSwitchId;
        private final int rating;

        public EnemyAction(int kind, int basic, int skillId, int conditionTurnA, int conditionTurnB,
                           int conditionHp, int conditionLevel, int conditionSwitchId, int rating) {
            this.kind = Math.max(0, kind);
            this.basic = Math.max(0, basic);
            this.skillId = Math.max(0, skillId);
            this.conditionTurnA = Math.max(0, conditionTurnA);
            this.conditionTurnB = Math.max(0, conditionTurnB);
            this.conditionHp = Math.max(0, conditionHp);
            this.conditionLevel = Math.max(0, conditionLevel);
            this.conditionSwitchId = Math.max(0, conditionSwitchId);
            this.rating = Math.max(0, rating);
        }

        public int kind() { return kind; }
        public int basic() { return basic; }
        public int skillId() { return skillId; }
        public int conditionTurnA() { return conditionTurnA; }
        public int conditionTurnB() { return conditionTurnB; }
        public int conditionHp() { return conditionHp; }
        public int conditionLevel() { return conditionLevel; }
        public int conditionSwitchId() { return conditionSwitchId; }
        public int rating() { return rating; }
    }

    /**
     * Places an enemy in a troop. Only enemyId is clamped; the x and y coordinates keep any sign,
     * and the flags are stored as given.
     */
    public static final class TroopMember {
        private final int enemyId;
        private final int x;
        private final int y;
        private final boolean hidden;
        private final boolean immortal;

        public TroopMember(int enemyId, int x, int y, boolean hidden, boolean immortal) {
            this.enemyId = Math.max(0, enemyId);
            this.x = x;
            this.y = y;
            this.hidden = hidden;
            this.immortal = immortal;
        }

        public int enemyId() { return enemyId; }
        public int x() { return x; }
        public int y() { return y; }
        public boolean hidden() { return hidden; }
        public boolean immortal() { return immortal; }
    }

    /**
     * One cell of an animation frame. The constructor clamps pattern and blendType to zero or
     * above and zoom to at least 1. It stores x, y, angle and mirror unchanged.
     */
    public static final class AnimationCell {
        private final int pattern;
        private final int x;
        private final int y;
        private final int zoom;
        private final int angle;
        private final int mirror;
        private final int opacity;
        private final int blendType;

        public AnimationCell(int pattern, int x, int y, int zoom, int angle,
                             int mirror, int opacity, int blendType) {
            this.pattern = Math.max(0, pattern);
            this.x = x;
            this.y = y;
            // A zoom of 0 or less becomes 1, so the stored zoom is always positive.
            this.zoom = Math.max(1, zoom);
            this.angle = angle;
            this.mirror = mirror;
            // Limits opacity to the 0 to 255 range: 300 becomes 255 and -10 becomes 0.
            this.opacity = Math.max(0, Math.min(255, opacity));
            this.blendType = Math.max(0, blendType);
        }

        public int pattern() { return pattern; }
        public int x() { return x; }
        public int y() { return y; }
        public int zoom() { return zoom; }
        public int angle() { return angle; }
        public int mirror() { return mirror; }
        public int opacity() { return opacity; }
        public int blendType() { return blendType; }
    }
}
