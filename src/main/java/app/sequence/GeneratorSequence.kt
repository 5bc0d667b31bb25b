package app.sequence

/** The values [GeneratorIterator] walks: the first from [initializer], each next from [stepper]. */
class GeneratorSequence(val initializer: Initializer?, val stepper: Stepper?) {
	fun interface Initializer {
		fun initialize(): Any?
	}

	fun interface Stepper {
		fun step(value: Any): Any?
	}
}
