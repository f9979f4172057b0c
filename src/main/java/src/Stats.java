/*
 * Stores one unit's level, experience threshold, paired stat arrays, skills, items, buffs and
 * cooldowns. The constructor fills index 0 of each stat from the first seven base values and grows
 * it once per level above 1 using base values 7 to 13. Index 1 mirrors the maximum stats, while
 * curHp, curMp and the growth arrays keep their working value in index 0 only. The heal methods
 * keep current HP and MP between 0 and their maximum.
 */
package src;

public final class Stats
{
  short level = 1;

  int levelCap = 10;
  int nextLevelExp = 100;
  /** Experience gathered towards nextLevelExp. */
  int exp;
  /**
   * Must hold at least 14 entries: indices 0 to 6 are starting stats and 7 to 13 are per-level
   * gains.
   */
  int[] baseStats;
  int[] hp = { 0, 0 };

  int[] curHp = { 0, 0 };

  int[] mp = { 0, 0 };

  int[] curMp = { 0, 0 };

  int[] attack = { 0, 0 };
  int[] attackGrowth = { 0, 0 };

  int[] magicAttack = { 0, 0 };
  int[] magicAttackGrowth = { 0, 0 };

  int[] critRate = { 0, 0 };
  int[] critRateGrowth = { 0, 0 };

  int[] defense = { 0, 0 };
  int[] defenseGrowth = { 0, 0 };

  int[] magicDefense = { 0, 0 };
  int[] magicDefenseGrowth = { 0, 0 };

  short[][] equipment = new short[3][12];

  byte[] talentLevels = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  byte[] quickSkills = { 0, 0, 0, 0 };
  byte talentPoints;
  byte flagBits = 0;

  short[] cooldowns = new short[7];
  byte classId;

  public Stats()
  {
  }

  public Stats(GameCanvas canvas, int[] stats, short level, byte classId)
  {
    this.baseStats = stats;
    this.level = level;
    recalcExpNeeded();

    this.hp[0] = this.baseStats[0];
    this.mp[0] = this.baseStats[1];
    this.attack[0] = this.baseStats[2];
    this.magicAttack[0] = this.baseStats[3];
    this.critRate[0] = this.baseStats[4];
    this.defense[0] = this.baseStats[5];
    this.magicDefense[0] = this.baseStats[6];
    this.hp[1] = this.hp[0];
    this.mp[1] = this.mp[0];
    this.attack[1] = this.attack[0];
    this.magicAttack[1] = this.magicAttack[0];
    this.critRate[1] = this.critRate[0];
    this.defense[1] = this.defense[0];
    this.magicDefense[1] = this.magicDefense[0];
    this.curHp[0] = this.hp[0];
    this.curMp[0] = this.mp[0];
    this.attackGrowth[0] = this.attack[0];
    this.magicAttackGrowth[0] = this.magicAttack[0];
    this.critRateGrowth[0] = this.critRate[0];
    this.defenseGrowth[0] = this.defense[0];
    this.magicDefenseGrowth[0] = this.magicDefense[0];
    this.curHp[1] = 0;
    this.curMp[1] = 0;
    this.attackGrowth[1] = 0;
    this.magicAttackGrowth[1] = 0;
    this.critRateGrowth[1] = 0;
    this.defenseGrowth[1] = 0;
    this.magicDefenseGrowth[1] = 0;

    // Growth is applied level-1 times, so a unit created at level 3 gets two rounds of gains on
    // top of its base.
    for (int i = 1; i < this.level; i++) {
      applyGrowth();
    }
    // Every skill row starts with -1 in its first slot.
    for (int i = 0; i < this.equipment.length; i++) {
      this.equipment[i][0] = -1;
    }
    for (int i = 0; i < this.cooldowns.length; i++) {
      this.cooldowns[i] = 0;
    }
    this.classId = classId;
  }

  public final void addHp(int amount)
  {
    this.hp[0] += amount;
    // Caps at 99999999 and then copies the result into index 1, so both slots stay equal.
    this.hp[0] = (this.hp[0] > 99999999 ? 99999999 : this.hp[0]);
    this.hp[1] = this.hp[0];
  }

  public final void addAttack(int amount) {
    this.attack[0] += amount;
    this.attack[0] = (this.attack[0] > 99999999 ? 99999999 : this.attack[0]);

    this.attack[1] = this.attack[0];
    this.attackGrowth[0] += amount;
  }

  public final void addDefense(int amount)
  {
    this.defense[0] += amount;
    this.defense[0] = (this.defense[0] > 99999999 ? 99999999 : this.defense[0]);

    this.defense[1] = this.defense[0];
    this.defenseGrowth[0] += amount;
  }

  public final void addMagicDefense(int amount)
  {
    this.magicDefense[0] += amount;
    this.magicDefense[0] = (this.magicDefense[0] > 99999999 ? 99999999 : this.magicDefense[0]);

    this.magicDefense[1] = this.magicDefense[0];
    this.magicDefenseGrowth[0] += amount;
  }

  /**
   * Raises both level and talentPoints, recomputes the threshold for the new level, applies one
   * round of growth, and then refills current HP and MP to full.
   */
  public final void levelUp()
  {
    this.level = (short)(this.level + 1);
    this.talentPoints = (byte)(this.talentPoints + 1);
    recalcExpNeeded();
    applyGrowth();
    setHpMpPercent(100, 100);
  }

  private void recalcExpNeeded()
  {
    // Gives 200 at level 1 and 800 at level 2, since 1200 - 600 + 200 = 800.
    this.nextLevelExp = (300 * this.level * this.level - 300 * this.level + 200);
  }

  private void applyGrowth()
  {
    this.hp[0] += this.baseStats[7];
    this.mp[0] += this.baseStats[8];
    this.attack[0] += this.baseStats[9];
    this.magicAttack[0] += this.baseStats[10];
    this.critRate[0] += this.baseStats[11];
    this.defense[0] += this.baseStats[12];
    this.magicDefense[0] += this.baseStats[13];
    this.hp[1] = this.hp[0];
    this.mp[1] = this.mp[0];
    this.attack[1] = this.attack[0];
    this.magicAttack[1] = this.magicAttack[0];
    this.critRate[1] = this.critRate[0];
    this.defense[1] = this.defense[0];
    this.magicDefense[1] = this.magicDefense[0];
    // A unit at 0 HP does not gain current HP or MP from growth, so it stays at 0.
    if (this.curHp[0] > 0) {
      this.curHp[0] += this.baseStats[7];
      this.curMp[0] += this.baseStats[8];
    }
    this.attackGrowth[0] += this.baseStats[9];
    this.magicAttackGrowth[0] += this.baseStats[10];
    this.critRateGrowth[0] += this.baseStats[11];
    this.defenseGrowth[0] += this.baseStats[12];
    this.magicDefenseGrowth[0] += this.baseStats[13];
  }

  public final boolean hasFlag(short flag) {
    // Tests bit number `flag` of flagBits.
    return (this.flagBits & 1 << flag) != 0;
  }

  /**
   * Negative amounts damage the unit. The result is clamped to the range from 0 to hp[0]; for
   * example, 50 + 40 with a maximum of 80 gives 80.
   */
  public final void healHp(int amount) {
    this.curHp[0] += amount;
    this.curHp[0] = (this.curHp[0] < 0 ? 0 : this.curHp[0]);
    this.curHp[0] = (this.curHp[0] > this.hp[0] ? this.hp[0] : this.curHp[0]);
  }

  public final void healMp(int amount)
  {
    this.curMp[0] += amount;
    this.curMp[0] = (this.curMp[0] < 0 ? 0 : this.curMp[0]);
    this.curMp[0] = (this.curMp[0] > this.mp[0] ? this.mp[0] : this.curMp[0]);
  }

  /**
   * True while current MP covers the given cost, so a cost of 0 always passes.
   */
  public final boolean hasEnergy(short cost)
  {
    return this.curMp[0] >= cost;
  }

  public final void tickCooldowns()
  {
    // Counts each positive cooldown down by one per call and never goes below 0.
    for (int i = 0; i < this.cooldowns.length; i++)
      if (this.cooldowns[i] > 0)
        this.cooldowns[i] = (short)(this.cooldowns[i] - 1);  }

  /**
   * A value of -1 leaves that stat unchanged. Otherwise the current value is set to that percent
   * of the maximum, using integer division, so hp 250 at 40 gives 100.
   */
  public final void setHpMpPercent(int hpPercent, int mpPercent)
  {
    if (hpPercent != -1) {
      this.curHp[0] = (this.hp[0] * hpPercent / 100);
    }
    if (mpPercent != -1)
      this.curMp[0] = (this.mp[0] * mpPercent / 100);
  }

  /**
   * Zero or negative HP both count as dead.
   */
  public final boolean isDead()
  {
    return this.curHp[0] <= 0;
  }
}
