/*
 * Pairs a background colour with a text colour, both plain ints.
 */
package soft.wmd.wmdweather;

public class Theme {
	public int backgroundColor;
	public int textColor;
	
	public Theme(int backgroundColor, int textColor) {
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

}
