/*
 * Runs the application's main method, then polls captured standard output for up to ten seconds
 * until both "huhuh" and "hahaha" have appeared, failing if either never does.
 */
package io.github.prinevik.task;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class TaskApplicationTest {

	@Test
	void mainPrintsBothTasks(CapturedOutput output) throws Throwable {
		TaskApplication.main(new String[0]);
		await().atMost(10, SECONDS).until(() -> output.getOut().contains("huhuh") && output.getOut().contains("hahaha"));
	}
}
