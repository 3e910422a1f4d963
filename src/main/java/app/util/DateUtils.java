/*
 * Static date, number and id helpers with no shared state: every format call creates its own
 * SimpleDateFormat. Formatting and date parsing use fixed patterns, mostly in the English locale,
 * while createTimeUuid mixes random bytes with a time offset into a UUID.
 */
package app.util;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;

import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DateUtils {
	public static String formatNow() {
		return formatDateTime(new Date());
	}
	public static String formatDateTime(Date date) {
		// A null date gives null rather than throwing.
		if (date == null) return null;
		return dateTimeFormat().format(date);
	}
	
	/**
	 * The pattern's time part is literal text, so the output always ends in 00:00:00 whatever the
	 * time of day.
	 */
	public static String formatStartOfDay(Date date) {
		if (date == null) return null;
		return startOfDayFormat().format(date);
	}

	/**
	 * Needs more than 10 characters, with index 10 as the separator: 'T' selects the ISO form with
	 * a T, anything else the space form; empty or short input throws a ParseException at offset 0.
	 */
	public static Date parseDateTime(String dateString) throws ParseException {
		if (StringUtils.isEmpty(dateString) || dateString.length() <= 10)
			throw new ParseException("invalid date format", 0);
		else {
			SimpleDateFormat f;
			if (dateString.charAt(10) == 'T')
				f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			else
				f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// This formatter uses the default locale, unlike the English-locale formats below.
			return f.parse(dateString);
		}
	}
	
	public static Date parseDate(String dateString) throws ParseException {
		return dateFormat().parse(dateString);
	}
	
    public static Date addDays(Date date, int days) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(date); 
    	// A negative days value moves the date back; calendar rollover across months and years is
    	// handled by Calendar.
    	c.add(Calendar.DATE, days);
    	return c.getTime();
    }
    
    public static SimpleDateFormat dateTimeFormat() {
    	return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
    }
    
    public static SimpleDateFormat startOfDayFormat() {
    	return new SimpleDateFormat("yyyy-MM-dd 00:00:00",Locale.ENGLISH);
    }

    public static String formatWithPattern(String pattern, Date date) {
		return new SimpleDateFormat(pattern,Locale.ENGLISH).format(date);
    }
    
	public static String formatShortDate(Date date) {
		return shortDateFormat().format(date);
	}

	public static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
	}

	public static String formatCurrency(double amount) {
		// Uses the device's default locale for the currency symbol and separators.
		return NumberFormat.getCurrencyInstance().format(amount);
	}
	
	public static UUID createTimeUuid()
	{
	    // Bytes 0 to 7 come from a random UUID: each is the XOR of byte b and byte b+8 of its 16
	    // bytes, then byte 3 is replaced by the first random byte. Bytes 10 to 12 are 0xFF, and
	    // bytes 8, 9 and 13 to 15 carry bits of the time offset.
	    byte[] baUuid = new byte[16];

	    UUID randomId = UUID.randomUUID();

	    byte[] baRandom = new byte[16] ;

	    ByteBuffer randomBuffer = ByteBuffer.wrap(baRandom);
	    randomBuffer.putLong(randomId.getLeastSignificantBits());
	    randomBuffer.putLong(randomId.getMostSignificantBits());

	    baRandom = randomBuffer.array();
	    //apply the random bits first..
	    for( int b = 0; b < 8; b++ ) {
	        baUuid[b] = (byte)(baRandom[b] ^ baRandom[b+8]);
	    }
	    //copy the first random byte into byte 3..
	    baUuid[3] = baRandom[0];

	    Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int year = c.get(Calendar.YEAR);
        
        if (year < 2000 || year > 2030) {
        	int delta = (2000 - year) + (year % 5);
        	c.add(Calendar.YEAR, delta);
        }
	    
        Calendar now = Calendar.getInstance();
        // Overwrites every field of c with the fixed reference instant, so the result depends only
        // on that instant and the current time.
        c.set(2000, 0, 1, 0, 0, 0);
	    // Reference minus now, so it is negative whenever the current time is after the reference;
	    // offset bits above 35 are not stored.
	    long offsetMillis = c.getTimeInMillis() - now.getTimeInMillis();
	    //now write the time offset into bytes 8, 9 and 13..15

	    baUuid[10] = -1;
	    baUuid[11] = -1;
	    baUuid[12] = -1;

	    //bits 32..35 of the offset in the low nibble, high nibble all ones
	    int iHrBits = (int) ((offsetMillis >> 32) & 0x0f | 0xf0);
	    baUuid[13] = (byte)iHrBits;
	    baUuid[14] = (byte)(offsetMillis >> 24 & 0xff);
	    baUuid[15] = (byte)(offsetMillis >> 16 & 0xff);
	    //lowest 16 bits of the offset go into bytes 8 and 9..
	    baUuid[9] = (byte)(offsetMillis & 0xff);
	    baUuid[8] = (byte)(offsetMillis >> 8 & 0xff);

	    // ByteBuffer reads big-endian, so bytes 0 to 7 form the most significant half and 8 to 15
	    // the least.
	    ByteBuffer bbBase = ByteBuffer.wrap(baUuid);
	    long most = bbBase.getLong();
	    long least = bbBase.getLong();

	    return new UUID(most,least);
	}
    
    public static SimpleDateFormat shortDateFormat() {
    	try {
    		return new SimpleDateFormat(AutoCheck.getAppContext().getString(R.string.nrm_app_short_date_format), Locale.ENGLISH);
    	} catch (Exception exc) {
    		// If the app string cannot be read, falls back to a fixed day/month/year pattern in
    		// the default locale.
    		return new SimpleDateFormat("dd/MM/yy");
    	}
    }

	public static int extractYear(Date value) {
		return Integer.parseInt(new SimpleDateFormat("yyyy",Locale.ENGLISH).format(value));
	}
}
