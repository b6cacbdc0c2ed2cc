package io.github.prinevik.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	
	/** 
	   * implements simple date format parser
	   * @param date - date to parse
	   * @return parsed date
	   * @throws ParseException - when the date can't be parsed
	   */
	  public static Date parse(String date) throws ParseException {
	    // A new formatter per call, since SimpleDateFormat keeps state and is not thread-safe.
	    // Uses the same pattern as Task's JSON dates.
	    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(date);
	  }
}
