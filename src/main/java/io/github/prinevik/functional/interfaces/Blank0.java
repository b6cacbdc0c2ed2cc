package io.github.prinevik.functional.interfaces;

/**
 * A function of one argument that returns nothing.
 */
@FunctionalInterface
public interface Blank0<T> extends Function {

	void apply(T t) throws Exception;

	@SuppressWarnings("unchecked")
	@Override
	default Object run(Object... args) throws Exception {
		apply((T) args[0]);
		return null;
	}
}
