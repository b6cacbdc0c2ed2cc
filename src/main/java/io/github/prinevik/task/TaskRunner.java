/*
 * Schedules a public method of the runtime class, found by the task's methodName, on the task's
 * schedule. The receiver is a new instance made through the public no-argument constructor. A
 * method with no parameters is scheduled directly, and the search ends there. Otherwise each
 * supplied value is converted to its parameter type by a Jackson round trip (write to JSON, then
 * read back as that type), and a callback holding the converted arguments is scheduled. A method
 * with parameters does not end the search, so every matching overload with parameters is
 * scheduled.
 */
package io.github.prinevik.task;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.prinevik.database.Database;
import io.github.prinevik.functional.interfaces.Blank0;
import io.github.prinevik.functional.interfaces.Function;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class TaskRunner {

	/**
	 * Unknown properties and nulls for primitive fields are tolerated, so values of a looser shape
	 * still convert.
	 */
	private static final ObjectMapper mapper = mapper();

	private static ObjectMapper mapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
		return mapper;
	}

	public void submit(Task task, Object... value) throws Throwable {
		// getClass() is the runtime class, so a subclass's own public methods are found as well as
		// inherited ones.
		for (Method m : getClass().getMethods()) {
			if (m.getName().equals(task.getMethodName())) {
				Function f = Function.from(m);
				List<Object> arg = new ArrayList<>();
				Object caller = getClass().getConstructor().newInstance();

				if (m.getParameterCount() == 0) {
					task.setArgument(caller);
					task.setMethod(f);
					task.run();
					return;
				}

				// a leading Connection parameter is supplied at run time, not from the values
				int i = Connection.class.isAssignableFrom(m.getParameterTypes()[0]) ? 1 : 0;
				int j = 0;
				for (; i < m.getParameterTypes().length; i++) {
					// value[j] fills parameter i, so a leading Connection shifts the values by
					// one. For (Connection, int, String), the values {5, "x"} become 5 and "x".
					arg.add(mapper.readValue(mapper.writeValueAsString(value[j]), m.getParameterTypes()[i]));
					
					j++;
				}
				
				// A Connection is opened on each run and placed right after the receiver. It
				// is committed only if the call returns normally, and closed after every run.
				Blank0<?> callback = unused -> {
					
						Connection c = null;
							try {
								// Copied on each run, so adding the receiver and the Connection
								// never grows the shared arg list.
								List<Object> o = new ArrayList<>(arg);
								if(Connection.class.isAssignableFrom(m.getParameterTypes()[0])) {
									c = Database.connection();
									o.add(0, c);
								}
								// The final order is receiver, then the Connection if there is
								// one, then the converted values.
								o.add(0, caller);
								f.run(o.toArray());
								if(c != null) {
									c.commit();
								}
								
							} catch (Exception e) {
								// A failure is printed and not rethrown, and the connection is
								// then closed without a commit.
								e.printStackTrace();
							} finally {
								if (c != null) c.close();
							}	
				};
				
				task.setMethod(callback);
				task.setArgument(caller);
				task.run();
			}
		}
	}
}
