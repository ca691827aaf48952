package com.bravedex.lyrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TestClass {

	public static void main(String[] args) {
		String val = "akanmor";

		String a = Long.toString(1548444940).substring(8);
		String b = Long.toString(1548444940).substring(6).split(a)[0];

		List<Integer> c = new ArrayList<>();
		for(int i=0; i< val.length(); i++){
			c.add((int) val.charAt(i));
		}
		Collections.sort(c);

		String d = Integer.toString(c.get(0) + 30);
		if(d.length() > 2) {
			d = d.substring(d.length() - 2, d.length());
		}

		System.out.println(a + b + d);
	}

	/**
	 * Values below 10000 are returned as plain digits. Otherwise i is the power of 1000, e.g.
	 * 12345 gives i=1 and "12.3K", and 1500000 gives i=2 and "1.5M". "10.0K" becomes "10K".
	 */
	public static String getFormattedNumber(long count) {
		if(count < 10000){
			return count + "";
		}
		final String power = "KMBTPE";
		int i = (int) (Math.log(count) / Math.log(1000));
		// A value that rounds up to 1000 of one unit is shown as 1 of the next.
		if (count / Math.pow(1000, i) >= 999.95) i++;

		return String.format(Locale.US, "%.1f%c",
				(count / Math.pow(1000, i)), power.charAt(i - 1)).replace(".0", "");
	}
}
