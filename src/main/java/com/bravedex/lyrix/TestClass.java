/*
 * Converts counts into short display strings. The main method assembles a string from substrings
 * of a fixed number and the smallest character code of a word, shifted by 30 and cut to its last
 * two digits.
 */
package com.bravedex.lyrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TestClass {

	public static void main(String[] args) {
		String val = "akanmor";

		String p1 = Long.toString(1548444940).substring(8);
		String p2 = Long.toString(1548444940).substring(6).split(p1)[0];

		List<Integer> charCodes = new ArrayList<>();
		for(int i=0; i< val.length(); i++){
			charCodes.add((int) val.charAt(i));
		}
		Collections.sort(charCodes);

		String p3 = Integer.toString(charCodes.get(0) + 30);
		if(p3.length() > 2) {
			p3 = p3.substring(p3.length() - 2, p3.length());
		}

		System.out.println(p1 + p2 + p3);
	}

	public static String getFormattedNumber(long count) {
		if(count < 10000){
			return count + "";
		}
		final String power = "KMBTPE";
		// The unit index is the whole number of thousands-powers in count. For 1,500,000,
		// log(1.5e6)/log(1000) ≈ 2.06 gives i = 2, 1.5e6/1e6 = 1.5 and "1.5M". For 10,000, i = 1
		// gives "10.0K", and the ".0" is removed to give "10K". Counts below 10,000 are returned
		// unformatted.
		int i = (int) (Math.log(count) / Math.log(1000));
		// A value that rounds up to 1000 of one unit is shown as 1 of the next.
		if (count / Math.pow(1000, i) >= 999.95) i++;

		return String.format(Locale.US, "%.1f%c",
				(count / Math.pow(1000, i)), power.charAt(i - 1)).replace(".0", "");
	}
}
