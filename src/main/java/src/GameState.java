/*
 * Holds the menu screen's data and images for its GameCanvas owner. load copies the menu sprite
 * pack out of RandomUtil's shared fields, loads four cached menu images and the promotion images,
 * and sets the starting menu selection. unload drops the pack arrays and releases the cached
 * images but leaves the promotion images in place. load must run before unload, and again after
 * unload before the menu data is used.
 */
package src;

import javax.microedition.lcdui.Image;

public final class GameState {

    GameCanvas owner;

    /**
     * Four entries, filled by load from /ui/menu0.png to /ui/menu3.png and released one by one in
     * unload.
     */
    CachedImage[] menuSprites;

    short[] menuPalette;

    short[][] menuTiles;

    short[][] menuIndex;

    int selectedItem;

    int menuEntry;

    int itemCount;

    byte[] itemOrder;

    byte introFrames;

    String[] labels;

    boolean ready;
    byte promptKind;
    int timer = 0;
    int promoPage;


    /**
     * Three rows of two images; row r, column c comes from /tuijian/<r><c>.png, so /tuijian/21.png
     * fills row 2, column 1.
     */
    Image[][] tuijianImages;
    Image[] zhudaImages;
    Image[] tuImages;
    Image loadingImage;
    Image leftArrowImage;
    Image rightArrowImage;
    int page;
    // 推荐游戏文本
    String[][] promoTexts = {
            // 第一个游戏文本
            {"真武三国", "你前所未见的格斗游戏！", "横扫千军奏响旷古战歌！", "看沙场点兵，剑指天下！", "论古今英雄，谁与争锋！", "免费下载（不含通信费）"},
            // 第二个游戏文本
            {"反恐特警3", "看尽警匪恩怨", "激享火爆枪战", "免费下载（不含通信费）"},
            // 第三个游戏文本
            {"宠物王国5",
                    "上百种宠物的搜集之旅!",
                    "帅哥与美女的精彩邂逅!",
                    "免费下载（不含通信费）"}
    };
    int bannerX = 150;
    String warningText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"; // 警告文本

    public GameState(GameCanvas owner) {
        this.owner = owner;
    }

    public final void load() {
        // The shared pack fields are copied into this object before clearSpritePack nulls them.
        // This order keeps the arrays alive here.
        RandomUtil.loadSpritePack("/data/menu.data");
        menuPalette = RandomUtil.partData;
        menuTiles = RandomUtil.partFrames;
        menuIndex = RandomUtil.actions;
        RandomUtil.clearSpritePack();
        menuSprites = new CachedImage[4];
        for (int i = 0; i < menuSprites.length; i++) {
            menuSprites[i] = ImageCache.load(new StringBuffer().append("/ui/menu").append(i).append(".png").toString());
        }
        // itemCount follows this array's length, 7 here. selectedItem 5 points at the entry
        // holding 10, not at item 5.
        itemOrder = new byte[]{0, 1, 2, 3, 4, 10, 5};
        itemCount = itemOrder.length;
        introFrames = 0;
        selectedItem = 5;
        // menuEntry is 1 when the owner reports no archives and 0 otherwise.
        if (owner.countArchives() == 0) {
            menuEntry = 1;
        } else {
            menuEntry = 0;
        }

        // Promotion images load only here, and unload does not clear them, so each load call
        // reloads them all.
        loadPromoImages();
    }

    /**
     * Each sprite's cacheIndex is released in ImageCache before the slot is cleared. load must
     * have run first.
     */
    public final void unload() {
        menuPalette = null;
        menuTiles = null;
        menuIndex = null;
        for (int i = 0; i < menuSprites.length; i++) {
            ImageCache.release(menuSprites[i].cacheIndex);
            menuSprites[i] = null;
        }
    }

    /**
     * Every image here goes through RandomUtil.loadImage, which prints the path and returns null
     * when loading fails, so a missing file leaves a null entry rather than stopping the load.
     */
    private void loadPromoImages() {
        tuijianImages = new Image[3][2];
        for (int c = 0; c < 2; c++) {
            tuijianImages[0][c] = RandomUtil.loadImage(new StringBuffer().append("/tuijian/0").append(c).append(".png").toString());
            tuijianImages[1][c] = RandomUtil.loadImage(new StringBuffer().append("/tuijian/1").append(c).append(".png").toString());
            tuijianImages[2][c] = RandomUtil.loadImage(new StringBuffer().append("/tuijian/2").append(c).append(".png").toString());
        }
        zhudaImages = new Image[2];
        for (int c = 0; c < zhudaImages.length; c++) {
            zhudaImages[c] = RandomUtil.loadImage(new StringBuffer().append("/tuijian/zhuda").append(c).append(".png").toString());
        }
        tuImages = new Image[3];
        for (int c = 0; c < tuImages.length; c++) {
            tuImages[c] = RandomUtil.loadImage(new StringBuffer().append("/tuijian/tu").append(c).append(".png").toString());
        }
        loadingImage = RandomUtil.loadImage("/tuijian/loading.png");
        leftArrowImage = RandomUtil.loadImage("/tuijian/left.png");
        rightArrowImage = RandomUtil.loadImage("/tuijian/right.png");
    }

}
