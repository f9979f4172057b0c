/*
 * Drives the title menu and a promotional screen on a 240x320 canvas by switching on the integer
 * state field. initMenu loads the menu frame data and images and then calls initTuijian, so it has
 * to run before any drawing. Each frame, menuKeyProcess reads keys for the current state and
 * either changes state or hands off to a GameCanvas handler, and drawMenu paints the matching
 * view. State 0 is the rotating item list with an optional quit dialog, states 1 to 4 hand over to
 * the canvas's settings, help, about and save screens, state 5 shows the background for a fixed
 * number of frames, and state 6 cycles three recommended entries. The cursor and recommendation
 * indices are shared between key handling and drawing.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu implements GameData {

    private GameCanvas canvas;
    private TImage[] images;
    private Image background;
    /**
     * Frame data read from /data/menu.data and passed to the canvas's frame and module drawing
     * calls.
     */
    private short[] menuShorts;
    private short[][] menuShortGrid;
    /**
     * 0 item list, 1 settings, 2 help, 3 about, 4 save screen, 5 timed background, 6
     * recommendation screen.
     */
    int state;
    /**
     * Position in menuOrder, not an item id, kept within 0..itemCount-1 by wrapping.
     */
    private int selectedIndex;
    private int itemCount;
    /**
     * Maps each carousel position to an item id; the id picks both the action in menuKeyProcess
     * and the module 5 + id that drawMenu shows.
     */
    private byte[] menuOrder;
    /**
     * Counts frames in state 5 and is only reset in initMenu.
     */
    private byte frameCounter;
    private String[] confirmText;
    private boolean confirming;
    /**
     * Action a confirmed dialog runs: 0 starts a game load and 1 quits; it is set to 1 whenever
     * the quit dialog opens.
     */
    private byte confirmChoice;
    /**
     * Cycles 0..3 for the two-image corner animation in drawzhuda.
     */
    private int zhudaFrame = 0;

    /**
     * Selects one of the three recommendation sets, 0..2.
     */
    private int tuijianIndex;
    private Image[][] tuijianImages;
    private Image[] zhudaImages;
    private Image[] tuImages;
    private Image loadingImage;
    private Image leftArrowImage;
    private Image rightArrowImage;
    /**
     * Frames since the current recommendation appeared; at 30 drawTuiJian moves to the next one.
     */
    private int tuijianTick;
    private String[][] tuijianTexts = {{"真武三国", "你前所未见的格斗游戏！", "横扫千军奏响旷古战歌！", "看沙场点兵，剑指天下！", "论古今英雄，谁与争锋！", "免费下载（不含通信费）"}, {"反恐特警3", "看尽警匪恩怨", "激享火爆枪战", "免费下载（不含通信费）"}, {"宠物王国5", "上百种宠物的搜集之旅!", "帅哥与美女的精彩邂逅!", "免费下载（不含通信费）"}};
    /**
     * Left edge of the ticker text, moved 4 pixels left on each drawTuiJian call.
     */
    private int scrollX = 150;
    private String scrollText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";

    public Menu(GameCanvas gamecanvas) {
        canvas = gamecanvas;
    }

    public void initMenu() {
        Util.readActData("/data/menu.data");
        // Util.u and Util.x are captured before Util.clearActdata so the menu keeps its own
        // references to the loaded data.
        menuShorts = Util.u;
        menuShortGrid = Util.x;
        Util.clearActdata();
        images = new TImage[2];
        for (int i = 0; i < images.length; i++) {
            images[i] = ImageManager.createImage("/ui/menu" + i + ".png");
        }
        background = Util.createImage("/ui/menu.png");
        menuOrder = (new byte[] {
            0, 1, 2, 3, 4, 6, 5
        });
        itemCount = menuOrder.length;
        frameCounter = 0;
        state = 0;
        // When getrmsnum() returns 0 the cursor starts on position 1, item id 1, which loads a
        // game; otherwise it starts on position 0.
        if (canvas.getrmsnum() == 0)
            selectedIndex = 1;
        else
            selectedIndex = 0;
        initTuijian();
    }

    /**
     * Releases the frame data and the two menu images; the recommendation images loaded by
     * initTuijian are left in place.
     */
    public void clear() {
        menuShorts = null;
        menuShortGrid = null;
        for (int i = 0; i < images.length; i++) {
            images[i].clear();
            images[i] = null;
        }
    }

    public void menuProcess() {}

    public void menuKeyProcess() {
    	// State 5 is left on key -1 before the switch, so its case further down does nothing.
    	if (state == 5 && Control.IsKeyDown(-1)) {
            state = 0;
            return;
        }
        switch (state)
        {
         case 0:
            if (Control.IsKeyDown(327712))
            {
                // While the dialog is open, this key runs confirmChoice instead of the highlighted
                // item.
                if(confirming)
                {
                    switch(confirmChoice)
                    {
                    case 0:
                        canvas.loadGameState(3, (byte)0, (byte)1);
                        break;
                    case 1:
                        canvas.quitGame();
                        break;
                    }
                    return;
                }
                // Acts on the item id under the cursor, not on the cursor position.
                switch (menuOrder[selectedIndex])
                {
                case 0:
                    canvas.setsavestate((byte)1);
                    state = 4;
                    break;
                case 1:
                    canvas.loadGameState(3, (byte)0, (byte)1);
                    break;
                case 2:
                    state = 1;
                    break;
                case 3:
                    state = 2;
                    canvas.inithelp();
                    break;
                case 4:
                    state = 3;
                    canvas.initabout();
                    break;
                case 5:
                    confirming = true;
                    confirmChoice = (byte)1;
                    confirmText = canvas.formatword("$1是否退出游戏？", 220, 0);
                    break;
                case 6:
                	canvas.down(canvas.mQQSms.getGameCenterUrl());
                    break;
                }
                return;
            }
            if (Control.IsKeyDown(16400))
            {
                // Up and down move the cursor only when no dialog is open; inside the dialog they
                // leave the switch with no effect.
                if (!confirming)
                {
                    // Pre-decrement, then wrap: from position 0 the value becomes -1 and is
                    // replaced by itemCount - 1 = 6.
                    selectedIndex = --selectedIndex >= 0 ? selectedIndex : itemCount - 1;
                    return;
                }
                break;
            }
            if (Control.IsKeyDown(32832))
            {
                if (!confirming)
                {
                    // From position 6 the increment gives 7, which is past itemCount - 1, so the
                    // cursor wraps to 0.
                    selectedIndex = ++selectedIndex <= itemCount - 1 ? selectedIndex : 0;
                    return;
                }
                break;
            }
            // This key closes an open dialog first; only when no dialog is open does it switch to
            // the recommendation screen.
            if (Control.IsKeyDown(131072)) {
                if (confirming)
                {
                    confirming = false;
                    return;
                } else
                {
                    state = 6;
                    return;
                }
            }
            break;

        // States 1 to 4 pass every key to canvas handlers, and help and about share
        // helpKeyProcess.
        case 1:
            canvas.setGameKeyProcess();
            return;

        case 2:
            canvas.helpKeyProcess();
            return;

        case 3:
            canvas.helpKeyProcess();
            return;

        case 4:
            canvas.saveUiKeyProcess();
            return;

        case 5:
            break;
            
        case 6:
        	if (Control.IsKeyDown(327712))
            {
                // Each of the three entries opens a download from its own application property; a
                // tuijianIndex outside 0..2 does nothing.
                if(tuijianIndex == 0)
                    canvas.down(canvas.a.getAppProperty("Tj1Url"));
                else
                if(tuijianIndex == 1)
                    canvas.down(canvas.a.getAppProperty("Tj2Url"));
                else
                if(tuijianIndex == 2)
                    canvas.down(canvas.a.getAppProperty("Tj3Url"));
                return;
            }
            if (Control.IsKeyDown(20496))
            {
                // Manual moves wrap over the three entries and reset tuijianTick, so the automatic
                // advance restarts its 30-frame count.
                tuijianIndex = --tuijianIndex >= 0 ? tuijianIndex : 2;
                tuijianTick = 0;
                return;
            }
            if (Control.IsKeyDown(44993))
            {
                tuijianIndex = ++tuijianIndex <= 2 ? tuijianIndex : 0;
                tuijianTick = 0;
                return;
            }
            // Keys 2, 4 and 8 jump straight to entries 0, 1 and 2.
            if (Control.IsKeyDown(2))
            {
                tuijianIndex = 0;
                tuijianTick = 0;
                return;
            }
            if (Control.IsKeyDown(4))
            {
                tuijianIndex = 1;
                tuijianTick = 0;
                return;
            }
            if (Control.IsKeyDown(8))
            {
                tuijianIndex = 2;
                tuijianTick = 0;
                return;
            }
            if (Control.IsKeyDown(131072))
                state = 0;
            break;
        }
    }

    public void drawMenu() {
        // The whole 240x320 screen is filled first, so every state draws on a fresh background.
        canvas.fillRect(11923447, 0, 0, 240, 320);
        switch (state)
        {
        case 6:
        	drawTuiJian();
        	break;
        case 0:
            canvas.drawImage(background, 0, 0, 0, 0);
            canvas.drawFrame(images, menuShorts, menuShortGrid, 0, 0, 0, 20);
            // Draws the cursor's neighbours with wrap-around: the left slot at x 24 shows the
            // previous position, the centre at 54 the current one and the right at 85 the next. At
            // position 0 the left slot shows menuOrder[6] = 5, which is module 10.
            if (selectedIndex == 0)
                canvas.drawModule(images, menuShorts, 5 + menuOrder[menuOrder.length - 1], 0, 0, 17, 0, 24, 55);
            else
                canvas.drawModule(images, menuShorts, 5 + menuOrder[selectedIndex - 1], 0, 0, 17, 0, 24, 55);
            canvas.drawModule(images, menuShorts, 5 + menuOrder[selectedIndex], 0, 0, 17, 0, 54, 55);
            if (selectedIndex == menuOrder.length - 1)
                canvas.drawModule(images, menuShorts, 5 + menuOrder[0], 0, 0, 17, 0, 85, 55);
            else
                canvas.drawModule(images, menuShorts, 5 + menuOrder[selectedIndex + 1], 0, 0, 17, 0, 85, 55);
            // The two arrows shift one pixel in opposite directions as canvas.n alternates between
            // even and odd.
            canvas.drawModule(images, menuShorts, 0, 0, 0, 17, 2, 8 - canvas.n % 2, 80);
            canvas.drawModule(images, menuShorts, 0, 0, 0, 17, 0, 101 + canvas.n % 2, 80);
            if (confirming)
            {
                canvas.drawCommandFrame(true, true);
                canvas.drawStringArry(confirmText, 120, 110, 17, 0, confirmText.length, (byte)0, canvas.m);
            }
            drawzhuda();
            break;

        case 1:
            canvas.drawSetGame();
            break;

        case 2:
            canvas.drawHelp();
            break;

        case 3:
            canvas.drawAbout();
            break;

        case 4:
            canvas.drawSaveUi();
            break;

        case 5:
            // frameCounter is tested before the increment, so the background is drawn for frames 0
            // to 29 and state returns to 0 on the 30th call.
            if (frameCounter < 30)
                canvas.drawImage(background, 0, 0, 0, 0);
            if (++frameCounter == 30)
            {
                state = 0;
                return;
            }
            break;
        }
    }

	/* 推荐游戏 */
    public void initTuijian() {
        // Three entries with two images each: index 0 is the thumbnail and index 1 the highlight
        // drawn over the selected entry.
        tuijianImages = new Image[3][2];
        for (int i = 0; i < 2; i++) {
            tuijianImages[0][i] = Util.createImage("/tuijian/0" + i + ".png");
            tuijianImages[1][i] = Util.createImage("/tuijian/1" + i + ".png");
            tuijianImages[2][i] = Util.createImage("/tuijian/2" + i + ".png");
        }
        zhudaImages = new Image[2];
        for (int i = 0; i < zhudaImages.length; i++) {
            zhudaImages[i] = Util.createImage("/tuijian/zhuda" + i + ".png");
        }
        tuImages = new Image[3];
        for (int i = 0; i < tuImages.length; i++) {
            tuImages[i] = Util.createImage("/tuijian/tu" + i + ".png");
        }
        loadingImage = Util.createImage("/tuijian/loading.png");
        leftArrowImage = Util.createImage("/tuijian/left.png");
        rightArrowImage = Util.createImage("/tuijian/right.png");
    }

    public void drawzhuda() {
		// zhudaFrame runs 1, 2, 3, 0; dividing by 2 gives 0, 1, 1, 0, so each image stays on
		// screen for two consecutive calls.
		zhudaFrame++;
		if (zhudaFrame == 4)
			zhudaFrame = 0;
		if (zhudaFrame / 2 == 0) {
			canvas.drawImage(zhudaImages[0], 238, 318, 40, 0);
		} else {
			canvas.drawImage(zhudaImages[1], 238, 318, 40, 0);
		}
	}

    public void drawTuiJian() {
        canvas.l.setColor(0x000000);
        canvas.l.fillRect(0, 0, 240, 320);

        // The ticker restarts at x 240 once it has moved past its character count times 12 pixels,
        // which treats each character as 12 pixels wide.
        scrollX -= 4;
        if (scrollX < -scrollText.length() * 12)
            scrollX = 240;
        canvas.l.setColor(0xffffff);
        canvas.l.drawString(scrollText, scrollX, 10, Graphics.TOP | Graphics.LEFT);

        canvas.drawImage(tuImages[tuijianIndex], 120, 37, Graphics.TOP | Graphics.HCENTER);

        canvas.l.setColor(0xffffff);
        // The current entry's lines are centred at x 120, 16 pixels apart, starting at y 124.
        for (int i = 0; i < tuijianTexts[tuijianIndex].length; i++) {
            canvas.l.drawString(tuijianTexts[tuijianIndex][i], 120, 124 + (i << 4), Graphics.TOP | Graphics.HCENTER);
        }
        // The three thumbnails are centred at x 75, 120 and 165, and the highlight image is then
        // drawn over the current one.
        for (int i = 0; i < tuijianImages.length; i++) {
            canvas.drawImage(tuijianImages[i][0], 75 + i * 45, 238, Graphics.TOP | Graphics.HCENTER);
        }
        canvas.drawImage(tuijianImages[tuijianIndex][1], 75 + tuijianIndex * 45, 238, Graphics.TOP | Graphics.HCENTER);

        canvas.l.drawImage(loadingImage, 120, 278, Graphics.HCENTER | Graphics.VCENTER);
        // Every 30 frames the selection advances and wraps from 2 to 0, so the screen cycles on
        // its own when no key is pressed.
        tuijianTick++;
        if (tuijianTick == 30) {
            tuijianTick = 0;
            tuijianIndex++;
            if (tuijianIndex == 3) {
                tuijianIndex = 0;
            }
        }
        canvas.l.setColor(0xdf0024);
        // The bar starts 3 pixels inside the loading image's left edge and grows with tuijianTick:
        // for a 100-pixel image at tick 15 the width is -2 + 100*15/30 = 48.
        canvas.l.fillRect(120 - loadingImage.getWidth() / 2 + 3, 277, -2 + loadingImage.getWidth() * tuijianTick / 30, 3);
        // The arrows move outward by 0 to 2 pixels following canvas.n % 3.
        canvas.l.drawImage(leftArrowImage, 45 - (canvas.n % 3), 243, Graphics.TOP | Graphics.RIGHT);
        canvas.l.drawImage(rightArrowImage, 195 + (canvas.n % 3), 243, Graphics.TOP | Graphics.LEFT);
        canvas.l.setColor(0xffffff);
        canvas.l.drawString("免费下载", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        canvas.l.drawString("退出", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
