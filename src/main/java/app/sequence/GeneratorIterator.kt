package app.sequence

class GeneratorIterator(val sequence: GeneratorSequence) : Iterator<Any> {
	var value: Any? = null
	/**
	 * -2 means not started, -1 means the last value was taken, 0 means the end (a null value), 1 means a value is waiting.
	 */
	var state = -2;

	fun advance() {
		value = if (state == -2) sequence.initializer!!.initialize() else sequence.stepper!!.step(value!!)
		state = if (value == null) 0 else 1
	}

	override fun hasNext(): Boolean {
		if (state < 0) advance()
		return state == 1
	}

	override fun next(): Any {
		if (state < 0) advance()
		if (state == 0) throw NoSuchElementException()
		val result =
			value
				?: throw NullPointerException("null cannot be cast to non-null type T of kotlin.sequences.GeneratorSequence")
		state = -1
	return result
	}
}
