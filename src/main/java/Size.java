/**
 * A mutable holder pairing a width with a height as public ints.
 */
public class Size {
	public int width;
	public int height;
}
