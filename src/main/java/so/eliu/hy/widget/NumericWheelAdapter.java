/*
 * Supplies wheel items as formatted integers from minValue to maxValue inclusive, with null for an
 * index outside that range.
 */
package so.eliu.hy.widget;

/**
 * Wheel items are the numbers from minValue to maxValue, each written with format (e.g. "%02d").
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return String.format(format, minValue + index);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 0 to 59 gives 60 items, and getItem(5) with "%02d" gives "05".
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Both ends are measured because either may be longer: -10 to 5 with "%02d" gives "-10" (3
		// characters) against "05" (2).
		int maxLen = String.format(format, maxValue).length();
		int minLen = String.format(format, minValue).length();
		return Math.max(maxLen, minLen);
	}
}
