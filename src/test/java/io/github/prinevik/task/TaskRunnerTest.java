/*
 * Submits Tasks naming methods of a TaskRunner subclass and checks, from other threads, that each
 * method ran with converted values. It also checks that a connection parameter's work is committed
 * on success and that the connection is closed without commit on failure. Bad submissions must
 * leave no trigger behind. Scheduled runs report through MyRunner's static fields, and one table,
 * created before any test, holds the inserted rows.
 */
package io.github.prinevik.task;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.prinevik.database.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.impl.StdSchedulerFactory;

class TaskRunnerTest {

	/**
	 * Target type for conversion: the test passes a Map with key "nom" and expects add to receive
	 * a Bean whose nom is "x".
	 */
	public static class Bean {
		public String nom;
	}

	public static class MyRunner extends TaskRunner {
		/**
		 * Static because each test submits a fresh MyRunner; a thread-safe list because scheduler
		 * threads append while the test thread polls it.
		 */
		static final List<Object> calls = new CopyOnWriteArrayList<>();
		/**
		 * Volatile so the polling test thread sees the connection stored by a scheduler thread.
		 */
		static volatile Connection failed;

		public void ping() {
			calls.add("ping");
		}

		public void add(int n, Bean b) {
			calls.add(n + b.nom);
		}

		/**
		 * Only the string is submitted, so the test relies on the runner itself supplying the
		 * Connection argument.
		 */
		public void insert(Connection c, String v) throws SQLException {
			try (PreparedStatement ps = c.prepareStatement("insert into runner_test values (?)")) {
				ps.setString(1, v);
				ps.executeUpdate();
			}
			// The row is inserted before the exception, so a zero count later shows the failed
			// run's work was never committed.
			if (v.equals("fail")) {
				failed = c;
				throw new IllegalStateException(v);
			}
		}
	}

	private static Task task(String methodName) {
		// Fires every second for ten seconds, so a method may run several times; the awaits
		// therefore test containment, not exact counts.
		Task task = new Task("* * * * * ?", new Date(), new Date(System.currentTimeMillis() + 10000));
		task.setMethodName(methodName);
		return task;
	}

	/**
	 * Uses its own connection, which sees only rows another connection has committed.
	 */
	private static int count(String sql, String value) throws Exception {
		try (Connection c = Database.connection(); PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	@BeforeAll
	static void table() throws Exception {
		try (Connection c = Database.connection()) {
			// Dropping first clears rows from earlier runs; the commit is needed because Database
			// connections have auto-commit off.
			c.createStatement().execute("drop table if exists runner_test; create table runner_test (v text)");
			c.commit();
		}
	}

	@Test
	void runsMethodsWithoutArguments() throws Throwable {
		new MyRunner().submit(task("ping"));
		await().atMost(5, SECONDS).until(() -> MyRunner.calls.contains("ping"));
	}

	@Test
	void convertsTheValuesToTheParameterTypes() throws Throwable {
		new MyRunner().submit(task("add"), "5", Map.of("nom", "x"));
		await().atMost(5, SECONDS).until(() -> MyRunner.calls.contains("5x"));
	}

	@Test
	void commitsTheRunsConnection() throws Throwable {
		new MyRunner().submit(task("insert"), "ok");
		await().atMost(5, SECONDS).until(() -> count("select count(*) from runner_test where v = ?", "ok") > 0);
	}

	@Test
	void closesTheConnectionOfAFailedRun() throws Throwable {
		new MyRunner().submit(task("insert"), "fail");
		await().atMost(5, SECONDS).until(() -> MyRunner.failed != null && MyRunner.failed.isClosed());
		// during requires the count to stay zero for the whole two seconds, including the repeated
		// every-second "fail" runs.
		await().during(2, SECONDS).until(() -> count("select count(*) from runner_test where v = ?", "fail") == 0);
	}

	@Test
	void mistakesScheduleNothing() throws Throwable {
		// "nope" names no method, and add gets one value for two parameters; the first must return
		// quietly, the second must throw.
		Task unknown = task("nope");
		Task missingValue = task("add");
		new MyRunner().submit(unknown);
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new MyRunner().submit(missingValue, "5"));
		for (Task t : new Task[] { unknown, missingValue }) {
			// Neither mistake may leave its trigger in the default Quartz scheduler.
			assertFalse(StdSchedulerFactory.getDefaultScheduler().checkExists(t.getTrigger().getKey()));
		}
	}
}
