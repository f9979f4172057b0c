/*
 * Runs the SMS purchase shop: it shows the item menu, pages through an item's description, sends
 * the payment messages, and applies the reward. beginPurchase switches the canvas into shop mode.
 * selectItem picks an item, and render draws whichever of the two screens `pageMode` selects.
 * After a send, finishPurchase takes the result, updates counters and game state, persists them
 * through saveData, and rebuilds the dialog text. `itemIndex` is the shared item index into
 * every per-item array, so all of those arrays must stay the same length.
 */
package src;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import unnamed.Dialog;
import unnamed.SmsListener;
import unnamed.SmsSender;

/**
 * Receives SMS callbacks as an SmsListener. The dialog state lives in `stage`: 0 asks for
 * confirmation, 1 is sending, 2 is success, and 3 is failure.
 */
public final class ArchiveData
  implements SmsListener
{
  private SmsSender sender = null;
  int smsChannelId;
  private String[] menuTitles = { "开启英雄之路", "无敌复活", "购买气量", "等级提升" };
  /**
   * Lists only the menuTitles indices that the shop menu shows, so the menu lists entries 2 and 3,
   * and `selectedIndex` indexes into this array rather than into menuTitles.
   */
  final byte[] menuOptions = { 2, 3 };
  /**
   * Counts successful sends per item toward the number that mosms requires. It is persisted by
   * saveData and reset to 0 once an item completes.
   */
  byte[] purchasedCounts = { 0, 0, 0, 0 };
  private byte[] mosms = { 1, 1, 1, 1 };
  byte[] increments = { 2, 2, 2, 2 };
  byte savedState;
  byte amount;
  byte pageMode;
  byte stage;
  byte selectedIndex;
  private String[] messageStat = { "$0天啸身上究竟有什么秘密，与若依之间又会发生什么故事，比武大会的冠军将会被哪个门派拿到？欲知后事，开启仙侠之旅吧！|需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？", "$0世间苍生危在旦夕，魔界之谜仍未解开，少侠岂能就此倒下。发送短信即可原地满血满蓝复活！当前场景所有敌人属性减半，并附赠30秒无敌时间。|需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？", "$0气量不足？利器无法获得？神器无法强化？发送短信即可获得灵气仙气魔气各30000。|需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否发送？", "$0等级太低，敌人太强？神器无法装备？发送短信，我方全体角色立即提升等级5级。（满级100级）|需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？" };
  private byte[] smid = { 1, 4, 2, 3 };
  byte itemIndex;
  byte scrollOffset;
  byte pageSize;
  String[] pageLines;
  private String func = "58";
  private String cpid = "113";
  GameCanvas game;
  private String[] gamePreCode = { "01", "02", "03", "04" };

  public ArchiveData(GameCanvas canvas)
  {
    this.game = canvas;
    new ScrollText(canvas);
    try
    {
      // If the SMS classes are unavailable, the constructor returns here, so smsChannelId keeps its
      // default of 0.
      this.sender = new SmsSender(this);
      this.sender.open("sms://");
    }
    catch (ClassNotFoundException e)
    {
      return;
    }
    this.smsChannelId = Dialog.getChannelId();
  }

  public final void beginPurchase(int item) {
    this.pageMode = 0;
    // Keeps the canvas mode that was active before the shop took over, then switches the canvas to
    // mode 17.
    this.savedState = this.game.mode;
    this.game.mode = 17;
    this.amount = (byte)item;
  }

  public final void selectItem(int index) {
    // The index is stored directly as a menuTitles/messageStat index, not as a menuOptions position.
    this.itemIndex = (byte)index;
    this.stage = 0;
    this.pageMode = 1;
    resetPaging();
  }

  public final void resetPaging() {
    this.scrollOffset = 0;
    this.pageSize = 10;
    this.pageLines = this.game.wrapText(this.messageStat[this.itemIndex], 200, 0);
  }

  /**
   * Rebuilds `information` from stage on every call. For state 0, text is added only when part
   * of the required sends are done; with purchasedCounts 0 the buffer stays just the prefix.
   */
  public final void buildDialog()
  {
    this.information = null;
    StringBuffer buffer = new StringBuffer("$1");
    switch (this.stage)
    {
    case 0:
      if (this.purchasedCounts[this.itemIndex] != 0) {
        buffer.append("您已成功发送");
        buffer.append(this.purchasedCounts[this.itemIndex]);
        buffer.append("条短信，还需要发送");
        buffer.append(this.mosms[this.itemIndex] - this.purchasedCounts[this.itemIndex]);
        buffer.append("条短信，确定发送吗？");
      }
      break;
    case 1:
      buffer.append("发送中……"); break;
    case 2:
      if (this.itemIndex == 0)
        buffer.append("购买成功，重新开始游戏，此功能不再要求付费。");
      else
        buffer.append("购买成功，游戏进度已存储在存档五。");
      break;
    case 3:
      buffer.append("发送失败。");
    }

    this.information = this.game.wrapText(buffer.toString(), 200, 0);
  }

  /**
   * Mode 0 draws the menu, where each menuOptions row sits 35 px below the previous one starting at
   * y=60 and the cursor row uses layer 4 instead of 3. Mode 1 draws the paged description and,
   * once `busy` is set, the purchase dialog.
   */
  public final void render()
  {
    this.game.drawMainTitle();
    this.game.drawUiLayer(2, 120, 13, 20);
    switch (this.pageMode)
    {
    case 0:
      this.game.drawTextOutlined("高级商城", 120, 25, 17, 16777215, 0);
      this.game.drawTextOutlined("确定", 5, 318, 36, 16777215, 0);
      this.game.drawTextOutlined("返回", 235, 318, 40, 16777215, 0);
      for (int m = 0; m < this.menuOptions.length; m++)
        if (this.selectedIndex == m) {
          this.game.drawUiLayer(4, 120, 60 + m * 35, 20);
          this.game.drawTextOutlined(this.menuTitles[this.menuOptions[m]], 120, 68 + m * 35, 17, 16777215, 0);
        } else {
          this.game.drawUiLayer(3, 120, 60 + m * 35, 20);
          this.game.drawTextOutlined(this.menuTitles[this.menuOptions[m]], 120, 68 + m * 35, 17, 16777215, 0);
        }
      break;
    case 1:
      this.game.drawUiLayer(194, 120, 160, 20);
      this.game.drawTextOutlined(this.menuTitles[this.itemIndex], 120, 25, 17, 16777215, 0);
      this.game.drawTextLines(this.pageLines, 20, 55, 20, this.scrollOffset, this.pageSize, 16777215, this.game.palette);
      // The up arrow appears once the view has scrolled; the down arrow appears while lines remain
      // below the current page.
      if (this.scrollOffset != 0) {
        this.game.drawCursorArrow(0, 120, 40, 33);
      }
      if (this.scrollOffset < this.pageLines.length - this.pageSize)
        this.game.drawCursorArrow(1, 120, 280, 17);
      if (this.busy)
      {
        switch (this.stage)
        {
        case 0:
          this.game.drawArchiveMenu(true, true);
          if (this.information != null) {
            this.game.drawTextLines(this.information, 120, 120, 17, 0, this.information.length, 0, this.game.palette);
          }
          this.game.drawTextOutlined("确定", 5, 318, 36, 16777215, 0);
          break;
        case 1:
          this.game.drawArchiveMenu(false, false);
          if (this.information != null) {
            this.game.drawTextLines(this.information, 120, 120, 17, 0, this.information.length, 0, this.game.palette);
          }
          // While sending, no soft-key labels are drawn, so the screen offers neither confirm nor
          // back.
          return;
        case 2:
        case 3:
          this.game.drawArchiveMenu(false, true);
          if (this.information != null) {
            this.game.drawTextLines(this.information, 120, 120, 17, 0, this.information.length, 0, this.game.palette);
          }
          break;
        default:
          return;
        }
        this.game.drawTextOutlined("返回", 235, 318, 40, 16777215, 0);
        return;
      }
      // first line of the last page
      byte i = (byte)(this.pageLines.length - this.pageSize);
      byte c = i < 0 ? 0 : i;
      if (this.scrollOffset == c)
        this.game.drawTextOutlined("确定", 5, 318, 36, 16777215, 0);
      else {
        this.game.drawTextOutlined("下一页", 5, 318, 36, 16777215, 0);
      }
      this.game.drawTextOutlined("返回", 235, 318, 40, 16777215, 0);
    }
  }

  boolean busy;

  private String[] information;
  byte unlocked;
  byte gauge;

  /**
   * The record store is initialised before the write and closed after it, so saveData must run
   * between these calls.
   */
  private void saveState() {
    this.game.currentSprite.open();
    saveData();
    this.game.currentSprite.close();
  }

  /**
   * Writes a 6-byte record into main record slot 2: first unlocked, then the four purchasedCounts bytes,
   * then gauge. Any exception is only printed, so a failed save leaves the earlier record in
   * place.
   */
  public final void saveData() {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      out.writeByte(this.unlocked);
      for (int i = 0; i < this.purchasedCounts.length; i++) {
        out.writeByte(this.purchasedCounts[i]);
      }
      out.writeByte(this.gauge);
      this.game.writeMainRecord(stream.toByteArray(), 2);
      out.close();
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final boolean isUnlocked() {
    return this.unlocked == 1;
  }

  /**
   * Builds one space-separated message from nine code parts and sends it to parts[1]. The
   * itemIndex parameter only feeds getCodeInfo; the item codes are chosen by the itemIndex field. parts[6]
   * and parts[7] are filled but never placed in the text.
   */
  final void sendInfoSms(byte itemIndex) {
    String[] itemCodes = { "01", "10", "03", "15" };

    String[] codeInfo = Dialog.getCodeInfo(itemIndex);
    String[] parts = new String[9];
    parts[0] = codeInfo[0];
    parts[1] = codeInfo[1];

    String str = Dialog.getVendorCode();
    parts[2] = str;

    str = Dialog.getChannelName();
    parts[3] = str;

    str = Dialog.getSubCode();
    parts[4] = str;

    str = Dialog.getPortCode();
    parts[5] = str;

    codeInfo = Dialog.getInfoCodes();
    parts[6] = codeInfo[0];
    parts[7] = codeInfo[1];

    str = Dialog.getCustomCode();
    parts[8] = str;
    codeInfo = parts;

    str = codeInfo[0] + " " + this.func + " " + this.cpid + " Z600 " + codeInfo[2] + " " + codeInfo[3] + " " + codeInfo[4] + " " + codeInfo[5] + " " + codeInfo[8] + " " + 
      itemCodes[this.itemIndex] + " " + this.gamePreCode[this.itemIndex] + " Z600";

    this.sender.send(codeInfo[1], str, null);
  }

  /**
   * The engine returns the message body in codes[0] and the destination in codes[1]. For example,
   * item 1 looks up smid 4 with the fixed value 58.
   */
  final void sendCodeSms() {
    String[] codes = this.game.engine.getCodes(this.smid[this.itemIndex], 58);
    this.sender.send(codes[1], codes[0], null);
  }

  /**
   * A true result counts one more send for the current item. With mosms at 1, a count going from 0
   * to 1 reaches the target at once, so the reward is applied, the count returns to 0, and
   * stage becomes 2.
   */
  public final void finishPurchase(boolean result)
  {
    if (result) {
      this.gauge = (byte)(this.gauge + this.increments[this.itemIndex]);
      this.gauge = (this.gauge > 100 ? 101 : this.gauge);
      // The counter is raised before the completion check, so the send that reaches mosms is the
      // one that triggers the reward.
      this.purchasedCounts[this.itemIndex] = (byte)(this.purchasedCounts[this.itemIndex] + 1);
      if (this.purchasedCounts[this.itemIndex] >= this.mosms[this.itemIndex]) {
        this.stage = 2;
        this.purchasedCounts[this.itemIndex] = 0;
        switch (this.itemIndex)
        {
        case 0:
          this.unlocked = 1;
          break;
        case 1:
          // After healing, each enemy with playMode 1 and team 1 has every stat lowered by half of
          // itself, for both array slots. Integer division rounds the removed part down, so 7
          // becomes 7 - 3 = 4.
          this.game.actors.healAllUnits();
          BattleField enemyField = this.game.actors;
          for (int i = 0; i < enemyField.enemies.length; i++) {
            if ((enemyField.enemies[i].playMode != 1) || (enemyField.enemies[i].team != 1)) {
              continue;
            }
            for (int k = 0; k < 2; k++) {
              enemyField.enemies[i].stats.hp[k] -= enemyField.enemies[i].stats.hp[k] * 50 / 100;
              enemyField.enemies[i].stats.mp[k] -= enemyField.enemies[i].stats.mp[k] * 50 / 100;

              enemyField.enemies[i].stats.attack[k] -= enemyField.enemies[i].stats.attack[k] * 50 / 100;

              enemyField.enemies[i].stats.magicAttack[k] -= enemyField.enemies[i].stats.magicAttack[k] * 50 / 100;

              enemyField.enemies[i].stats.critRate[k] -= enemyField.enemies[i].stats.critRate[k] * 50 / 100;

              enemyField.enemies[i].stats.defense[k] -= enemyField.enemies[i].stats.defense[k] * 50 / 100;

              enemyField.enemies[i].stats.magicDefense[k] -= enemyField.enemies[i].stats.magicDefense[k] * 50 / 100;

              enemyField.enemies[i].stats.curHp[k] -= enemyField.enemies[i].stats.curHp[k] * 50 / 100;

              enemyField.enemies[i].stats.curMp[k] -= enemyField.enemies[i].stats.curMp[k] * 50 / 100;

              enemyField.enemies[i].stats.attackGrowth[k] -= enemyField.enemies[i].stats.attackGrowth[k] * 50 / 100;

              enemyField.enemies[i].stats.magicAttackGrowth[k] -= enemyField.enemies[i].stats.magicAttackGrowth[k] * 50 / 100;

              enemyField.enemies[i].stats.critRateGrowth[k] -= enemyField.enemies[i].stats.critRateGrowth[k] * 50 / 100;

              enemyField.enemies[i].stats.defenseGrowth[k] -= enemyField.enemies[i].stats.defenseGrowth[k] * 50 / 100;

              enemyField.enemies[i].stats.magicDefenseGrowth[k] -= enemyField.enemies[i].stats.magicDefenseGrowth[k] * 50 / 100;
            }

          }

          break;
        case 2:
          // Adds 30000 to each of the stat ids 79, 80 and 81.
          this.game.battleState.addStat((short)79, 30000);

          this.game.battleState.addStat((short)80, 30000);

          this.game.battleState.addStat((short)81, 30000);

          break;
        case 3:
          BattleField battleField = this.game.actors;
          int count = 5;
          // Only team members are processed. When a member levelled up, the loop activates each
          // main unit whose fallback code matches the member's slotRoleCodes entry if that unit is
          // in playMode 0 or actionState 5, moves the unit to the first main unit's X/Z origin,
          // and adds effect 2 on it. Every team member's level is then added to the bag under its
          // slotRoleCodes code.
          for (int j = 0; j < battleField.players.length; j++) {
            if (!battleField.isInTeam(j)) continue;
            int is_clear = 0;
            for (int ii = 0; ii < count; ii++)
              if (battleField.players[j].level < 100) {
                battleField.players[j].levelUp();
                is_clear = 1;
              }
            if (is_clear == 0) continue;
            for (int k = 0; k < battleField.partyRoles.length; k++)
              if (battleField.partyRoles[k] == battleField.slotRoleCodes[j])
              {
                if ((battleField.mainUnits[k].playMode == 0) || (battleField.mainUnits[k].actionState == 5))
                {
                  battleField.activateUnit(battleField.mainUnits[k], 100);

                  battleField.mainUnits[k].setOrigin(battleField.mainUnits[0].originX, 0, battleField.mainUnits[0].originZ);
                }

                battleField.addEffects(battleField.mainUnits[k].owner, battleField.mainUnits[k], battleField.mainUnits[k], 2, battleField.mainUnits[k].originX, battleField.mainUnits[k].originY, battleField.mainUnits[k].originZ);
              }
            battleField.game.battleState.addToBag(battleField.slotRoleCodes[j], battleField.players[j].level);
          }
          break;
        }

        // A completed purchase saves this class's record and also calls battleState.save(4).
        saveState();
        this.game.battleState.save(4);
      }
      else
      {
        this.stage = 0;
        // A partial purchase is still saved, so the updated purchasedCounts survives a restart.
        saveState();
      }
    }
    else this.stage = 3;

    buildDialog();
  }
}
