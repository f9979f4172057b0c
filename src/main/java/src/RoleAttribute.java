/*
 * Holds one character's level, experience and seven paired stat arrays, along with equipment rows,
 * talent levels, skill bits, four key slots and skill cooldowns. The full constructor takes a base
 * table whose first seven entries are starting values and whose next seven are per-level gains; it
 * applies the gains once for each level above 1 and sets the experience threshold for the start
 * level. addExp feeds levelUp, which grants a talent point, raises the threshold, adds the
 * per-level gains and refills life and fali. Talent points are spent through addtianfulevel, which
 * sends a gain from a talent row to one of the addbase methods.
 */
package src;

public class RoleAttribute
    implements GameData
{

    /**
     * Sets up empty stats at level 1 without a base table; baseAttribute stays null, so
     * setbaseAttribute must be called before addAttribute or levelUp.
     */
    public RoleAttribute()
    {
        exp = 10;
        needExp = 100;
        lifeMax = (new int[] {
            0, 0
        });
        life = (new int[] {
            0, 0
        });
        faliMax = (new int[] {
            0, 0
        });
        fali = (new int[] {
            0, 0
        });
        wugongMax = (new int[] {
            0, 0
        });
        wugong = (new int[] {
            0, 0
        });
        fagongMax = (new int[] {
            0, 0
        });
        fagong = (new int[] {
            0, 0
        });
        baojiMax = (new int[] {
            0, 0
        });
        baoji = (new int[] {
            0, 0
        });
        wufangMax = (new int[] {
            0, 0
        });
        wufang = (new int[] {
            0, 0
        });
        fafangMax = (new int[] {
            0, 0
        });
        fafang = (new int[] {
            0, 0
        });
        equipment = new short[3][12];
        tianfuLevels = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0
        });
        keyBoxes = (new byte[] {
            0, 0, 0, 0
        });
        skillState = 0;
        skillCooldowns = new short[7];
        level = 1;
    }

    /**
     * attributes needs at least 14 entries: entries 0..6 go to setAttribute and 7..13 are added
     * once for each level above 1. With startLevel 3 the gains are added twice and needExp becomes
     * 2000.
     */
    public RoleAttribute(GameCanvas gamecanvas, int attributes[], short startLevel, byte type)
    {
        exp = 10;
        needExp = 100;
        lifeMax = (new int[] {
            0, 0
        });
        life = (new int[] {
            0, 0
        });
        faliMax = (new int[] {
            0, 0
        });
        fali = (new int[] {
            0, 0
        });
        wugongMax = (new int[] {
            0, 0
        });
        wugong = (new int[] {
            0, 0
        });
        fagongMax = (new int[] {
            0, 0
        });
        fagong = (new int[] {
            0, 0
        });
        baojiMax = (new int[] {
            0, 0
        });
        baoji = (new int[] {
            0, 0
        });
        wufangMax = (new int[] {
            0, 0
        });
        wufang = (new int[] {
            0, 0
        });
        fafangMax = (new int[] {
            0, 0
        });
        fafang = (new int[] {
            0, 0
        });
        equipment = new short[3][12];
        tianfuLevels = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0
        });
        keyBoxes = (new byte[] {
            0, 0, 0, 0
        });
        skillState = 0;
        skillCooldowns = new short[7];
        level = 1;
        setbaseAttribute(attributes);
        // level is set before setneedExp so the threshold matches startLevel instead of 1.
        level = startLevel;
        setneedExp();
        setAttribute(baseAttribute);
        for(int i = 1; i < level; i++)
            addAttribute();

        // Marks each of the three equipment rows empty by setting its first entry to -1.
        for(int j = 0; j < equipment.length; j++)
            equipment[j][0] = -1;

        for(int k = 0; k < skillCooldowns.length; k++)
            skillCooldowns[k] = 0;

        roleType = type;
    }

    public void setbaseAttribute(int attributes[])
    {
        // Keeps the caller's array itself, so later changes to that array show up in the per-level
        // gains.
        baseAttribute = attributes;
    }

    /**
     * Writes values into this object's own arrays instead of sharing the other object's, so the
     * two stay independent; baseAttribute and roleType are not copied.
     */
    public void copy(RoleAttribute roleattribute)
    {
        level = roleattribute.level;
        exp = roleattribute.exp;
        needExp = roleattribute.needExp;
        System.arraycopy(roleattribute.lifeMax, 0, lifeMax, 0, lifeMax.length);
        System.arraycopy(roleattribute.faliMax, 0, faliMax, 0, faliMax.length);
        System.arraycopy(roleattribute.wugongMax, 0, wugongMax, 0, wugongMax.length);
        System.arraycopy(roleattribute.fagongMax, 0, fagongMax, 0, fagongMax.length);
        System.arraycopy(roleattribute.baojiMax, 0, baojiMax, 0, baojiMax.length);
        System.arraycopy(roleattribute.wufangMax, 0, wufangMax, 0, wufangMax.length);
        System.arraycopy(roleattribute.fafangMax, 0, fafangMax, 0, fafangMax.length);
        System.arraycopy(roleattribute.life, 0, life, 0, life.length);
        System.arraycopy(roleattribute.fali, 0, fali, 0, fali.length);
        System.arraycopy(roleattribute.wugong, 0, wugong, 0, wugong.length);
        System.arraycopy(roleattribute.fagong, 0, fagong, 0, fagong.length);
        System.arraycopy(roleattribute.baoji, 0, baoji, 0, baoji.length);
        System.arraycopy(roleattribute.wufang, 0, wufang, 0, wufang.length);
        System.arraycopy(roleattribute.fafang, 0, fafang, 0, fafang.length);
        for(int i = 0; i < equipment.length; i++)
        {
            for(int j = 0; j < equipment[i].length; j++)
                equipment[i][j] = roleattribute.equipment[i][j];

        }

        System.arraycopy(roleattribute.tianfuLevels, 0, tianfuLevels, 0, tianfuLevels.length);
        tianfudian = roleattribute.tianfudian;
        skillState = roleattribute.skillState;
        System.arraycopy(roleattribute.keyBoxes, 0, keyBoxes, 0, keyBoxes.length);
        System.arraycopy(roleattribute.skillCooldowns, 0, skillCooldowns, 0, skillCooldowns.length);
    }

    /**
     * The Max arrays get the same value in both slots; the current arrays get the max in slot 0
     * and zero in slot 1. Values are read in the order life, fali, wugong, fagong, baoji, wufang,
     * fafang.
     */
    public void setAttribute(int values[])
    {
        lifeMax[0] = values[0];
        faliMax[0] = values[1];
        wugongMax[0] = values[2];
        fagongMax[0] = values[3];
        baojiMax[0] = values[4];
        wufangMax[0] = values[5];
        fafangMax[0] = values[6];
        lifeMax[1] = lifeMax[0];
        faliMax[1] = faliMax[0];
        wugongMax[1] = wugongMax[0];
        fagongMax[1] = fagongMax[0];
        baojiMax[1] = baojiMax[0];
        wufangMax[1] = wufangMax[0];
        fafangMax[1] = fafangMax[0];
        life[0] = lifeMax[0];
        fali[0] = faliMax[0];
        wugong[0] = wugongMax[0];
        fagong[0] = fagongMax[0];
        baoji[0] = baojiMax[0];
        wufang[0] = wufangMax[0];
        fafang[0] = fafangMax[0];
        life[1] = 0;
        fali[1] = 0;
        wugong[1] = 0;
        fagong[1] = 0;
        baoji[1] = 0;
        wufang[1] = 0;
        fafang[1] = 0;
    }

    public void settianfulevel(byte levels[])
    {
        // Stores the given array itself, not a copy.
        tianfuLevels = levels;
    }

    public void changezhuangbei(int i, short item[])
    {
        // Replaces row i with the given array reference.
        equipment[i] = item;
    }

    /**
     * Raises max life and caps it at 0x5f5e0ff; current life is not changed, while the baoji,
     * attack and defence versions below also add the amount, uncapped, to slot 0 of the current
     * array.
     */
    public void addbaseshengming(int i)
    {
        lifeMax[0] += i;
        lifeMax[0] = lifeMax[0] <= 0x5f5e0ff ? lifeMax[0] : 0x5f5e0ff;
        lifeMax[1] = lifeMax[0];
    }

    public void addbasefali(int i)
    {
        faliMax[0] += i;
        faliMax[0] = faliMax[0] <= 0x5f5e0ff ? faliMax[0] : 0x5f5e0ff;
        faliMax[1] = faliMax[0];
    }

    public void addbasebaoji(int i)
    {
        baojiMax[0] += i;
        baojiMax[0] = baojiMax[0] <= 0x5f5e0ff ? baojiMax[0] : 0x5f5e0ff;
        baojiMax[1] = baojiMax[0];
        baoji[0] += i;
    }

    public void addbasewugong(int i)
    {
        wugongMax[0] += i;
        wugongMax[0] = wugongMax[0] <= 0x5f5e0ff ? wugongMax[0] : 0x5f5e0ff;
        wugongMax[1] = wugongMax[0];
        wugong[0] += i;
    }

    public void addbasefagong(int i)
    {
        fagongMax[0] += i;
        fagongMax[0] = fagongMax[0] <= 0x5f5e0ff ? fagongMax[0] : 0x5f5e0ff;
        fagongMax[1] = fagongMax[0];
        fagong[0] += i;
    }

    public void addbasewufang(int i)
    {
        wufangMax[0] += i;
        wufangMax[0] = wufangMax[0] <= 0x5f5e0ff ? wufangMax[0] : 0x5f5e0ff;
        wufangMax[1] = wufangMax[0];
        wufang[0] += i;
    }

    public void addbasefafang(int i)
    {
        fafangMax[0] += i;
        fafangMax[0] = fafangMax[0] <= 0x5f5e0ff ? fafangMax[0] : 0x5f5e0ff;
        fafangMax[1] = fafangMax[0];
        fafang[0] += i;
    }

    /**
     * Raises talent i by one and spends one point; tianfu[11] values 0 to 5 select life, fali,
     * baoji, wugong, wufang or fafang, and tianfu[12] is the amount added.
     */
    public void addtianfulevel(int i, short tianfu[])
    {
        tianfuLevels[i]++;
        tianfudian--;
        switch(tianfu[11])
        {
        case 0:
            addbaseshengming(tianfu[12]);
            break;

        case 1:
            addbasefali(tianfu[12]);
            break;

        case 2:
            addbasebaoji(tianfu[12]);
            break;

        case 3:
            addbasewugong(tianfu[12]);
            break;

        case 4:
            addbasewufang(tianfu[12]);
            break;

        case 5:
            addbasefafang(tianfu[12]);
            break;
        }
    }

    /**
     * Returns true if at least one level was gained, and surplus experience carries over. At level
     * 1 with exp 10 and needExp 200, adding 1000 gives 1010, then 810 at level 2 (needExp 800),
     * then 10 at level 3 (needExp 2000). At level 100 or above, exp is held at needExp.
     */
    public boolean addExp(int i)
    {
        boolean flag = false;
        exp += i;
        do
        {
            if(exp < needExp)
                break;
            if(level >= 100)
            {
                exp = needExp;
                break;
            }
            exp -= needExp;
            levelUp();
            flag = true;
        } while(true);
        return flag;
    }

    public void levelUp()
    {
        // Order matters: setneedExp reads the new level, and huifu runs after addAttribute so life
        // and fali refill to the raised maximum.
        level++;
        addtianfudian();
        setneedExp();
        addAttribute();
        huifu(100, 100);
    }

    public void setneedExp()
    {
        // Gives 200 at level 1, 800 at level 2 and 2000 at level 3.
        needExp = 300 * level * level - 300 * level + 200;
    }

    public void addAttribute()
    {
        lifeMax[0] += baseAttribute[7];
        faliMax[0] += baseAttribute[8];
        wugongMax[0] += baseAttribute[9];
        fagongMax[0] += baseAttribute[10];
        baojiMax[0] += baseAttribute[11];
        wufangMax[0] += baseAttribute[12];
        fafangMax[0] += baseAttribute[13];
        lifeMax[1] = lifeMax[0];
        faliMax[1] = faliMax[0];
        wugongMax[1] = wugongMax[0];
        fagongMax[1] = fagongMax[0];
        baojiMax[1] = baojiMax[0];
        wufangMax[1] = wufangMax[0];
        fafangMax[1] = fafangMax[0];
        // Current life and fali grow only while life is above zero; the other current stats always
        // gain.
        if(life[0] > 0)
        {
            life[0] += baseAttribute[7];
            fali[0] += baseAttribute[8];
        }
        wugong[0] += baseAttribute[9];
        fagong[0] += baseAttribute[10];
        baoji[0] += baseAttribute[11];
        wufang[0] += baseAttribute[12];
        fafang[0] += baseAttribute[13];
    }

    public void settianfudian(byte points)
    {
        tianfudian = points;
    }

    public void addtianfudian()
    {
        tianfudian++;
    }

    public boolean isjinengopend(short skill)
    {
        // Skill n is open when bit n of skillState is set.
        return (skillState & 1 << skill) != 0;
    }

    public void openjineng(byte skill)
    {
        skillState |= 1 << skill;
        // put the skill into the first empty key slot
        for(byte slot = 0; slot < keyBoxes.length; slot++)
            if(keyBoxes[slot] == -128)
            {
                // -128 marks an empty slot; if all four slots are full, the skill is opened but
                // not placed.
                keyBoxes[slot] = skill;
                return;
            }

    }

    public void setjinengstate(byte state)
    {
        skillState = state;
    }

    public void setkeybox(byte boxes[])
    {
        keyBoxes = boxes;
    }

    public void setkeybox(byte slot, byte skill)
    {
        // Any slot already holding this skill is cleared first, so afterwards the skill sits only
        // in the given slot.
        for(int i = 0; i < keyBoxes.length; i++)
            if(keyBoxes[i] == skill)
                keyBoxes[i] = -128;

        keyBoxes[slot] = skill;
    }

    /**
     * Adds the amount, which may be negative, and clamps the result to 0..lifeMax[0]; addFali does
     * the same for fali.
     */
    public void addShengming(int i)
    {
        life[0] += i;
        life[0] = life[0] >= 0 ? life[0] : 0;
        life[0] = life[0] <= lifeMax[0] ? life[0] : lifeMax[0];
    }

    public void addFali(int i)
    {
        fali[0] += i;
        fali[0] = fali[0] >= 0 ? fali[0] : 0;
        fali[0] = fali[0] <= faliMax[0] ? fali[0] : faliMax[0];
    }

    public void jinengcdprocess()
    {
        // Each positive cooldown drops by one per call, and zero stays at zero.
        for(int i = 0; i < skillCooldowns.length; i++)
            if(skillCooldowns[i] > 0)
                skillCooldowns[i]--;

    }

    /**
     * Sets life and fali to a percentage of their maxima, and -1 leaves that stat unchanged;
     * integer division rounds down, so 50 percent of 251 is 125.
     */
    public void huifu(int i, int j)
    {
        if(i != -1)
            life[0] = (lifeMax[0] * i) / 100;
        if(j != -1)
            fali[0] = (faliMax[0] * j) / 100;
    }

    public boolean isNoLife()
    {
        if(life[0] <= 0)
            return true;
        else
            return false;
    }

    short level;
    int exp;
    int needExp;
    /**
     * Entries 0..6 are starting values and 7..13 are the gains added per level.
     */
    int baseAttribute[];
    int lifeMax[];
    int life[];
    int faliMax[];
    int fali[];
    int wugongMax[];
    int wugong[];
    int fagongMax[];
    int fagong[];
    int baojiMax[];
    int baoji[];
    int wufangMax[];
    int wufang[];
    int fafangMax[];
    int fafang[];
    /**
     * Three rows of 12; the full constructor sets entry 0 of each row to -1.
     */
    short equipment[][];
    byte tianfuLevels[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0
    };
    /**
     * Skill id in each of the four key slots, or -128 for an empty slot.
     */
    byte keyBoxes[] = {
        0, 0, 0, 0
    };
    /**
     * Unspent talent points, raised by levelUp and lowered by addtianfulevel.
     */
    byte tianfudian;
    byte skillState;
    short skillCooldowns[];
    byte roleType;
}
