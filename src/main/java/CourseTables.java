/**
  * 상수 테이블
  */
public interface CourseTables {
	/**
	 * Each row in these tables holds five ints, and softKeyLayoutA and softKeyLayoutB differ only
	 * in the first value of their first row.
	 */
	public static final int[][] softKeyLayoutA = {{115, 0, 25, 56, 2}, {1, 1, 25, 70, 2}};
	public static final int[][] softKeyLayoutB = {{114, 0, 25, 56, 2}, {1, 1, 25, 70, 2}};
	/**
	 * In these rows the second value counts up from 0 and the fourth rises by 14 per row (80, 94,
	 * 108, ...), so a new row should continue both sequences.
	 */
	public static final int[][] menuLayoutA = {{26, 0, 40, 80, 34}, {3, 1, 40, 94, 34}, {4, 2, 40, 108, 34}, {5, 3, 40, 122, 34}, {6, 4, 40, 136, 34}, {86, 5, 40, 150, 34}};
	/**
	 * Two rows with second values 16 and 17 come ahead of rows 1 to 5 taken from menuLayoutA,
	 * which pushes those rows down by 28.
	 */
	public static final int[][] menuLayoutB = {{2, 16, 40, 80, 34}, {21, 17, 40, 94, 34}, {3, 1, 40, 108, 34}, {4, 2, 40, 122, 34}, {5, 3, 40, 136, 34}, {6, 4, 40, 150, 34}, {86, 5, 40, 164, 34}};
	public static final int[][] OPTIONS_MENU = {{13, 0, 20, 80, 34}, {14, 1, 20, 94, 34}, {15, 2, 20, 108, 34}, {78, 3, 20, 122, 34}, {88, 4, 20, 136, 34}, {92, 5, 20, 150, 34}};
	/**
	 * This repeats OPTIONS_MENU without the row whose second value is 4, starting at 56 with third
	 * value 25, so its second values jump from 3 to 5.
	 */
	public static final int[][] menuLayoutD = {{13, 0, 25, 56, 34}, {14, 1, 25, 70, 34}, {15, 2, 25, 84, 34}, {78, 3, 25, 98, 34}, {92, 5, 25, 112, 34}};
	public static final int[][] listLayoutA = {{116, 0, 40, 80, 34}, {117, 1, 40, 94, 34}, {19, 2, 40, 108, 34}};
	/**
	 * Here and in optionLayoutA and optionLayoutB the fourth value steps by 28, not 14.
	 */
	public static final int[][] listLayoutB = {{20, 0, 40, 80, 34}, {21, 1, 40, 108, 34}};
	public static final int[][] optionLayoutA = {{24, 0, 40, 80, 34}, {25, 1, 40, 108, 34}, {26, 2, 40, 136, 34}};
	public static final int[][] optionLayoutB = {{24, 0, 40, 80, 34}, {81, 1, 40, 108, 34}, {26, 2, 40, 136, 34}};
	public static final int[][] textLayoutA = {{29, 0, 25, 56, 34}, {30, 1, 25, 70, 34}, {31, 2, 25, 84, 34}, {33, 3, 25, 98, 34}, {6, 4, 25, 112, 34}, {5, 5, 25, 126, 34}};
	public static final int[][] dialogLayoutA = {{100, 0, 40, 80, 34}, {101, 1, 40, 94, 34}};
	public static final int[][] dialogLayoutB = {{98, 0, 40, 80, 34}, {99, 1, 40, 94, 34}, {100, 2, 40, 108, 34}, {101, 3, 40, 122, 34}, {102, 4, 40, 136, 34}};
	public static final int[][] dialogLayoutC = {{82, 0, 40, 80, 34}, {3, 1, 40, 94, 34}};
	public static final byte[] dataBytesA = {-17,-22,-22,-16,-11,-2,-2,-7};
	public static final byte[] dataBytesB = {-30,-26,-23,-20,-18,-25,-32,-33};
	public static final byte[] flagTable = {1,1,1,0,0,1,1,1};
	/**
	 * Each has eight entries, and sinTable[i] equals cosTable[(i + 6) % 8]; for example,
	 * sinTable[2] = 16384 = cosTable[0].
	 */
	public static final int[] cosTable = {16384,12288,0,-12288,-16384,-12288,0,12288};
	public static final int[] sinTable = {0,12288,16384,12288,0,-12288,-16384,-12288};
	/**
	 * There are 62 entries, and only index 60 is 0.
	 */
	public static final int[] charWidths = {4,3,6,11,11,11,9,3,6,6,9,9,5,9,3,10,11,5,11,11,11,11,11,11,11,11,3,5,7,9,7,11,11,11,11,10,11,11,11,11,11,5,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,0,11};
}
