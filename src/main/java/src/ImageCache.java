package src;

/**
 * Keeps one shared, reference-counted image for each path listed in imagePaths, using the path's
 * position in that table as its cache slot. init must run before load, get or release. load reads
 * an image on its first reference only. release drops the image once its count returns to zero, so
 * the next load reads it again.
 */
public final class ImageCache
{
	/**
	 * Indexed by slot; an entry is null until the slot is loaded and becomes null again after its
	 * last release.
	 */
	private static CachedImage[] entries;
	private static byte[] refCounts;
	/**
	 * The order sets the slot numbers: load stores each image at its path's index here and records
	 * that index as cacheIndex, so inserting or reordering entries changes the numbers that
	 * callers later pass to get and release.
	 */
	static final String[] imagePaths=
	{
		"/role/116.png",
		"/role/117.png",
		"/role/50.png",
		"/role/63.png",
		"/role/0.png",
		"/role/1.png",
		"/role/2.png",
		"/role/3.png",
		"/role/4.png",
		"/role/5.png",
		"/role/6.png",
		"/role/7.png",
		"/role/8.png",
		"/role/9.png",
		"/role/10.png",
		"/role/11.png",
		"/role/12.png",
		"/role/13.png",
		"/role/14.png",
		"/role/15.png",
		"/role/16.png",
		"/role/17.png",
		"/role/18.png",
		"/role/19.png",
		"/role/20.png",
		"/role/21.png",
		"/role/22.png",
		"/role/23.png",
		"/role/24.png",
		"/role/25.png",
		"/role/26.png",
		"/role/27.png",
		"/role/28.png",
		"/role/29.png",
		"/role/30.png",
		"/role/31.png",
		"/role/32.png",
		"/role/33.png",
		"/role/34.png",
		"/role/35.png",
		"/role/36.png",
		"/role/37.png",
		"/role/38.png",
		"/role/39.png",
		"/role/40.png",
		"/role/41.png",
		"/role/42.png",
		"/role/43.png",
		"/role/44.png",
		"/role/45.png",
		"/role/46.png",
		"/role/47.png",
		"/role/48.png",
		"/role/49.png",
		"/role/51.png",
		"/role/52.png",
		"/role/53.png",
		"/role/54.png",
		"/role/55.png",
		"/role/56.png",
		"/role/57.png",
		"/role/58.png",
		"/role/59.png",
		"/role/60.png",
		"/role/61.png",
		"/role/62.png",
		"/role/64.png",
		"/role/65.png",
		"/role/66.png",
		"/role/67.png",
		"/role/68.png",
		"/role/69.png",
		"/role/70.png",
		"/role/71.png",
		"/role/72.png",
		"/role/73.png",
		"/role/74.png",
		"/role/75.png",
		"/role/76.png",
		"/role/77.png",
		"/role/78.png",
		"/role/79.png",
		"/role/80.png",
		"/role/81.png",
		"/role/82.png",
		"/role/83.png",
		"/role/84.png",
		"/role/85.png",
		"/role/86.png",
		"/role/87.png",
		"/role/88.png",
		"/role/89.png",
		"/role/90.png",
		"/role/91.png",
		"/role/92.png",
		"/role/93.png",
		"/role/94.png",
		"/role/95.png",
		"/role/96.png",
		"/role/97.png",
		"/role/98.png",
		"/role/99.png",
		"/role/100.png",
		"/role/101.png",
		"/role/102.png",
		"/role/103.png",
		"/role/104.png",
		"/role/105.png",
		"/role/106.png",
		"/role/107.png",
		"/role/108.png",
		"/role/109.png",
		"/role/110.png",
		"/role/111.png",
		"/role/112.png",
		"/role/113.png",
		"/role/114.png",
		"/role/115.png",
		"/role/118.png",
		"/role/icon0.png",
		"/role/icon1.png",
		"/role/icon2.png",
		"/role/icon3.png",
		"/role/icon4.png",
		"/role/icon5.png",
		"/role/icon6.png",
		"/role/icon7.png",
		"/role/door.png",
		"/role/chest.png",
		"/role/state.png",
		"/role/-1.png",
		"/role/-2.png",
		"/role/-3.png",
		"/role/-4.png",
		"/role/-5.png",
		"/role/-6.png",
		"/role/-7.png",
		"/role/-8.png",
		"/role/-9.png",
		"/role/-10.png",
		"/role/-11.png",
		"/role/-12.png",
		"/role/-13.png",
		"/role/-14.png",
		"/role/-15.png",
		"/role/-16.png",
		"/role/-17.png",
		"/role/-18.png",
		"/role/-19.png",
		"/role/-20.png",
		"/role/-21.png",
		"/role/-22.png",
		"/role/-23.png",
		"/role/-24.png",
		"/role/-25.png",
		"/role/-26.png",
		"/role/-27.png",
		"/role/wholemap0.png",
		"/role/wholemap1.png",
		"/role/minimapicon.png",
		"/ui/ui0.png",
		"/ui/ui1.png",
		"/ui/ui2.png",
		"/ui/ui3.png",
		"/ui/ui4.png",
		"/ui/ui5.png",
		"/ui/ui6.png",
		"/ui/ui7.png",
		"/ui/ui8.png",
		"/ui/popnum0.png",
		"/ui/popnum1.png",
		"/ui/batternum.png",
		"/ui/menu0.png",
		"/ui/menu1.png",
		"/ui/menu2.png",
		"/ui/menu3.png",
		"/ui/missionicon.png",
		"/ui/weather0.png",
		"/ui/weather1.png",
		"/ui/loading0.png",
		"/ui/loading1.png",
		"/ui/face.png"
	};

	public static void init()
	{
		// Both arrays hold 1000 slots, more than the path table, so load never fills the slots
		// past the table's end.
		entries=new CachedImage[1000];
		refCounts=new byte[1000];
		for (int i = 0; i < refCounts.length; i++) refCounts[i]=0;
	}

	public static CachedImage get(int index)
	{
		// Returns null for a slot that has not been loaded yet or has already been released; an
		// index outside 0–999 throws.
		return entries[index];
	}

	// Loads the image on first use and counts references to it
	public static CachedImage load(String path)
	{
		// The path must match a table entry exactly; if none matches, slot stays -1 and the array
		// access below throws ArrayIndexOutOfBoundsException.
		int slot=-1;
		for (int k=0; k < imagePaths.length; k++) if (imagePaths[k].equals(path))
			{
				slot=k;
				break;
			}
		// The image is read only for the first reference; later loads return the same CachedImage
		// instance.
		if (refCounts[slot] == 0)
		{
			entries[slot]=new CachedImage();
			entries[slot].image=RandomUtil.loadImage(path);
			entries[slot].cacheIndex=slot;
		}
		refCounts[slot]++;
		return entries[slot];
	}

	/**
	 * Example: two loads of one path give a count of 2. One release leaves 1 and keeps the image,
	 * and a second release gives 0 and clears the slot. Releasing a slot already at 0 keeps the
	 * count at 0.
	 */
	public static void release(int index)
	{
		if (refCounts[index] > 0)
		{
			refCounts[index]--;
		}
		if (refCounts[index] == 0)
		{
			entries[index]=null;
		}
	}
}
