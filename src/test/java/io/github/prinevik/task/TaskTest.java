/*
 * Tests Task's fire-date computation, bounded by its end date, and its run, which must call the
 * method with the stored arguments only inside the start-to-end window. It also tests Task's JSON
 * round trip through Jackson and DateUtils' parsing of the date pattern used in that JSON.
 */
package io.github.prinevik.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.prinevik.functional.interfaces.Blank0;
import io.github.prinevik.functional.interfaces.Function;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TaskTest {

	/**
	 * Month 0 is January; the default time zone is used, so noon fire times line up with these
	 * local dates.
	 */
	private static Date local(int day, int hour) {
		return new GregorianCalendar(2030, 0, day, hour, 0).getTime();
	}

	@Test
	void nextDatesStopAtTheEndDate() {
		Task task = new Task("0 0 12 * * ?", local(1, 0), local(4, 0));
		// Noon firings from Jan 1 00:00 are Jan 1, 2 and 3; Jan 4 noon is past the end, so the
		// remaining slots are null.
		assertArrayEquals(new Date[] { local(1, 12), local(2, 12), local(3, 12), null, null }, task.getNextDate(5));
		// Counting starts strictly after the given date: after Jan 2 noon comes Jan 3 noon, then
		// null.
		assertArrayEquals(new Date[] { local(3, 12), null }, task.getNextDate(local(2, 12), 2));
		assertThrows(RuntimeException.class, () -> new Task("every day").getNextDate(1));
	}

	@Test
	void runCallsTheMethodFromTheStartToTheEndDate() throws Exception {
		List<Object> calls = new CopyOnWriteArrayList<>();
		Task task = new Task("* * * * * ?", new Date(), new Date(System.currentTimeMillis() + 1500));
		task.setMethod((Function) args -> calls.add(List.of(args)));
		task.setArgument("a", 1);
		task.run();
		// Starts a day ahead, so any call it made would add "later" and fail the allMatch check
		// below.
		Task later = new Task("* * * * * ?", new Date(System.currentTimeMillis() + 86400000));
		later.setMethod((Blank0<Object>) calls::add);
		later.setArgument("later");
		later.run();
		Thread.sleep(3500);
		assertTrue(calls.size() >= 2 && calls.size() <= 3, calls.toString());
		// Each recorded call must be exactly the two set arguments, in order.
		assertTrue(calls.stream().allMatch(List.of("a", 1)::equals), calls.toString());
	}

	@Test
	void jsonHoldsTheFieldsButNotTheMethodAndTrigger() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		String json = "{\"nom\":\"n\",\"periode\":\"0 0 12 * * ?\",\"methodName\":\"m\",\"formulaire\":[\"f\"],"
				+ "\"argument\":[\"a\",1],\"startDate\":\"2030-01-01 12:00:00 +0000\",\"endDate\":\"2030-02-01 12:00:00 +0000\"}";
		Task task = mapper.readValue(json, Task.class);
		task.setMethod((Blank0<Object>) o -> {});
		assertEquals(Date.from(Instant.parse("2030-01-01T12:00:00Z")), task.getStartDate());
		// The method is set after reading; comparing trees ignores key order, so the output must
		// hold exactly the input's properties.
		assertEquals(mapper.readTree(json), mapper.readTree(mapper.writeValueAsString(task)));
	}

	@Test
	void parsesDatesOfTheTaskPattern() throws Exception {
		// An offset of +0100 turns 12:00 local into 11:00 UTC.
		assertEquals(Date.from(Instant.parse("2030-01-01T11:00:00Z")), DateUtils.parse("2030-01-01 12:00:00 +0100"));
		assertThrows(ParseException.class, () -> DateUtils.parse("2030-01-01"));
	}
}
