/*
 * Turns train rank codes into display values: either a drawable resource id or a lowercase long
 * name, both matched case-insensitively. It also subtracts two clock times that are given as
 * "HH:MM" strings.
 */
package ro.lanteno.trenuri;

public class MTUtils {

	/**
	 * Any code not listed maps to the personal icon, and "EC" shares the intercity icon. A null
	 * rank throws a NullPointerException.
	 */
	public static int getTrainRankImageResourceId(String rank) {
		int resId = R.drawable.intercity_icon;

		if (rank.equalsIgnoreCase("R")) {
			resId = R.drawable.regional_icon;
		} else if (rank.equalsIgnoreCase("A")) {
			resId = R.drawable.accelerat_icon;
		} else if (rank.equalsIgnoreCase("IC")) {
			resId = R.drawable.intercity_icon;
		} else if (rank.equalsIgnoreCase("EN")) {
			resId = R.drawable.euronight_icon;
		} else if (rank.equalsIgnoreCase("EC")) {
			resId = R.drawable.intercity_icon;
		} else if (rank.equalsIgnoreCase("AM")) {
			resId = R.drawable.automotor_icon;
		} else if (rank.equalsIgnoreCase("IR")) {
			resId = R.drawable.interrail_icon;
		} else {
			resId = R.drawable.personal_icon;
		}

		return resId;
	}

	/**
	 * Any code not listed, including an empty one, yields "personal". A null rank throws.
	 */
	public static String getLongTrainRank(String rank) {
		String longRank = "personal";

		if (rank.equalsIgnoreCase("R")) {
			longRank = "regio";
		} else if (rank.equalsIgnoreCase("A")) {
			longRank = "accelerat";
		} else if (rank.equalsIgnoreCase("IC")) {
			longRank = "intercity";
		} else if (rank.equalsIgnoreCase("EN")) {
			longRank = "euronight";
		} else if (rank.equalsIgnoreCase("EC")) {
			longRank = "eurocity";
		} else if (rank.equalsIgnoreCase("AM")) {
			longRank = "automotor";
		} else if (rank.equalsIgnoreCase("IR")) {
			longRank = "interregio";
		}
		return longRank;
	}
	
	/**
	 * Computes time1 minus time2 in minutes and wraps negative results across midnight. For
	 * example, "01:10" minus "23:50" is 70 − 1430 = −1360, plus 1440 gives 80, which returns
	 * "01:20". Input without a colon throws ArrayIndexOutOfBoundsException, and non-numeric parts
	 * throw NumberFormatException.
	 */
	public static String subtractTimes(String time1, String time2) {
		String[] t1 = time1.split(":");
		String[] t2 = time2.split(":");
		
		int min1 = Integer.parseInt(t1[0]) * 60 + Integer.parseInt(t1[1]);
		int min2 = Integer.parseInt(t2[0]) * 60 + Integer.parseInt(t2[1]);
		
		int diff = min1 - min2;
		if (diff < 0) {
			diff += 24*60;
		}
		
		int m = diff % 60;
		int h = diff / 60;

        StringBuilder strBuilder = new StringBuilder();
		// Both fields are zero-padded to two digits, so 80 minutes yields "01:20" rather than
		// "1:20".
		if (h < 10) {
            strBuilder.append("0");
		}
        strBuilder.append(h).append(":");
		if (m < 10) {
            strBuilder.append("0");
		}
        strBuilder.append(m);
		
		return strBuilder.toString();
	}

}
