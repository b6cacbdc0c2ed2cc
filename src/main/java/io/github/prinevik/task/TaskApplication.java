/*
 * Starts the Spring Boot application, then schedules two tasks with different periodes and no
 * dates. Each method reference is unbound, so a new TaskApplication instance is passed as the
 * single argument and becomes the receiver.
 */
package io.github.prinevik.task;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TaskApplication {
	
	public void haha() {
		System.out.println("hahaha");
	}
	
	public void huhu(){
		System.out.println("huhuh");
	}

	public static void main(String[] args) throws Throwable {
		SpringApplication.run(TaskApplication.class, args);		
		Task t = new Task("* * * * * ?");
		t.setMethod(TaskApplication::huhu);
		t.setArgument(new TaskApplication());
		
		Task t2 = new Task("*/2 * * * * ?");
		t2.setMethod(TaskApplication::haha);
		t2.setArgument(new TaskApplication());
		
		t2.run();
		t.run();
	}

}
