package io.github.prinevik.functional.interfaces;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A function of any arguments.
 */
public interface Function {

	Object run(Object... args) throws Exception;

	/**
	 * Runs the method on args[0], with the rest of args as its arguments.
	 */
	static Function from(Method m) {
		return args -> m.invoke(args[0], Arrays.copyOfRange(args, 1, args.length));
	}
}
